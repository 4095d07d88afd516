/*
 * A TextView that picks its typeface from an integer font code, read from the textFont styled
 * attribute at inflation or passed later to setTextFont. FONT_NUMBER loads fonts/number.ttf from
 * the app assets into a static cache on first use, and every later instance reuses that Typeface.
 * FONT_GENERIC and unknown codes leave the current typeface as it is.
 */
package com.zalverex.run.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.zalverex.run.R;

@RemoteViews.RemoteView
public class StyledTextView extends TextView {

    public final static int FONT_GENERIC = 0;
    public final static int FONT_NUMBER = 1;
    private static Typeface sGenericTypeFace = null;
    private static Typeface sNumberTypeFace = null;

    public StyledTextView(Context context) {
        super(context);
        initUI(context, null);
    }

    public StyledTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initUI(context, attrs);
    }

    public StyledTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initUI(context, attrs);
    }

    private void initUI(Context context, AttributeSet attributeSet) {
        // In the layout editor preview no attributes are read and no asset is loaded, so the view
        // keeps the default typeface.
        if (!isInEditMode()) {
            int fontEnum = FONT_GENERIC;
            if (null != attributeSet) {
                TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.text_font);
                // If textFont is absent this falls back to FONT_GENERIC; the TypedArray is
                // recycled right after this single read.
                fontEnum = typedArray.getInt(R.styleable.text_font_textFont, FONT_GENERIC);
                typedArray.recycle();
            }
            Typeface typeface = null;
            switch (fontEnum) {
                // 系统默认字体
                case FONT_GENERIC: {
                    break;
                }

                // 数字字体
                case FONT_NUMBER: {
                    if (null == sNumberTypeFace) {
                        sNumberTypeFace = Typeface.createFromAsset(context.getApplicationContext().getAssets(),
                                "fonts/number.ttf");
                    }
                    typeface = sNumberTypeFace;
                    break;
                }

                default: {
                    break;
                }
            }

            // 设置字体
            if (null != typeface) {
                setTypeface(typeface);
            }
        }
    }

    /**
     * Same selection as initUI, but at runtime, with the view's own context for the assets and no
     * edit-mode check; calling FONT_GENERIC after FONT_NUMBER keeps the number typeface.
     */
    public void setTextFont(int fontEnum) {
        Typeface typeface = null;
        switch (fontEnum) {
            // 系统默认字体
            case FONT_GENERIC: {
                break;
            }

            // 数字字体
            case FONT_NUMBER: {
                if (null == sNumberTypeFace) {
                    sNumberTypeFace = Typeface.createFromAsset(getContext().getApplicationContext().getAssets(), "fonts/number.ttf");
                }
                typeface = sNumberTypeFace;
                break;
            }

            default: {
                break;
            }
        }

        // 设置字体
        if (null != typeface) {
            setTypeface(typeface);
        }
    }
}
