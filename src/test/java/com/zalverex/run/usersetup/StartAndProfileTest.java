/*
 * Runs the sign-in and profile screens end to end. launch() resolves the launcher intent to
 * LoginActivity, signIn() types a name and taps sign in, and each next screen is built from the
 * intent the previous one started, as checked by nextStarted(). Stored state is read back from the
 * user and bind-record content providers and from UiConfig and UserConfig. setUp() makes app tasks
 * run inline when they are executed, so after idle() their results have been delivered and their
 * database writes can be seen.
 */
package com.zalverex.run.usersetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;

import com.zalverex.run.Fixtures;
import com.zalverex.run.MDMainActivity;
import com.zalverex.run.R;
import com.zalverex.run.data.AddOrUpdateUserTask;
import com.zalverex.run.data.BindRecordData;
import com.zalverex.run.data.UserData;
import com.zalverex.run.settings.UiConfig;
import com.zalverex.run.settings.UserConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.Executor;

/** The start, sign-in, profile setup and edit, and log out, as Android runs them. */
@RunWith(RobolectricTestRunner.class)
public class StartAndProfileTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The host's part: a device with Bluetooth LE, and app tasks that run to the end before
        // the main looper hands on their results.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Each task runs at once on the calling thread, and only the main-looper post of its
        // result waits for idle().
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Activity launch() {
        Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The package's launcher entry must be LoginActivity.
        assertEquals(LoginActivity.class.getName(), main.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(LoginActivity.class, main).setup().get();
        idle();
        return activity;
    }

    private Intent nextStarted(Activity activity, Class<?> expected) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    private UserData storedUser(long id) {
        // Looks the user up by adding_id and returns null when no row exists.
        Cursor cur = app.getContentResolver().query(UserData.CONTENT_URI, null, "adding_id = " + id, null, null);
        ArrayList<UserData> users = UserData.getDataListFromCursor(cur);
        return users.isEmpty() ? null : users.get(0);
    }

    private Uri imageFile(String name) throws Exception {
        File file = new File(app.getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return Uri.fromFile(file);
    }

    private UserInfoEditActivity openEditor(long loginId, boolean isEdit) {
        Intent intent = new Intent(app, UserInfoEditActivity.class)
                .putExtra("login_id", loginId).putExtra("is_edit", isEdit);
        UserInfoEditActivity editor = Robolectric.buildActivity(UserInfoEditActivity.class, intent).setup().get();
        idle();
        return editor;
    }

    private static void save(Activity editor) {
        ((Toolbar) editor.findViewById(R.id.info_title)).getMenu().performIdentifierAction(R.id.action_save, 0);
        idle();
    }

    @Test
    public void signInAndProfileSetupOpenHome() throws Exception {
        Activity login = signIn(launch(), "Ada");

        Intent setup = nextStarted(login, UserInfoEditActivity.class);
        long id = setup.getLongExtra("login_id", -1);
        // -1 is the extra's fallback, so any other value means a real id was passed.
        assertTrue(id != -1);
        assertEquals(id, UiConfig.getLoginId());
        assertEquals("Ada", setup.getStringExtra("nick_name"));
        assertFalse(setup.getBooleanExtra("is_edit", true));
        // Signing in stores exactly one bind record, with a token, for the user.
        assertFalse(bindToken(id).isEmpty());

        UserInfoEditActivity editor = Robolectric.buildActivity(UserInfoEditActivity.class, setup).setup().get();
        idle();
        editor.findViewById(R.id.user_badget).performClick();
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The picked image goes on to crop, and only the cropped result is saved as the avatar
        // file.
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(imageFile("picked.png")));
        Intent crop = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        shadowOf(editor).receiveResult(crop, Activity.RESULT_OK, new Intent().setData(imageFile("cropped.png")));
        assertTrue(new File(app.getFilesDir(), "UserAvater.png").exists());
        editor.findViewById(R.id.gender_female).performClick();
        save(editor);

        Intent home = nextStarted(editor, MDMainActivity.class);
        // Home opens as a new task.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(0, storedUser(id).getGender());
        assertEquals("Ada", storedUser(id).getNickName());
        // A home screen built from that intent does not finish at once.
        assertFalse(Robolectric.buildActivity(MDMainActivity.class, home).setup().get().isFinishing());
        assertEquals(id, UserConfig.getUserData().getAddingId());
    }

    private Activity signIn(Activity login, String name) {
        ((EditText) login.findViewById(R.id.login_name)).setText(name);
        login.findViewById(R.id.login_btn).performClick();
        idle();
        return login;
    }

    private String bindToken(long id) {
        Cursor bind = app.getContentResolver().query(BindRecordData.CONTENT_URI, null, "adding_id = " + id, null, null);
        ArrayList<BindRecordData> binds = BindRecordData.getDataListFromCursor(bind);
        assertEquals(1, binds.size());
        return binds.get(0).getAddingToken();
    }

    @Test
    public void signingInAgainKeepsTheProfileAndOpensHome() {
        long id = nextStarted(signIn(launch(), "Ada"), UserInfoEditActivity.class).getLongExtra("login_id", -1);
        String firstToken = bindToken(id);
        UserData profile = storedUser(id);
        // The weight is changed and stored before logging out, to check that signing in again
        // keeps the profile.
        profile.setWeight(81);
        Fixtures.run(new AddOrUpdateUserTask(app, profile));

        Activity dialog = Robolectric.buildActivity(LogoutDialogActivity.class).setup().get();
        dialog.findViewById(R.id.btn_positive).performClick();
        Intent again = nextStarted(dialog, LoginActivity.class);
        Activity login = signIn(Robolectric.buildActivity(LoginActivity.class, again).setup().get(), "Ada");

        Intent home = nextStarted(login, MDMainActivity.class);
        // A returning user skips setup and goes home with the task cleared.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals(id, UiConfig.getLoginId());
        assertEquals(81f, storedUser(id).getWeight(), 0f);
        assertEquals(81f, UserConfig.getUserData().getWeight(), 0f);
        // Each sign-in issues a new bind token.
        assertFalse(firstToken.equals(bindToken(id)));
    }

    @Test
    public void loggedInStartOpensHome() {
        long id = Fixtures.loginUser(app);
        // Clearing the cached user forces the start to load it from storage again.
        UserConfig.setUserData(null);
        Activity login = launch();
        Intent home = nextStarted(login, MDMainActivity.class);
        assertTrue(login.isFinishing());
        assertEquals(id, UserConfig.getUserData().getAddingId());
        assertFalse(Robolectric.buildActivity(MDMainActivity.class, home).setup().get().isFinishing());
    }

    @Test
    public void saveWithoutAvatarShowsToastAndStoresNothing() {
        long id = Fixtures.loginUser(app);
        UserInfoEditActivity editor = openEditor(id, false);
        editor.findViewById(R.id.gender_female).performClick();
        save(editor);
        // The custom toast carries the avatar message in its toast_text view.
        assertTrue(ShadowToast.showedCustomToast(app.getString(R.string.set_avatar_toast), R.id.toast_text));
        assertNull(shadowOf(editor).getNextStartedActivity());
        // Nothing was saved, so the row keeps its earlier gender, male.
        assertEquals(UserData.GENDER_MALE, storedUser(id).getGender());
    }

    @Test
    public void editSaveUpdatesRowAndFinishes() throws Exception {
        long id = Fixtures.loginUser(app);
        // An empty file is enough for the editor to treat the avatar as set.
        new File(app.getFilesDir(), "UserAvater.png").createNewFile();
        UserInfoEditActivity editor = openEditor(id, true);
        editor.findViewById(R.id.gender_female).performClick();
        save(editor);
        assertEquals(UserData.GENDER_FEMALE, storedUser(id).getGender());
        // In edit mode, saving finishes the editor instead of opening home.
        assertTrue(editor.isFinishing());
        assertNull(shadowOf(editor).getNextStartedActivity());
    }

    @Test
    public void logoutClearsLoginAndOpensSignIn() {
        Fixtures.loginUser(app);
        Activity dialog = Robolectric.buildActivity(LogoutDialogActivity.class).setup().get();
        dialog.findViewById(R.id.btn_positive).performClick();
        Intent login = nextStarted(dialog, LoginActivity.class);
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // Logging out resets the login id to -1 and clears the cached user.
        assertEquals(-1, UiConfig.getLoginId());
        assertNull(UserConfig.getUserData());
        Activity signIn = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        idle();
        assertNotNull(signIn.findViewById(R.id.login_btn));
        // With no one logged in, the sign-in screen stays open and starts nothing.
        assertNull(shadowOf(signIn).getNextStartedActivity());
    }
}
