/*
 * Renders the input image through a fragment shader from a raw resource that reads five fixed
 * lookup images. The five uniform locations and five texture ids are filled in two stages. The
 * locations are set right after the program is linked in onInit. The texture ids are set by a task
 * that runs on the GL thread before the next draw. On every draw, onDrawArraysPre binds each
 * texture to its unit and points its sampler at that unit, and onDestroy deletes all five
 * textures.
 */
package com.quaronia.main.gpuimagefilter.filter;

import android.content.Context;
import android.opengl.GLES20;

import com.zalverex.run.R;
import com.zalverex.run.utils.ImageUtils;
import com.quaronia.main.gpuimagefilter.utils.FileUtils;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.OpenGlUtils;

/**
 * Blends the input image with five lookup images on units 3 to 7. Extra texture N is read through
 * shader uniform inputImageTextureN on unit N+1, so texture 2 is on unit 3 and texture 6 on unit
 * 7. Unit 0 holds the input image; units 1 and 2 are unused.
 */
public class SutroFilter extends GPUImageFilter {

    /**
     * Sampler uniform locations, valid only after onInit, and -1 for any name the shader does not
     * declare.
     */
    private int filterInputTextureUniform2;
    private int filterInputTextureUniform3;
    private int filterInputTextureUniform4;
    private int filterInputTextureUniform5;
    private int filterInputTextureUniform6;
    /**
     * GL texture names, which hold NO_TEXTURE until the queued load task runs and again after
     * onDestroy.
     */
    private int filterSourceTexture2 = OpenGlUtils.NO_TEXTURE;
    private int filterSourceTexture3 = OpenGlUtils.NO_TEXTURE;
    private int filterSourceTexture4 = OpenGlUtils.NO_TEXTURE;
    private int filterSourceTexture5 = OpenGlUtils.NO_TEXTURE;
    private int filterSourceTexture6 = OpenGlUtils.NO_TEXTURE;

    private Context mContext;

    public SutroFilter(Context context) {
        // The shader text is read during construction, before any GL context is needed; the base
        // class compiles it later, in its init.
        super(NO_FILTER_VERTEX_SHADER, FileUtils.getRawFileString(R.raw.sutro, context.getApplicationContext()));
        mContext = context.getApplicationContext();
    }

    @Override
    public void onInit() {
        super.onInit();
        filterInputTextureUniform2 = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture2"); // This does assume a name of "inputImageTexture2" for second input texture in the fragment shader
        filterInputTextureUniform3 = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture3");
        filterInputTextureUniform4 = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture4");
        filterInputTextureUniform5 = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture5");
        filterInputTextureUniform6 = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture6");
        // Deferring the uploads keeps the GL calls on the thread that owns the context. Because
        // queued tasks run at the top of onDraw, all five ids are set before the first
        // onDrawArraysPre.
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
                GLES20.glActiveTexture(GLES20.GL_TEXTURE4);
                GLES20.glActiveTexture(GLES20.GL_TEXTURE5);
                GLES20.glActiveTexture(GLES20.GL_TEXTURE6);
                GLES20.glActiveTexture(GLES20.GL_TEXTURE7);
                // loadTexture creates a new texture because NO_TEXTURE is passed as the id to
                // reuse, uploads the bitmap and returns the new name; false keeps the bitmap from
                // being recycled.
                filterSourceTexture2 = OpenGlUtils.loadTexture(ImageUtils.decodeBitmapFromRes(SutroFilter.this.mContext, R.drawable.vignettemap_new), OpenGlUtils.NO_TEXTURE, false);
                filterSourceTexture3 = OpenGlUtils.loadTexture(ImageUtils.decodeBitmapFromRes(SutroFilter.this.mContext, R.drawable.sutrometal), OpenGlUtils.NO_TEXTURE, false);
                filterSourceTexture4 = OpenGlUtils.loadTexture(ImageUtils.decodeBitmapFromRes(SutroFilter.this.mContext, R.drawable.softlight), OpenGlUtils.NO_TEXTURE, false);
                filterSourceTexture5 = OpenGlUtils.loadTexture(ImageUtils.decodeBitmapFromRes(SutroFilter.this.mContext, R.drawable.sutroedgeburn), OpenGlUtils.NO_TEXTURE, false);
                filterSourceTexture6 = OpenGlUtils.loadTexture(ImageUtils.decodeBitmapFromRes(SutroFilter.this.mContext, R.drawable.sutrocurves), OpenGlUtils.NO_TEXTURE, false);
            }
        });
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // All five are deleted in one call. The count must stay equal to the array length if a
        // texture is added or removed.
        GLES20.glDeleteTextures(5, new int[]{
                filterSourceTexture2,
                filterSourceTexture3,
                filterSourceTexture4,
                filterSourceTexture5,
                filterSourceTexture6
        }, 0);
        // After this, a draw before the next init binds NO_TEXTURE rather than a freed name.
        filterSourceTexture2 = OpenGlUtils.NO_TEXTURE;
        filterSourceTexture3 = OpenGlUtils.NO_TEXTURE;
        filterSourceTexture4 = OpenGlUtils.NO_TEXTURE;
        filterSourceTexture5 = OpenGlUtils.NO_TEXTURE;
        filterSourceTexture6 = OpenGlUtils.NO_TEXTURE;
    }
    @Override
    protected void onDrawArraysPre() {
        // Unit and uniform value must agree. Binding filterSourceTexture5 on GL_TEXTURE6 but
        // passing 5 would make its sampler read the softlight texture on unit 5 instead.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, filterSourceTexture2);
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
        GLES20.glUniform1i(filterInputTextureUniform6, 7);

    }
}
