package com.quaronia.main.gpuimagefilter.filter;

import android.content.Context;

import com.zalverex.run.R;
import com.quaronia.main.gpuimagefilter.utils.FileUtils;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * Black and white: the shader in R.raw.inkwell turns each pixel into its luminance.
 */
public class InkwellFilter extends GPUImageFilter {

    public InkwellFilter(Context context) {
        super(NO_FILTER_VERTEX_SHADER, FileUtils.getRawFileString(R.raw.inkwell, context.getApplicationContext()));
    }
}
