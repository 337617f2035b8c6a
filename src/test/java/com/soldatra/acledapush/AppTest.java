/*
 * Every test gets a freshly started PushConnectorV2 whose output goes to serverLog. Its port
 * replaces constants.PORT so the app's requests reach it. The helpers act on views and then idle
 * the main looper, so a click's effects, such as dialogs and started activities, can be asserted
 * on the next line. registerUser only writes the local database. registerWithServer first
 * completes activation through the app, so the server also knows the user.
 */
package com.soldatra.acledapush;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.soldatra.acledapush.androidgcm.NewMessageReceiver;
import com.soldatra.acledapush.db.DatabaseHelper;
import com.soldatra.acledapush.utils.constants;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pushconnector.PushConnectorV2;

/**
 * A device with automatic time and an ID, the server stand-in on this machine, and the app's tasks
 * run in step with the main looper.
 */
public abstract class AppTest {
    protected final Context context = RuntimeEnvironment.getApplication();
    protected PushConnectorV2 server;
    protected ByteArrayOutputStream serverLog = new ByteArrayOutputStream();

    @Before
    public void setUpDevice() throws Exception {
        ContentResolver resolver = context.getContentResolver();
        Settings.Global.putInt(resolver, Settings.Global.AUTO_TIME, 1);
        Settings.Global.putInt(resolver, Settings.Global.AUTO_TIME_ZONE, 1);
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "device-1");
        // Executed AsyncTasks run on the calling thread, so their work is done within the click
        // that started them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = PushConnectorV2.start(0, new PrintStream(serverLog, true));
        // The port the server actually listens on is read back and given to the app.
        constants.PORT = String.valueOf(server.port());
        // The flag is static, so it is set here before every test instead of relying on its
        // initial value.
        NewDashboardActivity.isAllowedToChangeTab = true;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected void registerUser(String userId, String pin) {
        // Writes only the local user row, with fixed phone and email. Nothing is sent to the
        // server.
        new DatabaseHelper(context).addUser(userId, pin, "+85512345678", "demo01@example.com", context);
    }

    /**
     * A user registered on this device and, through the app's own activation screen, at the
     * server, with its push token.
     */
    protected void registerWithServer(String userId, String pin) {
        // The token, "token-" followed by the user ID, is delivered before the activation screen
        // is opened.
        Robolectric.buildService(NewMessageReceiver.class).create().get().onNewToken("token-" + userId);
        VerifyRegcodeActivity verify = Robolectric.buildActivity(VerifyRegcodeActivity.class,
                new Intent(context, VerifyRegcodeActivity.class).putExtra("userId", userId)).setup().get();
        // The server logs each code it delivers, so reading the code back from serverLog gives
        // what the user would receive.
        type(verify.findViewById(R.id.etRegcode), codeFromServerLog(userId));
        click(verify, R.id.llLogin);
        // Activation counts as successful when the screen starts SetPinActivity. The PIN is then
        // stored directly instead of through that screen.
        assertEquals(SetPinActivity.class.getName(), shadowOf(verify).getNextStartedActivity().getComponent().getClassName());
        registerUser(userId, pin);
    }

    /** The text that the newest dialog shows. */
    protected static String dialogText() {
        // Idling first lets a dialog posted by a finished task appear. Returns null if no dialog
        // was ever shown. The message is read from tvTitle, where the app's dialogs put it.
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null ? null : ((TextView) dialog.findViewById(R.id.tvTitle)).getText().toString();
    }

    protected static void clickDialog(int id) {
        // Acts on the newest dialog only, and throws if none was shown.
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    protected static void type(View view, String text) {
        ((TextView) view).setText(text);
    }

    /** Starts the activity that the given one started, as the app asked for it. */
    protected static <T extends Activity> T next(Activity from, Class<T> expected) {
        // getNextStartedActivity removes the intent it returns, so each started activity can be
        // taken only once. The assertion fails if a different screen was started, and the same
        // intent, extras included, builds the new activity.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(expected, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** The newest registration code that the stand-in delivered for the user. */
    protected String codeFromServerLog(String userId) {
        // Scans the whole log and keeps the last match, so the newest code wins; the result is
        // null if none matched. For "Registration code for DEMO01 by sms: AB12CD34" it returns
        // AB12CD34.
        Matcher m = Pattern.compile("Registration code for " + userId + " by [^:]*: (\\w{8})").matcher(serverLog.toString());
        String code = null;
        while (m.find()) {
            code = m.group(1);
        }
        return code;
    }
}
