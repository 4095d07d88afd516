/*
 * Gives the image the Hudson look. The fragment shader is read from the raw resource hudson, and
 * three drawable images are bound as the samplers inputImageTexture2 to 4. onInit finds their
 * uniform locations and queues a task that decodes and uploads the images at the next draw.
 * onDrawArraysPre binds them to units 3, 4 and 5 before each draw. onDestroy deletes all three and
 * sets the handles back to NO_TEXTURE.
 */
package com.quaronia.main.gpuimagefilter.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.zalverex.run.R;
import com.zalverex.run.utils.ImageUtils;
import com.quaronia.main.gpuimagefilter.utils.FileUtils;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.OpenGlUtils;

public class HudsonFilter extends GPUImageFilter {
	
	private Context mContext;

	/**
	 * Holds NO_TEXTURE until the first draw loads it, and goes back to NO_TEXTURE after onDestroy.
	 */
	private int filterSourceTexture2 = OpenGlUtils.NO_TEXTURE; // resource texture
	/**
	 * Set in onInit from the compiled program. It is -1 if the shader lacks the uniform, in which
	 * case setting it has no effect.
	 */
	private int filterInputTextureUniform2;
	private int filterSourceTexture3 = OpenGlUtils.NO_TEXTURE; // resource texture
	private int filterInputTextureUniform3;
	private int filterSourceTexture4 = OpenGlUtils.NO_TEXTURE; // resource texture
	private int filterInputTextureUniform4;
    
	
    public HudsonFilter(Context context) {
    	super(NO_FILTER_VERTEX_SHADER, FileUtils.getRawFileString(R.raw.hudson,context.getApplicationContext()));
    	mContext = context.getApplicationContext();
    }
    
    @Override
    public void onInit() {
    	super.onInit();
    	
    	// Read only after super.onInit, which builds the program these locations belong to.
    	filterInputTextureUniform2 = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture2");
    	filterInputTextureUniform3 = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture3");
    	filterInputTextureUniform4 = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture4");
    	
    	// Deferred so that decoding and upload run on the GL thread during the next draw, ahead of
    	// the binding in onDrawArraysPre.
    	runOnDraw(new Runnable(){
    		public void run() {
    			// active texture
    	        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
    	        GLES20.glActiveTexture(GLES20.GL_TEXTURE4);
    	        GLES20.glActiveTexture(GLES20.GL_TEXTURE5);
    	    	Bitmap bitmap;
    	        bitmap = ImageUtils.decodeBitmapFromRes(mContext,R.drawable.hudsonbackground);
    	        // Each call gets a fresh texture name because NO_TEXTURE is passed, and the bitmap
    	        // is left unrecycled.
    	        filterSourceTexture2 = OpenGlUtils.loadTexture(bitmap, OpenGlUtils.NO_TEXTURE, false);
    	        bitmap = ImageUtils.decodeBitmapFromRes(mContext,R.drawable.overlaymap);
    	        filterSourceTexture3 = OpenGlUtils.loadTexture(bitmap, OpenGlUtils.NO_TEXTURE, false);
    	        bitmap = ImageUtils.decodeBitmapFromRes(mContext,R.drawable.hudsonmap);
    	        filterSourceTexture4 = OpenGlUtils.loadTexture(bitmap, OpenGlUtils.NO_TEXTURE, false);
    		}
    	});
    }
    
    @Override
	public void onDestroy() {
		super.onDestroy();
		// The count 3 matches the three handles listed. Resetting them afterwards keeps a later
		// draw from binding deleted names.
		GLES20.glDeleteTextures(3, new int[]{
				filterSourceTexture2, 
				filterSourceTexture3,
				filterSourceTexture4
		           }, 0);
		filterSourceTexture2 = OpenGlUtils.NO_TEXTURE;
		filterSourceTexture3 = OpenGlUtils.NO_TEXTURE;
		filterSourceTexture4 = OpenGlUtils.NO_TEXTURE;
	}
    
    @Override
	protected void onDrawArraysPre() {
    	 // bind texture2
    	 GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
		 // The sampler value 3 selects GL_TEXTURE3, made active just above. Giving each image its
		 // own unit stops the three bindings from overwriting one another.
		 GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, filterSourceTexture2);
		 GLES20.glUniform1i(filterInputTextureUniform2, 3);
		// bind texture3
    	 GLES20.glActiveTexture(GLES20.GL_TEXTURE4);
		 GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, filterSourceTexture3);
		 GLES20.glUniform1i(filterInputTextureUniform3, 4);
		// bind texture4
    	 GLES20.glActiveTexture(GLES20.GL_TEXTURE5);
		 GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, filterSourceTexture4);
		 GLES20.glUniform1i(filterInputTextureUniform4, 5);
	}

}
