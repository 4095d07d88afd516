/*
 * Robolectric tests, run with native graphics, of the label room KLineView measures and the
 * colours its axis labels are drawn in. Each test builds its own view from the application
 * context. The first test compares the view's measured widths with a Paint set up at the view's
 * own text size. The second test passes a Canvas that records each drawn text with its paint
 * colour, then checks the labels against the colours passed to setColor.
 */
package com.zalverex.run.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** The label chart, drawn onto a canvas that notes each text and its colour. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KLineViewTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void labelRoomIsMeasuredAtTheDrawnTextSize() {
        KLineView view = new KLineView(mContext);
        Paint paint = new Paint();
        paint.setTextSize(view.mTextSize);
        // The expected width only matches if the view measures its labels with this asset typeface
        // as well; another font would miss the 0.01 tolerance.
        paint.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "fonts/generic.ttf"));
        // room left of the plot for the Y labels, and below it for the rotated X labels
        assertEquals(paint.measureText("0"), view.mCoordinateYTextWidth, 0.01f);
        // Only a lower bound is checked: any rotated height above half the text size passes.
        assertTrue(view.mRotatedTextHeight > view.mTextSize / 2);
    }

    @Test
    public void axisDrawsEveryYLabelInTheCallersColours() {
        KLineView view = new KLineView(mContext);
        // The assertions below show that the first colour is used for X labels and the second for
        // Y labels.
        view.setColor(Color.RED, Color.BLUE);
        view.setCoordinate(new ArrayList<>(Arrays.asList("Mon", "Tue", "Wed")),
                new ArrayList<>(Arrays.asList("0", "100", "200", "300")));
        final Map<String, Integer> drawn = new HashMap<>();
        // This canvas keeps only the text and colour of each drawText; a second draw of the same
        // text overwrites the first, so only the last draw of each label counts.
        view.drawAxis(new Canvas() {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.put(text, paint.getColor());
            }
        });
        assertEquals(Integer.valueOf(Color.RED), drawn.get("Mon"));
        for (String y : Arrays.asList("0", "100", "200", "300")) {
            // The label is the assertion message, so a failure names the Y label that was missing
            // (null) or drawn in the wrong colour.
            assertEquals(y, Integer.valueOf(Color.BLUE), drawn.get(y));
        }
    }
}
