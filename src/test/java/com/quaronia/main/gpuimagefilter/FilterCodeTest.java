/*
 * Robolectric tests of the filter code short of GPU rendering: the full text of a raw shader,
 * NiceImageFilter's slider-to-value mapping, and the filter built for each share type. The library
 * filters keep their values in private fields, so the tests read them by reflection: field opens
 * any declared field, and value searches up the class chain for a float.
 */
package com.quaronia.main.gpuimagefilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;

import com.quaronia.main.gpuimagefilter.filter.NiceImageFilter;
import com.quaronia.main.gpuimagefilter.utils.FileUtils;
import com.zalverex.run.R;
import com.zalverex.run.share.ShareFilter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageLookupFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageToneCurveFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

/** The filter code up to the GPU: shader text, adjuster values, and every share filter built. */
@RunWith(RobolectricTestRunner.class)
public class FilterCodeTest {
    private Context mContext;

    @Before
    public void setUp() {
        // The application context used both for raw resources and for building filters.
        mContext = RuntimeEnvironment.getApplication();
    }

    @Test
    public void rawShaderTextIsReturnedWhole() {
        // The amaro shader declares samplers up to inputImageTexture4; the last check makes sure
        // the text runs on to the shader's closing brace.
        String shader = FileUtils.getRawFileString(R.raw.amaro, mContext);

        assertTrue(shader.contains("varying highp vec2 textureCoordinate;"));
        assertTrue(shader.contains("uniform sampler2D inputImageTexture4;"));
        assertTrue(shader.trim().endsWith("}"));
    }

    @Test
    public void adjusterMapsPercentagesOntoFilterValues() throws Exception {
        // 0x20000 reports OpenGL ES 2.0 to ActivityManager, so GPUImageView's ES 2.0 check passes
        // under Robolectric.
        ConfigurationInfo gles2 = new ConfigurationInfo();
        gles2.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles2);
        // Destroying the instance before and after the test keeps an instance from another test
        // out of this one and keeps this one out of later tests.
        NiceImageFilter.destroyInstance();
        NiceImageFilter nice = NiceImageFilter.getInstance(new GPUImageView(mContext));

        // The entity's defaults leave the image unchanged, vignette starting at 0.75.
        nice.changeFilter(new FilterEntity());
        assertEquals(0f, value(nice.mGPUImageBrightnessFilter, "mBrightness"), 1e-5f);
        assertEquals(1f, value(nice.mGPUImageContrastFilter, "mContrast"), 1e-5f);
        assertEquals(0f, value(nice.mGPUImageExposureFilter, "mExposure"), 1e-5f);
        assertEquals(1f, value(nice.mGPUImageSaturationFilter, "mSaturation"), 1e-5f);
        assertEquals(0.75f, value(nice.mGPUImageVignetteFilter, "mVignetteStart"), 1e-5f);
        assertEquals(0f, value(nice.mGPUImageSepiaFilter, "mIntensity"), 1e-5f);
        assertEquals(0f, value(nice.mGPUImageSharpenFilter, "mSharpness"), 1e-5f);

        // The expected values follow (end - start) * p / 100 + start: brightness 2 * 100 / 100 - 1
        // = 1, contrast 2 * 25 / 100 = 0.5, sepia 1 * 100 / 100 = 1, and sharpen 8 * 0 / 100 - 4 =
        // -4.
        nice.adjustFilter(nice.mGPUImageBrightnessFilter, 100);
        nice.adjustFilter(nice.mGPUImageContrastFilter, 25);
        nice.adjustFilter(nice.mGPUImageSepiaFilter, 100);
        nice.adjustFilter(nice.mGPUImageSharpenFilter, 0);
        // A look from getNiceFilter is a group with no single value: it is left as it is.
        nice.adjustFilter(nice.getNiceFilter(11, mContext), 80);
        assertEquals(1f, value(nice.mGPUImageBrightnessFilter, "mBrightness"), 1e-5f);
        assertEquals(0.5f, value(nice.mGPUImageContrastFilter, "mContrast"), 1e-5f);
        assertEquals(1f, value(nice.mGPUImageSepiaFilter, "mIntensity"), 1e-5f);
        assertEquals(-4f, value(nice.mGPUImageSharpenFilter, "mSharpness"), 1e-5f);
        NiceImageFilter.destroyInstance();
    }

    @Test
    public void everyShareFilterTypeBuildsItsFilter() throws Exception {
        ShareFilter shareFilter = ShareFilter.getInstance();
        // Steps through every int from FILTER_NONE to FILTER_LOOKUPAMATORKA, so it relies on the
        // type constants lying consecutively in that range.
        for (int type = ShareFilter.FILTER_NONE; type <= ShareFilter.FILTER_LOOKUPAMATORKA; type++) {
            shareFilter.setCurrentFilterType(type);
            GPUImageFilter result = shareFilter.getFilter(mContext);
            if (type == ShareFilter.FILTER_NONE) {
                assertNull(result);
                continue;
            }
            // Only the group's first filter is checked; for any type other than NONE, a result
            // that isn't a group makes this cast throw and fails the test.
            GPUImageFilter filter = ((GPUImageFilterGroup) result).getFilters().get(0);
            if (filter instanceof GPUImageToneCurveFilter) {
                // All four curves parsed, every point inside 0..1.
                for (String curve : new String[] {"mRgbCompositeControlPoints", "mRedControlPoints", "mGreenControlPoints", "mBlueControlPoints"}) {
                    // Each channel's parsed curve needs at least two control points, with both
                    // coordinates of every point within 0..1.
                    android.graphics.PointF[] points = (android.graphics.PointF[]) field(GPUImageToneCurveFilter.class, curve).get(filter);
                    assertTrue(curve, points.length >= 2);
                    for (android.graphics.PointF p : points) {
                        assertTrue(curve, p.x >= 0 && p.x <= 1 && p.y >= 0 && p.y <= 1);
                    }
                }
            } else if (filter instanceof GPUImageLookupFilter) {
                // Each lookup table bitmap must be exactly 512 by 512.
                assertEquals(512, ((GPUImageLookupFilter) filter).getBitmap().getWidth());
                assertEquals(512, ((GPUImageLookupFilter) filter).getBitmap().getHeight());
            } else {
                // The shader declares every extra sampler the class binds.
                String shader = (String) field(GPUImageFilter.class, "mFragmentShader").get(filter);
                for (Field f : filter.getClass().getDeclaredFields()) {
                    if (f.getName().startsWith("filterInputTextureUniform")) {
                        // The 25-character prefix filterInputTextureUniform is cut off to get the
                        // index, so a field filterInputTextureUniform2 needs uniform sampler2D
                        // inputImageTexture2; in the shader.
                        String sampler = "uniform sampler2D inputImageTexture" + f.getName().substring(25) + ";";
                        assertTrue(filter.getClass().getSimpleName() + " " + sampler, shader.contains(sampler));
                    }
                }
                assertTrue(shader.contains("varying highp vec2 textureCoordinate;"));
            }
        }
        // ShareFilter is shared through getInstance, so it is reset to no filter for the tests
        // that follow.
        shareFilter.setCurrentFilterType(ShareFilter.FILTER_NONE);
    }

    /**
     * Needed because fields such as mBrightness are declared on a library superclass, not on the
     * class at hand; a name that no class declares ends with getSuperclass returning null and
     * field throwing NullPointerException.
     */
    private static float value(GPUImageFilter filter, String name) throws Exception {
        Class<?> c = filter.getClass();
        while (true) {
            try {
                return field(c, name).getFloat(filter);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
            }
        }
    }

    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        Field f = c.getDeclaredField(name);
        // This lets the test read private fields of the library's classes.
        f.setAccessible(true);
        return f;
    }
}
