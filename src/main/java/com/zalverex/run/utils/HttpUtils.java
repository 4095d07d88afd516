/*
 * Performs a GET request and returns the body parsed as a JSON object. It returns null when the
 * status is not 200, when the body is not a JSON object, or when the request or parsing fails. The
 * request carries a user agent built from a fixed app name, the installed version name and the
 * Android release. It also carries a device id header when the telephony service supplies one.
 */
package com.zalverex.run.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class HttpUtils {
	
	private final static boolean USING_PACKAGE_NAME = false;
	private final static String APP_NAME = "TonyAlarm";
	
	// GET http client call
	public static JSONObject httpGet(String url, Context context){
        JSONObject resultJSON = null;
        
        StringBuilder userAgentBuilder = new StringBuilder(); 
        userAgentBuilder.append(APP_NAME);
        try {
        	PackageManager manager = context.getPackageManager();
    		PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
    		String version = info.versionName;
    		// If the version lookup fails, this segment is left out and the agent goes straight on
    		// to the Android part.
    		userAgentBuilder.append("/").append(version).append(" ");
        } catch (Exception e) {
        	e.printStackTrace();
        } 
        
        userAgentBuilder.append("Android/").append(Build.VERSION.RELEASE);
        String userAgent = userAgentBuilder.toString();
        
        HttpClient httpClient = null;
        try {
            HttpGet httpGetInfo = new HttpGet(url);
            
            TelephonyManager telephonyManager = ((TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE));
			String imeiString = telephonyManager.getDeviceId();
			// The header is added only for a non-empty id; otherwise the request is sent without
			// it.
			if (!TextUtils.isEmpty(imeiString)) {
				httpGetInfo.addHeader("cid", imeiString);
			}
            
			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setUserAgent(params, userAgent);
            // A new client is built per call, with the user agent set in its parameters.
            httpClient = new DefaultHttpClient(params);
            HttpResponse httpResponse = httpClient.execute(httpGetInfo); 
            // Any other status, such as 404, leaves resultJSON null.
            if (httpResponse != null && httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            	String result = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
	            JSONTokener jsonTokener = new JSONTokener(result);
	            Object jsonNextValue = jsonTokener.nextValue();
	            // A body that parses to an array or a plain value is dropped, so the caller still
	            // gets null.
	            if(jsonNextValue != null && jsonNextValue instanceof JSONObject){
	                resultJSON = (JSONObject) jsonNextValue;
	            } 
            }
        } catch (ClientProtocolException e){
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // Each call has its own client, so its connections are closed here.
            if (httpClient != null) {
                httpClient.getConnectionManager().shutdown();
            }
        }
        return resultJSON;
	}
}
