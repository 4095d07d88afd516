/*
 * A Button whose typeface is taken from one of two font files in the app assets, picked by the
 * textFont attribute. Each Typeface is created on first use and cached in a static field that
 * every StyledButton shares. In layout-editor preview the font setup is skipped, and an
 * unrecognised textFont value keeps the inherited typeface.
 */
package com.zalverex.run.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.RemoteViews;

import com.zalverex.run.R;

@RemoteViews.RemoteView
public class StyledButton extends Button {
	/**
	 * These values are matched against the integer read from the textFont attribute.
	 */
	public static final int FONT_GENERIC		= 0;
	public static final int FONT_NUMBER		= 1;
	
	/**
	 * Shared by all instances so each font file is loaded at most once per process.
	 */
	private static Typeface sGenericTypeFace = null;
	private static Typeface sNumberTypeFace = null;
	
	public StyledButton(Context context) {
		super(context);
		
		initUI(context, null);
	}
	
	public StyledButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initUI(context, attrs);
	}
	
	public StyledButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		initUI(context, attrs);
	}

	private void initUI(Context context, AttributeSet attrs) {
		// isInEditMode is true in layout tools, where this font loading is skipped.
		if(!isInEditMode()) {
			int fontEnum = StyledButton.FONT_GENERIC;
			if(attrs != null) {
				TypedArray styleAttrs = context.obtainStyledAttributes(attrs, R.styleable.text_font);
				// With no textFont attribute, or no attribute set at all, the generic font is
				// used.
				fontEnum = styleAttrs.getInt(R.styleable.text_font_textFont, StyledButton.FONT_GENERIC);
				styleAttrs.recycle();
			}
			
			switch(fontEnum) {
			case FONT_GENERIC:
				if(sGenericTypeFace == null) {
					sGenericTypeFace = Typeface.createFromAsset(context.getApplicationContext().getAssets(), "fonts/generic.ttf");
				}
				setTypeface(sGenericTypeFace);
				break;
				
			case FONT_NUMBER:
				if(sNumberTypeFace == null) {
					sNumberTypeFace = Typeface.createFromAsset(context.getApplicationContext().getAssets(), "fonts/number.ttf");
				}
				setTypeface(sNumberTypeFace);
				break;
				
			// Any other textFont value leaves the typeface set by the superclass.
			default:
				break;
			}
		}
	}
}
