/*
 * Covers registration end to end. The tests check the intro pages RegisterActivity shows after a
 * delay, its country picker and the order of its form checks. They follow the exchange with server
 * that sends a code, verifies it and activates push for this device's token, then the PIN setup
 * and first login. fill types user id, e-mail and phone and presses submit, so each check case is
 * one call. One test instead points the app at a local HTTPS endpoint, through constants.PORT, to
 * see how replies with a wrong signature or an old timestamp are treated.
 */
package com.soldatra.acledapush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.soldatra.acledapush.androidgcm.NewMessageReceiver;
import com.soldatra.acledapush.db.DatabaseHelper;
import com.soldatra.acledapush.fragments.Intro1;
import com.soldatra.acledapush.fragments.Intro2;
import com.soldatra.acledapush.fragments.Intro3;
import com.soldatra.acledapush.fragments.Intro6;
import com.soldatra.acledapush.model.Country;

import com.soldatra.acledapush.utils.constants;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest extends AppTest {

    private RegisterActivity open() {
        return Robolectric.buildActivity(RegisterActivity.class).setup().get();
    }

    /**
     * Idles the main looper first so pending fragment transactions are committed. Then returns
     * what sits in R.id.layout, or null while nothing has been added.
     */
    private Fragment introPage(RegisterActivity activity) {
        ShadowLooper.idleMainLooper();
        return activity.getSupportFragmentManager().findFragmentById(R.id.layout);
    }

    private void fill(RegisterActivity activity, String user, String email, String phone) {
        type(activity.findViewById(R.id.etUser), user);
        type(activity.findViewById(R.id.etEmail), email);
        type(activity.findViewById(R.id.etPhone), phone);
        click(activity, R.id.llSubmit);
    }

    @Test
    public void introAppearsAfterASecondNextGoesToTheEndAndSkipHidesIt() {
        RegisterActivity activity = open();
        // No intro page exists before the delay; one second of looper time brings Intro1.
        assertEquals(null, introPage(activity));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(introPage(activity) instanceof Intro1);
        introPage(activity).getView().findViewById(R.id.llNext).performClick();
        assertTrue(introPage(activity) instanceof Intro2);
        introPage(activity).getView().findViewById(R.id.llNext).performClick();
        assertTrue(introPage(activity) instanceof Intro3);
        // Four more taps take the pages from Intro3 through Intro6; the tap on the last page hides
        // the intro container.
        for (int page = 3; page <= 6; page++) {
            introPage(activity).getView().findViewById(R.id.llNext).performClick();
        }
        assertEquals(View.GONE, activity.findViewById(R.id.layout).getVisibility());

        RegisterActivity again = open();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // changeTab is static, so it is called on the class; here it jumps the intro to page 3
        // before Skip is pressed.
        RegisterActivity.changeTab(3);
        introPage(again).getView().findViewById(R.id.llSkip).performClick();
        assertEquals(View.GONE, again.findViewById(R.id.layout).getVisibility());
        // Even after Skip hid the container, changeTab(6) still swaps in Intro6.
        RegisterActivity.changeTab(6);
        assertTrue(introPage(again) instanceof Intro6);
    }

    @Test
    public void countryPickerFiltersByNameOrCodeAndSetsTheChoice() {
        RegisterActivity activity = open();
        // Cambodia and +855 are preselected before the picker is opened.
        assertEquals("Cambodia", ((TextView) activity.findViewById(R.id.etCountry)).getText().toString());
        assertEquals("+855", ((TextView) activity.findViewById(R.id.tvCountryCode)).getText().toString());
        click(activity, R.id.etCountry);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llCountry).getVisibility());
        ListView list = activity.findViewById(R.id.listView);

        // The filter matches the name regardless of case, as thai finds Thailand, or the dial
        // code, as +66 does. Each change is idled so the filtered list is published before the
        // adapter is read.
        type(activity.findViewById(R.id.etSerch), "thai");
        ShadowLooper.idleMainLooper();
        assertEquals(1, list.getAdapter().getCount());
        type(activity.findViewById(R.id.etSerch), "+66");
        ShadowLooper.idleMainLooper();
        Country thailand = (Country) list.getAdapter().getItem(0);
        assertEquals("Thailand", thailand.getName());

        // Clicking row 0, with no view, copies the choice into the country field and code label
        // and closes the picker.
        list.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        assertEquals("Thailand", ((TextView) activity.findViewById(R.id.etCountry)).getText().toString());
        assertEquals("+66", ((TextView) activity.findViewById(R.id.tvCountryCode)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.llCountry).getVisibility());
    }

    @Test
    public void formChecksRunInOrder() {
        RegisterActivity activity = open();
        // Automatic time off is checked before any field, so even a fully filled form is refused.
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.AUTO_TIME, 0);
        fill(activity, "DEMO01", "demo01@example.com", "12345678");
        assertEquals("The device time is currently set manually. Please change it to automatic.", dialogText());
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.AUTO_TIME, 1);

        fill(activity, "", "", "");
        assertEquals("Please enter user id", dialogText());
        registerUser("DEMO02", "1234");
        // The user id is upper-cased and its space removed before lookup: demo 02 becomes DEMO02,
        // which is already registered here.
        fill(activity, "demo 02", "", "");
        assertEquals("DEMO02", ((TextView) activity.findViewById(R.id.etUser)).getText().toString());
        assertEquals("User is already registered.", dialogText());
        fill(activity, "DEMO01", "", "");
        assertEquals("Please enter email id", dialogText());
        fill(activity, "DEMO01", "demo01@example", "");
        assertEquals("Please enter a valid email id", dialogText());
        fill(activity, "DEMO01", "demo01@example.com", "");
        assertEquals("Please enter phone number", dialogText());
        fill(activity, "DEMO01", "demo01@example.com", "0123");
        // A leading 0 is dropped from the phone field, leaving 123, which still fails the phone
        // check.
        assertEquals("123", ((TextView) activity.findViewById(R.id.etPhone)).getText().toString());
        assertEquals("Please enter valid phone number", dialogText());
    }

    @Test
    public void registerWithTheServersCodeThenSetPinAndLogIn() {
        // A new FCM token is kept in the receiver's preferences under PUSH_TOKEN. Activation later
        // reports it to the server together with the device id.
        Robolectric.buildService(NewMessageReceiver.class).create().get().onNewToken("token-42");
        assertEquals("token-42", context.getSharedPreferences(NewMessageReceiver.PREFS_NAME, 0)
                .getString(NewMessageReceiver.PUSH_TOKEN, null));
        RegisterActivity activity = open();
        // The national number 012345678 is sent with the preselected +855 and without its leading
        // 0, giving +85512345678 in the log.
        fill(activity, "DEMO01", "demo01@example.com", "012345678");

        VerifyRegcodeActivity verify = next(activity, VerifyRegcodeActivity.class);
        assertEquals("DEMO01", ((TextView) verify.findViewById(R.id.etUserId)).getText().toString());
        // Registration sends the code by SMS and e-mail together. After the resends below,
        // codeFromServerLog returns a different code, and the first one is then refused.
        String first = codeFromServerLog("DEMO01");
        assertTrue(serverLog.toString().contains("by SMS to +85512345678 and e-mail to demo01@example.com"));
        assertTrue(((TextView) verify.findViewById(R.id.tvExpiryTime)).getText().toString().startsWith("Code expires in : 0"));
        click(verify, R.id.llEmail);
        assertTrue(serverLog.toString().contains("DEMO01 by e-mail to demo01@example.com"));
        click(verify, R.id.llMobile);
        String code = codeFromServerLog("DEMO01");
        assertTrue(serverLog.toString().contains("DEMO01 by SMS to +85512345678:"));
        assertNotEquals(first, code);

        type(verify.findViewById(R.id.etRegcode), first);
        click(verify, R.id.llLogin);
        assertEquals("Invalid registration code.", dialogText());
        clickDialog(R.id.llBtn);
        type(verify.findViewById(R.id.etRegcode), code);
        // The code is spread over per-digit fields, and et8 holds everything from index 7 on; for
        // an 8-character code that is the last character.
        assertEquals(code.substring(7), ((TextView) verify.findViewById(R.id.et8)).getText().toString());
        click(verify, R.id.llLogin);
        // A valid code makes the app activate push, and the server logs device-1 with the token
        // stored above.
        assertTrue(serverLog.toString().contains("Push activated for DEMO01 on device device-1 with token token-42"));

        SetPinActivity setPin = next(verify, SetPinActivity.class);
        type(setPin.findViewById(R.id.etPassword), "2468");
        type(setPin.findViewById(R.id.etConPassword), "2468");
        click(setPin, R.id.llBtn);
        assertEquals("PIN was set successfully", dialogText());
        clickDialog(R.id.llBtn);
        // Finishing PIN setup also stores the user with the e-mail entered at registration.
        assertEquals("demo01@example.com", new DatabaseHelper(context).getUser(context, "DEMO01").getEmail());

        NewLoginActivity login = next(setPin, NewLoginActivity.class);
        type(login.findViewById(R.id.etUser), "DEMO01");
        type(login.findViewById(R.id.etPassword), "2468");
        click(login, R.id.llLogin);
        assertNotNull(next(login, NewDashboardActivity.class));
    }

    @Test
    public void phoneOrEmailThatDoesNotMatchTheServersShowsItsMessage() {
        RegisterActivity activity = open();
        // Each mismatch gets its own server message: phone, then e-mail, then an unknown id, which
        // the message names.
        fill(activity, "DEMO01", "demo01@example.com", "99999999");
        assertEquals("Your mobile number does not match with this user ID", dialogText());
        fill(activity, "DEMO01", "other@example.com", "12345678");
        assertEquals("Your email does not match with this user ID", dialogText());
        fill(activity, "NOBODY", "other@example.com", "12345678");
        assertEquals("User ID NOBODY is not found.", dialogText());
    }

    /** A server with the stand-in's certificate whose every answer is the given one. */
    private HttpsServer answering(String[] answer) throws Exception {
        // The same password opens the PKCS12 store and its key, so the endpoint presents the
        // certificate from stubs/server/pushconnector.p12.
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/server/pushconnector.p12")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        // Port 0 lets the system pick a free port. That port is then written to constants.PORT so
        // the app's requests reach this endpoint.
        HttpsServer fake = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        fake.setHttpsConfigurator(new HttpsConfigurator(ssl));
        // Every path gets the same reply: the request body is read in full, then answer[0] is sent
        // with status 200 and its exact byte length. Reading answer[0] per request lets the test
        // change the reply between submits.
        fake.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            byte[] body = answer[0].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        fake.start();
        constants.PORT = String.valueOf(fake.getAddress().getPort());
        return fake;
    }

    @Test
    public void answersNotSignedByTheServerOrTooOldAreRefused() throws Exception {
        // The timestamp is current but _sign is not one the app accepts, so the reply fails
        // authentication.
        String[] answer = {"{\"result\":\"success\",\"message\":\"User found.\",\"resultCode\":\"0\",\"_ts\":\""
                + System.currentTimeMillis() + "\",\"_sign\":\"c2lnbmVkIGJ5IHNvbWVib2R5IGVsc2U=\"}"};
        HttpsServer fake = answering(answer);
        RegisterActivity activity = open();
        fill(activity, "DEMO01", "demo01@example.com", "12345678");
        assertEquals("Mutual Authentication Failed", dialogText());
        // Only the timestamp changes, to 31 seconds ago. The signature is still wrong, yet the
        // timeout message is shown, so the time check comes before the signature check.
        answer[0] = answer[0].replaceAll("_ts\":\"\\d+", "_ts\":\"" + (System.currentTimeMillis() - 31000));
        fill(activity, "DEMO01", "demo01@example.com", "12345678");
        assertEquals("Request time out", dialogText());
        // Stops the endpoint without waiting for open exchanges.
        fake.stop(0);
    }

    @Test
    public void setPinChecksBothEntries() {
        SetPinActivity setPin = Robolectric.buildActivity(SetPinActivity.class,
                new android.content.Intent(context, SetPinActivity.class).putExtra("userId", "DEMO01")).setup().get();
        // Each case types only the field it changes; the later cases rely on 1234 still being in
        // etPassword.
        type(setPin.findViewById(R.id.etPassword), "12");
        click(setPin, R.id.llBtn);
        assertEquals("Please enter a 4-digit new PIN.", dialogText());
        type(setPin.findViewById(R.id.etPassword), "1234");
        click(setPin, R.id.llBtn);
        assertEquals("Please confirm your 4-digit new PIN.", dialogText());
        type(setPin.findViewById(R.id.etConPassword), "4321");
        click(setPin, R.id.llBtn);
        assertEquals("The PINs do not match. Please try again.", dialogText());
        // None of the failing cases stores the user.
        assertEquals(false, new DatabaseHelper(context).checkUser("DEMO01", context));
    }
}
