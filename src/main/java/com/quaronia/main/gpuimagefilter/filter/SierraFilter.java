/*
 * Renders the input image with a fragment shader read from a raw resource and feeds it three extra
 * images through the samplers inputImageTexture2 to 4. The textures are created once on the GL
 * thread after onInit, bound again to units 3, 4 and 5 on every draw, and deleted in onDestroy.
 * The three texture-id fields carry that state between those calls.
 */
package com.quaronia.main.gpuimagefilter.filter;

import android.content.Context;
import android.opengl.GLES20;

import com.zalverex.run.R;
import com.zalverex.run.utils.ImageUtils;
import com.quaronia.main.gpuimagefilter.utils.FileUtils;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.OpenGlUtils;

public class SierraFilter extends GPUImageFilter {

    private int filterInputTextureUniform2;
    private int filterInputTextureUniform3;
    private int filterInputTextureUniform4;
    private int filterSourceTexture2 = OpenGlUtils.NO_TEXTURE;
    private int filterSourceTexture3 = OpenGlUtils.NO_TEXTURE;
    private int filterSourceTexture4 = OpenGlUtils.NO_TEXTURE;

    private Context mContext;

    public SierraFilter(Context context) {
        super(NO_FILTER_VERTEX_SHADER, FileUtils.getRawFileString(R.raw.sierra, context.getApplicationContext()));
        mContext = context.getApplicationContext();
    }

    @Override
    public void onInit() {
        super.onInit();
        // getProgram is only valid after super.onInit has linked the shader, which is why the base
        // call comes first.
        filterInputTextureUniform2 = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture2"); // This does assume a name of "inputImageTexture2" for second input texture in the fragment shader
        filterInputTextureUniform3 = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture3");
        filterInputTextureUniform4 = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture4");

        // The queued task runs on the GL thread at the start of the next onDraw. GL_TEXTURE5 is
        // left active while loading, and onDrawArraysPre then assigns each texture its own unit
        // explicitly.
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
                GLES20.glActiveTexture(GLES20.GL_TEXTURE4);
                GLES20.glActiveTexture(GLES20.GL_TEXTURE5);
                // Passing NO_TEXTURE as the existing id makes loadTexture generate a new texture
                // and return its name. The false flag leaves the decoded bitmap unrecycled.
                filterSourceTexture2 = OpenGlUtils.loadTexture(ImageUtils.decodeBitmapFromRes(SierraFilter.this.mContext, R.drawable.sierravignette), OpenGlUtils.NO_TEXTURE, false);
                filterSourceTexture3 = OpenGlUtils.loadTexture(ImageUtils.decodeBitmapFromRes(SierraFilter.this.mContext, R.drawable.overlaymap), OpenGlUtils.NO_TEXTURE, false);
                filterSourceTexture4 = OpenGlUtils.loadTexture(ImageUtils.decodeBitmapFromRes(SierraFilter.this.mContext, R.drawable.sierramap), OpenGlUtils.NO_TEXTURE, false);

            }



        });
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The count, 3, has to match the array so that each of the three names is deleted.
        GLES20.glDeleteTextures(3, new int[]{
                filterSourceTexture2,
                filterSourceTexture3,
                filterSourceTexture4
        }, 0);
        // Resetting the ids keeps a later draw from binding names that GL has already freed.
        filterSourceTexture2 = OpenGlUtils.NO_TEXTURE;
        filterSourceTexture3 = OpenGlUtils.NO_TEXTURE;
        filterSourceTexture4 = OpenGlUtils.NO_TEXTURE;
    }
    @Override
    protected void onDrawArraysPre() {
        // The sierravignette texture goes on GL_TEXTURE3, so its uniform gets 3. Unit and value
        // must agree, and this repeats every draw because the units' bindings can change between
        // draws.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, filterSourceTexture2);
        GLES20.glUniform1i(filterInputTextureUniform2, 3);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE4);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, filterSourceTexture3);
        GLES20.glUniform1i(filterInputTextureUniform3, 4);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE5);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, filterSourceTexture4);
        GLES20.glUniform1i(filterInputTextureUniform4, 5);

    }
}
