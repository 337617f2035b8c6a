/*
 * Runs the registration-code step of enrolment: the screen asks for a code on open, lets the user
 * request it again by mail or phone, checks the typed code, and then activates push authentication
 * before moving to SetPinActivity. onCreate reads userId, phone and email from the Intent, sends
 * keystrokes from the hidden etRegcode into eight masked boxes, and starts sendActivitioncode at
 * once. Submitting stores the code in otp and constants.REGCODE and runs verifyActivationCode,
 * whose success starts activatePushAuthentication. Each of the four tasks opens a TLS 1.2
 * connection that trusts only the certificate in a raw resource and posts form fields passed
 * through Crypto.Encrypt4Server, together with an integrity value and a fresh random authId. A
 * reply is acted on only if its _ts is under 30 seconds old and crypto.ServerVerify accepts the
 * signature over the reply fields plus that authId. The tasks share the activity's userId, otp,
 * DEVICEID, DEVICE_UNIQUE_ID and countDownTimer.
 */
package com.soldatra.acledapush;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.soldatra.acledapush.androidgcm.NewMessageReceiver;
import com.soldatra.acledapush.dialogs.NewCustomDialog;
import com.soldatra.acledapush.dialogs.NewCustomLoading;
import com.soldatra.acledapush.utils.AESUtil;
import com.soldatra.acledapush.utils.Crypto;
import com.soldatra.acledapush.utils.constants;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Date;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

/**
 * The inner tasks are non-static inner classes, so they read this activity's fields and call its
 * methods directly. Each one must therefore be created and run while this activity is alive.
 */
public class VerifyRegcodeActivity extends AppCompatActivity{
    /**
     * llLogin submits the typed code, and the two resend rows start resendActivitionCode with a
     * different type value each.
     */
    private LinearLayout llLogin, llResendMail, llResendPhone;
    /**
     * Filled only from the Intent extra in onCreate, and null if the extra is absent. It goes into
     * every request body and integrity string, and it is passed on to SetPinActivity.
     */
    private String userId;
    /**
     * otp is set only by submitRegcode, just before verifyActivationCode runs. DEVICEID and
     * DEVICE_UNIQUE_ID are set in onCreate before any task is created, so every task sees them
     * filled.
     */
    public String otp = null, DEVICEID = null, DEVICE_UNIQUE_ID = null;
    private TextView tvExpiry, etUserId;
    private EditText etRegcode;
    /**
     * Stays null until a send or resend succeeds. It is replaced on each success after the old
     * timer is cancelled, and it is cancelled again in onDestroy.
     */
    private CountDownTimer countDownTimer;
    /**
     * These boxes only display the code: their text is written by showRegcode and read back by
     * getRegcode, so they hold at most one character each.
     */
    private EditText[] editTexts;
    /**
     * Read from the Intent and used only as extras passed on to SetPinActivity.
     */
    private String phone, email;

    @Override
    public void attachBaseContext(Context newBase) {
        try {
            Configuration configuration = newBase.getResources().getConfiguration();
            configuration.densityDpi = Math.min(newBase.getResources().getDisplayMetrics().densityDpi, DisplayMetrics.DENSITY_DEVICE_STABLE);
            configuration.fontScale = 1;
            Context context = newBase.createConfigurationContext(configuration);
            super.attachBaseContext(context);
        } catch (Exception e) {
            Configuration configuration = newBase.getResources().getConfiguration();
            configuration.densityDpi = DisplayMetrics.DENSITY_DEVICE_STABLE;
            configuration.fontScale = 1;
            Context context = newBase.createConfigurationContext(configuration);
            super.attachBaseContext(context);
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_regcode);

        llLogin = findViewById(R.id.llLogin);
        llResendMail = findViewById(R.id.llEmail);
        llResendPhone = findViewById(R.id.llMobile);

        tvExpiry = findViewById(R.id.tvExpiryTime);
        etUserId = findViewById(R.id.etUserId);
        etRegcode = findViewById(R.id.etRegcode);

        // getStringExtra returns null for a missing extra, and the null then reaches the requests
        // as the text "null" through string concatenation.
        userId = getIntent().getStringExtra("userId");
        phone = getIntent().getStringExtra("phone");
        email = getIntent().getStringExtra("email");
        // The empty-string prefix turns a null userId into the visible text "null" instead of
        // throwing.
        etUserId.setText(""+userId);


        // There are eight display boxes. The count must match the loop bound in showRegcode and
        // the length check in submitRegcode.
        editTexts = new EditText[]{
                findViewById(R.id.et1),
                findViewById(R.id.et2),
                findViewById(R.id.et3),
                findViewById(R.id.et4),
                findViewById(R.id.et5),
                findViewById(R.id.et6),
                findViewById(R.id.et7),
                findViewById(R.id.et8)

        };
        // Only afterTextChanged acts. It sends the whole current text through showRegcode on every
        // edit, so deleting a character also clears the box it occupied.
        etRegcode.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Reads the full field text rather than just the changed range, so the boxes
                // always reflect the complete code.
                String value = s.toString();
                showRegcode(value);

            }
        });

        // The boxes take no focus, so every keystroke lands in etRegcode and reaches them only
        // through showRegcode. Setting the click listener below makes each box clickable again, so
        // a tap still opens the keyboard on etRegcode.
        for (int i = 0; i < editTexts.length; i++) {
            // Every box gets the same settings, so changing one box's behaviour means changing
            // this loop.
            EditText editText = editTexts[i];
            editText.setClickable(false);
            editText.setCursorVisible(false);
            editText.setFocusable(false);
            editText.setFocusableInTouchMode(false);

            // Masks each box's single character, while getRegcode still reads the real character
            // because the transformation only affects display.
            editText.setTransformationMethod(new PasswordTransformationMethod());


            editText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Moving focus to the hidden field first lets showSoftInput attach the
                    // keyboard to it rather than to the tapped box.
                    etRegcode.requestFocus();
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(etRegcode, InputMethodManager.SHOW_IMPLICIT);
                }
            });
        }

        // The view argument is passed on, but submitRegcode reads only the boxes.
        llLogin.setOnClickListener(view -> submitRegcode(view));

        llResendMail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new task instance is needed per click because an AsyncTask can execute only
                // once. The value "4" replaces the task's default TYPE of "2" in both the type
                // field and the integrity string.
                new resendActivitionCode("4").execute();
            }
        });

        llResendPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same as the mail row but with type "1".
                new resendActivitionCode("1").execute();
            }
        });

        // ANDROID_ID from Settings.Secure. It is used raw as deviceid in
        // activatePushAuthentication and wrapped as JSON here for verifyActivationCode.
        DEVICEID = Settings.Secure.getString(this.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        // Built by string concatenation, so for an id of "9f3c" the value is {"_deviceId":"9f3c"}.
        // The exact string matters because verifyActivationCode both hashes it and sends it.
        DEVICE_UNIQUE_ID = "{\"_deviceId\":\"" + DEVICEID + "\"}";

        // Runs on every onCreate, so opening this screen always asks for a new code. On success
        // the countdown starts.
        new sendActivitioncode().execute();

    }

    /**
     * Joins the boxes' texts in order. Since showRegcode writes at most one character per box, the
     * result has at most eight characters, even if the hidden field holds more.
     */
    private String getRegcode() {
        StringBuilder regcode = new StringBuilder();
        for (EditText editText : editTexts) {
            regcode.append(editText.getText().toString());
        }
        return regcode.toString();

    }
    /**
     * A code is accepted only when the boxes hold eight characters after trimming. For example,
     * typing "1234567" gives length 7 and shows the error dialog. A leading or trailing space in a
     * box is trimmed and also fails the length check.
     */
    private void submitRegcode(View view){

        if (getRegcode().equals("") || getRegcode().trim().length() < 8){
            new NewCustomDialog(VerifyRegcodeActivity.this,"error","Please enter registration code","",null).show();
        }else{
            // Stores the code twice: otp is read by verifyActivationCode and constants.REGCODE by
            // activatePushAuthentication. Both must be set before the task starts, because the
            // background thread reads them.
            constants.REGCODE = otp = getRegcode().trim();
            new verifyActivationCode().execute();
        }
    }
    /**
     * Mirrors the hidden field into the eight boxes, one character each. Index 8 is hard-coded, so
     * it must match editTexts.length. When the input is shorter, chars[j] throws, and that box
     * is cleared. For example, "123" fills boxes 1 to 3 and empties 4 to 8. Characters past the
     * eighth are never shown.
     */
    private void showRegcode(String value){
        // Converted once per edit; an empty string gives an empty array, so every box is cleared
        // through the catch below.
        char[] chars = value.toCharArray();
        for (int j=0; j<8; j++) {
            try {
                editTexts[j].setText(""+chars[j]);
            }catch (Exception e){
                editTexts[j].setText("");
            }
        }
    }

    /**
     * First request, sent from onCreate to the ResendActivationCode endpoint with fixed CATEGORY
     * "4", SUBCATEGORY "1" and TYPE "2". On a verified success it shows a toast and restarts the
     * countdown.
     */
    public class sendActivitioncode extends AsyncTask<String, Void, String> {
        /**
         * server_response is set only when the reply is HTTP 200. onPostExecute reads this field
         * rather than its parameter.
         */
        public String CATEGORY ="4", SUBCATEGORY = "1", TYPE = "2",server_response;
        /**
         * Set only by the last catch in doInBackground, for exceptions other than IOException.
         */
        public Exception exception;
        public URL url;
        public HttpsURLConnection urlConnection = null;
        /**
         * Generated in doInBackground and kept for onPostExecute. The reply's signature is checked
         * over the reply fields plus this same value, so the same task instance must send and
         * judge the reply.
         */
        private String authId = null;
        /**
         * Created in onPreExecute, which AsyncTask runs before doInBackground, so onPostExecute
         * can dereference it.
         */
        private NewCustomLoading dialog;
        /**
         * Returns six digits, a hyphen and six characters from the 36-symbol alphabet.
         * nextInt(900000) yields 0 to 899999, and adding 100000 gives 100000 to 999999, so the
         * number part always has six digits, e.g. "482913-K7Q2ZB".
         */
        private String getAuthRandNumber(){
            char[] authid = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
                    .toCharArray();

            Random rnd = new SecureRandom();
            StringBuilder sb = new StringBuilder((rnd.nextInt(900000)+100000) +"-");
            for (int i = 0; i < 6; i++)
                sb.append(authid[rnd.nextInt(authid.length)]);
            return sb.toString();
        }
        @Override
        public String doInBackground(String... arg0) {
            try {

                CertificateFactory cf = CertificateFactory.getInstance("X.509");

                // The certificate file is read from the app's raw resources and closed right after
                // parsing; a bad file throws and goes to the generic catch, returning null.
                InputStream caInput = getResources().openRawResource(R.raw.axiomprotect);
                Certificate ca = cf.generateCertificate(caInput);
                caInput.close();

                // Create a KeyStore containing our trusted CAs
                String keyStoreType = KeyStore.getDefaultType();
                KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                // Loading with null input creates an empty keystore. A KeyStore must be loaded
                // before setCertificateEntry, or that call throws.
                keyStore.load(null, null);
                keyStore.setCertificateEntry("ca", ca);

                // Create a TrustManager that trusts the CAs in our KeyStore
                String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                tmf.init(keyStore);
                SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
                // Null key managers mean no client certificate, and a null SecureRandom picks the
                // default source. Only the trust managers built above decide which server
                // certificates pass.
                sslContext.init(null, tmf.getTrustManagers(), null);
                // Host and port come from constants, so every task in this activity talks to the
                // same server.
                url = new URL("https://"+ constants.IP +":"+ constants.PORT +"/PushConnectorV2/ResendActivationCode");
                urlConnection = (HttpsURLConnection) url.openConnection();
                // The factory has to be set before the connection opens, and getOutputStream below
                // opens it. Without it the platform's default trust store would be used instead of
                // the pinned certificate.
                urlConnection.setSSLSocketFactory(sslContext.getSocketFactory());
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                urlConnection.setRequestMethod("POST");
                // Getting the output stream connects the socket, so the later connect() call has
                // no further effect on an open connection.
                DataOutputStream wr = new DataOutputStream( urlConnection.getOutputStream());
                // An exception while encrypting or writing is only logged here, and execution goes
                // on to connect and read the response with whatever was written.
                try {
                    Crypto crypto = new Crypto(VerifyRegcodeActivity.this);
                    authId = getAuthRandNumber();
                    // Plain values are concatenated in a fixed order before hashing. With userId
                    // "u1" and authId "482913-K7Q2ZB" the input is "u1412482913-K7Q2ZB". Changing
                    // the order or the set of values changes the _in value sent.
                    String _integrity = crypto.HashToCheckIntegrity(userId + CATEGORY + SUBCATEGORY + TYPE + authId);

                    // Each value is passed to Encrypt4Server separately and sent under its own
                    // form field.
                    String userId_ = crypto.Encrypt4Server(userId);
                    String categoryId_ = crypto.Encrypt4Server(CATEGORY);
                    String subcategory_ = crypto.Encrypt4Server(SUBCATEGORY);
                    String type_ = crypto.Encrypt4Server(TYPE);
                    String _authId_ = crypto.Encrypt4Server(authId);

                    // writeBytes keeps only the low byte of each char. This works here because
                    // URLEncoder output is plain ASCII, so every name and value must stay
                    // URL-encoded.
                    String data = URLEncoder.encode("userid", "UTF-8") + "=" + URLEncoder.encode(userId_, "UTF-8");
                    data += "&" + URLEncoder.encode("category", "UTF-8") + "=" + URLEncoder.encode(categoryId_, "UTF-8");
                    data += "&" + URLEncoder.encode("subcategory", "UTF-8") + "=" + URLEncoder.encode(subcategory_, "UTF-8");
                    data += "&" + URLEncoder.encode("type", "UTF-8") + "=" + URLEncoder.encode(type_, "UTF-8");
                    data += "&" + URLEncoder.encode("_in", "UTF-8") + "=" + URLEncoder.encode(_integrity, "UTF-8");
                    data += "&" + URLEncoder.encode("_authId", "UTF-8") + "=" + URLEncoder.encode(_authId_, "UTF-8");
                    wr.writeBytes(data);
                    wr.flush();
                    wr.close();
                }catch (Exception e){
                    e.printStackTrace();
                }
                urlConnection.connect();
                // Any status other than 200 leaves server_response null, which onPostExecute
                // reports as "Service is not accessible".
                int res=urlConnection.getResponseCode();
                if(res==HttpURLConnection.HTTP_OK){
                    server_response = readStream(urlConnection.getInputStream());
                }

            } catch(MalformedURLException error) {
                error.printStackTrace();
            }
            catch(IOException error) {
                error.printStackTrace();
            }
            catch(Exception error) {
                // Any other exception, such as a certificate or keystore failure, is recorded in
                // exception and ends the task with null.
                exception = error;
                error.printStackTrace();
                return null;
            }
            return server_response;
        }

        @Override
        public void onPostExecute(String strJson) {
            if (dialog.isShowing()){
                dialog.dismiss();
            }
            // Checked after the request, so with the network down this message replaces the
            // "Service is not accessible" one. A reply that did arrive is also dropped if
            // connectivity was lost meanwhile.
            if (!AESUtil.isNetworkAvailable(VerifyRegcodeActivity.this)){
                new NewCustomDialog(VerifyRegcodeActivity.this,"error","No active internet connection.","",null).show();
                return;
            }
            if (server_response == null) {
                // The one-element array lets the anonymous listener refer to the dialog that is
                // still being constructed; a plain local variable cannot be used inside its own
                // initializer.
                final NewCustomDialog[] dialog_ = new NewCustomDialog[1];
                dialog_[0] = new NewCustomDialog(VerifyRegcodeActivity.this, "error", "Service is not accessible. Please try again.", "", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog_[0].dismiss();
                    }
                });
                dialog_[0].show();
            }else
            {
                Log.d("server_response :", server_response);
                try {

                    // getString throws JSONException for any missing key, which sends control to
                    // the catch below and the "Service is not accessible" dialog.
                    JSONObject jObject = new JSONObject(server_response);
                    String result = jObject.getString("result");
                    String message = jObject.getString("message");
                    String resultCode = jObject.getString("resultCode");
                    String _ts = jObject.getString("_ts");
                    String _sign = jObject.getString("_sign");
                    // The string checked against _sign ends with this task's own authId, so a
                    // reply is accepted only for the request that carried that id. For example,
                    // "success", "ok", "0", "12345" and "482913-K7Q2ZB" join into
                    // "successok012345482913-K7Q2ZB".
                    String signedData = result + message + resultCode + _ts + authId;

                    // Freshness check in milliseconds since the epoch. For example, a _ts 1,500 ms
                    // old gives 1500, which is under 30000 and accepted, while 31 s gives 31000,
                    // which shows "Request time out". A _ts ahead of the device clock gives a
                    // negative value and passes. A non-numeric _ts or a missing key throws inside
                    // this try, and the catch answers it as no reply.
                    long returnTime = new Date().getTime() - Long.parseLong(_ts);
                    long timeOut = 30000L;
                    if(returnTime<timeOut){

                        Crypto crypto = new Crypto(VerifyRegcodeActivity.this);
                        // The boolean from crypto.ServerVerify alone decides between acting on the
                        // result and showing "Mutual Authentication Failed".
                        if(crypto.ServerVerify(signedData, _sign)){

                            // The comparison ignores case, so "SUCCESS" also counts; any other
                            // value shows the server's own message.
                            if (result.equalsIgnoreCase("success")) {
                                Toast.makeText(VerifyRegcodeActivity.this, "Registration code sent to your mobile and email, please check.", Toast.LENGTH_SHORT).show();

                                // The old timer is cancelled before a new one starts. Otherwise
                                // two timers would write to tvExpiry, and the older one would
                                // later overwrite it with "Code expired".
                                if(countDownTimer != null){
                                    countDownTimer.cancel();
                                }
                                startCountdownTimer();
                            }else{
                                final NewCustomDialog[] dialogCusts = new NewCustomDialog[1];
                                dialogCusts[0] = new NewCustomDialog(VerifyRegcodeActivity.this, "error", message, "", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        dialogCusts[0].dismiss();
                                    }
                                });
                                dialogCusts[0].show();
                            }

                        }else{
                            final NewCustomDialog[] dialog = new NewCustomDialog[1];
                            dialog[0] = new NewCustomDialog(VerifyRegcodeActivity.this, "error", "Mutual Authentication Failed", "", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialog[0].dismiss();
                                }
                            });
                            dialog[0].show();
                        }
                    }else{
                        final NewCustomDialog[] dialog = new NewCustomDialog[1];
                        dialog[0] = new NewCustomDialog(VerifyRegcodeActivity.this, "error", "Request time out", "", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog[0].dismiss();
                            }
                        });
                        dialog[0].show();
                    }
                } catch (Exception e) {
                    // Any exception from parsing, the timestamp, Crypto or the dialogs lands here.
                    // Clearing the field and calling onPostExecute again reaches the null branch,
                    // so the recursion goes only one level and ends with "Service is not
                    // accessible".
                    e.printStackTrace();
                    server_response = null;
                    onPostExecute(null);
                }
            }
        }
        @Override
        public void onPreExecute() {
            super.onPreExecute();

            dialog = new NewCustomLoading(VerifyRegcodeActivity.this);
            dialog.show();
        }
        /**
         * Reads the body line by line and drops the line breaks, so "{\n\"a\":1}" becomes
         * "{\"a\":1}", which still parses as JSON. Read errors are logged and whatever was read so
         * far is returned.
         */
        public String readStream(InputStream in) {
            BufferedReader reader = null;
            StringBuffer response = new StringBuffer();
            try {
                reader = new BufferedReader(new InputStreamReader(in));
                String line = "";
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // reader is non-null only if the InputStreamReader was built; the underlying
                // stream is then closed so the connection's input is released.
                if (reader != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return response.toString();
        }
    }
    /**
     * Same request and reply handling as sendActivitioncode, with three differences. TYPE comes
     * from the constructor, a plain "failed" body gets its own dialog, and some server messages
     * are reworded before display.
     */
    public class resendActivitionCode extends AsyncTask<String, Void, String> {
        public String CATEGORY ="4", SUBCATEGORY = "1", TYPE = "2",server_response;
        public Exception exception;
        public URL url;
        public HttpsURLConnection urlConnection = null;
        private String authId = null;
        private NewCustomLoading dialog;
        /**
         * Runs on the main thread at the click, before execute, so doInBackground already sees the
         * chosen type.
         */
        public resendActivitionCode(String type){
            TYPE = type;
        }

        /**
         * Same id format as in sendActivitioncode: six digits from 100000 to 999999, a hyphen,
         * then six characters from the alphabet.
         */
        private String getAuthRandNumber(){
            char[] authid = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
                    .toCharArray();

            Random rnd = new SecureRandom();
            StringBuilder sb = new StringBuilder((rnd.nextInt(900000)+100000) +"-");
            for (int i = 0; i < 6; i++)
                sb.append(authid[rnd.nextInt(authid.length)]);
            return sb.toString();
        }
        @Override
        public String doInBackground(String... arg0) {
            try {

                CertificateFactory cf = CertificateFactory.getInstance("X.509");

                InputStream caInput = getResources().openRawResource(R.raw.axiomprotect);
                Certificate ca = cf.generateCertificate(caInput);
                caInput.close();

                // Create a KeyStore containing our trusted CAs
                String keyStoreType = KeyStore.getDefaultType();
                KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                keyStore.load(null, null);
                keyStore.setCertificateEntry("ca", ca);

                // Create a TrustManager that trusts the CAs in our KeyStore
                String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                tmf.init(keyStore);
                SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
                sslContext.init(null, tmf.getTrustManagers(), null);
                // Same endpoint as the first request; the two differ only in the TYPE value sent,
                // "2" against "4" or "1".
                url = new URL("https://"+ constants.IP +":"+ constants.PORT +"/PushConnectorV2/ResendActivationCode");
                urlConnection = (HttpsURLConnection) url.openConnection();
                urlConnection.setSSLSocketFactory(sslContext.getSocketFactory());
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                urlConnection.setRequestMethod("POST");
                DataOutputStream wr = new DataOutputStream( urlConnection.getOutputStream());
                try {
                    Crypto crypto = new Crypto(VerifyRegcodeActivity.this);
                    authId = getAuthRandNumber();
                    // TYPE is the constructor value here, so for userId "u1" and the mail row the
                    // input is "u141" + "4" + authId.
                    String _integrity = crypto.HashToCheckIntegrity(userId + CATEGORY + SUBCATEGORY + TYPE + authId);

                    String userId_ = crypto.Encrypt4Server(userId);
                    String categoryId_ = crypto.Encrypt4Server(CATEGORY);
                    String subcategory_ = crypto.Encrypt4Server(SUBCATEGORY);
                    String type_ = crypto.Encrypt4Server(TYPE);
                    String _authId_ = crypto.Encrypt4Server(authId);

                    String data = URLEncoder.encode("userid", "UTF-8") + "=" + URLEncoder.encode(userId_, "UTF-8");
                    data += "&" + URLEncoder.encode("category", "UTF-8") + "=" + URLEncoder.encode(categoryId_, "UTF-8");
                    data += "&" + URLEncoder.encode("subcategory", "UTF-8") + "=" + URLEncoder.encode(subcategory_, "UTF-8");
                    data += "&" + URLEncoder.encode("type", "UTF-8") + "=" + URLEncoder.encode(type_, "UTF-8");
                    data += "&" + URLEncoder.encode("_in", "UTF-8") + "=" + URLEncoder.encode(_integrity, "UTF-8");
                    data += "&" + URLEncoder.encode("_authId", "UTF-8") + "=" + URLEncoder.encode(_authId_, "UTF-8");
                    wr.writeBytes(data);
                    wr.flush();
                    wr.close();
                }catch (Exception e){
                    e.printStackTrace();
                }
                urlConnection.connect();
                int res=urlConnection.getResponseCode();
                if(res==HttpURLConnection.HTTP_OK){
                    // As in the other tasks, only an HTTP 200 body is kept; anything else leaves
                    // server_response null.
                    server_response = readStream(urlConnection.getInputStream());
                }

            } catch(MalformedURLException error) {
                error.printStackTrace();
            }
            catch(IOException error) {
                error.printStackTrace();
            }
            catch(Exception error) {
                exception = error;
                error.printStackTrace();
                return null;
            }
            return server_response;
        }

        @Override
        public void onPostExecute(String strJson) {
            if (dialog.isShowing()){
                dialog.dismiss();
            }
            if (!AESUtil.isNetworkAvailable(VerifyRegcodeActivity.this)){
                new NewCustomDialog(VerifyRegcodeActivity.this,"error","No active internet connection.","",null).show();
                return;
            }
            if (server_response == null) {
                final NewCustomDialog[] dialog_ = new NewCustomDialog[1];
                dialog_[0] = new NewCustomDialog(VerifyRegcodeActivity.this, "error", "Service is not accessible. Please try again.", "", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog_[0].dismiss();
                    }
                });
                dialog_[0].show();
            }else if(server_response.equals("failed")){
                final NewCustomDialog[] dialog = new NewCustomDialog[1];
                dialog[0] = new NewCustomDialog(VerifyRegcodeActivity.this, "error", "Please try again after few seconds", "", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog[0].dismiss();
                    }
                });
                dialog[0].show();
            }
            else
            {
                Log.d("server_response :", server_response);
                try {

                    JSONObject jObject = new JSONObject(server_response);
                    String result = jObject.getString("result");
                    String message = jObject.getString("message");
                    String resultCode = jObject.getString("resultCode");
                    String _ts = jObject.getString("_ts");
                    String _sign = jObject.getString("_sign");
                    String signedData = result + message + resultCode + _ts + authId;

                    long returnTime = new Date().getTime() - Long.parseLong(_ts);
                    long timeOut = 30000L;
                    if(returnTime<timeOut){

                        Crypto crypto = new Crypto(VerifyRegcodeActivity.this);
                        if(crypto.ServerVerify(signedData, _sign)){

                            if (result.equalsIgnoreCase("success")) {
                                // The toast uses the application context, while the dialogs still
                                // need the activity context.
                                Toast.makeText(getApplicationContext(), "Registration code sent successfully, please check.", Toast.LENGTH_SHORT).show();

                                if(countDownTimer != null){
                                    countDownTimer.cancel();
                                }
                                startCountdownTimer();
                            }else{
                                // Only the first matching phrase is rewritten, in the order
                                // tested, and each replacement inserts a line break. Other
                                // messages are shown unchanged.
                                if(message != null && message.contains("Desired Token is not")){
                                    message = "Desired Token is\n not assigned";
                                }else if(message != null && message.contains("Desired OOB Push Token is not")){
                                    message = "Desired OOB Push\n Token is not Active";
                                }else if(message != null && message.contains("Desired Software Token is not")){
                                    message = "Desired Software\n Token is not assigned";
                                }
                                final NewCustomDialog[] dialogCusts = new NewCustomDialog[1];
                                dialogCusts[0] = new NewCustomDialog(VerifyRegcodeActivity.this, "error", message, "", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        dialogCusts[0].dismiss();
                                    }
                                });
                                dialogCusts[0].show();
                            }

                        }else{
                            final NewCustomDialog[] dialog = new NewCustomDialog[1];
                            dialog[0] = new NewCustomDialog(VerifyRegcodeActivity.this, "error", "Mutual Authentication Failed", "", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialog[0].dismiss();
                                }
                            });
                            dialog[0].show();
                        }
                    }else{
                        final NewCustomDialog[] dialog = new NewCustomDialog[1];
                        dialog[0] = new NewCustomDialog(VerifyRegcodeActivity.this, "error", "Request time out", "", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog[0].dismiss();
                            }
                        });
                        dialog[0].show();
                    }
                } catch (Exception e) {
                    // As above, the catch clears the field and re-enters onPostExecute once, which
                    // ends in the "Service is not accessible" dialog.
                    e.printStackTrace();
                    server_response = null;
                    onPostExecute(null);
                }
            }
        }
        @Override
        public void onPreExecute() {
            super.onPreExecute();

            dialog = new NewCustomLoading(VerifyRegcodeActivity.this);
            dialog.show();
        }
        /**
         * Same line-joining reader as in sendActivitioncode.
         */
        public String readStream(InputStream in) {
            BufferedReader reader = null;
            StringBuffer response = new StringBuffer();
            try {
                reader = new BufferedReader(new InputStreamReader(in));
                String line = "";
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (reader != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return response.toString();
        }
    }

    /**
     * Sends the typed code with userId and DEVICE_UNIQUE_ID to ValidateRegistrationCode. A
     * verified success starts activatePushAuthentication; every failure only shows a dialog, so
     * the user can correct the code and submit again.
     */
    public class verifyActivationCode extends AsyncTask<String, Void, String> {
        /**
         * TYPE here is sent under the tokenType field, not type, and is fixed at "4".
         */
        public String TYPE = "4",server_response;
        public Exception exception;
        public URL url;
        public HttpsURLConnection urlConnection = null;
        private String authId = null;
        private NewCustomLoading dialog;
        /**
         * Same id format as the other tasks, made fresh for each request.
         */
        private String getAuthRandNumber(){
            char[] authid = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
                    .toCharArray();

            Random rnd = new SecureRandom();
            StringBuilder sb = new StringBuilder((rnd.nextInt(900000)+100000) +"-");
            for (int i = 0; i < 6; i++)
                sb.append(authid[rnd.nextInt(authid.length)]);
            return sb.toString();
        }
        @Override
        public String doInBackground(String... arg0) {
            try {

                CertificateFactory cf = CertificateFactory.getInstance("X.509");

                InputStream caInput = getResources().openRawResource(R.raw.axiomprotect);
                Certificate ca = cf.generateCertificate(caInput);
                caInput.close();

                // Create a KeyStore containing our trusted CAs
                String keyStoreType = KeyStore.getDefaultType();
                KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                keyStore.load(null, null);
                keyStore.setCertificateEntry("ca", ca);

                // Create a TrustManager that trusts the CAs in our KeyStore
                String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                tmf.init(keyStore);
                SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
                sslContext.init(null, tmf.getTrustManagers(), null);
                url = new URL("https://"+ constants.IP +":"+ constants.PORT +"/PushConnectorV2/ValidateRegistrationCode");
                urlConnection = (HttpsURLConnection) url.openConnection();
                urlConnection.setSSLSocketFactory(sslContext.getSocketFactory());
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                urlConnection.setRequestMethod("POST");
                DataOutputStream wr = new DataOutputStream( urlConnection.getOutputStream());
                try {
                    Crypto crypto = new Crypto(VerifyRegcodeActivity.this);
                    authId = getAuthRandNumber();
                    // The input order is userId, otp, DEVICE_UNIQUE_ID, TYPE, authId. otp is read
                    // here on the background thread, which works because submitRegcode sets it
                    // before execute.
                    String _integrity = crypto.HashToCheckIntegrity(userId + otp + DEVICE_UNIQUE_ID + TYPE + authId);

                    String userId_ = crypto.Encrypt4Server(userId);
                    String otp_ = crypto.Encrypt4Server(otp);
                    // The JSON-wrapped id from onCreate is sent, not the raw ANDROID_ID; the raw
                    // value goes only into activatePushAuthentication's payload.
                    String deviceId_ = crypto.Encrypt4Server(DEVICE_UNIQUE_ID);
                    String type_ = crypto.Encrypt4Server(TYPE);
                    String _authId_ = crypto.Encrypt4Server(authId);

                    String data = URLEncoder.encode("userid", "UTF-8") + "=" + URLEncoder.encode(userId_, "UTF-8");
                    data += "&" + URLEncoder.encode("regCode", "UTF-8") + "=" + URLEncoder.encode(otp_, "UTF-8");
                    data += "&" + URLEncoder.encode("deviceid", "UTF-8") + "=" + URLEncoder.encode(deviceId_, "UTF-8");
                    data += "&" + URLEncoder.encode("tokenType", "UTF-8") + "=" + URLEncoder.encode(type_, "UTF-8");
                    data += "&" + URLEncoder.encode("_in", "UTF-8") + "=" + URLEncoder.encode(_integrity, "UTF-8");
                    data += "&" + URLEncoder.encode("_authId", "UTF-8") + "=" + URLEncoder.encode(_authId_, "UTF-8");
                    wr.writeBytes(data);
                    wr.flush();
                    wr.close();
                }catch (Exception e){
                    e.printStackTrace();
                }
                urlConnection.connect();
                int res=urlConnection.getResponseCode();
                if(res==HttpURLConnection.HTTP_OK){
                    server_response = readStream(urlConnection.getInputStream());
                }

            } catch(MalformedURLException error) {
                error.printStackTrace();
            }
            catch(IOException error) {
                error.printStackTrace();
            }
            catch(Exception error) {
                exception = error;
                error.printStackTrace();
                return null;
            }
            return server_response;
        }

        @Override
        public void onPostExecute(String strJson) {
            if (dialog.isShowing()){
                dialog.dismiss();
            }
            if (!AESUtil.isNetworkAvailable(VerifyRegcodeActivity.this)){
                new NewCustomDialog(VerifyRegcodeActivity.this,"error","No active internet connection.","",null).show();
                return;
            }
            if (server_response == null) {
                final NewCustomDialog[] dialog_ = new NewCustomDialog[1];
                dialog_[0] = new NewCustomDialog(VerifyRegcodeActivity.this, "error", "Service is not accessible. Please try again.", "", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog_[0].dismiss();
                    }
                });
                dialog_[0].show();
            }
            else
            {
                Log.d("server_response :", server_response);
                try {
                    JSONObject jObject = new JSONObject(server_response);
                    String result = jObject.getString("result");
                    String message = jObject.getString("message");
                    String resultCode = jObject.getString("resultCode");
                    String _ts = jObject.getString("_ts");
                    String _sign = jObject.getString("_sign");
                    String signedData = result + message + resultCode + _ts + authId;

                    long returnTime = new Date().getTime() - Long.parseLong(_ts);
                    long timeOut = 30000L;
                    if(returnTime<timeOut){
                        Crypto crypto = new Crypto(VerifyRegcodeActivity.this);
                        if(crypto.ServerVerify(signedData, _sign)){

                            if (result.equalsIgnoreCase("success")) {

                                // onPostExecute already runs on the main thread, where
                                // runOnUiThread runs its Runnable at once. The next task is
                                // therefore created and executed on the main thread, as AsyncTask
                                // requires.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        new activatePushAuthentication().execute();
                                    }
                                });
                            }else{
                                // This local array shadows the task's loader field of the same
                                // name only inside this branch; the loader was already dismissed
                                // above.
                                final NewCustomDialog[] dialog = new NewCustomDialog[1];
                                dialog[0] = new NewCustomDialog(VerifyRegcodeActivity.this, "error", message, "", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        dialog[0].dismiss();
                                    }
                                });
                                dialog[0].show();
                            }

                        }else{
                            final NewCustomDialog[] dialog = new NewCustomDialog[1];
                            dialog[0] = new NewCustomDialog(VerifyRegcodeActivity.this, "error", "Mutual Authentication Failed", "", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialog[0].dismiss();
                                }
                            });
                            dialog[0].show();
                        }
                    }else{
                        final NewCustomDialog[] dialog = new NewCustomDialog[1];
                        dialog[0] = new NewCustomDialog(VerifyRegcodeActivity.this, "error", "Request time out", "", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog[0].dismiss();
                            }
                        });
                        dialog[0].show();
                    }

                } catch (Exception e) {
                    // Same one-level retry into the null branch as in the other tasks.
                    e.printStackTrace();
                    server_response = null;
                    onPostExecute(null);
                }
            }
        }
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            dialog = new NewCustomLoading(VerifyRegcodeActivity.this);
            dialog.show();
        }
        /**
         * Same line-joining reader as in the other tasks.
         */
        public String readStream(InputStream in) {
            BufferedReader reader = null;
            StringBuffer response = new StringBuffer();
            try {
                reader = new BufferedReader(new InputStreamReader(in));
                String line = "";
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (reader != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return response.toString();
        }
    }

    /**
     * Last step: it registers this device's push token and a device description, using the code
     * stored in constants.REGCODE. On success it opens SetPinActivity. Every failure dialog here
     * finishes the activity when dismissed, so the user must start enrolment again.
     */
    public class activatePushAuthentication extends AsyncTask<String, Void, String> {
        /**
         * deviceid copies DEVICEID when the task is constructed. TYPE "1" here is the _devicetype
         * value in the payload, not a form field.
         */
        public String TYPE = "1",server_response,DEVICE_PAYLOAD,deviceid = DEVICEID, devicename;
        public Exception exception;
        public URL url;
        public HttpsURLConnection urlConnection = null;
        private String authId = null;
        /**
         * Opened from NewMessageReceiver.PREFS_NAME, so the token saved here is the one read by
         * any code that uses the same file and key.
         */
        public SharedPreferences sp = null;
        public String registrationToken = null;
        private NewCustomLoading dialog;
        /**
         * Same id format as the other tasks.
         */
        private String getAuthRandNumber(){
            char[] authid = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
                    .toCharArray();

            Random rnd = new SecureRandom();
            StringBuilder sb = new StringBuilder((rnd.nextInt(900000)+100000) +"-");
            for (int i = 0; i < 6; i++)
                sb.append(authid[rnd.nextInt(authid.length)]);
            return sb.toString();
        }
        /**
         * Runs on the main thread when verifyActivationCode's success branch creates this task, so
         * getSharedPreferences and the Firebase listener are set up before execute.
         */
        public activatePushAuthentication(){
            sp = getSharedPreferences(NewMessageReceiver.PREFS_NAME, Context.MODE_PRIVATE);
            // If Build.DEVICE is null, devicename stays null. JSONObject.put with a null value
            // removes the key, so the payload then has no _deviceName.
            String device = Build.DEVICE;
            if (device != null)
            {
                devicename = device;
            }
            // The stored token wins, then constants.PUSH_REGISTRATION_TOKEN; Firebase is asked
            // only when both are null. The fetch completes asynchronously, so doInBackground waits
            // for it, and the value saved to preferences is what later instances start from.
            registrationToken = sp.getString(NewMessageReceiver.PUSH_TOKEN, constants.PUSH_REGISTRATION_TOKEN );




            if (registrationToken == null) {
                // The listener runs later on the main thread and fills the field only if it
                // finishes before doInBackground reaches its own null check. Otherwise the token
                // is fetched a second time there.
                FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {
                        registrationToken = instanceIdResult.getToken();
                        Log.d("Token", registrationToken);
                        // apply writes asynchronously, so the saved token is available to later
                        // readers of the preferences without blocking this callback.
                        sp.edit().putString(NewMessageReceiver.PUSH_TOKEN, registrationToken).apply();
                    }
                });
            }
        }

        @Override
        public String doInBackground(String... arg0) {
            try {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");

                InputStream caInput = getResources().openRawResource(R.raw.axiomprotect);
                Certificate ca = cf.generateCertificate(caInput);
                caInput.close();

                // Create a KeyStore containing our trusted CAs
                String keyStoreType = KeyStore.getDefaultType();
                KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                keyStore.load(null, null);
                keyStore.setCertificateEntry("ca", ca);

                // Create a TrustManager that trusts the CAs in our KeyStore
                String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                tmf.init(keyStore);
                SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
                sslContext.init(null, tmf.getTrustManagers(), null);

                try
                {
                    // Built once and used both in the integrity string and as an encrypted field,
                    // so both carry the same text. With TYPE "1", id "9f3c" and name "x" it holds
                    // those three keys and values.
                    JSONObject deviceInfo = new JSONObject();
                    deviceInfo.put("_devicetype", TYPE);
                    deviceInfo.put("_deviceId", deviceid);
                    deviceInfo.put("_deviceName", devicename);
                    DEVICE_PAYLOAD = deviceInfo.toString();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                if (registrationToken == null) {
                    // Tasks.await blocks until Firebase answers and must not run on the main
                    // thread, which this background method guarantees. A failed fetch throws, the
                    // generic catch returns null, and the user sees the closing "Service is not
                    // accessible" dialog.
                    registrationToken = Tasks.await(FirebaseInstanceId.getInstance().getInstanceId()).getToken();
                }

                url = new URL("https://"+ constants.IP +":"+ constants.PORT +"/PushConnectorV2/ActivatePushAuthentication");
                urlConnection = (HttpsURLConnection) url.openConnection();
                urlConnection.setSSLSocketFactory(sslContext.getSocketFactory());
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                urlConnection.setRequestMethod("POST");
                DataOutputStream wr = new DataOutputStream( urlConnection.getOutputStream());
                try {
                    Crypto crypto = new Crypto(VerifyRegcodeActivity.this);
                    authId = getAuthRandNumber();
                    // The input order is userId, constants.REGCODE, DEVICE_PAYLOAD,
                    // registrationToken, authId. REGCODE is the static value set by submitRegcode,
                    // not this activity's otp field.
                    String _integrity = crypto.HashToCheckIntegrity(userId + constants.REGCODE + DEVICE_PAYLOAD + registrationToken + authId);

                    String userId_ = crypto.Encrypt4Server(userId);
                    String regCode_ = crypto.Encrypt4Server(constants.REGCODE);
                    String _authId_ = crypto.Encrypt4Server(authId);
                    String deviceToken_ = crypto.Encrypt4Server(registrationToken);
                    String devicePayload_ = crypto.Encrypt4Server(DEVICE_PAYLOAD);

                    String data = URLEncoder.encode("userid", "UTF-8") + "=" + URLEncoder.encode(userId_, "UTF-8");
                    data += "&" + URLEncoder.encode("regCode", "UTF-8") + "=" + URLEncoder.encode(regCode_, "UTF-8");
                    // The token goes under _devicetoken and the payload under devicePayload. These
                    // names differ from the deviceid field used by verifyActivationCode.
                    data += "&" + URLEncoder.encode("_devicetoken", "UTF-8") + "=" + URLEncoder.encode(deviceToken_, "UTF-8");
                    data += "&" + URLEncoder.encode("devicePayload", "UTF-8") + "=" + URLEncoder.encode(devicePayload_, "UTF-8");
                    data += "&" + URLEncoder.encode("_in", "UTF-8") + "=" + URLEncoder.encode(_integrity, "UTF-8");
                    data += "&" + URLEncoder.encode("_authId", "UTF-8") + "=" + URLEncoder.encode(_authId_, "UTF-8");
                    wr.writeBytes(data);
                    wr.flush();
                    wr.close();
                }catch (Exception e){
                    // Without its body the request is not sent.
                    e.printStackTrace();
                    return null;
                }
                urlConnection.connect();
                int res=urlConnection.getResponseCode();
                if(res==HttpURLConnection.HTTP_OK){
                    server_response = readStream(urlConnection.getInputStream());
                }

            } catch(MalformedURLException error) {
                error.printStackTrace();
            }
            catch(IOException error) {
                error.printStackTrace();
            }
            catch(Exception error) {
                exception = error;
                error.printStackTrace();
                return null;
            }
            return server_response;
        }

        @Override
        public void onPostExecute(String strJson) {
            if (dialog.isShowing()){
                dialog.dismiss();
            }
            if (!AESUtil.isNetworkAvailable(VerifyRegcodeActivity.this)){
                new NewCustomDialog(VerifyRegcodeActivity.this,"error","No active internet connection.","",null).show();
                return;
            }
            if (server_response == null) {
                final NewCustomDialog[] dialog_ = new NewCustomDialog[1];
                // Unlike the other tasks, there is no retry hint, and dismissing closes this
                // screen.
                dialog_[0] = new NewCustomDialog(VerifyRegcodeActivity.this, "error", "Service is not accessible.", "", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog_[0].dismiss();
                        finish();
                    }
                });
                dialog_[0].show();
            }else
            {
                Log.d("server_response :", server_response);
                try {
                    JSONObject jObject = new JSONObject(server_response);
                    String result = jObject.getString("result");
                    String message = jObject.getString("message");
                    String resultCode = jObject.getString("resultCode");
                    String _ts = jObject.getString("_ts");
                    String _sign = jObject.getString("_sign");
                    String signedData = result + message + resultCode + _ts + authId;

                    long returnTime = new Date().getTime() - Long.parseLong(_ts);
                    long timeOut = 30000L;
                    if(returnTime<timeOut){
                        Crypto crypto = new Crypto(VerifyRegcodeActivity.this);
                        if(crypto.ServerVerify(signedData, _sign)){

                            if (result.equalsIgnoreCase("success")) {
                                // userId, phone and email are passed on unchanged. finish
                                // afterwards removes this screen, so Back from the PIN screen does
                                // not return here.
                                Intent it = new Intent(getApplicationContext(), SetPinActivity.class );
                                it.putExtra("userId",userId);
                                it.putExtra("phone",phone);
                                it.putExtra("email",email);
                                startActivity(it);
                                finish();
                            }else{
                                final NewCustomDialog[] dialog = new NewCustomDialog[1];
                                dialog[0] = new NewCustomDialog(VerifyRegcodeActivity.this, "error", message, "", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        dialog[0].dismiss();
                                        finish();
                                    }
                                });
                                dialog[0].show();
                            }

                        }else{
                            final NewCustomDialog[] dialog = new NewCustomDialog[1];
                            dialog[0] = new NewCustomDialog(VerifyRegcodeActivity.this, "error", "Mutual Authentication Failed", "", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialog[0].dismiss();
                                    finish();
                                }
                            });
                            dialog[0].show();
                        }
                    }else{
                        final NewCustomDialog[] dialog = new NewCustomDialog[1];
                        dialog[0] = new NewCustomDialog(VerifyRegcodeActivity.this, "error", "Request time out", "", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        dialog[0].dismiss();
                                        finish();
                            }
                        });
                        dialog[0].show();
                    }
                } catch (Exception e) {
                    // Same one-level retry into the null branch, which here also finishes the
                    // activity when dismissed.
                    e.printStackTrace();
                    server_response = null;
                    onPostExecute(null);
                }
            }
        }
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            dialog = new NewCustomLoading(VerifyRegcodeActivity.this);
            dialog.show();
        }
        /**
         * Same line-joining reader as in the other tasks.
         */
        public String readStream(InputStream in) {
            BufferedReader reader = null;
            StringBuffer response = new StringBuffer();
            try {
                reader = new BufferedReader(new InputStreamReader(in));
                String line = "";
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (reader != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return response.toString();
        }
    }

    /**
     * Shows a three-minute countdown in tvExpiry. 180000 ms with 1000 ms ticks: at 125000 ms left,
     * 125 seconds gives minutes 2 and seconds 5, shown as "02:05". The first tick usually shows
     * "02:59" because slightly less than 180000 ms remains.
     */
    private void startCountdownTimer() {
        countDownTimer = new CountDownTimer(3 * 60 * 1000, 1000) { // 3 minutes
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division drops the partial second, and % 60 keeps the seconds below a
                // minute.
                int seconds = (int) (millisUntilFinished / 1000) % 60;
                int minutes = (int) ((millisUntilFinished / 1000) / 60);
                tvExpiry.setText("Code expires in : " + String.format("%02d:%02d", minutes, seconds));
            }

            @Override
            public void onFinish() {
                // Only changes the text; submitRegcode does not check the timer, so submitting
                // after expiry still sends the request.
                tvExpiry.setText("Code expired");
            }
        }.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }
}
