/*
 * Draws the input image through a fragment shader read from a raw resource, giving the shader
 * three more bitmaps as textures on units 3 to 5. Once the base program is linked, onInit looks up
 * the three sampler uniforms and queues the bitmap uploads with runOnDraw, so they run on the GL
 * thread before the next draw. Each frame, onDrawArraysPre binds the three textures to their units
 * before the base class draws. onDestroy deletes them and resets the handles to NO_TEXTURE.
 */
package com.quaronia.main.gpuimagefilter.filter;

import android.content.Context;
import android.opengl.GLES20;

import com.zalverex.run.R;
import com.zalverex.run.utils.ImageUtils;
import com.quaronia.main.gpuimagefilter.utils.FileUtils;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.OpenGlUtils;

public class AmaroFilter extends GPUImageFilter {
    private int filterInputTextureUniform2;
    private int filterInputTextureUniform3;
    private int filterInputTextureUniform4;
    private int filterSourceTexture2 = OpenGlUtils.NO_TEXTURE;
    private int filterSourceTexture3 = OpenGlUtils.NO_TEXTURE;
    private int filterSourceTexture4 = OpenGlUtils.NO_TEXTURE;
    /**
     * The application context is kept, so the decode queued in onInit holds no reference to a
     * shorter-lived Context.
     */
    private Context mContext;

    public AmaroFilter(Context context) {
        // The pass-through vertex shader is paired with the shader source read from the raw
        // resource; all the effect is in the fragment stage.
        super(NO_FILTER_VERTEX_SHADER, FileUtils.getRawFileString(R.raw.amaro, context.getApplicationContext()));
        mContext = context.getApplicationContext();
    }

    @Override
    public void onInit() {
        super.onInit();
        // Locations exist only after super.onInit has linked the program; a name the shader lacks
        // gives -1, which glUniform1i ignores.
        filterInputTextureUniform2 = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture2");
        filterInputTextureUniform3 = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture3");
        filterInputTextureUniform4 = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture4");

        // Texture creation needs the current GL context, so it is deferred to the draw thread
        // instead of running here.
        runOnDraw(new Runnable() {
            public void run() {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
                GLES20.glActiveTexture(GLES20.GL_TEXTURE4);
                GLES20.glActiveTexture(GLES20.GL_TEXTURE5);

                // NO_TEXTURE makes loadTexture generate a new texture name; false leaves the
                // decoded bitmap unrecycled.
                filterSourceTexture2 = OpenGlUtils.loadTexture(ImageUtils.decodeBitmapFromRes(mContext, R.drawable.blackboard1024), OpenGlUtils.NO_TEXTURE, false);
                filterSourceTexture3 = OpenGlUtils.loadTexture(ImageUtils.decodeBitmapFromRes(mContext, R.drawable.overlaymap), OpenGlUtils.NO_TEXTURE, false);
                filterSourceTexture4 = OpenGlUtils.loadTexture(ImageUtils.decodeBitmapFromRes(mContext, R.drawable.amaromap), OpenGlUtils.NO_TEXTURE, false);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        int[] textures = {filterSourceTexture2, filterSourceTexture3, filterSourceTexture4};
        // All three names are deleted together, and the fields are reset so a later draw binds 0
        // rather than a deleted name.
        GLES20.glDeleteTextures(3, textures, 0);
        filterSourceTexture2 = OpenGlUtils.NO_TEXTURE;
        filterSourceTexture3 = OpenGlUtils.NO_TEXTURE;
        filterSourceTexture4 = OpenGlUtils.NO_TEXTURE;
    }

    @Override
    protected void onDrawArraysPre() {
        // Units start at 3 because the base filter binds the source image to unit 0.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, filterSourceTexture2);
        // The uniform takes the unit index, not the texture name: 3 here matches GL_TEXTURE3
        // above.
        GLES20.glUniform1i(filterInputTextureUniform2, 3);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE4);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, filterSourceTexture3);
        GLES20.glUniform1i(filterInputTextureUniform3, 4);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE5);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, filterSourceTexture4);
        GLES20.glUniform1i(filterInputTextureUniform4, 5);

    }
}
