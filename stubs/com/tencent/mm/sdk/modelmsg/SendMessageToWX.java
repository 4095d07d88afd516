// Stand-in for the old WeChat SDK's SendMessageToWX (com.tencent.mm.sdk): the request the app
// fills in.
package com.tencent.mm.sdk.modelmsg;

public class SendMessageToWX {
	public static class Req {
		public static final int WXSceneSession = 0;

		public String transaction;
		public WXMediaMessage message;
		public int scene;
	}
}
