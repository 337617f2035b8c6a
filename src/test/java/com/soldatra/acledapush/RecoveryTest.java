/*
 * Tests PIN recovery for DEMO01. PinRecoveryActivity checks a phone number or an e-mail address,
 * chosen by the isEmail extra, against the registered user. It then passes that same flag on to
 * ResetRegcodeActivity. The full path runs from the login screen through the emailed code and a
 * new PIN, and ends with a login on that PIN.
 */
package com.soldatra.acledapush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.soldatra.acledapush.db.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecoveryTest extends AppTest {

    /**
     * isEmail picks which contact the screen asks for; userId names whose stored details it
     * compares against.
     */
    private PinRecoveryActivity open(boolean isEmail) {
        return Robolectric.buildActivity(PinRecoveryActivity.class, new Intent(context, PinRecoveryActivity.class)
                .putExtra("isEmail", isEmail).putExtra("userId", "DEMO01")).setup().get();
    }

    private void enter(PinRecoveryActivity activity, String text) {
        type(activity.findViewById(R.id.etEdittext), text);
        click(activity, R.id.llLogin);
    }

    @Test
    public void phoneAndEmailAreCheckedAgainstTheStoredUser() {
        registerUser("DEMO01", "1234");
        PinRecoveryActivity phone = open(false);
        // The phone form starts with + already in the field, so the empty entry below means the
        // user cleared it.
        assertEquals("+", ((TextView) phone.findViewById(R.id.etEdittext)).getText().toString());
        enter(phone, "");
        assertEquals("Please enter valid phone number", dialogText());
        // A number without the leading + is rejected on format before any comparison. So
        // 85512345678 fails here while +85512345678 matches the stored number.
        enter(phone, "85512345678");
        assertEquals("Please enter valid phone number (start with + and country code)", dialogText());
        enter(phone, "+85599999999");
        assertEquals("This mobile number is not registered for user : DEMO01. Please use registered phone number.", dialogText());
        enter(phone, "+85512345678");
        // Each read uses the opposite default, so the assertion fails unless the flag reached the
        // reset screen unchanged.
        assertEquals(false, next(phone, ResetRegcodeActivity.class).getIntent().getBooleanExtra("isEmail", true));

        PinRecoveryActivity email = open(true);
        enter(email, "");
        assertEquals("Please enter email id", dialogText());
        // demo01@example is rejected as badly formed before it is compared with the stored
        // address.
        enter(email, "demo01@example");
        assertEquals("Please enter a valid email id", dialogText());
        enter(email, "other@example.com");
        assertEquals("This email is not registered for user : DEMO01. Please use registered email id.", dialogText());
        enter(email, "demo01@example.com");
        assertEquals(true, next(email, ResetRegcodeActivity.class).getIntent().getBooleanExtra("isEmail", false));
    }

    @Test
    public void recoverThePinByEmailThenLogInWithTheNewOne() {
        registerUser("DEMO01", "1234");
        NewLoginActivity login = Robolectric.buildActivity(NewLoginActivity.class).setup().get();
        type(login.findViewById(R.id.etUser), "DEMO01");
        // Reset starts from login after the user id is typed; llMail in the dialog picks the
        // e-mail path.
        click(login, R.id.tvResetPin);
        clickDialog(R.id.llMail);
        PinRecoveryActivity recovery = next(login, PinRecoveryActivity.class);
        enter(recovery, "demo01@example.com");

        ResetRegcodeActivity reset = next(recovery, ResetRegcodeActivity.class);
        assertEquals("We've sent code to your email", ((TextView) reset.findViewById(R.id.tvMsg)).getText().toString());
        assertTrue(serverLog.toString().contains("DEMO01 by e-mail to demo01@example.com"));
        // Asking by SMS as well sends another message to the stored number, as the log shows.
        click(reset, R.id.llMobile);
        assertTrue(serverLog.toString().contains("DEMO01 by SMS to +85512345678:"));
        click(reset, R.id.llLogin);
        // An empty code field is refused before any code is checked.
        assertEquals("Please enter registration code", dialogText());
        // codeFromServerLog reads DEMO01's code back out of serverLog so it can be typed as the
        // user would.
        type(reset.findViewById(R.id.etRegcode), codeFromServerLog("DEMO01"));
        click(reset, R.id.llLogin);

        SetPinActivity setPin = next(reset, SetPinActivity.class);
        type(setPin.findViewById(R.id.etPassword), "9753");
        type(setPin.findViewById(R.id.etConPassword), "9753");
        click(setPin, R.id.llBtn);
        clickDialog(R.id.llBtn);
        // The new PIN is stored locally once the success dialog is dismissed, and the screen then
        // moves on to login.
        assertTrue(new DatabaseHelper(context).checkUsers("DEMO01", "9753", context));
        NewLoginActivity again = next(setPin, NewLoginActivity.class);
        type(again.findViewById(R.id.etUser), "DEMO01");
        type(again.findViewById(R.id.etPassword), "9753");
        click(again, R.id.llLogin);
        next(again, NewDashboardActivity.class);
    }
}
