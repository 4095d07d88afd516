// Stand-in for the old WeChat SDK's WXAPIFactory (com.tencent.mm.sdk). No WeChat app runs here:
// the API it makes keeps the last request sent, so a run can see what was shared.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.util.Log;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

public class WXAPIFactory {
	private static final String TAG = "WXAPIFactory";

	/** The last request sent through any API made here, or null. */
	public static volatile SendMessageToWX.Req sLastReq;

	public static IWXAPI createWXAPI(Context context, final String appId, boolean checkSignature) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String id) {
				return appId == null || appId.equals(id);
			}

			@Override
			public boolean sendReq(SendMessageToWX.Req req) {
				Log.i(TAG, "sendReq " + req.transaction + ": " + req.message.title);
				sLastReq = req;
				return true;
			}
		};
	}
}
