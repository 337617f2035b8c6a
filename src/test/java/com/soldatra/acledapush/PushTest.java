/*
 * Follows a push from delivery to its answer. deliver hands the app's message service a data map
 * that server issued for DEMO01, and the service stores the push and posts a notification.
 * openFromNotification replays that notification's intent into the login screen and signs in to
 * reach the dashboard's push view. The tests read the outcome from the dialog text, from
 * serverLog, and from the local push table via statusInHistory. The stored statuses checked are 3
 * after approval, 4 after denial and 1 after expiry.
 */
package com.soldatra.acledapush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.soldatra.acledapush.androidgcm.NewMessageReceiver;
import com.soldatra.acledapush.db.DatabaseHelper;
import com.soldatra.acledapush.fragments.HistoryFragment;
import com.soldatra.acledapush.model.Push;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppTest {

    /** Plays FCM: hands the service the data map that the server stand-in gives out. */
    private void deliver(Map<String, String> data) {
        // Builds and creates a new service for every delivery and calls onMessageReceived on it;
        // the tests check storage and notifications right after this returns.
        Robolectric.buildService(NewMessageReceiver.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder("x@fcm.googleapis.com").setData(data).build());
    }

    private List<Notification> notifications() {
        // Lists the notifications recorded by Robolectric's shadow of the NotificationManager.
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static String text(NewDashboardActivity dashboard, int id) {
        return ((TextView) dashboard.findViewById(id)).getText().toString();
    }

    /** Opens the push screen as a tap on the push's notification and the user's PIN do. */
    private NewDashboardActivity openFromNotification(String pin) {
        // Takes the first notification's PendingIntent and recovers the Intent it wraps, so login
        // starts exactly as a tap on the notification would start it.
        Intent tap = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
        NewLoginActivity login = Robolectric.buildActivity(NewLoginActivity.class, tap).setup().get();
        // Started from the notification, login shows the pushed user's id already filled and
        // locked, leaving only the PIN to type.
        assertEquals("DEMO01", ((TextView) login.findViewById(R.id.etUser)).getText().toString());
        assertFalse(login.findViewById(R.id.etUser).isEnabled());
        type(login.findViewById(R.id.etPassword), pin);
        click(login, R.id.llLogin);
        return next(login, NewDashboardActivity.class);
    }

    /**
     * Walks every stored push of DEMO01 and returns the status of the first one with the given
     * transaction id. Returns null when none has it.
     */
    private String statusInHistory(String txId) {
        for (Push push : new DatabaseHelper(context).getpushByuserid("DEMO01", context)) {
            if (push.getPushtransactionid().equals(txId)) {
                return push.getPushtxstatus();
            }
        }
        return null;
    }

    @Test
    public void pushIsStoredNotifiedAndApprovedFromItsNotification() {
        registerWithServer("DEMO01", "1234");
        Map<String, String> data = server.issue("DEMO01", "L", null, "Phnom Penh", "198.51.100.7");
        deliver(data);
        // Only the query for pushes awaiting an answer is used here. Exactly one is pending, and
        // the issued action L is shown as Login.
        List<Push> waiting = new DatabaseHelper(context).getpushByuseridforTransaction("DEMO01", context);
        assertEquals(1, waiting.size());
        assertEquals("Login", waiting.get(0).getAction());
        assertEquals(1, notifications().size());

        NewDashboardActivity dashboard = openFromNotification("1234");
        assertEquals("Are you trying to sign in?", text(dashboard, R.id.tvMsg));
        assertEquals("DEMO01", text(dashboard, R.id.tvUserId));
        assertEquals("198.51.100.7", text(dashboard, R.id.tvIp));
        assertEquals("Phnom Penh", text(dashboard, R.id.tvLocation));
        // The screen shows the date as MMM dd, yyyy HH:mm:ss while the push carries dd/MM/yyyy
        // HH:mm:ss. Parsing the shown text and reformatting it must give back the pushed Date
        // exactly.
        assertEquals(data.get("Date"), new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(
                parse("MMM dd, yyyy HH:mm:ss", text(dashboard, R.id.tvDate))));
        assertTrue(text(dashboard, R.id.tvExpiryTime).matches("\\d+ Seconds"));
        // While a push is pending, tapping Home must not swap the push view for the history list.
        click(dashboard, R.id.llHome);
        assertFalse(dashboard.getSupportFragmentManager().findFragmentById(R.id.layout) instanceof HistoryFragment);

        click(dashboard, R.id.llYes);
        assertEquals("You have approved your request.", dialogText());
        // The server logs answer code 3 for this transaction, the same value later read back as
        // the stored status.
        assertTrue(serverLog.toString().contains("Transaction " + data.get("pushTxId") + " of DEMO01 answered 3"));
        clickDialog(R.id.llBtn);
        // Only once the result dialog is dismissed does the history fragment replace the push
        // view.
        assertTrue(dashboard.getSupportFragmentManager().findFragmentById(R.id.layout) instanceof HistoryFragment);
        assertEquals("3", statusInHistory(data.get("pushTxId")));
    }

    @Test
    public void pushIsDeniedExpiresWhenTheTimerRunsOutAndIsRefusedFromAnotherDevice() {
        registerWithServer("DEMO01", "1234");
        // A transfer push carries its own message, and that text replaces the sign-in question.
        Map<String, String> denied = server.issue("DEMO01", "T", "Transfer 50 USD", "Phnom Penh", "198.51.100.7");
        deliver(denied);
        NewDashboardActivity dashboard = openFromNotification("1234");
        assertEquals("Transfer 50 USD", text(dashboard, R.id.tvMsg));
        click(dashboard, R.id.llNo);
        assertEquals("You have denied your request.", dialogText());
        assertEquals("4", statusInHistory(denied.get("pushTxId")));

        Map<String, String> expired = server.issue("DEMO01", "L", null, "Phnom Penh", "198.51.100.7");
        deliver(expired);
        dashboard = openFromNotification("1234");
        // Advancing the main looper 61 seconds runs the countdown past its end; the push is stored
        // with status 1.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        assertEquals("Your request has been expired.", dialogText());
        assertEquals("1", statusInHistory(expired.get("pushTxId")));

        Map<String, String> stolen = server.issue("DEMO01", "L", null, "Phnom Penh", "198.51.100.7");
        deliver(stolen);
        dashboard = openFromNotification("1234");
        // Changing ANDROID_ID after delivery makes the approval come from another device id. The
        // answer is refused, and the null below shows no stored push has this transaction id.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-2");
        click(dashboard, R.id.llYes);
        assertEquals("Request from invalid device.", dialogText());
        assertEquals(null, statusInHistory(stolen.get("pushTxId")));
    }

    @Test
    public void leavingThePushScreenStopsItsCountdown() {
        registerWithServer("DEMO01", "1234");
        Map<String, String> data = server.issue("DEMO01", "L", null, "Phnom Penh", "198.51.100.7");
        deliver(data);
        // Opens the push view directly with isFromPush instead of through login, so the countdown
        // starts in this activity.
        ActivityController<NewDashboardActivity> dashboard = Robolectric.buildActivity(NewDashboardActivity.class,
                new Intent(context, NewDashboardActivity.class).putExtra("userId", "DEMO01").putExtra("isFromPush", true)).setup();
        assertEquals("Are you trying to sign in?", text(dashboard.get(), R.id.tvMsg));
        Dialog shown = ShadowDialog.getLatestDialog();
        // Tears the activity down while the countdown is still running.
        dashboard.pause().stop().destroy();
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        // After 61 idle seconds the latest dialog is still the one from before destroy, so the
        // stopped screen raised no expiry dialog.
        assertSame(shown, ShadowDialog.getLatestDialog());
    }

    @Test
    public void pushForAUserNotRegisteredHereIsDropped() {
        registerWithServer("DEMO01", "1234");
        // Deleting the local user after server registration lets the server issue a push for a
        // user this device no longer has. It must be neither stored nor notified.
        new DatabaseHelper(context).deleteUser("DEMO01", context);
        deliver(server.issue("DEMO01", "L", null, "Phnom Penh", "198.51.100.7"));
        assertTrue(new DatabaseHelper(context).getpushByuserid("DEMO01", context).isEmpty());
        assertTrue(notifications().isEmpty());
    }

    /**
     * SimpleDateFormat uses the default locale and time zone. A ParseException is rethrown as an
     * AssertionError, so the calling test fails with the parse error as its cause.
     */
    private static java.util.Date parse(String pattern, String text) {
        try {
            return new SimpleDateFormat(pattern).parse(text);
        } catch (java.text.ParseException e) {
            throw new AssertionError(e);
        }
    }
}
