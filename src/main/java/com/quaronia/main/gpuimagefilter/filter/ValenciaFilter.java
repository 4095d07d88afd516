/*
 * Renders the input image through a raw-resource fragment shader that also samples two fixed
 * images on units 3 and 4. onInit finds both sampler locations and queues the texture uploads for
 * the GL thread. onDrawArraysPre binds both textures on every draw, and onDestroy deletes them.
 */
package com.quaronia.main.gpuimagefilter.filter;

import android.content.Context;
import android.opengl.GLES20;

import com.zalverex.run.R;
import com.zalverex.run.utils.ImageUtils;
import com.quaronia.main.gpuimagefilter.utils.FileUtils;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.OpenGlUtils;

public class ValenciaFilter extends GPUImageFilter {

    private int filterInputTextureUniform2;
    private int filterInputTextureUniform3;
    private int filterSourceTexture2 = OpenGlUtils.NO_TEXTURE;
    private int filterSourceTexture3 = OpenGlUtils.NO_TEXTURE;

    private Context mContext;

    public ValenciaFilter(Context context) {
        super(NO_FILTER_VERTEX_SHADER, FileUtils.getRawFileString(R.raw.valencia, context.getApplicationContext()));
        mContext = context.getApplicationContext();
    }

    @Override
    public void onInit() {
        super.onInit();
        // Must follow super.onInit, whose linked program getProgram returns; a missing name yields
        // -1, which glUniform1i ignores.
        filterInputTextureUniform2 = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture2"); // This does assume a name of "inputImageTexture2" for second input texture in the fragment shader
        filterInputTextureUniform3 = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture3");
        // Runs on the GL thread at the start of the next onDraw, so both ids are set before
        // onDrawArraysPre first reads them.
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
                GLES20.glActiveTexture(GLES20.GL_TEXTURE4);
                // NO_TEXTURE as the reuse id makes loadTexture create a new texture and return it;
                // false keeps the bitmap unrecycled.
                filterSourceTexture2 = OpenGlUtils.loadTexture(ImageUtils.decodeBitmapFromRes(ValenciaFilter.this.mContext, R.drawable.valenciamap), OpenGlUtils.NO_TEXTURE, false);
                filterSourceTexture3 = OpenGlUtils.loadTexture(ImageUtils.decodeBitmapFromRes(ValenciaFilter.this.mContext, R.drawable.valenciagradientmap), OpenGlUtils.NO_TEXTURE, false);

            }
        });
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The count, 2, matches the two names in the array.
        GLES20.glDeleteTextures(2, new int[]{
                filterSourceTexture2,
                filterSourceTexture3
        }, 0);
        filterSourceTexture2 = OpenGlUtils.NO_TEXTURE;
        filterSourceTexture3 = OpenGlUtils.NO_TEXTURE;
    }
    @Override
    protected void onDrawArraysPre() {
        // The uniform gets the unit index: valenciamap sits on GL_TEXTURE3, so inputImageTexture2
        // is set to 3.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, filterSourceTexture2);
        GLES20.glUniform1i(filterInputTextureUniform2, 3);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE4);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, filterSourceTexture3);
        GLES20.glUniform1i(filterInputTextureUniform3, 4);

    }
}
