// Stand-in for the GDT (Tencent) native ad service. No network: loadAD(n) answers the listener on
// the main thread with n ads made from the request's app and position ids.
package com.qq.e.ads.nativ;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class NativeAD {

    public interface NativeAdListener {
        void onADLoaded(List<NativeADDataRef> result);

        void onADStatusChanged(NativeADDataRef dataRef);

        void onNoAD(int errorCode);
    }

    private final String mAppId;
    private final String mPosId;
    private final NativeAdListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public NativeAD(Context context, String appId, String posId, NativeAdListener listener) {
        mAppId = appId;
        mPosId = posId;
        mListener = listener;
    }

    public void loadAD(int count) {
        final List<NativeADDataRef> ads = new ArrayList<NativeADDataRef>();
        for (int i = 0; i < count; i++) {
            ads.add(new Ad("Ad " + (i + 1), mAppId + " / " + mPosId));
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onADLoaded(ads);
            }
        });
    }

    private static class Ad implements NativeADDataRef {
        private final String mTitle;
        private final String mDesc;

        Ad(String title, String desc) {
            mTitle = title;
            mDesc = desc;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getDesc() {
            return mDesc;
        }

        public String getImgUrl() {
            // This stub always returns null, whereas the GDT SDK gives the ad's image URL.
            return null;
        }

        /**
         * Empty here, while the GDT SDK records the exposure or click.
         */
        public void onExposured(View view) {
        }

        public void onClicked(View view) {
        }
    }
}
