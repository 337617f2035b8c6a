/*
 * Drives NewLoginActivity by typing into fields and clicking, and checks the dialog each attempt
 * shows. The tests cover the order of the login checks, then the countdown of wrong PINs. That
 * countdown ends with the user and its pushes deleted locally and the registration removed at the
 * server. Two more cases: with the server stopped the reset still leads to RegisterActivity, and
 * with no network a message is shown while the local user is still removed.
 */
package com.soldatra.acledapush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.provider.Settings;

import com.soldatra.acledapush.db.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTest {

    private NewLoginActivity open() {
        // Opens a new login screen on every call, with no intent extras.
        return Robolectric.buildActivity(NewLoginActivity.class).setup().get();
    }

    private void logIn(NewLoginActivity activity, String user, String pin) {
        type(activity.findViewById(R.id.etUser), user);
        type(activity.findViewById(R.id.etPassword), pin);
        click(activity, R.id.llLogin);
    }

    @Test
    public void checksRunInOrderAndTheRightPinOpensTheDashboard() {
        registerUser("DEMO01", "1234");
        NewLoginActivity activity = open();
        // With the time zone set manually, login is refused before any field is checked, even with
        // valid credentials.
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.AUTO_TIME_ZONE, 0);
        logIn(activity, "DEMO01", "1234");
        assertEquals("The device time is currently set manually. Please change it to automatic.", dialogText());
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.AUTO_TIME_ZONE, 1);
        // Each later attempt breaks one check while the earlier checks pass, so the messages show
        // the order: empty ID, short PIN, unknown ID.
        logIn(activity, "", "1234");
        assertEquals("Please enter user ID", dialogText());
        logIn(activity, "DEMO01", "123");
        assertEquals("Please enter a 4-digits PIN", dialogText());
        logIn(activity, "demo 09", "1234");
        assertEquals("User ID is not registered\n please register your user\n or try different user ID.", dialogText());
        logIn(activity, "DEMO01", "1234");
        NewDashboardActivity dashboard = next(activity, NewDashboardActivity.class);
        // The logged-in ID is exposed through a static dashboard field, and a newly opened login
        // screen shows it prefilled.
        assertEquals("DEMO01", NewDashboardActivity.userId);
        assertEquals("DEMO01", open().<android.widget.TextView>findViewById(R.id.etUser).getText().toString());
        assertTrue(dashboard.getSupportFragmentManager().findFragmentById(R.id.layout)
                instanceof com.soldatra.acledapush.fragments.HistoryFragment);
    }

    @Test
    public void sixthWrongPinDeletesTheUserAndResetsItOnTheServer() {
        registerUser("DEMO01", "1234");
        DatabaseHelper db = new DatabaseHelper(context);
        db.addPush("DEMO01", "Phnom Penh", "10.0.0.1", "60Seconds", "01/12/2026 10:00:00", "Login", "m", "77", context);
        NewLoginActivity activity = open();
        // Wrong PINs 1 to 4 report 4, 3, 2 and 1 remaining attempts, and the PIN field must be
        // empty after each dialog closes.
        for (int left = 4; left >= 1; left--) {
            logIn(activity, "DEMO01", "0000");
            assertEquals("This PIN is incorrect, remaining attempts (" + left + ")", dialogText());
            clickDialog(R.id.llBtn);
            assertEquals("", ((android.widget.TextView) activity.findViewById(R.id.etPassword)).getText().toString());
        }
        // The fifth failure shows a warning instead, and the user still exists.
        logIn(activity, "DEMO01", "0000");
        assertEquals("Only one attempt is left, if it failed your account will be deleted", dialogText());
        assertTrue(db.checkUser("DEMO01", context));

        // The sixth failure must remove the user row and its pushes, and the server log must
        // record the removed registration.
        logIn(activity, "DEMO01", "0000");
        assertFalse(db.checkUser("DEMO01", context));
        assertTrue(db.getpushByuserid("DEMO01", context).isEmpty());
        assertTrue(serverLog.toString().contains("Device registration removed for DEMO01"));
        assertEquals("User profile is de-registered, please register user again.", dialogText());
        clickDialog(R.id.llBtn);
        next(activity, RegisterActivity.class);
    }

    @Test
    public void resetUserWithoutServiceOrInternetStillLeadsToRegister() {
        registerUser("DEMO01", "1234");
        NewLoginActivity activity = open();
        for (int i = 0; i < 5; i++) {
            logIn(activity, "DEMO01", "0000");
            clickDialog(R.id.llBtn);
        }
        // The server stops after five failures, so the sixth attempt can't reach it. The app must
        // still report that and lead to RegisterActivity.
        server.stop();
        logIn(activity, "DEMO01", "0000");
        assertEquals("Service is not accessible.", dialogText());
        clickDialog(R.id.llBtn);
        next(activity, RegisterActivity.class);

        registerUser("DEMO02", "1234");
        NewLoginActivity offline = open();
        for (int i = 0; i < 5; i++) {
            logIn(offline, "DEMO02", "0000");
            clickDialog(R.id.llBtn);
        }
        // With no active network the sixth failure reports the missing connection, yet the local
        // user row is still gone.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        logIn(offline, "DEMO02", "0000");
        assertEquals("No active internet connection.", dialogText());
        assertFalse(new DatabaseHelper(context).checkUser("DEMO02", context));
    }
}
