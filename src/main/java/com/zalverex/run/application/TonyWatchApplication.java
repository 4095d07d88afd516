/*
 * Sets up process-wide state when the application starts: the shared image loader singleton is
 * configured first, then UiConfig is initialised with the application.
 */
package com.zalverex.run.application;

import android.app.Application;
import android.content.Context;

import com.zalverex.run.settings.UiConfig;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

public class TonyWatchApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        initImageLoader(this);
        UiConfig.init(this);
    }

    /**
     * Public and static so any Context can trigger it; the ImageLoader singleton has to be
     * initialised with a configuration before it loads images.
     */
    public static void initImageLoader(Context context){
        // Loader threads run two steps below normal priority, the newest queued task runs first
        // (LIFO), disk cache files are named by MD5 hash, and only one size per image is kept in
        // memory.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
        .threadPriority(Thread.NORM_PRIORITY - 2)
        .denyCacheImageMultipleSizesInMemory()
        .diskCacheFileNameGenerator(new Md5FileNameGenerator())
        .diskCacheSize(100 * 1024 * 1024) // 100 Mb
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .writeDebugLogs()
        .build();
        ImageLoader.getInstance().init(config);
    }
}
