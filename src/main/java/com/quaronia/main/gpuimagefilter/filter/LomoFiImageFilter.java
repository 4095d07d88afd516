/*
 * Gives the image the lomo look. The fragment shader is read from the raw resource lomo, and two
 * drawable maps are bound as the samplers inputImageTexture2 and inputImageTexture3. onInit reads
 * the uniform locations and queues the upload of both images for the next draw on the GL thread.
 * onDrawArraysPre binds them to units 3 and 4 each frame, and onDestroy deletes both and resets
 * the handles.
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

public class LomoFiImageFilter extends GPUImageFilter {
	/**
	 * Application context, used on the GL thread to decode the two drawables, so the caller's own
	 * context is not kept.
	 */
	private Context mContext;

	/**
	 * Holds NO_TEXTURE until the first draw loads it, and again after onDestroy.
	 */
	private int filterSourceTexture2 = OpenGlUtils.NO_TEXTURE; // resource texture
	private int filterInputTextureUniform2;
	private int filterSourceTexture3 = OpenGlUtils.NO_TEXTURE; // resource texture
	private int filterInputTextureUniform3;
	 
    public LomoFiImageFilter(Context context) {
    	super(NO_FILTER_VERTEX_SHADER, FileUtils.getRawFileString(R.raw.lomo,context.getApplicationContext()));
    	mContext = context.getApplicationContext();
    }
    
    @Override
    public void onInit() {
    	super.onInit();
    	
    	// Valid only after super.onInit has linked the program.
    	filterInputTextureUniform2 = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture2");
    	filterInputTextureUniform3 = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture3");
    	
    	// Runs once, at the start of the next draw, so the textures exist before onDrawArraysPre
    	// binds them.
    	runOnDraw(new Runnable(){
    		public void run() {
    			// active texture
    	        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
    	        GLES20.glActiveTexture(GLES20.GL_TEXTURE4);
    	    	Bitmap bitmap;
    	        bitmap = ImageUtils.decodeBitmapFromRes(mContext,R.drawable.lomomap_new);
    	        filterSourceTexture2 = OpenGlUtils.loadTexture(bitmap, OpenGlUtils.NO_TEXTURE, false);
    	        bitmap = ImageUtils.decodeBitmapFromRes(mContext,R.drawable.vignettemap_new);
    	        filterSourceTexture3 = OpenGlUtils.loadTexture(bitmap, OpenGlUtils.NO_TEXTURE, false);
    		}
    	});
    }
    
    @Override
	public void onDestroy() {
		super.onDestroy();
		// The count 2 must match the array, which holds both handles.
		GLES20.glDeleteTextures(2, new int[]{
				filterSourceTexture2, 
				filterSourceTexture3
		           }, 0);
		filterSourceTexture2 = OpenGlUtils.NO_TEXTURE;
		filterSourceTexture3 = OpenGlUtils.NO_TEXTURE;
	}
    
    @Override
   	protected void onDrawArraysPre() {
    	// bind texture2
       	 GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
   		 // The unit index 3 passed to glUniform1i ties the sampler to GL_TEXTURE3, which is active
   		 // here.
   		 GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, filterSourceTexture2);
   		 GLES20.glUniform1i(filterInputTextureUniform2, 3);
   		// bind texture3
    	 GLES20.glActiveTexture(GLES20.GL_TEXTURE4);
		 GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, filterSourceTexture3);
		 GLES20.glUniform1i(filterInputTextureUniform3, 4);
   	}
}
