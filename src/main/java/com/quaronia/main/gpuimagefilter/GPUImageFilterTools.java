package com.quaronia.main.gpuimagefilter;

import jp.co.cyberagent.android.gpuimage.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageExposureFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSepiaFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSharpenFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageVignetteFilter;

/**
 * Helpers for the adjustable GPUImage filters.
 */
public class GPUImageFilterTools {

    /**
     * Sets a filter's value from a 0–100 slider percentage. The FilterEntity defaults map onto
     * the neutral values: brightness 50 gives 0, contrast and saturation 50 give 1, exposure and
     * sharpness 50 give 0, sepia 0 gives 0, and vignette 75 gives a start of 0.75. A filter with no
     * adjustable value, such as a group, is left as it is.
     */
    public static class FilterAdjuster {
        private final GPUImageFilter mFilter;

        public FilterAdjuster(GPUImageFilter filter) {
            mFilter = filter;
        }

        public void adjust(int percentage) {
            if (mFilter instanceof GPUImageBrightnessFilter) {
                ((GPUImageBrightnessFilter) mFilter).setBrightness(range(percentage, -1.0f, 1.0f));
            } else if (mFilter instanceof GPUImageContrastFilter) {
                ((GPUImageContrastFilter) mFilter).setContrast(range(percentage, 0.0f, 2.0f));
            } else if (mFilter instanceof GPUImageExposureFilter) {
                ((GPUImageExposureFilter) mFilter).setExposure(range(percentage, -2.0f, 2.0f));
            } else if (mFilter instanceof GPUImageSaturationFilter) {
                ((GPUImageSaturationFilter) mFilter).setSaturation(range(percentage, 0.0f, 2.0f));
            } else if (mFilter instanceof GPUImageVignetteFilter) {
                ((GPUImageVignetteFilter) mFilter).setVignetteStart(range(percentage, 0.0f, 1.0f));
            } else if (mFilter instanceof GPUImageSepiaFilter) {
                ((GPUImageSepiaFilter) mFilter).setIntensity(range(percentage, 0.0f, 1.0f));
            } else if (mFilter instanceof GPUImageSharpenFilter) {
                ((GPUImageSharpenFilter) mFilter).setSharpness(range(percentage, -4.0f, 4.0f));
            }
        }

        private static float range(int percentage, float start, float end) {
            return (end - start) * percentage / 100.0f + start;
        }
    }
}
