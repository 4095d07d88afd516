// Stand-in for the GDT (Tencent) ad SDK's native ad data: one ad row as the app's list binds it.
package com.qq.e.ads.nativ;

import android.view.View;

public interface NativeADDataRef {
    String getTitle();

    String getDesc();

    String getImgUrl();

    void onExposured(View view);

    void onClicked(View view);
}
