/*
 * Keeps one app-wide photo filter choice as an integer type id and turns it into GPUImage filter
 * objects and thumbnail resources. getInstance creates the single instance on first call, and
 * callers store a choice with setCurrentFilterType. getFilter then builds a new one-filter
 * GPUImageFilterGroup from that stored id, loading tone-curve files or a lookup image from the app
 * resources where the type needs one. getFilterThumbnail is static and works from the id it is
 * given, not from the stored choice. Both switches use the same id constants, so a new filter
 * needs a case in each.
 */
package com.zalverex.run.share;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.zalverex.run.R;
import com.quaronia.main.gpuimagefilter.filter.AmaroFilter;
import com.quaronia.main.gpuimagefilter.filter.BrannanFilter;
import com.quaronia.main.gpuimagefilter.filter.EarlyBirdFilter;
import com.quaronia.main.gpuimagefilter.filter.HudsonFilter;
import com.quaronia.main.gpuimagefilter.filter.InkwellFilter;
import com.quaronia.main.gpuimagefilter.filter.LomoFiImageFilter;
import com.quaronia.main.gpuimagefilter.filter.RiseFilter;
import com.quaronia.main.gpuimagefilter.filter.SierraFilter;
import com.quaronia.main.gpuimagefilter.filter.ValenciaFilter;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageLookupFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageToneCurveFilter;

public class ShareFilter {
    /**
     * Filter type ids, used as switch keys in both getFilter and getFilterThumbnail. Each id must
     * stay unique so both switches map it to the same filter and thumbnail.
     */
    public static final int FILTER_NONE = 0;
    public static final int FILTER_AMARO = 1;
    public static final int FILTER_RISE = 2;
    public static final int FILTER_VALENCIA= 3;
    public static final int FILTER_HUDSON = 4;
    public static final int FILTER_SIERRA = 5;
    public static final int FILTER_LOMOFI = 6;
    public static final int FILTER_EARLYBIRD = 7;
    public static final int FILTER_BRANNAN = 8;
    public static final int FILTER_INKWELL = 9;
    public static final int FILTER_FOGYBLUE = 10;
    public static final int FILTER_MYSELF = 11;
    public static final int FILTER_CLOUDNINE = 12;
    public static final int FILTER_LOOKUPAMATORKA = 13;
    /**
     * Holds the highest id, the same value as FILTER_LOOKUPAMATORKA, so ids FILTER_NONE through
     * FILTER_LAST inclusive cover all 14 types; it is not a case in either switch.
     */
    public static final int FILTER_LAST = 13;
    
    /**
     * Created by the first getInstance call and kept for the rest of the process, so the current
     * filter type is shared by every caller.
     */
    private static ShareFilter mInstance = null;
    
    /**
     * Starts at FILTER_NONE, so getFilter returns null until a type is set; setCurrentFilterType
     * takes any int without a range check.
     */
    private int mCurrentFilterType = FILTER_NONE;
    private HashMap<Integer, GPUImageFilter> mFilterHolder = new HashMap<Integer, GPUImageFilter>();
    
    private ShareFilter() {
    }
    
    public static ShareFilter getInstance() {
        if (mInstance == null) {
            mInstance = new ShareFilter();
        }
        
        return mInstance;
    }
    
    public void setCurrentFilterType(int type) {
        mCurrentFilterType = type;
    }
    
    public int getCurrentFilterType() {
        return mCurrentFilterType;
    }
    
    /**
     * Each call builds new filter objects and reads their resources again; nothing is reused
     * between calls. Ids 1 to 9 wrap a library filter class, 10 to 12 a tone curve read from a raw
     * file, and 13 a lookup table decoded from a drawable. Null means no filter, both for
     * FILTER_NONE and for any id outside 0 to 13, so callers must handle null.
     */
    public GPUImageFilter getFilter(Context context) {

        // A new list on each call, so every returned group holds exactly one filter of its own.
        List<GPUImageFilter> filters = new LinkedList<GPUImageFilter>();
        GPUImageFilter result = null;
        
        switch (mCurrentFilterType) {
        case FILTER_NONE:
            result = null;
            break;
        case FILTER_AMARO:
            filters.add(new AmaroFilter(context));
            result = new GPUImageFilterGroup(filters);
            break;
        case FILTER_RISE:
            filters.add(new RiseFilter(context));
            result = new GPUImageFilterGroup(filters);
            break;
        case FILTER_VALENCIA:
            filters.add(new ValenciaFilter(context));
            result = new GPUImageFilterGroup(filters);
            break;
        case FILTER_HUDSON:
            filters.add(new HudsonFilter(context));
            result = new GPUImageFilterGroup(filters);
            break;
        case FILTER_SIERRA:
            filters.add(new SierraFilter(context));
            result = new GPUImageFilterGroup(filters);
            break;
        case FILTER_LOMOFI:
            filters.add(new LomoFiImageFilter(context));
            result = new GPUImageFilterGroup(filters);
            break;
        case FILTER_EARLYBIRD:
            filters.add(new EarlyBirdFilter(context));
            result = new GPUImageFilterGroup(filters);
            break;
        case FILTER_BRANNAN:
            filters.add(new BrannanFilter(context));
            result = new GPUImageFilterGroup(filters);
            break;
        case FILTER_INKWELL:
            filters.add(new InkwellFilter(context));
            result = new GPUImageFilterGroup(filters);
            break;
        case FILTER_FOGYBLUE:{
        	GPUImageToneCurveFilter f = new GPUImageToneCurveFilter();
        	// The curve is read from the raw resource stream; the same pattern with another file
        	// is used for the next two tone-curve types.
        	f.setFromCurveFileInputStream(context.getResources().openRawResource(R.raw.fogy_blue_new));
            filters.add(f);
            result = new GPUImageFilterGroup(filters);
            break;
        }
        case FILTER_MYSELF:{
            GPUImageToneCurveFilter f = new GPUImageToneCurveFilter();
            f.setFromCurveFileInputStream(context.getResources().openRawResource(R.raw.my_self03));
            filters.add(f);
            result = new GPUImageFilterGroup(filters);
            break;
        }
            
        case FILTER_CLOUDNINE: {
            GPUImageToneCurveFilter f = new GPUImageToneCurveFilter();
            f.setFromCurveFileInputStream(context.getResources().openRawResource(R.raw.cloud_nine002));
            filters.add(f);
            result = new GPUImageFilterGroup(filters);
            break;
        }
        case FILTER_LOOKUPAMATORKA: {
            GPUImageLookupFilter f = new GPUImageLookupFilter();
            // The lookup bitmap is decoded from resources again on every call for this type.
            f.setBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.lookup_amatorka_02));
            filters.add(f);
            result = new GPUImageFilterGroup(filters);
            break;
        }
        // Negative ids and ids above 13 end here and give no filter, the same as FILTER_NONE.
        default:
            result = null;
        }
        
        return result;
    }
    
    /**
     * Returns a drawable resource id for the given type. FILTER_NONE and unknown ids keep the
     * default; for example, type 0 or type 14 both give filter_thumbnail_nomal, while type 9 gives
     * filter_thumb_inkwell.
     */
    public static int getFilterThumbnail(int type) {
        int resource = R.drawable.filter_thumbnail_nomal;
        
        switch (type) {
        case ShareFilter.FILTER_AMARO:
            resource = R.drawable.filter_thumb_amaro;
            break;
        case ShareFilter.FILTER_BRANNAN:
            resource = R.drawable.filter_thumb_brannan;
            break;
        case ShareFilter.FILTER_EARLYBIRD:
            resource = R.drawable.filter_thumb_earlybird;
            break;
        case ShareFilter.FILTER_HUDSON:
            resource = R.drawable.filter_thumb_hudson;
            break;
        case ShareFilter.FILTER_INKWELL:
            resource = R.drawable.filter_thumb_inkwell;
            break;
        case ShareFilter.FILTER_LOMOFI:
            resource = R.drawable.filter_thumb_lomofi;
            break;
        case ShareFilter.FILTER_RISE:
            resource = R.drawable.filter_thumb_rise;
            break;
        case ShareFilter.FILTER_SIERRA:
            resource = R.drawable.filter_thumb_sierra;
            break;
        case ShareFilter.FILTER_VALENCIA:
            resource = R.drawable.filter_thumb_valencia;
            break;
        case ShareFilter.FILTER_FOGYBLUE:
            resource = R.drawable.filter_thumb_fogyblue;
            break;
        case ShareFilter.FILTER_MYSELF:
            resource = R.drawable.filter_thumb_myself;
            break;
        case ShareFilter.FILTER_CLOUDNINE:
            resource = R.drawable.filter_thumb_cloudnine;
            break;
        case ShareFilter.FILTER_LOOKUPAMATORKA:
            resource = R.drawable.filter_thumb_lookupamatorka;
            break;
        }
        
        return resource;
    }
}
