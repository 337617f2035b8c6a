/*
 * Runs the login screen, where the user enters a user ID and a four-digit PIN or passes a device
 * biometric or credential prompt; on success, start() records the user and opens the dashboard.
 * Both paths first confirm the ID against the local DatabaseHelper. The PIN path also stops unless
 * the device time and time zone are set automatically. Wrong PINs count down the attempt field
 * through showDialog, and at zero the local user and push records are deleted and the inner
 * resetUserNew task posts a signed reset request to the server. The task checks the reply's
 * freshness and signature before sending the user to registration.
 */
package com.soldatra.acledapush;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.fingerprint.FingerprintManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.soldatra.acledapush.db.DatabaseHelper;
import com.soldatra.acledapush.dialogs.NewCustomDialog;
import com.soldatra.acledapush.dialogs.NewCustomDialogReset;
import com.soldatra.acledapush.dialogs.NewCustomLoading;
import com.soldatra.acledapush.utils.AESUtil;
import com.soldatra.acledapush.utils.Crypto;
import com.soldatra.acledapush.utils.constants;
import com.google.android.material.textfield.TextInputEditText;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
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

public class NewLoginActivity extends AppCompatActivity {
    private LinearLayout llAnim;
    private TextInputEditText etUser, etPin;
    private TextView tvResetPin, tvCreate;
    private DatabaseHelper db;
    private LinearLayout llLogin, llFace;
    /**
     * User ID read from the input by each click handler just before use; start() reads it back on
     * a normal launch, so a handler must set it before start() runs.
     */
    private String userId;
    /**
     * Preferences file "SETTING": isFingerSet decides whether the biometric button shows, and
     * lastUser is written by start() and used by onCreate to prefill the ID.
     */
    private SharedPreferences share;
    private boolean oldChoice = false;
    /**
     * Both set from the launching intent in onCreate; when isFromPush is true the ID field is
     * locked to pushUserId, and start() forwards that ID with the push flag instead of saving
     * lastUser.
     */
    private boolean isFromPush = false;
    private String pushUserId = null;

    @Override
    public void attachBaseContext(Context context) {
        try {
            Configuration configuration = context.getResources().getConfiguration();
            int standardDpi = DisplayMetrics.DENSITY_DEVICE_STABLE;
            int currentDpi = context.getResources().getDisplayMetrics().densityDpi;
            configuration.densityDpi = Math.min(currentDpi, standardDpi);
            configuration.fontScale = 1.0f;
            super.attachBaseContext(context.createConfigurationContext(configuration));
        } catch (Exception e) {
            // If reading the current metrics throws, the stable density is applied directly
            // instead of the minimum, still with font scale forced to 1.
            Configuration configuration = context.getResources().getConfiguration();
            configuration.densityDpi = DisplayMetrics.DENSITY_DEVICE_STABLE;
            configuration.fontScale = 1.0f;
            super.attachBaseContext(context.createConfigurationContext(configuration));
        }
    }

    /**
     * Reports a usable biometric kind, and only when the device has a secure lock screen. It
     * returns "Face" when the face feature exists and no fingerprint is enrolled or there is no
     * fingerprint service, otherwise "Finger" when fingerprint hardware has an enrolled print, and
     * null in every other case. Enrolled fingerprints therefore take precedence over face on
     * devices that have both.
     */
    public String checkAuthType() {
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        if (keyguardManager != null && keyguardManager.isKeyguardSecure()) {
            FingerprintManager fingerprintManager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
            if (getPackageManager().hasSystemFeature("android.hardware.biometrics.face")
                    && (fingerprintManager == null || !fingerprintManager.hasEnrolledFingerprints())) {
                return "Face";
            }
            if (fingerprintManager != null && fingerprintManager.isHardwareDetected()
                    && fingerprintManager.hasEnrolledFingerprints()) {
                return "Finger";
            }
        }
        return null;
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    public void localAuthentication() {
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        if (keyguardManager != null && keyguardManager.isKeyguardSecure()) {
            BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                    .setTitle("Please authenticate to access as true owner of this device")
                    .setDescription("Unlock Contoso Authentication")
                    .setAllowedAuthenticators(
                            BiometricManager.Authenticators.BIOMETRIC_WEAK | BiometricManager.Authenticators.DEVICE_CREDENTIAL)
                    .build();
            // Callbacks run on the main thread.
            new BiometricPrompt(this, ContextCompat.getMainExecutor(this), new BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationFailed() {
                    super.onAuthenticationFailed();
                    onBack();
                }

                @Override
                public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                    super.onAuthenticationSucceeded(result);
                    start();

                }

            }).authenticate(promptInfo);
        } else {
            Log.d("TAG", "Biometric authentication not available");
        }

    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = this.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(this);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Request code 10102 is handled like the biometric prompt: an OK result logs in through
        // start(), and any other result, including cancel, goes to onBack(). Every code is still
        // passed to the superclass afterwards.
        if (requestCode == 10102) {
            if (resultCode == RESULT_OK) {
                start();
            } else {
                onBack();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onBack() {
    }

    @RequiresApi(api = Build.VERSION_CODES.R)
    private boolean isTimeAutomatic(Context context) {
        try {
            int isAuto = Settings.Global.getInt(context.getContentResolver(),
                    Settings.Global.AUTO_TIME);
            return isAuto == 1;
        } catch (Settings.SettingNotFoundException e) {
            Log.e("TimeSettingsHelper", "Setting not found", e);
            return false; // Default to false (manual)
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.R)
    private boolean isTimeZoneAutomatic(Context context) {
        try {
            int isAutoTimeZone = Settings.Global.getInt(context.getContentResolver(),
                    Settings.Global.AUTO_TIME_ZONE);
            return isAutoTimeZone == 1;
        } catch (Settings.SettingNotFoundException e) {
            Log.e("TimeSettingsHelper", "Setting not found", e);
            return false; // Default to false (manual)
        }
    }


    @RequiresApi(api = Build.VERSION_CODES.R)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_new);

        // A push launch passes the target user ID in the userId extra. Without the flag this extra
        // is not used later, and the last saved user is shown instead.
        isFromPush = getIntent().getBooleanExtra("isFromPush", false);
        pushUserId = getIntent().getStringExtra("userId");


        db = new DatabaseHelper(this);
        share = getSharedPreferences("SETTING", MODE_PRIVATE);
        // The biometric button is offered only when isFingerSet was stored as true; the default of
        // false hides it.
        oldChoice = share.getBoolean("isFingerSet", false);


        llAnim = findViewById(R.id.llAnim);
        etUser = findViewById(R.id.etUser);
        etPin = findViewById(R.id.etPassword);
        tvResetPin = findViewById(R.id.tvResetPin);
        tvCreate = findViewById(R.id.tvCreate);

        llLogin = findViewById(R.id.llLogin);
        llFace = findViewById(R.id.llFace);

        ImageView ivFingerImage = findViewById(R.id.ivFingetImage);
        TextView tvFingerName = findViewById(R.id.tvFingetName);


        if (oldChoice) {
            llFace.setVisibility(View.VISIBLE);
        } else {
            llFace.setVisibility(View.GONE);
        }

        Animation myAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.move);
        llAnim.startAnimation(myAnim);

        // The biometric button checks the typed ID against the local database before prompting, so
        // start() later saves and forwards an ID that exists locally. An empty or unknown ID only
        // shows a message.
        llFace.setOnClickListener(new View.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.M)
            @Override
            public void onClick(View view) {
                userId = etUser.getText().toString().trim();
                //check user id is empty
                if (userId.equals("")) {
                    NewCustomDialog alert = new NewCustomDialog(NewLoginActivity.this, "error", "Please enter user id", "", null);
                    alert.show();
                } else if (db.checkUser(userId, NewLoginActivity.this)) {
                    localAuthentication();
                } else {
                    //if user is not found
                    NewCustomDialog alert = new NewCustomDialog(NewLoginActivity.this, "error",
                            "User ID is not registered\n please register your user\n or try different user ID.", "", null);
                    alert.show();
                }
            }
        });


        etPin.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // Hides the keyboard once exactly four non-space characters are present; this
                // watcher does not block a fifth character.
                if (etPin.getText().toString().trim().length() == 4) {
                    hideKeyboard();
                }

            }

        });

        etUser.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                //convert to Uppercase
                String input = s.toString();
                // Removes every space and uppercases, so "ab c1" becomes "ABC1". Writing the text
                // back fires this watcher again, but the second pass finds no difference, which
                // ends the loop; the cursor is then moved to the end because setText resets it.
                String uppercase = input.replaceAll(" ", "").toUpperCase();
                if (!input.equals(uppercase)) {
                    etUser.setText(uppercase);
                    etUser.setSelection(uppercase.length());
                }

            }
        });

        tvResetPin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // PIN recovery needs a known ID: an empty or unregistered ID only gets a message.
                userId = etUser.getText().toString().trim();
                //check user id is empty
                if (userId.equals("")) {
                    //empty user message
                    NewCustomDialog alert = new NewCustomDialog(NewLoginActivity.this, "error", "Please enter user id", "", null);
                    alert.show();
                } else if (db.checkUser(userId, NewLoginActivity.this)) {
                    // The one-element array lets each button lambda dismiss the dialog it is
                    // handed to, since that dialog does not exist yet when the lambdas are built.
                    // The first button opens recovery with isEmail true and the second with false;
                    // both carry the checked userId.
                    NewCustomDialogReset[] alert = new NewCustomDialogReset[1];
                    alert[0] = new NewCustomDialogReset(NewLoginActivity.this
                    ,view1 -> {
                        alert[0].dismiss();
                        Intent intent = new Intent(NewLoginActivity.this, PinRecoveryActivity.class);
                        intent.putExtra("isEmail", true);
                        intent.putExtra("userId", userId);
                        startActivity(intent);
                    }, view1 -> {
                        alert[0].dismiss();
                        Intent intent = new Intent(NewLoginActivity.this, PinRecoveryActivity.class);
                        intent.putExtra("isEmail", false);
                        intent.putExtra("userId", userId);
                        startActivity(intent);
                    });
                    alert[0].show();
                } else {
                    //if user is not found
                    NewCustomDialog alert = new NewCustomDialog(NewLoginActivity.this, "error",
                            "User ID is not registered\n please register your user\n or try different user ID.", "", null);
                    alert.show();
                }

            }
        });

        llLogin.setOnClickListener(new View.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.R)
            @Override
            public void onClick(View view) {
                // Checks run in a fixed order: clock settings, empty ID, PIN length, known ID,
                // then the ID and PIN pair. The first failure shows its dialog and stops. A PIN
                // shorter than four characters is rejected, while a longer one is still passed to
                // checkUsers.
                userId = etUser.getText().toString().trim();
                String pin = etPin.getText().toString().trim();

                // Get the setting for automatic time and time zone
                boolean isAutoTime = isTimeAutomatic(NewLoginActivity.this);
                boolean isAutoTimeZone = isTimeZoneAutomatic(NewLoginActivity.this);


                // Automatic time and automatic time zone must both be on. Either one set manually
                // blocks login before any input is examined.
                if (!isAutoTime || !isAutoTimeZone) {
                    // Either automatic time or time zone is not enabled
                    NewCustomDialog alert = new NewCustomDialog(NewLoginActivity.this,
                            "error",
                            "The device time is currently set manually. Please change it to automatic.",
                            "", null);
                    alert.show();
                    return;
                }
                //check user id is empty
                if (userId.equals("")) {
                    //empty user message
                    NewCustomDialog alert = new NewCustomDialog(NewLoginActivity.this, "error", "Please enter user ID", "", null);
                    alert.show();
                } else if (pin.length() < 4) {

                    NewCustomDialog alert = new NewCustomDialog(NewLoginActivity.this, "error", "Please enter a 4-digits PIN", "", null);
                    alert.show();

                } else if (db.checkUser(userId, NewLoginActivity.this)) {
                    // A known ID with a matching PIN logs in. A mismatch spends one attempt in
                    // showDialog, which can end with the user being deleted.
                    if (db.checkUsers(userId, pin, NewLoginActivity.this)) {
                        start();
                    } else {
                        showDialog(userId);
                    }
                }
                //if user is not found
                else {
                    NewCustomDialog alert = new NewCustomDialog(NewLoginActivity.this, "error",
                            "User ID is not registered\n please register your user\n or try different user ID.", "", null);
                    alert.show();

                }


            }
        });

        // Registration replaces this screen, and finish() removes the login screen from the back
        // stack.
        tvCreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //go to register activity
                Intent register = new Intent(NewLoginActivity.this, RegisterActivity.class);
                startActivity(register);
                finish();
            }
        });

        // A push launch shows its ID read-only. Otherwise the field is editable and prefilled with
        // lastUser, or left empty if none is saved, and the uppercase watcher normalises it.
        if (isFromPush) {
            etUser.setText(pushUserId);
            etUser.setEnabled(false);
        } else {
            etUser.setText("");
            etUser.setEnabled(true);
            String userLast = share.getString("lastUser", "");
            etUser.setText(userLast);
        }

        // Request notification permission for Android 13+
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            // Asks for notification permission on Android 13 and later each time the screen is
            // created, using request code 1.
            requestPermissions(
                    new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    1
            );
        }


    }

    /**
     * Opens the dashboard for the current user and closes this screen, so Back does not return to
     * login. A push launch forwards pushUserId with isFromPush set and leaves lastUser untouched.
     * A normal login first stores the typed userId as lastUser, which apply() writes
     * asynchronously.
     */
    public void start() {
        Intent login = null;
        if (isFromPush) {
            login = new Intent(NewLoginActivity.this, NewDashboardActivity.class);
            login.putExtra("userId", pushUserId);
            login.putExtra("isFromPush", true);
        } else {
            final SharedPreferences.Editor editor = share.edit();
            editor.putString("lastUser", userId);
            editor.apply();
            login = new Intent(NewLoginActivity.this, NewDashboardActivity.class);
            login.putExtra("userId", userId);
        }

        startActivity(login);
        finish();
    }

    /**
     * Spends one wrong-PIN attempt. With attempt starting at 5, the first four misses show
     * remaining counts of 4, 3, 2 and 1. The fifth miss lowers the count to 0 and warns that one
     * try is left, and the sixth deletes the local user and push records and starts the server
     * reset. Each warning's button clears the PIN field.
     */
    private void showDialog(String user) {
        if (attempt == 0) {
            // Local records are removed before the server call, so the user is gone on the device
            // whatever the reset reply turns out to be.
            db.deleteUser(user, this);
            db.deletePush(user, this);
            new resetUserNew(user).execute();
        } else if (attempt == 1) {
            attempt--;
            NewCustomDialog[] alert = new NewCustomDialog[1];
            alert[0] = new NewCustomDialog(this, "error",
                    "Only one attempt is left," + " if it failed your account will be deleted", "",
                    view -> {
                        etPin.setText("");
                        alert[0].dismiss();
                    });
            alert[0].show();
        } else {
            attempt--;
            NewCustomDialog[] alert = new NewCustomDialog[1];
            alert[0] = new NewCustomDialog(this, "error",
                    "This PIN is incorrect, remaining attempts (" + attempt + ")", "",
                    view -> {
                        etPin.setText("");
                        alert[0].dismiss();
                    });
            alert[0].show();
        }

    }

    /**
     * Wrong-PIN budget shared by every login attempt on this activity instance. It is a plain
     * instance field, so a new instance starts again at 5.
     */
    private int attempt = 5;

    /**
     * Background POST asking the server to reset the given user, after which the outcome is shown
     * and the user is sent to registration. doInBackground stores the reply in server_response,
     * and onPostExecute reads that field instead of its parameter. authId is generated during the
     * request and is needed again to check the reply's signature.
     */
    public class resetUserNew extends AsyncTask<String, Void, String> {
        /**
         * Stays null unless the server answers HTTP 200, and onPostExecute treats that null as an
         * unreachable service.
         */
        public String server_response;
        public String userID = null;
        public Exception exception;
        public URL url;
        public HttpsURLConnection urlConnection = null;
        /**
         * Sent both as the type field and inside the integrity hash, so the two must match.
         */
        public String RESET_USER_TOKEN_PUSH = "8";
        private String authId = null;
        private NewCustomLoading dialog;

        public resetUserNew(String user) {
            this.userID = user;
        }

        /**
         * Three stages share one connection: set up TLS and open the output stream, write the form
         * body, then connect and read. A failure in the first stage returns null at once. A
         * failure while writing is only logged, and the request still goes ahead. A read failure
         * leaves server_response null.
         */
        @Override
        public String doInBackground(String... auth) {
            try {
                DataOutputStream wr = null;

                try {
                    // Builds a KeyStore holding only the certificate bundled as a raw resource, so
                    // this connection accepts a server chain only if it leads to that certificate,
                    // not to the system's default authorities.
                    CertificateFactory cf = CertificateFactory.getInstance("X.509");
                    InputStream caInput;
                    caInput = getResources().openRawResource(R.raw.axiomprotect);
                    Certificate ca;
                    ca = cf.generateCertificate(caInput);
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
                    // The TLSv1.2 context applies only to this connection, through
                    // setSSLSocketFactory.
                    SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
                    sslContext.init(null, tmf.getTrustManagers(), null);
                    url = new URL("https://" + constants.IP + ":" + constants.PORT + "/PushConnectorV2/ResetUser");
                    urlConnection = (HttpsURLConnection) url.openConnection();
                    urlConnection.setSSLSocketFactory(sslContext.getSocketFactory());
                    urlConnection.setDoOutput(true);
                    urlConnection.setDoInput(true);
                    urlConnection.setRequestMethod("POST");
                    wr = new DataOutputStream(urlConnection.getOutputStream());
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    return server_response;
                } catch (IOException e) {
                    e.printStackTrace();
                    return server_response;
                }

                try {
                    Crypto crypto = new Crypto(NewLoginActivity.this);
                    // A fresh authId is made for each request. It is hashed with the user ID and
                    // type, sent encrypted, and kept in the field so the reply's signature can be
                    // checked against it.
                    authId = getAuthRandNumber();
                    String integrity = crypto.HashToCheckIntegrity(userID + RESET_USER_TOKEN_PUSH + authId);
                    String encryptedUserId = crypto.Encrypt4Server(userID);
                    String encryptedAuthId = crypto.Encrypt4Server(authId);

                    // The body is form-encoded: userid and _authId are encrypted, type is sent in
                    // clear, and _in carries the hash. Each name and value is URL-encoded as
                    // UTF-8.
                    String data = URLEncoder.encode("userid", "UTF-8") + "=" + URLEncoder.encode(encryptedUserId, "UTF-8");
                    data += "&" + URLEncoder.encode("type", "UTF-8") + "=" + URLEncoder.encode(RESET_USER_TOKEN_PUSH, "UTF-8");
                    data += "&" + URLEncoder.encode("_in", "UTF-8") + "=" + URLEncoder.encode(integrity, "UTF-8");
                    data += "&" + URLEncoder.encode("_authId", "UTF-8") + "=" + URLEncoder.encode(encryptedAuthId, "UTF-8");

                    wr.writeBytes(data);
                    wr.flush();
                    wr.close();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                try {
                    urlConnection.connect();
                    // Only a 200 status reads the body; any other status leaves server_response
                    // null.
                    if (urlConnection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                        InputStream inputStream = urlConnection.getInputStream();
                        server_response = readStream(inputStream);
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Reached on every path that does not throw, including non-200 replies.
                urlConnection.disconnect();
            } catch (Exception e) {
                // Any unexpected error is kept in exception, and the task reports null.
                this.exception = e;
                e.printStackTrace();
                return null;
            }

            return server_response;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // The loading dialog is shown on the main thread before the request starts, and
            // onPostExecute dismisses it first.
            dialog = new NewCustomLoading(NewLoginActivity.this);
            dialog.show();
        }

        /**
         * Builds a one-off ID such as 483920-K7Q2ZD. The number comes from nextInt(900000) +
         * 100000, giving 100000 to 999999, followed by a dash and six characters drawn from the 36
         * uppercase letters and digits, all taken from SecureRandom.
         */
        private String getAuthRandNumber() {
            char[] chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".toCharArray();
            Random rnd = new SecureRandom();
            int randomNum = rnd.nextInt(900000) + 100000;
            StringBuilder sb = new StringBuilder(randomNum + "-");
            for (int i = 0; i < 6; i++) {
                char c = chars[rnd.nextInt(chars.length)];
                sb.append(c);
            }
            return sb.toString();

        }

        /**
         * Joins all lines with their line breaks removed, so a multi-line body comes back as one
         * string. After a read error it returns whatever was read so far.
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

        @Override
        public void onPostExecute(String response) {
            //if dialog is showing
            if (dialog.isShowing()) {
                //close dialog
                dialog.dismiss();
            }
            // Network state is checked before the reply. Without a connection the no-internet
            // message shows even if a reply arrived, and no navigation follows.
            if (!AESUtil.isNetworkAvailable(NewLoginActivity.this)) {
                NewCustomDialog alert = new NewCustomDialog(NewLoginActivity.this, "error", "No active internet connection.", "", null);
                alert.show();
            } else if (server_response == null) {
                NewCustomDialog[] alert = new NewCustomDialog[1];
                alert[0] = new NewCustomDialog(NewLoginActivity.this, "error", "Service is not accessible.", "",
                        view -> {
                            alert[0].dismiss();
                            //go to register activity
                            Intent register = new Intent(NewLoginActivity.this, RegisterActivity.class);
                            startActivity(register);
                            finish();
                        });
                alert[0].show();
            } else {
                Log.d("server_response :", server_response);
                try {
                    // get value from json object.
                    JSONObject jObject = new JSONObject(server_response);
                    // A missing key, or a non-numeric _ts at parseLong, throws into the catch
                    // below, which answers it as no reply.
                    String result = jObject.getString("result");
                    String desc = jObject.getString("message");
                    String code = jObject.getString("resultCode");
                    String ts = jObject.getString("_ts");
                    String sign = jObject.getString("_sign");
                    // The signed string is the four reply fields followed by this request's
                    // authId, so a valid signature also ties the reply to this request.
                    String data = result + desc + code + ts + authId;
                    NewCustomDialog[] alert = new NewCustomDialog[1];
                    if (result == null) {
                        alert[0] = new NewCustomDialog(NewLoginActivity.this, "error", "failed to delete user.", "",
                                view -> {
                                    alert[0].dismiss();
                                    //go to register activity
                                    Intent register = new Intent(NewLoginActivity.this, RegisterActivity.class);
                                    startActivity(register);
                                    finish();
                                });
                        alert[0].show();
                    } else {
                        // The reply is accepted only if its _ts, in milliseconds, is less than
                        // 30000 behind the device clock. With ct 5,040,000 and st 5,000,000 the
                        // gap is 40000, so "Request time out" is shown. A timestamp ahead of the
                        // device clock gives a negative gap and passes.
                        long ct = new Date().getTime();
                        long st = Long.parseLong(ts);
                        if (ct - st < 30000) {
                            Crypto crypto = new Crypto(NewLoginActivity.this);
                            boolean verify = crypto.ServerVerify(data, sign);
                            if (verify) {
                                // With a valid signature, "success" (in any letter case) shows a
                                // confirmation and any other result shows the server's message;
                                // both buttons lead to registration.
                                if (result.equalsIgnoreCase("success")) {
                                    alert[0] = new NewCustomDialog(NewLoginActivity.this, "success", "User profile is de-registered, please register user again.", "",
                                            view -> {
                                                alert[0].dismiss();

                                                Intent register = new Intent(NewLoginActivity.this, RegisterActivity.class);
                                                startActivity(register);
                                                finish();
                                            });

                                } else {
                                    alert[0] = new NewCustomDialog(NewLoginActivity.this, "error", desc, "",
                                            view -> {
                                                alert[0].dismiss();
                                                //go to register activity
                                                Intent register = new Intent(NewLoginActivity.this, RegisterActivity.class);
                                                startActivity(register);
                                                finish();
                                            });
                                }
                            }
                            else {
                                alert[0] = new NewCustomDialog(NewLoginActivity.this, "error", "Mutual Authentication Failed", "", view -> {
                                    alert[0].dismiss();

                                    Intent register = new Intent(NewLoginActivity.this, RegisterActivity.class);
                                    startActivity(register);
                                    finish();
                                });
                            }
                        } else {
                            alert[0] = new NewCustomDialog(NewLoginActivity.this, "error", "Request time out", "", view -> {
                                alert[0].dismiss();

                                Intent register = new Intent(NewLoginActivity.this, RegisterActivity.class);
                                startActivity(register);
                                finish();
                            });
                        }
                        // Every branch above leaves alert[0] set, so this one show() serves them
                        // all.
                        alert[0].show();

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    // The recursive call ignores its argument. Clearing the field is what routes
                    // it to the service-not-accessible branch, which still checks the network
                    // first.
                    server_response = null;
                    onPostExecute(null);
                }
            }
        }
    }


}
