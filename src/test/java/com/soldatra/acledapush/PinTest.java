/*
 * Drives the dashboard's PIN tab in Robolectric. One test covers changing the PIN, with each
 * validation message in turn. The others cover turning on biometric login under different
 * lock-screen and prompt outcomes. Each test starts from dashboardOnPinTab, which registers DEMO01
 * with PIN 1234 and opens that tab. The biometric tests then read the SETTING preferences file to
 * see whether isFingerSet was stored. Switch and prompt callbacks go through the main looper, so
 * each action is followed by idling it before anything is asserted.
 */
package com.soldatra.acledapush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricPrompt;
import android.view.View;
import android.widget.Switch;

import com.soldatra.acledapush.db.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PinTest extends AppTest {

    /**
     * Registers DEMO01 with PIN 1234 and builds the dashboard for that userId through the full
     * setup. It then taps llPin so the PIN tab's views can be found by id.
     */
    private NewDashboardActivity dashboardOnPinTab() {
        registerUser("DEMO01", "1234");
        NewDashboardActivity dashboard = Robolectric.buildActivity(NewDashboardActivity.class,
                new Intent(context, NewDashboardActivity.class).putExtra("userId", "DEMO01")).setup().get();
        click(dashboard, R.id.llPin);
        return dashboard;
    }

    /**
     * Types all three fields and then submits, so every case below passes a full set of entries
     * and varies only what it checks.
     */
    private void changePin(NewChangePinActivity activity, String current, String pin, String confirm) {
        type(activity.findViewById(R.id.etCurrPassword), current);
        type(activity.findViewById(R.id.etPassword), pin);
        type(activity.findViewById(R.id.etConPassword), confirm);
        click(activity, R.id.llBtn);
    }

    @Test
    public void changePinChecksEachEntryThenTheNewPinLogsIn() {
        NewDashboardActivity dashboard = dashboardOnPinTab();
        click(dashboard, R.id.llChangePin);
        NewChangePinActivity activity = next(dashboard, NewChangePinActivity.class);
        // The user id comes from the dashboard and is not editable, so the change can only apply
        // to that user.
        assertEquals("DEMO01", ((android.widget.TextView) activity.findViewById(R.id.etUser)).getText().toString());
        assertFalse(activity.findViewById(R.id.etUser).isEnabled());

        // The checks run in this order: current PIN length, new PIN length, confirmation present,
        // current PIN correct, entries match, new PIN differs from current. Each case is the first
        // in that order to fail, so its message is the one shown; for example, 56 fails on length
        // before the mismatch with 5678 is reached.
        changePin(activity, "12", "5678", "5678");
        assertEquals("Please enter your current PIN.", dialogText());
        changePin(activity, "1234", "56", "5678");
        assertEquals("Please enter a 4-digit new PIN.", dialogText());
        changePin(activity, "1234", "5678", "");
        assertEquals("Please confirm your 4-digit new PIN.", dialogText());
        changePin(activity, "4321", "5678", "5678");
        assertEquals("Current PIN is incorrect.", dialogText());
        changePin(activity, "1234", "5678", "8765");
        assertEquals("The PINs do not match. Please try again.", dialogText());
        // Reusing 1234 passes every earlier check, so only the rule against keeping the same PIN
        // rejects it.
        changePin(activity, "1234", "1234", "1234");
        assertEquals("You cannot use your current PIN as new PIN", dialogText());
        changePin(activity, "1234", "5678", "5678");
        assertEquals("PIN was changed successfully", dialogText());
        // Dismissing the success dialog finishes the change screen.
        clickDialog(R.id.llBtn);
        assertTrue(activity.isFinishing());

        // A fresh login proves the new PIN was stored. The old 1234 now fails, and after that one
        // failure the count reads 4. Then 5678 reaches the dashboard.
        NewLoginActivity login = Robolectric.buildActivity(NewLoginActivity.class).setup().get();
        type(login.findViewById(R.id.etUser), "DEMO01");
        type(login.findViewById(R.id.etPassword), "1234");
        click(login, R.id.llLogin);
        assertEquals("This PIN is incorrect, remaining attempts (4)", dialogText());
        type(login.findViewById(R.id.etPassword), "5678");
        click(login, R.id.llLogin);
        next(login, NewDashboardActivity.class);
    }

    @Test
    public void biometricSwitchWithoutSecureLockScreenGoesBack() {
        NewDashboardActivity dashboard = dashboardOnPinTab();
        Switch idSwitch = dashboard.findViewById(R.id.idSwitch);
        // With the keyguard left unsecured, turning the switch on is refused with a toast and the
        // switch falls back off.
        idSwitch.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("No secure lock screen is set up.", ShadowToast.getTextOfLatestToast());
        assertFalse(idSwitch.isChecked());
        // Reads with false as default, so the assertion holds whether the key is absent or stored
        // false.
        assertFalse(context.getSharedPreferences("SETTING", Context.MODE_PRIVATE).getBoolean("isFingerSet", false));
    }

    @Test
    public void biometricSwitchThenBiometricLogin() {
        // The keyguard is marked secure before the dashboard is built, so the switch goes on to
        // show a biometric prompt.
        shadowOf((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(true);
        NewDashboardActivity dashboard = dashboardOnPinTab();
        dashboard.findViewById(R.id.idSwitch).performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());
        // A successful prompt stores isFingerSet as true and leaves the switch checked.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        ShadowLooper.idleMainLooper();
        SharedPreferences settings = context.getSharedPreferences("SETTING", Context.MODE_PRIVATE);
        assertTrue(settings.getBoolean("isFingerSet", false));
        assertTrue(((Switch) dashboard.findViewById(R.id.idSwitch)).isChecked());

        // A new login screen picks up the saved setting and shows llFace. Tapping it after typing
        // the user id opens a prompt, and its success finishes login and starts the dashboard.
        NewLoginActivity login = Robolectric.buildActivity(NewLoginActivity.class).setup().get();
        assertEquals(View.VISIBLE, login.findViewById(R.id.llFace).getVisibility());
        type(login.findViewById(R.id.etUser), "DEMO01");
        click(login, R.id.llFace);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        ShadowLooper.idleMainLooper();
        assertTrue(login.isFinishing());
        next(login, NewDashboardActivity.class);
    }

    @Test
    public void biometricSwitchGoesBackWhenCancelledAndFollowsTheCredentialScreensResult() {
        shadowOf((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(true);
        NewDashboardActivity dashboard = dashboardOnPinTab();
        Switch idSwitch = dashboard.findViewById(R.id.idSwitch);
        idSwitch.performClick();
        ShadowLooper.idleMainLooper();
        // The switch is already checked while the prompt is up, so the cancel must turn it back
        // off.
        assertTrue(idSwitch.isChecked());
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled");
        ShadowLooper.idleMainLooper();
        assertFalse(idSwitch.isChecked());

        // Calls onActivityResult directly with request code 10101 and RESULT_OK. The test expects
        // that result alone to turn the switch back on and save isFingerSet as true.
        dashboard.onActivityResult(10101, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        assertTrue(idSwitch.isChecked());
        assertTrue(context.getSharedPreferences("SETTING", Context.MODE_PRIVATE).getBoolean("isFingerSet", false));
    }
}
