/*
 * Gives the image the HeFe look. The fragment shader is read from the raw resource hefe and paired
 * with the base vertex shader, and five drawable images are fed to it as extra samplers. onInit
 * finds the five sampler uniforms and queues a task that decodes and uploads the images at the
 * next draw, where GL calls are allowed. onDrawArraysPre then binds each texture to its own unit,
 * 3 through 7, before every draw. onDestroy deletes the five textures and resets the handles, so a
 * new init followed by a draw loads them again.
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

public class HeFeFilter extends GPUImageFilter {
	
	/**
	 * Application context, so the filter does not keep the caller's context, such as an Activity,
	 * alive. The upload task uses it on the GL thread to decode the drawables.
	 */
	private Context mContext;

	/**
	 * Holds NO_TEXTURE until the first draw runs the loading task below, and goes back to
	 * NO_TEXTURE after onDestroy.
	 */
	private int filterSourceTexture2 = OpenGlUtils.NO_TEXTURE; // resource texture
	/**
	 * Location of the sampler inputImageTexture2, found in onInit. It is -1 if the shader has no
	 * such uniform, and GL then ignores the glUniform1i that sets it.
	 */
	private int filterInputTextureUniform2;
	private int filterSourceTexture3 = OpenGlUtils.NO_TEXTURE; // resource texture
	private int filterInputTextureUniform3;
	private int filterSourceTexture4 = OpenGlUtils.NO_TEXTURE; // resource texture
	private int filterInputTextureUniform4;
	private int filterSourceTexture5 = OpenGlUtils.NO_TEXTURE; // resource texture
	private int filterInputTextureUniform5;
	private int filterSourceTexture6 = OpenGlUtils.NO_TEXTURE; // resource texture
	private int filterInputTextureUniform6;
    
	
    public HeFeFilter(Context context) {
    	// The second argument is the fragment shader source read from the raw resource. The base
    	// class compiles it when the filter is initialised.
    	super(NO_FILTER_VERTEX_SHADER, FileUtils.getRawFileString(R.raw.hefe,context.getApplicationContext()));
    	mContext = context.getApplicationContext();
    }
    
    @Override
    public void onInit() {
    	super.onInit();
    	
    	// Uniform locations exist only once super.onInit has built the program, so these lookups
    	// must stay below that call.
    	filterInputTextureUniform2 = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture2");
    	filterInputTextureUniform3 = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture3");
    	filterInputTextureUniform4 = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture4");
    	filterInputTextureUniform5 = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture5");
    	filterInputTextureUniform6 = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture6");
    	
    	// runOnDraw queues this block to run at the start of the next draw on the GL thread,
    	// before onDrawArraysPre. The five handles are therefore set by the time they are bound.
    	runOnDraw(new Runnable(){
    		public void run() {
    			// active texture
    	        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
    	        GLES20.glActiveTexture(GLES20.GL_TEXTURE4);
    	        GLES20.glActiveTexture(GLES20.GL_TEXTURE5);
    	        GLES20.glActiveTexture(GLES20.GL_TEXTURE6);
    	        GLES20.glActiveTexture(GLES20.GL_TEXTURE7);
    	    	Bitmap bitmap;
    	        // One local is reused for all five images. Since loadTexture is told not to
    	        // recycle, each decoded bitmap is simply dropped once it has been uploaded.
    	        bitmap = ImageUtils.decodeBitmapFromRes(mContext,R.drawable.edgeburn);
    	        // NO_TEXTURE asks loadTexture for a new texture name instead of reusing one. false keeps
    	        // loadTexture from recycling the bitmap.
    	        filterSourceTexture2 = OpenGlUtils.loadTexture(bitmap, OpenGlUtils.NO_TEXTURE, false);
    	        bitmap = ImageUtils.decodeBitmapFromRes(mContext,R.drawable.hefemap);
    	        filterSourceTexture3 = OpenGlUtils.loadTexture(bitmap, OpenGlUtils.NO_TEXTURE, false);
    	        bitmap = ImageUtils.decodeBitmapFromRes(mContext,R.drawable.hefegradientmap);
    	        filterSourceTexture4 = OpenGlUtils.loadTexture(bitmap, OpenGlUtils.NO_TEXTURE, false);
    	        bitmap = ImageUtils.decodeBitmapFromRes(mContext,R.drawable.hefesoftlight);
    	        filterSourceTexture5 = OpenGlUtils.loadTexture(bitmap, OpenGlUtils.NO_TEXTURE, false);
    	        bitmap = ImageUtils.decodeBitmapFromRes(mContext,R.drawable.hefemetal);
    	        filterSourceTexture6 = OpenGlUtils.loadTexture(bitmap, OpenGlUtils.NO_TEXTURE, false);
    		}
    	});
    }
    
    @Override
	public void onDestroy() {
		super.onDestroy();
		// The count 5 must match the five handles in the array. They are reset afterwards so that
		// a later draw does not bind names GL has freed.
		GLES20.glDeleteTextures(5, new int[]{
				filterSourceTexture2, 
				filterSourceTexture3,
				filterSourceTexture4,
				filterSourceTexture5,
				filterSourceTexture6
		           }, 0);
		filterSourceTexture2 = OpenGlUtils.NO_TEXTURE;
		filterSourceTexture3 = OpenGlUtils.NO_TEXTURE;
		filterSourceTexture4 = OpenGlUtils.NO_TEXTURE;
		filterSourceTexture5 = OpenGlUtils.NO_TEXTURE;
		filterSourceTexture6 = OpenGlUtils.NO_TEXTURE;
	}
    
    @Override
	protected void onDrawArraysPre() {
    	 // bind texture2
    	 GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
		 // Units 3 and up keep these images apart from the unit the base filter uses for the frame
		 // being filtered. The value given to glUniform1i is the unit index, so 3 here pairs with
		 // GL_TEXTURE3 above.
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
		// bind texture5
    	 GLES20.glActiveTexture(GLES20.GL_TEXTURE6);
		 GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, filterSourceTexture5);
		 GLES20.glUniform1i(filterInputTextureUniform5, 6);
		// bind texture6
    	 GLES20.glActiveTexture(GLES20.GL_TEXTURE7);
		 GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, filterSourceTexture6);
		 GLES20.glUniform1i(filterInputTextureUniform6, 7);
	}

}
