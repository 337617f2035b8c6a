/*
 * Lets a user enter an eight-character registration code, check it with the server and ask for the
 * code to be sent again. onCreate reads userId and isEmail from the intent, makes the hidden
 * etRegcode field feed eight masked boxes, and starts one resend request at once. Submit joins the
 * boxes into otp and starts verifyActivationCode; a verified success opens SetPinActivity. Each
 * request task pins TLS to a bundled CA, sends encrypted form fields with an integrity hash and a
 * fresh authId, and accepts a reply only if it is under 30 seconds old and its signature covers
 * that authId. A successful resend restarts the three-minute expiry countdown.
 */
package com.soldatra.acledapush;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.soldatra.acledapush.dialogs.NewCustomDialog;
import com.soldatra.acledapush.dialogs.NewCustomLoading;
import com.soldatra.acledapush.utils.AESUtil;
import com.soldatra.acledapush.utils.Crypto;
import com.soldatra.acledapush.utils.constants;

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
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

public class ResetRegcodeActivity extends AppCompatActivity {
    private ImageView ivBack;
    private LinearLayout llLogin, llResendMail, llResendPhone;
    private TextView tvExpiry, tvMsg;
    /**
     * The eight display boxes. Code reaches them only through etRegcode's watcher, and getRegcode
     * reads them back in array order.
     */
    private EditText[] editTexts;
    /**
     * The field the keyboard actually types into. Every change to its text is copied into the
     * eight boxes by showRegcode.
     */
    private EditText etRegcode;
    /**
     * Null until the first successful resend. It is kept so that a later resend and onDestroy can
     * cancel the running timer before it is replaced or the screen goes away.
     */
    private CountDownTimer countDownTimer;
    /**
     * Read from the "userId" extra in onCreate. Every task's hash and encrypted userid field uses
     * it, and it is passed on to SetPinActivity.
     */
    private String userId;
    /**
     * otp is set on submit and read on the worker thread by verifyActivationCode. DEVICE_UNIQUE_ID
     * is a small JSON string built in onCreate around ANDROID_ID, and it is part of both the
     * verify hash and the verify request body.
     */
    public String otp = null, DEVICEID = null, DEVICE_UNIQUE_ID = null;
    /**
     * Comes from the "isEmail" extra and defaults to false. It chooses the on-screen message and
     * whether the first resend uses type "4" or "1".
     */
    private boolean isEmail = false;

    /**
     * Joins the box texts in array order. Empty boxes add nothing, so five typed characters give a
     * five-character result; showRegcode fills at most eight boxes, so the result never exceeds
     * eight characters.
     */
    private String getRegcode() {
        StringBuilder regcode = new StringBuilder();
        for (EditText editText : editTexts) {
            regcode.append(editText.getText().toString());
        }
        return regcode.toString();
    }

    private void onBackClick(View view) {
        finish();
    }

    private void onSubmitClick(View view) {
        // Any code whose trimmed length is under eight is rejected with a dialog, so a
        // seven-character entry never reaches the server. The empty-string test is already covered
        // by the length test.
        if (getRegcode().equals("") || getRegcode().trim().length() < 8) {
            NewCustomDialog newCustomDialog = new NewCustomDialog(this, "error", "Please enter registration code", "", null);
            newCustomDialog.show();
        } else {
            // Stored on the activity rather than passed as a task argument, because doInBackground
            // reads the field otp directly.
            otp = getRegcode().trim();
            // Also copied into the shared constants.REGCODE so other code can read the code that
            // was submitted.
            constants.REGCODE = otp;
            // A fresh task is created for each submit because an AsyncTask instance can be
            // executed only once.
            new verifyActivationCode().execute();
        }
    }

    /**
     * Writes one character per box and clears every box past the end of the text. Short input
     * makes text[i] throw, and that is caught to blank the box. For example, "AB3" fills boxes 0–2
     * and empties boxes 3–7; characters past the eighth are never shown.
     */
    private void showRegcode(String regcode) {
        char[] text = regcode.toCharArray();

        for (int i = 0; i < 8; i++) {
            try {
                editTexts[i].setText(text[i] + "");
            } catch (Exception e) {
                editTexts[i].setText("");
            }
        }
    }

    /**
     * Posts the entered code to ValidateRegistrationCode. doInBackground stores the body in the
     * server_response field, and onPostExecute tests that field, not its feed argument.
     */
    public class verifyActivationCode extends AsyncTask<String, Void, String> {
        public Exception exception;
        /**
         * TYPE is fixed at "4" for this request. It goes into the hash and, encrypted, into the
         * tokenType field.
         */
        public String TYPE = "4", server_response;

        public URL url;
        public HttpsURLConnection urlConnection = null;
        /**
         * The nonce made for this request. The same value is hashed into _in, sent as _authId, and
         * then appended to the data whose signature the reply must carry.
         */
        private String authId = null;
        private NewCustomLoading dialog;

        /**
         * Builds a six-digit number from 100000 to 999999 (nextInt(900000) gives 0..899999, plus
         * 100000), a dash, and six characters drawn from the 36 uppercase letters and digits. An
         * example is "482915-K7Q2ZD".
         */
        private String getAuthRandNumber() {
            String CHAR_UPPER = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
            String NUMBER = "0123456789";
            String DATA_FOR_RANDOM_STRING = CHAR_UPPER + NUMBER;
            SecureRandom random = new SecureRandom();
            int number = random.nextInt(900000) + 100000;
            // Create a char buffer to put random letters and numbers in.
            char[] randomBuffer = new char[6];
            for (int i = 0; i < randomBuffer.length; ++i) {
                randomBuffer[i] = DATA_FOR_RANDOM_STRING.charAt(random.nextInt(DATA_FOR_RANDOM_STRING.length()));
            }

            return number + "-" + new String(randomBuffer);
        }

        @Override
        public String doInBackground(String... urls) {

            try {
                try {
                    // The keystore starts empty from load(null, null) and gets this single CA
                    // entry. The TrustManagerFactory built on it therefore accepts only server
                    // chains that lead to the bundled certificate, not to the system store.
                    CertificateFactory cf = CertificateFactory.getInstance("X.509");
                    InputStream caInput = getResources().openRawResource(R.raw.axiomprotect);
                    Certificate ca = cf.generateCertificate(caInput);
                    caInput.close();
                    String keyStoreType = KeyStore.getDefaultType();
                    KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                    keyStore.load(null, null);
                    keyStore.setCertificateEntry("ca", ca);
                    String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                    TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                    tmf.init(keyStore);
                    // The context is requested as TLSv1.2 and carries only the pinned trust
                    // managers; the null key managers mean no client certificate is sent.
                    SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
                    sslContext.init(null, tmf.getTrustManagers(), null);
                    // The endpoint is built from the shared constants.IP and constants.PORT, so
                    // changing those values redirects every task in this activity.
                    url = new URL("https://" + constants.IP + ":" + constants.PORT + "/PushConnectorV2/ValidateRegistrationCode");
                    urlConnection = (HttpsURLConnection) url.openConnection();
                    urlConnection.setSSLSocketFactory(sslContext.getSocketFactory());
                    urlConnection.setDoOutput(true);
                    urlConnection.setDoInput(true);
                    urlConnection.setRequestMethod("POST");
                    // Asking for the output stream opens the connection, so the later connect()
                    // call has no further effect.
                    DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
                    try {
                        Crypto crypt = new Crypto(ResetRegcodeActivity.this);
                        authId = getAuthRandNumber();
                        // The hash covers the plaintext values joined in this exact order. A
                        // change to any value or to the order changes _in.
                        String _in = crypt.HashToCheckIntegrity(userId + otp + DEVICE_UNIQUE_ID + TYPE + authId);
                        // Each field is encrypted on its own, so every form value below is
                        // separate ciphertext.
                        String data_uid = crypt.Encrypt4Server(userId);
                        String data_otp = crypt.Encrypt4Server(otp);
                        String data_deviceId = crypt.Encrypt4Server(DEVICE_UNIQUE_ID);

                        String data_type = crypt.Encrypt4Server(TYPE);
                        String _authId = crypt.Encrypt4Server(authId);

                        // Names and ciphertexts are URL-encoded so that any '&', '=' or '+' in a
                        // value cannot split or merge form fields.
                        String data = URLEncoder.encode("userid", "UTF-8") + "=" + URLEncoder.encode(data_uid, "UTF-8");
                        data += "&" + URLEncoder.encode("regCode", "UTF-8") + "=" + URLEncoder.encode(data_otp, "UTF-8");
                        data += "&" + URLEncoder.encode("deviceid", "UTF-8") + "=" + URLEncoder.encode(data_deviceId, "UTF-8");
                        data += "&" + URLEncoder.encode("tokenType", "UTF-8") + "=" + URLEncoder.encode(data_type, "UTF-8");
                        data += "&" + URLEncoder.encode("_in", "UTF-8") + "=" + URLEncoder.encode(_in, "UTF-8");
                        data += "&" + URLEncoder.encode("_authId", "UTF-8") + "=" + URLEncoder.encode(_authId, "UTF-8");
                        // writeBytes keeps only the low byte of each char. That is lossless here
                        // because URLEncoder output is plain ASCII.
                        wr.writeBytes(data);
                        wr.flush();
                        wr.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    urlConnection.connect();
                    int responseCode = urlConnection.getResponseCode();
                    // Any status other than 200 leaves server_response null, which onPostExecute
                    // reports as "Service is not accessible".
                    if (responseCode == HttpsURLConnection.HTTP_OK) {
                        server_response = readStream(urlConnection.getInputStream());
                    }

                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            } catch (Exception e) {
                // Errors outside the inner IOException handlers end the task with a null result;
                // the exception is kept in the public field.
                this.exception = e;
                e.printStackTrace();
                return null;
            }
            return server_response;
        }

        @Override
        public void onPostExecute(String feed) {
            // The loading dialog is closed first, so every outcome below shows over a clear
            // screen.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            // The network test runs after the request. With no connection, this message is shown
            // instead of any verdict on the reply.
            if (!AESUtil.isNetworkAvailable(ResetRegcodeActivity.this)) {
                NewCustomDialog newCustomDialog = new NewCustomDialog(ResetRegcodeActivity.this, "error", "No active internet connection.", "", null);
                newCustomDialog.show();
                return;
            }
            // A null here covers a failed connection, a non-200 status, and the re-entry from the
            // parse catch below.
            if (server_response == null) {
                final NewCustomDialog newCustomDialog[] = new NewCustomDialog[1];
                newCustomDialog[0] = new NewCustomDialog(ResetRegcodeActivity.this, "error", "Service is not accessible. Please try again.", "", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        newCustomDialog[0].dismiss();
                    }
                });
                newCustomDialog[0].show();
            } else {
                Log.d("server_response :", server_response);
                // Malformed JSON, a missing key or a non-numeric _ts lands in the catch below,
                // which answers it as no reply.
                try {
                    JSONObject jsonObject = new JSONObject(server_response);
                    String result = jsonObject.getString("result");
                    String message = jsonObject.getString("message");
                    String resultCode = jsonObject.getString("resultCode");
                    String _ts = jsonObject.getString("_ts");
                    String _sign = jsonObject.getString("_sign");

                    // The signed data is result, message, resultCode and _ts joined in that order,
                    // then this task's authId. A reply signed for another request's nonce fails
                    // the check.
                    String data = result + message + resultCode + _ts + authId;
                    long currentMillis = System.currentTimeMillis();
                    long serverMillis = Long.parseLong(_ts);
                    // The reply passes while device time minus _ts is under 30000 ms. With _ts
                    // 1000000, now 1025000 gives 25000 and passes, while now 1031000 gives
                    // "Request time out". A _ts ahead of the device clock gives a negative
                    // difference, which also passes.
                    if ((currentMillis - serverMillis) < 30000) {
                        // The signature is checked before the result is read, so an unsigned
                        // "success" cannot move the user forward.
                        if (new Crypto(ResetRegcodeActivity.this).ServerVerify(data, _sign)) {
                            if (result.equalsIgnoreCase("success")) {
                                // The isReset flag and the userId go to SetPinActivity, and
                                // finish() takes this screen off the back stack.
                                Intent intent = new Intent(ResetRegcodeActivity.this, SetPinActivity.class);
                                intent.putExtra("userId", userId);
                                intent.putExtra("isReset", true);
                                startActivity(intent);
                                finish();
                            } else {
                                // The one-element array lets the click listener refer to the
                                // dialog that is still being built, because an anonymous class may
                                // capture only effectively final variables.
                                final NewCustomDialog newCustomDialog[] = new NewCustomDialog[1];
                                newCustomDialog[0] = new NewCustomDialog(ResetRegcodeActivity.this, "error", message, "", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        newCustomDialog[0].dismiss();
                                    }
                                });
                                newCustomDialog[0].show();
                            }

                        } else {
                            final NewCustomDialog newCustomDialog[] = new NewCustomDialog[1];
                            newCustomDialog[0] = new NewCustomDialog(ResetRegcodeActivity.this, "error", "Mutual Authentication Failed", "", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    newCustomDialog[0].dismiss();
                                }
                            });
                            newCustomDialog[0].show();
                        }
                    } else {
                        final NewCustomDialog newCustomDialog[] = new NewCustomDialog[1];
                        newCustomDialog[0] = new NewCustomDialog(ResetRegcodeActivity.this, "error", "Request time out", "", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                newCustomDialog[0].dismiss();
                            }
                        });
                        newCustomDialog[0].show();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    // Clearing the field before calling itself again means the second pass takes
                    // the null branch. The loading dialog is no longer showing, so it is not
                    // dismissed twice.
                    server_response = null;
                    onPostExecute(null);
                }

            }

        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Made on the UI thread before the background work starts, so onPostExecute always
            // finds a non-null dialog.
            dialog = new NewCustomLoading(ResetRegcodeActivity.this);
            dialog.show();
        }

        /**
         * Reads with the platform default charset and joins lines with no separator. A body
         * "{\n\"a\":1\n}" becomes "{\"a\":1}", which is still valid JSON. The finally block closes
         * the stream once the reader exists.
         */
        public String readStream(InputStream in) {
            StringBuffer sb = new StringBuffer();
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(in));
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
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
            return sb.toString();
        }
    }

    /**
     * Asks ResendActivationCode to send the code again. It runs the same TLS, hash and signature
     * pipeline as the verify task, but with category "4", subcategory "1" and a type chosen by the
     * caller.
     */
    public class resendActivitionCode extends AsyncTask<String, Void, String> {
        public Exception exception;
        public String CATEGORY = "4", SUBCATEGORY = "1", TYPE = "2", server_response;

        public URL url;
        public HttpsURLConnection urlConnection = null;
        private String authId = null;
        private NewCustomLoading dialog;


        /**
         * Replaces the default TYPE "2". The mail button and email mode pass "4"; the phone button
         * and phone mode pass "1".
         */
        public resendActivitionCode(String push_type) {
            this.TYPE = push_type;
        }

        private String getAuthRandNumber() {
            String CHAR_UPPER = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
            String NUMBER = "0123456789";
            String DATA_FOR_RANDOM_STRING = CHAR_UPPER + NUMBER;
            SecureRandom random = new SecureRandom();
            int number = random.nextInt(900000) + 100000;
            // Create a char buffer to put random letters and numbers in.
            char[] randomBuffer = new char[6];
            for (int i = 0; i < randomBuffer.length; ++i) {
                randomBuffer[i] = DATA_FOR_RANDOM_STRING.charAt(random.nextInt(DATA_FOR_RANDOM_STRING.length()));
            }

            return number + "-" + new String(randomBuffer);
        }

        @Override
        public String doInBackground(String... urls) {

            try {
                try {
                    CertificateFactory cf = CertificateFactory.getInstance("X.509");
                    InputStream caInput = getResources().openRawResource(R.raw.axiomprotect);
                    Certificate ca = cf.generateCertificate(caInput);
                    caInput.close();
                    String keyStoreType = KeyStore.getDefaultType();
                    KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                    keyStore.load(null, null);
                    keyStore.setCertificateEntry("ca", ca);
                    String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                    TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                    tmf.init(keyStore);
                    SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
                    sslContext.init(null, tmf.getTrustManagers(), null);
                    url = new URL("https://" + constants.IP + ":" + constants.PORT + "/PushConnectorV2/ResendActivationCode");
                    urlConnection = (HttpsURLConnection) url.openConnection();
                    urlConnection.setSSLSocketFactory(sslContext.getSocketFactory());
                    urlConnection.setDoOutput(true);
                    urlConnection.setDoInput(true);
                    urlConnection.setRequestMethod("POST");
                    DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
                    try {
                        Crypto crypt = new Crypto(ResetRegcodeActivity.this);
                        authId = getAuthRandNumber();
                        // This hash covers only userId, the three codes and the nonce. No
                        // registration code or device id is sent on this endpoint.
                        String _in = crypt.HashToCheckIntegrity(userId + CATEGORY + SUBCATEGORY + TYPE + authId);
                        String data_uid = crypt.Encrypt4Server(userId);
                        String data_category = crypt.Encrypt4Server(CATEGORY);
                        String data_subcategory = crypt.Encrypt4Server(SUBCATEGORY);
                        String data_type = crypt.Encrypt4Server(TYPE);
                        String _authId = crypt.Encrypt4Server(authId);

                        String data = URLEncoder.encode("userid", "UTF-8") + "=" + URLEncoder.encode(data_uid, "UTF-8");
                        data += "&" + URLEncoder.encode("category", "UTF-8") + "=" + URLEncoder.encode(data_category, "UTF-8");
                        data += "&" + URLEncoder.encode("subcategory", "UTF-8") + "=" + URLEncoder.encode(data_subcategory, "UTF-8");
                        data += "&" + URLEncoder.encode("type", "UTF-8") + "=" + URLEncoder.encode(data_type, "UTF-8");
                        data += "&" + URLEncoder.encode("_in", "UTF-8") + "=" + URLEncoder.encode(_in, "UTF-8");
                        data += "&" + URLEncoder.encode("_authId", "UTF-8") + "=" + URLEncoder.encode(_authId, "UTF-8");

                        wr.writeBytes(data);
                        wr.flush();
                        wr.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    urlConnection.connect();
                    int responseCode = urlConnection.getResponseCode();
                    if (responseCode == HttpsURLConnection.HTTP_OK) {
                        // The raw body is kept even when it is not JSON, because onPostExecute
                        // checks it for the literal "failed".
                        server_response = readStream(urlConnection.getInputStream());
                    }

                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            } catch (Exception e) {
                this.exception = e;
                e.printStackTrace();
                return null;
            }
            return server_response;
        }

        @Override
        public void onPostExecute(String feed) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            if (!AESUtil.isNetworkAvailable(ResetRegcodeActivity.this)) {
                NewCustomDialog newCustomDialog = new NewCustomDialog(ResetRegcodeActivity.this, "error", "No active internet connection.", "", null);
                newCustomDialog.show();
                return;
            }
            if (server_response == null) {
                final NewCustomDialog newCustomDialog[] = new NewCustomDialog[1];
                newCustomDialog[0] = new NewCustomDialog(ResetRegcodeActivity.this, "error", "Service is not accessible. Please try again.", "", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        newCustomDialog[0].dismiss();
                    }
                });
                newCustomDialog[0].show();
            } else {
                // A plain "failed" body is matched before JSON parsing and gets a retry-later
                // dialog instead of the parse-error path.
                if (server_response.equals("failed")) {
                    final NewCustomDialog newCustomDialog[] = new NewCustomDialog[1];
                    newCustomDialog[0] = new NewCustomDialog(ResetRegcodeActivity.this, "error", "Please try again after few seconds", "", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            newCustomDialog[0].dismiss();
                        }
                    });
                    newCustomDialog[0].show();
                } else {

                    Log.d("server_response :", server_response);
                    try {
                        JSONObject jsonObject = new JSONObject(server_response);
                        String result = jsonObject.getString("result");
                        String message = jsonObject.getString("message");
                        String resultCode = jsonObject.getString("resultCode");
                        String _ts = jsonObject.getString("_ts");
                        String _sign = jsonObject.getString("_sign");

                        String data = result + message + resultCode + _ts + authId;
                        long currentMillis = System.currentTimeMillis();
                        long serverMillis = Long.parseLong(_ts);
                        // The 30000 ms window and the signed-data layout are the same as in
                        // verifyActivationCode.
                        if ((currentMillis - serverMillis) < 30000) {
                            if (new Crypto(ResetRegcodeActivity.this).ServerVerify(data, _sign)) {
                                if (result.equalsIgnoreCase("success")) {
                                    Toast.makeText(ResetRegcodeActivity.this, "Registration code sent successfully, please check.", Toast.LENGTH_SHORT).show();
                                    // The old timer is cancelled before a new one starts, so only
                                    // one timer writes to tvExpiry. Each successful resend resets
                                    // the display to three minutes.
                                    if (countDownTimer != null){
                                        countDownTimer.cancel();
                                    }
                                    startCountdownTimer();
                                } else {

                                    // Three known server phrases are rewritten to add line breaks
                                    // for the dialog. They are tested in order and the first match
                                    // wins, and any other message is shown unchanged.
                                    if (message != null) {
                                        if (message.contains("Desired Token is not")) {
                                            message = "Desired Token is\n not assigned";
                                        } else if (message.contains("Desired OOB Push Token is not")) {
                                            message = "Desired OOB Push\n Token is not Active";
                                        } else if (message.contains("Desired Software Token is not")) {
                                            message = "Desired Software\n Token is not assigned";
                                        }
                                    }

                                    final NewCustomDialog newCustomDialog[] = new NewCustomDialog[1];
                                    newCustomDialog[0] = new NewCustomDialog(ResetRegcodeActivity.this, "error", message, "", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            newCustomDialog[0].dismiss();
                                        }
                                    });
                                    newCustomDialog[0].show();
                                }

                            } else {
                                final NewCustomDialog newCustomDialog[] = new NewCustomDialog[1];
                                newCustomDialog[0] = new NewCustomDialog(ResetRegcodeActivity.this, "error", "Mutual Authentication Failed", "", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        newCustomDialog[0].dismiss();
                                    }
                                });
                                newCustomDialog[0].show();
                            }
                        } else {
                            final NewCustomDialog newCustomDialog[] = new NewCustomDialog[1];
                            newCustomDialog[0] = new NewCustomDialog(ResetRegcodeActivity.this, "error", "Request time out", "", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    newCustomDialog[0].dismiss();
                                }
                            });
                            newCustomDialog[0].show();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        // Same re-entry as the verify task: the cleared field makes the second
                        // pass show the service-unavailable dialog.
                        server_response = null;
                        onPostExecute(null);
                    }
                }
            }

        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            dialog = new NewCustomLoading(ResetRegcodeActivity.this);
            dialog.show();
        }

        public String readStream(InputStream in) {
            StringBuffer sb = new StringBuffer();
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(in));
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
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
            return sb.toString();
        }
    }

    /**
     * Also posts to ResendActivationCode, but with fixed category "3", subcategory "5" and type
     * "2", and no constructor to change them. On success its toast names both mobile and email and
     * it restarts the countdown.
     */
    public class sendActivitioncode extends AsyncTask<String, Void, String> {
        public Exception exception;
        public String CATEGORY = "3", SUBCATEGORY = "5", TYPE = "2", server_response;

        public URL url;
        public HttpsURLConnection urlConnection = null;
        private String authId = null;
        private NewCustomLoading dialog;

        private String getAuthRandNumber() {
            String CHAR_UPPER = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
            String NUMBER = "0123456789";
            String DATA_FOR_RANDOM_STRING = CHAR_UPPER + NUMBER;
            SecureRandom random = new SecureRandom();
            int number = random.nextInt(900000) + 100000;
            // Create a char buffer to put random letters and numbers in.
            char[] randomBuffer = new char[6];
            for (int i = 0; i < randomBuffer.length; ++i) {
                randomBuffer[i] = DATA_FOR_RANDOM_STRING.charAt(random.nextInt(DATA_FOR_RANDOM_STRING.length()));
            }

            return number + "-" + new String(randomBuffer);
        }

        @Override
        public String doInBackground(String... urls) {

            try {
                try {
                    CertificateFactory cf = CertificateFactory.getInstance("X.509");
                    InputStream caInput = getResources().openRawResource(R.raw.axiomprotect);
                    Certificate ca = cf.generateCertificate(caInput);
                    caInput.close();
                    String keyStoreType = KeyStore.getDefaultType();
                    KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                    keyStore.load(null, null);
                    keyStore.setCertificateEntry("ca", ca);
                    String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                    TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                    tmf.init(keyStore);
                    SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
                    sslContext.init(null, tmf.getTrustManagers(), null);
                    url = new URL("https://" + constants.IP + ":" + constants.PORT + "/PushConnectorV2/ResendActivationCode");
                    urlConnection = (HttpsURLConnection) url.openConnection();
                    urlConnection.setSSLSocketFactory(sslContext.getSocketFactory());
                    urlConnection.setDoOutput(true);
                    urlConnection.setDoInput(true);
                    urlConnection.setRequestMethod("POST");
                    DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
                    try {
                        Crypto crypt = new Crypto(ResetRegcodeActivity.this);
                        authId = getAuthRandNumber();
                        // The hash input has the same order as in resendActivitionCode, so only
                        // the code values differ between the two requests.
                        String _in = crypt.HashToCheckIntegrity(userId + CATEGORY + SUBCATEGORY + TYPE + authId);
                        String data_uid = crypt.Encrypt4Server(userId);
                        String data_category = crypt.Encrypt4Server(CATEGORY);
                        String data_subcategory = crypt.Encrypt4Server(SUBCATEGORY);
                        String data_type = crypt.Encrypt4Server(TYPE);
                        String _authId = crypt.Encrypt4Server(authId);

                        String data = URLEncoder.encode("userid", "UTF-8") + "=" + URLEncoder.encode(data_uid, "UTF-8");
                        data += "&" + URLEncoder.encode("category", "UTF-8") + "=" + URLEncoder.encode(data_category, "UTF-8");
                        data += "&" + URLEncoder.encode("subcategory", "UTF-8") + "=" + URLEncoder.encode(data_subcategory, "UTF-8");
                        data += "&" + URLEncoder.encode("type", "UTF-8") + "=" + URLEncoder.encode(data_type, "UTF-8");
                        data += "&" + URLEncoder.encode("_in", "UTF-8") + "=" + URLEncoder.encode(_in, "UTF-8");
                        data += "&" + URLEncoder.encode("_authId", "UTF-8") + "=" + URLEncoder.encode(_authId, "UTF-8");

                        wr.writeBytes(data);
                        wr.flush();
                        wr.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    urlConnection.connect();
                    int responseCode = urlConnection.getResponseCode();
                    if (responseCode == HttpsURLConnection.HTTP_OK) {
                        // Left null on a non-200 status, which leads to the service-unavailable
                        // dialog after the task.
                        server_response = readStream(urlConnection.getInputStream());
                    }

                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            } catch (Exception e) {
                this.exception = e;
                e.printStackTrace();
                return null;
            }
            return server_response;
        }

        @Override
        public void onPostExecute(String feed) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            if (!AESUtil.isNetworkAvailable(ResetRegcodeActivity.this)) {
                NewCustomDialog newCustomDialog = new NewCustomDialog(ResetRegcodeActivity.this, "error", "No active internet connection.", "", null);
                newCustomDialog.show();
                return;
            }
            if (server_response == null) {
                final NewCustomDialog newCustomDialog[] = new NewCustomDialog[1];
                newCustomDialog[0] = new NewCustomDialog(ResetRegcodeActivity.this, "error", "Service is not accessible. Please try again.", "", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        newCustomDialog[0].dismiss();
                    }
                });
                newCustomDialog[0].show();
            } else {
                Log.d("server_response :", server_response);
                try {
                    JSONObject jsonObject = new JSONObject(server_response);
                    String result = jsonObject.getString("result");
                    String message = jsonObject.getString("message");
                    String resultCode = jsonObject.getString("resultCode");
                    String _ts = jsonObject.getString("_ts");
                    String _sign = jsonObject.getString("_sign");

                    String data = result + message + resultCode + _ts + authId;
                    long currentMillis = System.currentTimeMillis();
                    long serverMillis = Long.parseLong(_ts);
                    // The same freshness window and signature check as the other two tasks guard
                    // the result here.
                    if ((currentMillis - serverMillis) < 30000) {
                        if (new Crypto(ResetRegcodeActivity.this).ServerVerify(data, _sign)) {
                            if (result.equalsIgnoreCase("success")) {
                                Toast.makeText(ResetRegcodeActivity.this, "Registration code sent to your mobile and email, please check.", Toast.LENGTH_SHORT).show();
                                if (countDownTimer != null){
                                    // As with the resend task, any running countdown is cancelled
                                    // first so the restart does not leave two timers on the label.
                                    countDownTimer.cancel();
                                }
                                startCountdownTimer();
                            } else {
                                final NewCustomDialog newCustomDialog[] = new NewCustomDialog[1];
                                newCustomDialog[0] = new NewCustomDialog(ResetRegcodeActivity.this, "error", message, "", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        newCustomDialog[0].dismiss();
                                    }
                                });
                                newCustomDialog[0].show();
                            }

                        } else {
                            final NewCustomDialog newCustomDialog[] = new NewCustomDialog[1];
                            newCustomDialog[0] = new NewCustomDialog(ResetRegcodeActivity.this, "error", "Mutual Authentication Failed", "", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    newCustomDialog[0].dismiss();
                                }
                            });
                            newCustomDialog[0].show();
                        }
                    } else {
                        final NewCustomDialog newCustomDialog[] = new NewCustomDialog[1];
                        newCustomDialog[0] = new NewCustomDialog(ResetRegcodeActivity.this, "error", "Request time out", "", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                newCustomDialog[0].dismiss();
                            }
                        });
                        newCustomDialog[0].show();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    // Re-enters with the field cleared, so a malformed reply is reported as no
                    // reply.
                    server_response = null;
                    onPostExecute(null);
                }

            }

        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            dialog = new NewCustomLoading(ResetRegcodeActivity.this);
            dialog.show();
        }

        public String readStream(InputStream in) {
            // Same line joining as the other readStream methods, with no separators and the
            // default charset.
            StringBuffer sb = new StringBuffer();
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(in));
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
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
            return sb.toString();
        }
    }

    /**
     * Runs for 180000 ms and ticks each 1000 ms. Callers cancel any previous timer before calling,
     * because the field is simply overwritten.
     */
    private void startCountdownTimer() {
        countDownTimer = new CountDownTimer(180000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Used for formatting digit to be in 2 digits only
                int secs = (int) (millisUntilFinished / 1000);
                // Splits the seconds into minutes and seconds. For millisUntilFinished 125400,
                // secs becomes 125, then mins 2 and secs 5, and the label shows "02:05".
                int mins = secs / 60;
                secs = secs % 60;
                tvExpiry.setText("Code expires in : " + String.format("%02d:%02d", mins, secs));
            }

            @Override
            public void onFinish() {
                // Expiry only changes the label; submit is still enabled and the server decides
                // whether the code is valid.
                tvExpiry.setText("Code expired");
            }
        }.start();
    }

    /**
     * Caps display density at DENSITY_DEVICE_STABLE and fixes fontScale at 1.0, so the system
     * display-size and font-size settings do not resize this screen. For example, a density raised
     * to 480 with a stable value of 420 is brought back to 420.
     */
    @Override
    public void attachBaseContext(Context newBase) {
        try {
            // The Configuration from getResources() is changed in place and then passed to
            // createConfigurationContext, which wraps it in a new context for the activity.
            Configuration configuration = newBase.getResources().getConfiguration();
            configuration.densityDpi = Math.min(newBase.getResources().getDisplayMetrics().densityDpi, DisplayMetrics.DENSITY_DEVICE_STABLE);
            configuration.fontScale = 1.0f;
            super.attachBaseContext(newBase.createConfigurationContext(configuration));
        }
        catch (Exception ex)
        {
            // If the first path throws, density is set straight to the stable value and the min()
            // comparison is skipped.
            Configuration configuration = newBase.getResources().getConfiguration();
            configuration.densityDpi = DisplayMetrics.DENSITY_DEVICE_STABLE;
            configuration.fontScale = 1.0f;
            super.attachBaseContext(newBase.createConfigurationContext(configuration));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_regcode);
        ivBack = findViewById(R.id.ivBack);
        llLogin = findViewById(R.id.llLogin);
        llResendMail = findViewById(R.id.llEmail);
        llResendPhone = findViewById(R.id.llMobile);
        tvExpiry = findViewById(R.id.tvExpiryTime);
        tvMsg = findViewById(R.id.tvMsg);
        etRegcode = findViewById(R.id.etRegcode);
        // A missing "userId" extra leaves this null, and string concatenation in the tasks would
        // then turn it into the text "null".
        userId = getIntent().getStringExtra("userId");
        isEmail = getIntent().getBooleanExtra("isEmail", false);

        if (isEmail)
            tvMsg.setText("We've sent code to your email");
        else
            tvMsg.setText("We've sent code to your mobile phone");

        // Array order sets the code's character order, and its length of eight is what showRegcode
        // and the submit check assume.
        editTexts = new EditText[]{findViewById(R.id.et1),
                findViewById(R.id.et2),
                findViewById(R.id.et3),
                findViewById(R.id.et4),
                findViewById(R.id.et5),
                findViewById(R.id.et6),
                findViewById(R.id.et7),
                findViewById(R.id.et8),
        };

        // Only afterTextChanged does any work. It repaints all eight boxes from the field's full
        // text, so deletions clear boxes as well.
        etRegcode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                showRegcode(s.toString());
            }
        });

        for (int i = 0; i < editTexts.length; i++) {
            EditText editText = editTexts[i];
            // Making the boxes unfocusable keeps typing in etRegcode. setOnClickListener below
            // makes each box clickable again, so a tap still works and moves focus to the real
            // field.
            editText.setClickable(false);
            editText.setCursorVisible(false);
            editText.setFocusable(false);
            editText.setFocusableInTouchMode(false);
            // Each box masks its single character, so the code is not readable on screen.
            editText.setTransformationMethod(new PasswordTransformationMethod());
            editText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    etRegcode.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(etRegcode, InputMethodManager.SHOW_IMPLICIT);
                }
            });

        }

        ivBack.setOnClickListener(view -> onBackClick(view));
        llLogin.setOnClickListener(view -> onSubmitClick(view));

        llResendMail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap starts a new resend with type "4", since a task instance cannot run
                // twice.
                new resendActivitionCode("4").execute();
            }
        });

        llResendPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The phone button starts the same resend task with type "1".
                new resendActivitionCode("1").execute();
            }
        });

        // DEVICE_UNIQUE_ID has to be set before the user can submit, because verifyActivationCode
        // hashes and encrypts it.
        DEVICEID = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        DEVICE_UNIQUE_ID = "{\"_deviceId\":\"" + DEVICEID + "\"}";

        // A code is requested each time onCreate runs, by email or by phone according to isEmail,
        // so the screen opens with a code already on its way.
        if (isEmail)
            new resendActivitionCode("4").execute();
        else
            new resendActivitionCode("1").execute();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling here stops ticks from writing to tvExpiry after the activity is destroyed.
        if (countDownTimer != null){
            countDownTimer.cancel();
        }
    }
}
