/*
 * A compound view with a unit picker (0 for kilograms, 1 for pounds) and a three-digit number
 * picker, which together edit one weight kept in mWeight. mWeight is the value both pickers are
 * derived from. Moving the number picker divides the shown number by the current unit's ratio and
 * stores the result. Switching the unit resets the number picker's range and value from mWeight.
 * setWeight stores a weight and unit, and the getters return the weight, the ratio of the selected
 * unit, or a display string.
 */
package com.zalverex.run.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;

import com.zalverex.run.R;
import com.zalverex.run.data.UserData;

@RemoteViews.RemoteView
public class StyledWeightPicker extends RelativeLayout {

    private static final int MIN_WEIGHT = 30;
    private static final int MAX_WEIGHT = 150;
    private static final int DEFAULT_KG_WEIGHT = 70;
    private StyledNumberPicker mWeightUnitPicker = null;
    private StyledNumberPicker mWeightNumberPicker = null;
    private float mWeight = 0f;
    
    /**
     * Only number changes write mWeight, so switching units back and forth leaves it unchanged
     * even though the shown number is truncated. With the 2.2046 pound ratio from the setWeight
     * javadoc, 70 becomes 154 pounds and switching back shows 70 again. Picking 154 while in
     * pounds stores 154 divided by that ratio.
     */
    private StyledNumberPicker.OnValueChangeListener mValueChangeListener = new StyledNumberPicker.OnValueChangeListener() {
        @Override
        public void onValueChange(StyledNumberPicker picker, int oldVal, int newVal) {
            if (picker == mWeightNumberPicker) {
                if (mWeightUnitPicker.getValue() == 0) {
                    mWeight = newVal / UserData.WEIGHT_RATIO_KG;
                }
                else {
                    mWeight = newVal / UserData.WEIGHT_RATIO_POUND;
                }
            }
            else if (picker == mWeightUnitPicker) {
                updateWeightNumberByUnit();
            }
        }
    };

    public StyledWeightPicker(Context context) {
        super(context);
        initUI(context);
    }

    public StyledWeightPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        initUI(context);
    }

    public StyledWeightPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initUI(context);
    }

    private void initUI(Context context) {
        // 初始化UI
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.styled_weight_picker, this, true);

        // 单位（公斤|磅）
        mWeightUnitPicker = (StyledNumberPicker) findViewById(R.id.weight_unit_picker);
        mWeightUnitPicker.setOnValueChangedListener(mValueChangeListener);
        mWeightUnitPicker.setMaxValue(1);
        mWeightUnitPicker.setMinValue(0);
        // The order of these strings must match the unit index checks elsewhere: 0 is kilograms, 1
        // is pounds.
        String[] displayValues = new String[] {getContext().getResources().getString(R.string.weight_kg), getContext().getResources().getString(R.string.weight_pound)};
        mWeightUnitPicker.setDisplayedValues(displayValues);
        mWeightUnitPicker.setValue(0);

        // 体重数值
        mWeightNumberPicker = (StyledNumberPicker) findViewById(R.id.weight_number_picker);
        mWeightNumberPicker.setOnValueChangedListener(mValueChangeListener);
        // Pads to three digits, so 70 shows as "070".
        StyledNumberPicker.Formatter weightNumberFormatter = new StyledNumberPicker.Formatter() {
            @SuppressLint("DefaultLocale")
            @Override
            public String format(int value) {
                return String.format("%03d", value);
            }
        };
        mWeightNumberPicker.setFormatter(weightNumberFormatter);
        mWeightNumberPicker.setMaxValue(MAX_WEIGHT);
        mWeightNumberPicker.setMinValue(MIN_WEIGHT);
        mWeightNumberPicker.setValue(DEFAULT_KG_WEIGHT);
        // Seeds mWeight to match the number picker's starting value in the unit just selected.
        if (0 == mWeightUnitPicker.getValue()) {
            mWeight = DEFAULT_KG_WEIGHT;
        }
        else {
            mWeight = 31.751791F;
        }
    }

    /**
     * 设置体重
     * @param weightKG 体重数值（公斤）
     * @param ratio 显示比例（公斤只传1，磅传2.2046）
     */
    public void setWeight(float weightKG, float ratio) {
        // The weight is stored before the unit picker is set, and updateWeightNumberByUnit runs
        // last because it reads both.
        mWeight = weightKG;
        // ratio is compared exactly with WEIGHT_RATIO_KG. Any other value selects pounds.
        if (UserData.WEIGHT_RATIO_KG == ratio) {
            // 公斤
            mWeightUnitPicker.setValue(0);
        }
        else {
            // 磅
            mWeightUnitPicker.setValue(1);
        }
        updateWeightNumberByUnit();
    }

    /**
     * The bounds are reset before the value so the value is set within the current unit's range.
     * The product is truncated by the int cast; with a 2.2046 ratio the pound range is 66-330.
     */
    private void updateWeightNumberByUnit() {
        if (0 == mWeightUnitPicker.getValue()) {
            mWeightNumberPicker.setMaxValue(MAX_WEIGHT);
            mWeightNumberPicker.setMinValue(MIN_WEIGHT);
            mWeightNumberPicker.setValue((int)(mWeight * UserData.WEIGHT_RATIO_KG));
        }
        else {
            mWeightNumberPicker.setMaxValue((int)(MAX_WEIGHT * UserData.WEIGHT_RATIO_POUND));
            mWeightNumberPicker.setMinValue((int)(MIN_WEIGHT * UserData.WEIGHT_RATIO_POUND));
            mWeightNumberPicker.setValue((int)(mWeight * UserData.WEIGHT_RATIO_POUND));
        }
    }

    /**
     * 获取体重值（公斤）
     * @return 公斤
     */
    public float getWeightKG() {
        // Scales mWeight by the kilogram ratio whatever unit is shown.
        return mWeight * UserData.WEIGHT_RATIO_KG;
    }

    /**
     * 获取显示比例
     * @return 1 ： 公斤， 2.2046 ： 磅
     */
    public float getWeightRatio() {
        // The returned ratio can be passed back to setWeight to restore the same unit.
        if (0 == mWeightUnitPicker.getValue()) {
            // 公斤
            return UserData.WEIGHT_RATIO_KG;
        }
        else {
            // 磅
            return UserData.WEIGHT_RATIO_POUND;
        }
    }

    /**
     * 获取体重显示值
     * @param context 显示上下文
     * @return 体重显示值
     */
    public String getWeightString(Context context) {
        // Builds "<truncated number> <unit>" from the supplied context's strings, such as "154 "
        // plus the pound label for mWeight 70 at a 2.2046 ratio.
        StringBuilder stringBuilder = new StringBuilder();
        if (0 == mWeightUnitPicker.getValue()) {
            stringBuilder.append((int)(mWeight * UserData.WEIGHT_RATIO_KG)).append(" ").append(context.getResources().getString(R.string.weight_kg));
        }
        else {
            stringBuilder.append((int)(mWeight * UserData.WEIGHT_RATIO_POUND)).append(" ").append(context.getResources().getString(R.string.weight_pound));
        }
        return stringBuilder.toString();
    }

}
