package com.quaronia.main.gpuimagefilter.utils;

import android.util.Log;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Posts form parameters to a url and returns the reply body.
 */
public class MyHTTPHelper {
	private static final String TAG = "MyHTTPHelper";

	/**
	 * Returns the body as UTF-8 text, or an empty string when the request fails, so it is never
	 * null.
	 */
	public String createHttp(String url, List<NameValuePair> params) {
		try {
			HttpPost httpPost = new HttpPost(url);
			httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse httpResponse = httpClient.execute(httpPost);
			String body = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
			return body == null ? "" : body;
		} catch (IOException e) {
			Log.w(TAG, "Request to " + url + " failed", e);
			return "";
		}
	}
}
