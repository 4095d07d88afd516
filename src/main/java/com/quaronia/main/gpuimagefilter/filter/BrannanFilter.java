/*
 * Draws the input image through a fragment shader read from a raw resource, giving the shader five
 * lookup bitmaps as textures on units 3 to 7. The constructor loads the shader source. onInit runs
 * after the base program links, reads the five sampler locations and queues the bitmap uploads
 * with runOnDraw, so they happen on the GL thread. Every frame, onDrawArraysPre binds each texture
 * to its unit and points the matching uniform at that unit. onDestroy frees all five names and
 * resets them to NO_TEXTURE.
 */
package com.quaronia.main.gpuimagefilter.filter;

import android.content.Context;
import android.opengl.GLES20;

import com.zalverex.run.R;
import com.zalverex.run.utils.ImageUtils;
import com.quaronia.main.gpuimagefilter.utils.FileUtils;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.OpenGlUtils;

public class BrannanFilter extends GPUImageFilter {
    private int filterInputTextureUniform2;
    private int filterInputTextureUniform3;
    private int filterInputTextureUniform4;
    private int filterInputTextureUniform5;
    private int filterInputTextureUniform6;
    private int filterSourceTexture2 = OpenGlUtils.NO_TEXTURE;
    private int filterSourceTexture3 = OpenGlUtils.NO_TEXTURE;
    private int filterSourceTexture4 = OpenGlUtils.NO_TEXTURE;
    private int filterSourceTexture5 = OpenGlUtils.NO_TEXTURE;
    private int filterSourceTexture6 = OpenGlUtils.NO_TEXTURE;
    /**
     * Application context only, so the runnable queued in onInit keeps no shorter-lived Context
     * reachable.
     */
    private Context mContext;

    public BrannanFilter(Context context) {
        // The shader file is read once here; the vertex stage is the library's pass-through
        // shader.
        super(NO_FILTER_VERTEX_SHADER, FileUtils.getRawFileString(R.raw.brannan, context.getApplicationContext()));
        mContext = context.getApplicationContext();
    }

    @Override
    public void onInit() {

        super.onInit();
        // These lookups need the program id that super.onInit just created, so they must follow
        // it; a missing uniform yields -1, which later glUniform1i calls ignore.
        filterInputTextureUniform2 = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture2");
        filterInputTextureUniform3 = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture3");
        filterInputTextureUniform4 = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture4");
        filterInputTextureUniform5 = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture5");
        filterInputTextureUniform6 = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture6");
        // Uploads are queued rather than run now, because GL calls work only on the thread with
        // the current context.
        runOnDraw(new Runnable() {
            public void run() {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
                GLES20.glActiveTexture(GLES20.GL_TEXTURE4);
                GLES20.glActiveTexture(GLES20.GL_TEXTURE5);
                GLES20.glActiveTexture(GLES20.GL_TEXTURE6);
                GLES20.glActiveTexture(GLES20.GL_TEXTURE7);
                // Each load with NO_TEXTURE creates a fresh texture name, and false keeps the
                // decoded bitmap unrecycled; the order fixes which field, and so which unit, gets
                // each bitmap.
                filterSourceTexture2 = OpenGlUtils.loadTexture(ImageUtils.decodeBitmapFromRes(mContext, R.drawable.brannanprocess), OpenGlUtils.NO_TEXTURE, false);
                filterSourceTexture3 = OpenGlUtils.loadTexture(ImageUtils.decodeBitmapFromRes(mContext, R.drawable.brannanblowout), OpenGlUtils.NO_TEXTURE, false);
                filterSourceTexture4 = OpenGlUtils.loadTexture(ImageUtils.decodeBitmapFromRes(mContext, R.drawable.brannancontrast), OpenGlUtils.NO_TEXTURE, false);
                filterSourceTexture5 = OpenGlUtils.loadTexture(ImageUtils.decodeBitmapFromRes(mContext, R.drawable.brannanluma), OpenGlUtils.NO_TEXTURE, false);
                filterSourceTexture6 = OpenGlUtils.loadTexture(ImageUtils.decodeBitmapFromRes(mContext, R.drawable.brannanscreen), OpenGlUtils.NO_TEXTURE, false);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        int[] textures = {filterSourceTexture2, filterSourceTexture3, filterSourceTexture4, filterSourceTexture5, filterSourceTexture6};
        // The count 5 matches the array length; the fields are then reset so no deleted name is
        // bound again.
        GLES20.glDeleteTextures(5, textures, 0);
        filterSourceTexture2 = OpenGlUtils.NO_TEXTURE;
        filterSourceTexture3 = OpenGlUtils.NO_TEXTURE;
        filterSourceTexture4 = OpenGlUtils.NO_TEXTURE;
        filterSourceTexture5 = OpenGlUtils.NO_TEXTURE;
        filterSourceTexture6 = OpenGlUtils.NO_TEXTURE;
    }

    @Override
    protected void onDrawArraysPre() {
        // Unit 0 belongs to the base filter's input image, so the extra textures use units 3 and
        // up.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, filterSourceTexture2);
        // The sampler uniform is given the unit number 3, matching GL_TEXTURE3, not the texture
        // id.
        GLES20.glUniform1i(filterInputTextureUniform2, 3);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE4);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, filterSourceTexture3);
        GLES20.glUniform1i(filterInputTextureUniform3, 4);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE5);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, filterSourceTexture4);
        GLES20.glUniform1i(filterInputTextureUniform4, 5);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE6);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, filterSourceTexture5);
        GLES20.glUniform1i(filterInputTextureUniform5, 6);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE7);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, filterSourceTexture6);
        // The last sampler reads unit 7, the fifth extra unit.
        GLES20.glUniform1i(filterInputTextureUniform6, 7);

    }
}
