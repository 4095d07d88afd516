/*
 * Fetches an invitation link for the logged-in user and shares it as a web page into a WeChat
 * chat. onCreate registers the API and starts GetInvitationCodeTask. In the background, the task
 * reads the first bind record for the login id, sends its token through MyHTTPHelper, parses link,
 * title, description and image URL, and downloads the cover. onPostExecute fills in default
 * strings, sends the message and finishes the activity. onDestroy cancels a task that is still
 * running.
 */
package com.zalverex.run.wxapi;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.zalverex.run.R;
import com.zalverex.run.data.BindRecordData;
import com.zalverex.run.settings.UiConfig;
import com.zalverex.run.settings.UserConfig;
import com.zalverex.run.view.ProgressView;
import com.quaronia.main.gpuimagefilter.utils.MyHTTPHelper;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class WXInvitationActivity extends Activity {
	private static final String TAG = "WXEntryActivity";
	private GetInvitationCodeTask mGetInvitationCodeTask;
	private IWXAPI mWXApi;
	private ProgressView mWXProgressView;
	/**
	 * Used only when UiConfig returns an empty invitation URL.
	 */
	private static final String INVITATION_URL = "https://api.runner-invite.example/app/invite/generate";
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		setContentView(R.layout.progress_dialog);
		mWXApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
	    mWXApi.registerApp("YOUR_WECHAT_APP_ID");
	    mWXProgressView = (ProgressView)findViewById(R.id.dialog_progress_view);
	    mGetInvitationCodeTask = new GetInvitationCodeTask();
	    // The task is an inner class, so it holds this activity until it ends or onDestroy cancels
	    // it.
	    mGetInvitationCodeTask.execute();
	}
	
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    // After cancel, AsyncTask skips onPostExecute, so a destroyed activity sends nothing and
	    // does not finish twice.
	    if(mGetInvitationCodeTask != null && mGetInvitationCodeTask.getStatus() != AsyncTask.Status.FINISHED) {
	        mGetInvitationCodeTask.cancel(true);
	    }
	}

	public class GetInvitationCodeTask extends AsyncTask<Void, Void, String> {

	    private String link;
	    private String title;
	    private String desc;
	    private Bitmap invitationCoverImage;	
	    @Override
	    protected String doInBackground(Void... params) {
	        ContentResolver contentResolver = WXInvitationActivity.this.getContentResolver();
	        // The clause is built by string concatenation of the login id.
	        String userWhere = "adding_id = " + UiConfig.getLoginId();
	        Cursor cur = contentResolver.query(BindRecordData.CONTENT_URI, null, userWhere, null, null);
	        ArrayList<BindRecordData> bindDatas = BindRecordData.getDataListFromCursor(cur);
	        // Only the first matching record is used; with none, null is returned and
	        // onPostExecute shows the failure toast.
	        if (bindDatas.size() > 0) {
	            BindRecordData bindRecordData = bindDatas.get(0);
	            String addingToken = bindRecordData.getAddingToken();
	            MyHTTPHelper helper = new MyHTTPHelper();
	            List<NameValuePair> requestParams = new ArrayList<NameValuePair>();
	            requestParams.add(new BasicNameValuePair("oauth_token", addingToken));
	            String invitationUrl = UiConfig.getInvitationUrl();
	            // Either an empty or a null configured URL selects the built-in fallback.
	            String result = helper.createHttp(TextUtils.isEmpty(invitationUrl) ? INVITATION_URL : invitationUrl, requestParams);
	            try {
                    // Any missing key throws JSONException and the method returns null; for
                    // example, with link and title present but desc missing, nothing is sent.
                    JSONObject resultJson = new JSONObject(result);
                    link = (String) resultJson.get("link");
                    title = (String) resultJson.get("title");
                    desc = (String) resultJson.get("desc");
                    String imageUrl = (String) resultJson.get("image");
                    // The cover download runs here because this is the background thread, not the
                    // UI thread.
                    invitationCoverImage = getInviteCover(imageUrl);
                    return link;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
	        }
	        return null;
	    }
	    
	    @Override 
	    protected void onPostExecute(String result) {
	        super.onPostExecute(result);
	        // No link (no bind record, or the request failed or gave bad data): nothing is sent.
	        if (TextUtils.isEmpty(result)) {
	            Toast.makeText(WXInvitationActivity.this, R.string.invite_failed, Toast.LENGTH_SHORT).show();
	            WXInvitationActivity.this.finish();
	            return;
	        }
	        WXWebpageObject webpage = new WXWebpageObject();
	        webpage.webpageUrl = result;	        
	        WXMediaMessage msg = new WXMediaMessage(webpage);
	        // An empty server title is replaced by the bundled string; the description below works
	        // the same way, with the user's nickname put into the template.
	        if (TextUtils.isEmpty(title)) {
	            msg.title = getResources().getString(R.string.invite_title);
	        } else {
	            msg.title = title;
	        }
	        if (TextUtils.isEmpty(desc)) {
	            msg.description = getResources().getString(R.string.invite_content, UserConfig.getUserData().getNickName());
	        } else {
	            msg.description = desc;
	        }

	        // getInviteCover returns either a downloaded image of at most 40,000 pixels or the
	        // bundled thumbnail.
	        msg.setThumbImage(invitationCoverImage);

	        SendMessageToWX.Req req = new SendMessageToWX.Req();
	        // The current time in milliseconds gives each request its own transaction string.
	        req.transaction = String.valueOf(System.currentTimeMillis());
	        req.message = msg;
	        // WXSceneSession targets a single chat rather than the timeline.
	        req.scene = SendMessageToWX.Req.WXSceneSession;
	        mWXApi.sendReq(req);
	        // The activity closes straight after the request; no reply is awaited here.
	        WXInvitationActivity.this.finish();
	    }
	    
	    private Bitmap getInviteCover(String url){	        
	         HttpClient httpClient = null; 
	         HttpGet httpGet = null;
	         HttpResponse httpResp = null;
	         HttpEntity httpEntity = null;
	         InputStream is = null;
	         Bitmap inviteCoverBitmap = null;
	         // An empty or null URL skips the network entirely and goes straight to the bundled
	         // thumbnail.
	         if (!TextUtils.isEmpty(url)) {
	             httpClient = new DefaultHttpClient();
	             httpGet = new HttpGet(url);
	             try {
                    httpResp = httpClient.execute(httpGet);
                    httpEntity = httpResp.getEntity();
                    is = httpEntity.getContent();
                    if(is != null){
                        // decodeStream returns null for data it cannot decode, which also leads to
                        // the fallback below.
                        inviteCoverBitmap = BitmapFactory.decodeStream(is);        
                        is.close();
                   } 
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {                   
                    e.printStackTrace();                    
                } finally {
                    // Also closes the connection behind a stream left open by a failed read.
                    httpClient.getConnectionManager().shutdown();
                }	         
	        }
	        // fall back to the bundled thumbnail when the download failed or the image is too large
	        if (inviteCoverBitmap == null || inviteCoverBitmap.getWidth() * inviteCoverBitmap.getHeight() > (200 * 200)) {
                // For example, a 300×200 download is 60,000 pixels, over 40,000, so it is
                // replaced; a 200×200 one is kept.
                inviteCoverBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.invite_tumb);
            }
	        return inviteCoverBitmap;
	    }
	}	
}
