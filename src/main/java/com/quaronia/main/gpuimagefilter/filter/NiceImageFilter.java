/*
 * Holds one shared set of adjustable GPUImage filters for a GPUImageView and builds preset looks.
 * The private constructor, reached through getInstance or initializeInstance, builds a group of
 * seven adjustment filters, installs it on the view and registers a default FilterEntity.
 * changeFilter puts that group back on the view and pushes an entity's values into each filter.
 * getNiceFilter instead returns a fresh group holding one preset filter, which the caller installs
 * with switchFilterTo.
 */
package com.quaronia.main.gpuimagefilter.filter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.PointF;

import com.zalverex.run.R;
import com.quaronia.main.gpuimagefilter.FilterEntity;
import com.quaronia.main.gpuimagefilter.GPUImageFilterTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import jp.co.cyberagent.android.gpuimage.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageExposureFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageLookupFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSepiaFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSharpenFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageToneCurveFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageTwoInputFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;
import jp.co.cyberagent.android.gpuimage.GPUImageVignetteFilter;

public class NiceImageFilter {
	public static final int TYPE_1 = 1;
	
	/**
	 * Static, so it keeps the first view reachable until destroyInstance sets it to null.
	 */
	private static NiceImageFilter mInstance;

	private GPUImageView mGPUImageView;
	private GPUImageFilter mFilter;
	private Context mContext;
	
	public GPUImageContrastFilter mGPUImageContrastFilter;
	public GPUImageSaturationFilter mGPUImageSaturationFilter;
	public GPUImageBrightnessFilter mGPUImageBrightnessFilter;
	public GPUImageSepiaFilter mGPUImageSepiaFilter;
	public GPUImageExposureFilter mGPUImageExposureFilter;
	public GPUImageVignetteFilter mGPUImageVignetteFilter;
	public GPUImageSharpenFilter mGPUImageSharpenFilter;

	private GPUImageFilterGroup filterGroup;
	private List<GPUImageFilter> filters;
	private GPUImageFilterTools.FilterAdjuster mFilterAdjuster;

	/**
	 * Keyed by type number. initNiceFilter stores only TYPE_1, and getGroupFilters hands out this
	 * same map rather than a copy.
	 */
	private Map<Integer, FilterEntity> niceFilters = new HashMap<Integer, FilterEntity>();

	private NiceImageFilter(GPUImageView gpuImageView) {
		mGPUImageView = gpuImageView;
		mContext = gpuImageView.getContext().getApplicationContext();

		// initFilters installs the adjustment group on the view, so mGPUImageView must already be
		// set above.
		initFilters();
		initNiceFilter();
	}

	/**
	 * The view is used only on the first call. Later calls return the instance tied to that first
	 * view until destroyInstance clears it.
	 */
	public static NiceImageFilter getInstance(GPUImageView gpuImageView) {
		if (mInstance == null) {
			initializeInstance(gpuImageView);
		}
		return mInstance;
	}

	public static void destroyInstance() {
		if (mInstance != null) {
			mInstance = null;
		}
	}

	public static void initializeInstance(GPUImageView gpuImageView) {
		if (mInstance == null) {
			// The lock is taken only while no instance exists. The second check stops two threads
			// that both passed the first one from building two instances.
			synchronized (NiceImageFilter.class) {
				if (mInstance == null) {
					mInstance = new NiceImageFilter(gpuImageView);
				}
			}
		}
	}
	
	public Map<Integer, FilterEntity> getGroupFilters(){
		return niceFilters;
	}
	
	/**
	 * Every call builds new filter objects. Types 2 to 10 wrap one shader filter made with the
	 * application context. Types 11, 13 and 14 load a tone curve, and 12 uses a lookup image, all
	 * four read through the given context. Any other type, TYPE_1 included, leaves the list empty,
	 * so the returned group holds no filters.
	 */
	public GPUImageFilter getNiceFilter(int type, Context context){
		List<GPUImageFilter> filterList = new LinkedList<GPUImageFilter>();
		GPUImageLookupFilter lookupFilter;// 专门用来处理lookup滤镜
		GPUImageToneCurveFilter curveFilter;// 专门用来处理tone curve滤镜
		lookupFilter = new GPUImageLookupFilter();
		curveFilter = new GPUImageToneCurveFilter();
		switch(type){
		case 2:
			filterList.add(new AmaroFilter(mContext));
			break;
		case 3:
			filterList.add(new RiseFilter(mContext));
			break;
		case 4:
			filterList.add(new ValenciaFilter(mContext));
			break;
		case 5:
			filterList.add(new HudsonFilter(mContext));
			break;
		case 6:
			filterList.add(new SierraFilter(mContext));
			break;
		case 7:
			filterList.add(new LomoFiImageFilter(mContext));
			break;
		case 8:
			filterList.add(new EarlyBirdFilter(mContext));
			break;
		case 9:
			filterList.add(new BrannanFilter(mContext));
			break;
		case 10:
			filterList.add(new InkwellFilter(mContext));
			break;
		case 11:
			curveFilter.setFromCurveFileInputStream(context.getResources().openRawResource(R.raw.fogy_blue_new));
			filterList.add(curveFilter);
			break;
		case 12:
			lookupFilter.setBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.lookup_amatorka_02));
			filterList.add(lookupFilter);
			break;
		case 13:
			curveFilter.setFromCurveFileInputStream(context.getResources().openRawResource(R.raw.my_self03));
			filterList.add(curveFilter);
			break;
		case 14:
			curveFilter.setFromCurveFileInputStream(context.getResources().openRawResource(R.raw.cloud_nine002));
			filterList.add(curveFilter);
			break;
		}
		return new GPUImageFilterGroup(filterList);
	}
	
	/**
	 * To Adjust the specified filter attribute
	 * @param filter
	 * @param percentage
	 */
	public void adjustFilter(GPUImageFilter filter, int percentage){
		// A new adjuster is built on each call to move the filter's setting by the percentage,
		// then the view is asked to redraw.
		GPUImageFilterTools.FilterAdjuster adjuster = new GPUImageFilterTools.FilterAdjuster(filter);
		if(adjuster != null){
			adjuster.adjust(percentage);
		}
		mGPUImageView.requestRender();
	}

	private void initNiceFilter() {
		FilterEntity entity = new FilterEntity();
		
		niceFilters.put(TYPE_1, entity);


	}
	
	public GPUImageFilter createBlendFilter(Context context, Class<? extends GPUImageTwoInputFilter> filterClass, int drawableRes) {
        try {
            // newInstance needs a public no-argument constructor. Any exception while creating the
            // filter or setting its bitmap is printed and the method returns null, so callers must
            // check for null.
            GPUImageTwoInputFilter filter = filterClass.newInstance();
            filter.setBitmap(BitmapFactory.decodeResource(context.getResources(), drawableRes));
            return filter;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

	private void initFilters() {
		filters = new ArrayList<GPUImageFilter>();
		// Start values leave the colours unchanged: brightness 0, contrast 1, exposure 0,
		// saturation 1, sepia intensity 0 and sharpness 0.
		mGPUImageBrightnessFilter = new GPUImageBrightnessFilter(0f);
		mGPUImageContrastFilter = new GPUImageContrastFilter(1.0f);
		mGPUImageExposureFilter = new GPUImageExposureFilter(0.0f);
		mGPUImageSaturationFilter = new GPUImageSaturationFilter(1.0f);
		PointF centerPoint = new PointF();
		centerPoint.x = 0.5f;
		centerPoint.y = 0.5f;
		// Vignette centred at the middle of the image, in black, with start and end both at 0.75.
		mGPUImageVignetteFilter = new GPUImageVignetteFilter(centerPoint,
				new float[] { 0.0f, 0.0f, 0.0f }, 0.75f, 0.75f);
		mGPUImageSepiaFilter = new GPUImageSepiaFilter(0f);
		mGPUImageSharpenFilter = new GPUImageSharpenFilter(0f);
		// The group applies its filters in this list order, brightness first and sharpen last.
		filters.add(mGPUImageBrightnessFilter);
		filters.add(mGPUImageContrastFilter);
		filters.add(mGPUImageExposureFilter);
		filters.add(mGPUImageSaturationFilter);
		filters.add(mGPUImageVignetteFilter);
		filters.add(mGPUImageSepiaFilter);
		filters.add(mGPUImageSharpenFilter);
		filterGroup = new GPUImageFilterGroup(filters);
		
		// Installs the group at once, so the view draws through it until another filter is
		// switched in.
		switchFilterTo(filterGroup);
		requestRender();
	}

	public void switchFilterTo(GPUImageFilter filter) {
		// A null filter is ignored once one has been set, so after the first switch the view
		// always keeps a filter.
		if (mFilter == null || filter != null) {
			mFilter = filter;
			mGPUImageView.setFilter(mFilter);
		}
	}
	
	public void requestRender(){
		if (mGPUImageView != null) {
			mGPUImageView.requestRender();
		}
	}

	/**
	 * Applies the entity's adjustment values to the basic filter group.
	 */
	public void changeFilter(FilterEntity entity) {
		// Puts the adjustment group back, replacing any preset set through switchFilterTo, so the
		// values below act on the filters actually shown.
		switchFilterTo(filterGroup);
		GPUImageFilterTools.FilterAdjuster brightnessAdjuster = new GPUImageFilterTools.FilterAdjuster(mGPUImageBrightnessFilter);
		GPUImageFilterTools.FilterAdjuster contrastAdjuster = new GPUImageFilterTools.FilterAdjuster(mGPUImageContrastFilter);
		GPUImageFilterTools.FilterAdjuster exposureAdjuster = new GPUImageFilterTools.FilterAdjuster(mGPUImageExposureFilter);
		GPUImageFilterTools.FilterAdjuster saturationAdjuster = new GPUImageFilterTools.FilterAdjuster(mGPUImageSaturationFilter);
		GPUImageFilterTools.FilterAdjuster vignetteAdjuster = new GPUImageFilterTools.FilterAdjuster(mGPUImageVignetteFilter);
		GPUImageFilterTools.FilterAdjuster sepiaAdjuster = new GPUImageFilterTools.FilterAdjuster(mGPUImageSepiaFilter);
		GPUImageFilterTools.FilterAdjuster sharpenAdjuster = new GPUImageFilterTools.FilterAdjuster(mGPUImageSharpenFilter);
	
		// Each entity field goes to the adjuster for its own filter in the group.
		if(sepiaAdjuster != null){
			sepiaAdjuster.adjust(entity.sepia);
		}
		if(sharpenAdjuster != null){
			sharpenAdjuster.adjust(entity.sharp);
		}
		if(brightnessAdjuster != null){
			brightnessAdjuster.adjust(entity.bright);
		}
		if(contrastAdjuster != null){
			contrastAdjuster.adjust(entity.contrast);
		}
		if(exposureAdjuster != null){
			exposureAdjuster.adjust(entity.exposure);
		}
		if(saturationAdjuster != null){
			saturationAdjuster.adjust(entity.saturation);
		}
		if(vignetteAdjuster != null){
			vignetteAdjuster.adjust(entity.vignette);
		}
		requestRender();
	}

	/**
	 * Maps a percentage linearly onto start..end. For example, with start -1, end 1 and percentage
	 * 75, (1 - -1) * 75 / 100 + -1 gives 0.5. Values outside 0 to 100 land past the ends.
	 */
	private float range(final int percentage, final float start,
			final float end) {
		return (end - start) * percentage / 100.0f + start;
	}
}
