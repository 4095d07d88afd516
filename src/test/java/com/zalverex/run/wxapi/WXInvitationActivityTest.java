/*
 * Robolectric tests of WXInvitationActivity, checked through the WeChat stub's recorded request.
 * setUp logs in the fixture user and clears that static record. Each test then launches the
 * activity, pumps the main looper until the activity finishes, and reads the record. The success
 * test first starts a local Python invite server as a child process, points the invitation URL
 * setting at it, reinitialises UiConfig and inserts a bind row for the user. The failure test
 * inserts no row and expects no request and the invite_failed toast. tearDown kills the server if
 * one was started.
 */
package com.zalverex.run.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.zalverex.run.Fixtures;
import com.zalverex.run.R;
import com.zalverex.run.data.BindRecordData;
import com.zalverex.run.settings.Settings;
import com.zalverex.run.settings.UiConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/** Invite a friend: the bind row's token goes to the invitation server, its link to WeChat. */
@RunWith(RobolectricTestRunner.class)
public class WXInvitationActivityTest {
    private Context mContext;
    private Process mServer;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        Fixtures.loginUser(mContext);
        // sLastReq is static, so without this reset a request left by an earlier test would pass
        // the failure test's null check.
        WXAPIFactory.sLastReq = null;
    }

    @After
    public void tearDown() {
        if (mServer != null) {
            mServer.destroy();
        }
    }

    /** Opens the invite screen and waits until it closes itself. */
    private void runInvite() throws InterruptedException {
        Activity activity = Robolectric.buildActivity(WXInvitationActivity.class,
                new Intent(mContext, WXInvitationActivity.class)).setup().get();
        // Polls up to 500 times at 20 ms, about 10 s of real time. Each pass idles the paused main
        // looper so that tasks posted to it by then can run.
        for (int i = 0; i < 500 && !activity.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails if the activity is still open when the polling runs out.
        assertTrue(activity.isFinishing());
    }

    private SendMessageToWX.Req invite() throws InterruptedException {
        runInvite();
        assertNotNull(WXAPIFactory.sLastReq);
        return WXAPIFactory.sLastReq;
    }

    @Test
    public void inviteSendsTheServersLink() throws Exception {
        // stderr is discarded so that unread error output cannot fill its pipe.
        mServer = new ProcessBuilder("python3", "stubs/invite-server/invite_server.py", "0")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        String line = new BufferedReader(new InputStreamReader(mServer.getInputStream())).readLine();
        String base = line.substring(line.indexOf("http://"));
        Settings.getInstance(mContext).putString(Settings.KEY_INVITATION_URL, base + "/app/invite/generate");
        UiConfig.init(mContext);
        ContentValues bind = new ContentValues();
        bind.put(BindRecordData.BindRecordTable.ADDING_ID, Fixtures.USER_ID);
        bind.put(BindRecordData.BindRecordTable.ADDING_TOKEN, "token-1");
        // The row is keyed by the logged-in fixture user's id; the second test shows that without
        // it the invite fails.
        mContext.getContentResolver().insert(BindRecordData.CONTENT_URI, bind);

        SendMessageToWX.Req req = invite();

        // Only the prefix is checked, and the sent URL is the failure message.
        assertTrue(req.message.mediaObject.webpageUrl, req.message.mediaObject.webpageUrl.startsWith(base + "/app/invite/"));
        assertEquals("Run with me", req.message.title);
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        // Since the stub's setThumbImage clears thumbData on null, non-null bytes mean a real
        // bitmap was set.
        assertNotNull(req.message.thumbData);
    }

    @Test
    public void inviteWithoutBindRowSendsNothingAndSaysSo() throws Exception {
        // No server runs and no bind row exists here, yet the activity must still finish on its
        // own.
        runInvite();
        assertNull(WXAPIFactory.sLastReq);
        assertEquals(mContext.getString(R.string.invite_failed), ShadowToast.getTextOfLatestToast());
    }
}
