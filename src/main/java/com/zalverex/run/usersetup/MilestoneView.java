/*
 * A milestone figure made of a title, an amount and a unit. Every constructor inflates its layout
 * into this view, so the setters can be used right after construction. setAmountStyle chooses the
 * amount's text size, and for the header style it also turns all three texts white.
 */
package com.zalverex.run.usersetup;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalverex.run.R;

public class MilestoneView extends RelativeLayout {

    private TextView mAmount;
    private TextView mTitle;
    private TextView mUnit;

    public static final int AMOUNT_STYLE_BIG = 0;
    public static final int AMOUNT_STYLE_SMALL = AMOUNT_STYLE_BIG + 1;
    public static final int AMOUNT_STYLE_HEADER = AMOUNT_STYLE_SMALL + 1;

    public MilestoneView(Context context) {
        super(context);
        initUI(context);
    }

    public MilestoneView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initUI(context);
    }

    public MilestoneView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initUI(context);
    }

    private void initUI(Context context) {
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // Attached with this view as the root, so the layout's children become this view's
        // children and the findViewById calls below can find them.
        layoutInflater.inflate(R.layout.milestone_layout, this, true);
        mAmount = (TextView) findViewById(R.id.milestone_amount);
        mTitle = (TextView) findViewById(R.id.milestone_header);
        mUnit = (TextView) findViewById(R.id.milestone_unit);
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }

    public void setUnit(String unit) {
        mUnit.setText(unit);
    }

    public void setAmount(String amount) {
        mAmount.setText(amount);
    }

    /**
     * Sizes are read in pixels and applied as pixels, so no second density scaling happens. Any
     * value other than 0 or 1, not only AMOUNT_STYLE_HEADER, goes to the last branch.
     */
    public void setAmountStyle(int style) {
        if (style == AMOUNT_STYLE_SMALL) {
            mAmount.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources()
                    .getDimensionPixelSize(R.dimen.user_info_milestone_text_size));
        } else if (style == AMOUNT_STYLE_BIG) {
            mAmount.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources()
                    .getDimensionPixelSize(R.dimen.user_info_milestone_text_big_size));
        } else {
            // The header style shares the small size and differs only in its white colors. Colors
            // are never reset, so calling SMALL or BIG after HEADER keeps the white text.
            mAmount.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources()
                    .getDimensionPixelSize(R.dimen.user_info_milestone_text_size));
            mAmount.setTextColor(getContext().getResources().getColor(R.color.white));
            mTitle.setTextColor(getContext().getResources().getColor(R.color.white));
            mUnit.setTextColor(getContext().getResources().getColor(R.color.white));
        }
    }

}
