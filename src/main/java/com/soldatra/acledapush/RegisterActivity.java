/*
 * Runs the registration screen: it collects a user ID, email and phone number with a country dial
 * code, checks them on the device, then sends them encrypted and signed over TLS to the server's
 * GetUserBy endpoint and opens VerifyRegcodeActivity when the signed reply checks out. onCreate
 * wires the input filters, fills a searchable country list from a raw JSON resource and creates
 * the intro fragments. The static fields fm, f1–f6 and introLayout are shared with the static
 * changeTab and skip, so onCreate must run before either is called. The getUserDetails AsyncTask
 * posts the request on a background thread, then checks the reply's timestamp and signature on the
 * UI thread.
 */
package com.soldatra.acledapush;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.soldatra.acledapush.adapter.CountryAdapter;
import com.soldatra.acledapush.db.DatabaseHelper;
import com.soldatra.acledapush.dialogs.NewCustomDialog;
import com.soldatra.acledapush.dialogs.NewCustomLoading;
import com.soldatra.acledapush.fragments.Intro1;
import com.soldatra.acledapush.fragments.Intro2;
import com.soldatra.acledapush.fragments.Intro3;
import com.soldatra.acledapush.fragments.Intro4;
import com.soldatra.acledapush.fragments.Intro5;
import com.soldatra.acledapush.fragments.Intro6;
import com.soldatra.acledapush.model.Country;
import com.soldatra.acledapush.utils.AESUtil;
import com.soldatra.acledapush.utils.Crypto;
import com.soldatra.acledapush.utils.constants;
import com.google.android.material.textfield.TextInputEditText;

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
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public class RegisterActivity extends AppCompatActivity {
    /**
     * Set to this activity in onCreate. Being static, it points at whichever instance was created
     * last.
     */
    public static Context mContext;
    private DatabaseHelper db;
    private TextInputEditText etCountry,etUser,etEmail,etPhone;
    private LinearLayout llSubmit,llCountry;
    private List<Country> countryList;
    private CountryAdapter adapter;
    private ListView listView;
    private EditText etSerch;
    private TextView tvCountryCode;
    /**
     * Remains "NA" until a submit passes validation. It goes both into the signed string and into
     * the encrypted devicePayload field, so both always carry the same value.
     */
    private String DEVICE_TRACKING="NA";
    /**
     * These defaults appear before any choice is made; loadCountryData writes them to the fields
     * and a list click replaces both. At submit the code is put in front of the phone number, e.g.
     * "+855" + "12345678" gives "+85512345678".
     */
    private String countryCode = "+855", countryName="Cambodia";
    /**
     * Assigned new Intro1–Intro6 instances in onCreate and chosen by changeTab's values 1 to 6.
     * Being static, they hold the instances from the most recent onCreate.
     */
    public static Fragment f1, f2, f3, f4, f5, f6;
    private ImageView ivBack;

    /**
     * Set in onCreate from getSupportFragmentManager. changeTab calls it without a null check, so
     * a call before onCreate throws a NullPointerException.
     */
    public static FragmentManager fm;
    public static LinearLayout introLayout;

    /**
     * Values 1 to 6 replace whatever is in the R.id.layout container with the matching fragment
     * and commit. Any other value, e.g. 0 or 7, hides the container through skip and returns
     * without committing the transaction it began.
     */
    public static void changeTab(int value) {
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        Fragment newFragment = null;
        switch (value) {
            case 1:
                newFragment = f1;
                break;
            case 2:
                newFragment = f2;
                break;
            case 3:
                newFragment = f3;
                break;
            case 4:
                newFragment = f4;
                break;
            case 5:
                newFragment = f5;
                break;
            case 6:
                newFragment = f6;
                break;
            default:
                skip();
                return;
        }
        fragmentTransaction.replace(R.id.layout, newFragment);
        fragmentTransaction.commit();
    }

    public static void skip() {
        // This only hides the container; whatever fragment was last committed stays in place.
        introLayout.setVisibility(View.GONE);
    }

    @Override
    public void attachBaseContext(Context baseContext) {
        try {
            Configuration override = baseContext.getResources().getConfiguration();
            override.densityDpi = Math.min(baseContext.getResources().getDisplayMetrics().densityDpi,
                    DisplayMetrics.DENSITY_DEVICE_STABLE);
            override.fontScale = 1;
            super.attachBaseContext(baseContext.createConfigurationContext(override));
        } catch (Exception ex) {
            Configuration override = baseContext.getResources().getConfiguration();
            override.densityDpi = DisplayMetrics.DENSITY_DEVICE_STABLE;
            override.fontScale = 1;
            super.attachBaseContext(baseContext.createConfigurationContext(override));
        }
    }

    public void hideKeyboard(Activity context) {
        // Takes the window token from the focused view. When nothing has focus, a new View is used
        // instead, so the call never dereferences null.
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = context.getCurrentFocus();
        if (view == null) {
            view = new View(context);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
    @Override
    public void onBackPressed() {
        // Back always opens NewLoginActivity and finishes this activity, so the registration
        // screen does not stay on the back stack.
        startActivity(new Intent(this,NewLoginActivity.class));
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        mContext = this;
        db = new DatabaseHelper(this);
        etCountry=findViewById(R.id.etCountry);
        tvCountryCode=findViewById(R.id.tvCountryCode);
        llSubmit=findViewById(R.id.llSubmit);
        etUser=findViewById(R.id.etUser);
        etEmail=findViewById(R.id.etEmail);
        etPhone=findViewById(R.id.etPhone);
        ivBack=findViewById(R.id.ivBack);

        // The same R.id.layout container is the target that changeTab replaces fragments into and
        // that skip hides.
        introLayout = findViewById(R.id.layout);
        llCountry=findViewById(R.id.llCountry);
        listView=findViewById(R.id.listView);
        etSerch=findViewById(R.id.etSerch);

        // Attaching a click listener makes the intro container clickable, so taps on it are taken
        // by the container instead of passing to views beneath it.
        introLayout.setOnClickListener(IntroClickListener.noopAction);

        etUser.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void afterTextChanged(Editable editable) {
                String input = editable.toString();
                // Removes spaces and uppercases the text, e.g. "ab c" becomes "ABC". setText fires
                // this watcher again, and the equality check stops the loop on that second pass,
                // when the text no longer changes.
                String uppercased = input.replaceAll(" ","").toUpperCase();
                if (!input.equals(uppercased)) {
                    etUser.setText(uppercased);
                    etUser.setSelection(uppercased.length());
                }
            }
        });
        etPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void afterTextChanged(Editable editable) {
                String input = editable.toString();
                // Each pass removes one leading zero. Because setText fires the watcher again,
                // "0012" becomes "012" and then "12". This keeps a trunk zero out of the number
                // that later gets the dial code in front of it.
                if (input.startsWith("0")) {
                    String newText = input.substring(1);
                    etPhone.setText(newText);
                    etPhone.setSelection(newText.length());
                }
            }
        });
        etCountry.setOnClickListener(new RegisterClickListener(this, 0));
        ivBack.setOnClickListener(new RegisterClickListener(this,1));
        llSubmit.setOnClickListener(new RegisterClickListener(this,2));

        fm = getSupportFragmentManager();
        f1 = new Intro1();
        f2 = new Intro2();
        f3 = new Intro3();
        f4 = new Intro4();
        f5 = new Intro5();
        f6 = new Intro6();

        // Must run before the adapter is built, since it creates countryList. If the resource
        // cannot be read at all, countryList stays null and the adapter receives null.
        loadCountryData();
        adapter = new CountryAdapter(this, countryList);
        listView.setAdapter(adapter);

        etSerch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs the adapter's filter on every keystroke, so the list narrows as the search
                // text grows.
                adapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        listView.setOnItemClickListener((parent, view, position, id) -> {
            Country selectedCountry = adapter.getItem(position);
            etCountry.setText(selectedCountry.getName());
            tvCountryCode.setText(selectedCountry.getCode());
            // Stores the chosen dial code and name so the next submit uses them. Clearing the
            // search box afterwards fires onTextChanged, which filters with an empty string.
            countryCode=selectedCountry.getCode();
            countryName=selectedCountry.getName();
            hideKeyboard(RegisterActivity.this);
            llCountry.setVisibility(View.GONE);
            etSerch.setText("");
        });

        Handler handler = new Handler();
        // The Handler is created on the main thread, so the first intro fragment is shown on the
        // UI thread one second after creation.
        handler.postDelayed(() -> changeTab(1), 1000);
    }
    private boolean isTimeAutomatic(Context c) {
        try{
            // Reads the global AUTO_TIME setting, where 1 means on. A missing setting counts as
            // not automatic, which blocks submission.
            return Settings.Global.getInt(c.getContentResolver(), Settings.Global.AUTO_TIME) == 1;
        }catch (Settings.SettingNotFoundException e) {
            Log.e("TimeSettingsHelper", "Setting not found", e);
            return false;
        }
    }
    private boolean isTimeZoneAutomatic(Context c) {
        try{
            // Reads AUTO_TIME_ZONE in the same way; a missing setting also returns false.
            return Settings.Global.getInt(c.getContentResolver(), Settings.Global.AUTO_TIME_ZONE) == 1;
        }catch (Settings.SettingNotFoundException e) {
            Log.e("TimeSettingsHelper", "Setting not found", e);
            return false;
        }
    }
    public static void onNoopClick(View v) {

    }
    /**
     * This and the two forwarders below take an activity instance and call its private methods, so
     * code holding only a reference can reach them.
     */
    public static void onSubmitClick(RegisterActivity activity, View v) {
        activity.submitRegistration(v);
    }
    public static void onCountryFieldClick(RegisterActivity activity, View v) {
        activity.showCountryList(v);
    }
    public static void onBackClick(RegisterActivity activity, View v) {
        activity.onBackPressed();
    }
    private void showCountryList(View v){
        // Hides the keyboard first so it does not cover the country list overlay that is then
        // shown.
        hideKeyboard(RegisterActivity.this);
        llCountry.setVisibility(View.VISIBLE);
    }
    /**
     * Checks run in a fixed order and only the first failure is shown. Automatic time and time
     * zone must both be on, because the reply's _ts is later compared with the device clock. A
     * local duplicate user ID is reported before any email problem. Every failing branch assigns
     * dialog, so the final show always has a value; the success path returns early and shows no
     * dialog.
     */
    private void submitRegistration(View v){
        Dialog dialog;
        String userName=etUser.getText().toString().trim();
        String emailId=etEmail.getText().toString().trim();
        String phoneNo=etPhone.getText().toString().trim();
        boolean isTimeAuto=isTimeAutomatic(RegisterActivity.this);
        boolean isTimeZoneAuto=isTimeZoneAutomatic(RegisterActivity.this);
        if(isTimeAuto && isTimeZoneAuto) {
            if (userName.equals("")) {
                dialog = new NewCustomDialog(this, "error", "Please enter user id", "", null);
            } else if (db.checkUser(userName, RegisterActivity.this)) {
                dialog = new NewCustomDialog(this, "error", "User is already registered.", "", null);
            } else if (emailId.equals("")) {
                dialog = new NewCustomDialog(this, "error", "Please enter email id", "", null);
            } else if (!Pattern.matches("^[\\w.-]+@[\\w.-]+\\.[A-Za-z]{2,}$", emailId)) {
                dialog = new NewCustomDialog(this, "error", "Please enter a valid email id", "", null);
            } else if (phoneNo.equals("")) {
                dialog = new NewCustomDialog(this, "error", "Please enter phone number", "", null);
            } else if (phoneNo.length() < 4) {
                dialog = new NewCustomDialog(this, "error", "Please enter valid phone number", "", null);
            } else {
                try {
                    // Stores the ANDROID_ID in the shared constants and places it into the device
                    // JSON text unchanged. If this throws, DEVICE_TRACKING keeps its earlier value
                    // ("NA" on the first try).
                    constants.DEVICEID = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                    DEVICE_TRACKING = "{\n" +
                            "  \"_deviceId\":" + constants.DEVICEID +
                            "\n" +
                            "}";
                } catch (Exception e) {
                    e.printStackTrace();
                }
                phoneNo=countryCode+phoneNo;
                // The request runs in the task. The return skips the dialog.show() at the end,
                // since no validation dialog was created.
                new getUserDetails(userName, phoneNo, emailId).execute();
                return;
            }
        }else{
            dialog = new NewCustomDialog(this, "error", "The device time is currently set manually. Please change it to automatic.", "", null);
        }
        dialog.show();
    }
    private void loadCountryData() {
        // Reads the whole raw resource in a single read sized by available(), then parses a JSON
        // array whose objects must each have name, code and short keys. A missing key stops the
        // loop inside the try, so countryList keeps only the entries before it, and the default
        // texts are not written.
        try {
            InputStream is = getResources().openRawResource(R.raw.countries);
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();
            String json = new String(buffer, "UTF-8");
            JSONArray jsonArray = new JSONArray(json);
            countryList = new ArrayList<>();

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String name = jsonObject.getString("name");
                String code = jsonObject.getString("code");
                String shortName = jsonObject.getString("short");

                Country country = new Country(name, code, shortName);
                countryList.add(country);
            }
            etCountry.setText(countryName);
            tvCountryCode.setText(countryCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    //calling async task for getting information of user
    public class getUserDetails extends AsyncTask<String, Void, String> {
        /**
         * Set only when the outer catch in doInBackground takes over; in that case doInBackground
         * returns null.
         */
        public Exception exception;
        public String userId = null;
        public String phone = null;
        public String email = null;
        public URL url = null;
        public HttpsURLConnection urlConnection = null;
        /**
         * Generated fresh in doInBackground and used again in onPostExecute to check the reply
         * signature, so only a reply signed over this task's own value passes.
         */
        private String authId = null;
        /**
         * Stays null unless a 200 reply is read. onPostExecute checks this field rather than its
         * resp parameter.
         */
        public String server_response;
        private NewCustomLoading dialog;
        public getUserDetails(String userId, String phone, String email) {
            this.userId = userId;
            this.phone = phone;
            this.email = email;
        }

        private String getAuthRandNumber() // Get Random Number
        {
            String s = "";
            try {
                char[] chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".toCharArray();
                Random r = new SecureRandom();
                // number always has six digits (100000 to 999999). The result looks like
                // "482913-K7Q2ZA": six digits, a hyphen and six characters from A-Z and 0-9.
                // Returns null if anything throws.
                int number = 100000 + r.nextInt(900000);
                // The builder starts with the digits and the hyphen, e.g. "482913-", and the loop
                // appends the six characters.
                StringBuilder sb = new StringBuilder(number + "-");
                for (int i = 0; i < 6; i++) {
                    char c = chars[r.nextInt(chars.length)];
                    sb.append(c);
                }
                s = sb.toString();
            } catch (Exception e) {
                s = null;
            }
            return s;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground and shows a loading dialog that
            // onPostExecute later dismisses.
            dialog = new NewCustomLoading(RegisterActivity.this);
            dialog.show();
        }
        @Override
        public String doInBackground(String... strings) {
            try {
                try {
                    CertificateFactory cf = CertificateFactory.getInstance("X.509");
                    InputStream caInput = getResources().openRawResource(R.raw.axiomprotect);
                    Certificate ca = cf.generateCertificate(caInput);
                    caInput.close();
                    // Create a KeyStore containing our trusted CAs
                    String keyStoreType = KeyStore.getDefaultType();
                    KeyStore ks = KeyStore.getInstance(keyStoreType);
                    // Loading with null creates an empty keystore, which is needed before
                    // setCertificateEntry can add the bundled certificate.
                    ks.load(null, null);
                    ks.setCertificateEntry("ca", ca);

                    // Create a TrustManager that trusts the CAs in our KeyStore
                    String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                    TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                    tmf.init(ks);

                    // Create an SSLContext that uses our TrustManager
                    SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
                    // Null key managers mean no client certificate is presented; a null
                    // SecureRandom lets the provider choose its default.
                    sslContext.init(null, tmf.getTrustManagers(), null);

                    url = new URL("https://" + constants.IP + ":" + constants.PORT + "/PushConnectorV2/GetUserBy");
                    urlConnection = (HttpsURLConnection) url.openConnection();
                    // The socket factory is set on this connection only, so other HTTPS
                    // connections in the app keep the default trust.
                    urlConnection.setSSLSocketFactory(sslContext.getSocketFactory());
                    urlConnection.setDoOutput(true);
                    urlConnection.setDoInput(true);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setConnectTimeout(5000);
                    // getOutputStream opens the connection, so the later connect() call is ignored
                    // as already connected.
                    DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
                    try {
                        Crypto crypt = new Crypto(RegisterActivity.this);

                        /* Generate the auth id; the signature (_in) covers
                         * userid, device payload, phone number, email and authId */
                        authId = getAuthRandNumber();

                        String REQ_DATA = "";
                        // The plain values are joined with no separators in the order user ID,
                        // device payload, phone, email, authId. The signature matches only a check
                        // that joins the same values in the same order.
                        String toBeSign =  userId + DEVICE_TRACKING + phone + email + authId;
                        String signature = crypt.HashToCheckIntegrity(toBeSign);

                        // Encrypt request fields
                        String data_userId = crypt.Encrypt4Server(userId);
                        String data_deviceInfo = crypt.Encrypt4Server(DEVICE_TRACKING);
                        String data_phoneNumber = crypt.Encrypt4Server(phone);
                        String data_mail = crypt.Encrypt4Server(email);
                        String data_authId = crypt.Encrypt4Server(authId);


                        // Each encrypted value is URL-encoded so that any reserved characters
                        // survive the key=value&key=value form body. The body carries six fields,
                        // ending with the signature (_in) and the encrypted authId.
                        REQ_DATA= URLEncoder.encode("userid", "UTF-8") + "="
                                + URLEncoder.encode(data_userId, "UTF-8");

                        REQ_DATA += "&" + URLEncoder.encode("devicePayload", "UTF-8") + "="
                                + URLEncoder.encode(data_deviceInfo, "UTF-8");

                        REQ_DATA += "&" + URLEncoder.encode("phoneNo", "UTF-8") + "="
                                + URLEncoder.encode(data_phoneNumber, "UTF-8");

                        REQ_DATA += "&" + URLEncoder.encode("email", "UTF-8") + "="
                                + URLEncoder.encode(data_mail, "UTF-8");

                        REQ_DATA += "&" + URLEncoder.encode("_in", "UTF-8") + "="
                                + URLEncoder.encode(signature, "UTF-8");

                        REQ_DATA += "&" + URLEncoder.encode("_authId", "UTF-8") + "="
                                + URLEncoder.encode(data_authId, "UTF-8");

                        // writeBytes writes only the low byte of each char. That is enough here,
                        // because URLEncoder output is plain ASCII.
                        wr.writeBytes(REQ_DATA);
                        wr.flush();
                        wr.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        urlConnection.connect();
                        int responseCode = urlConnection.getResponseCode();
                        // Only a 200 reply is read. Any other code leaves server_response null,
                        // which onPostExecute reports as "Service is not accessible."
                        if (responseCode == HttpURLConnection.HTTP_OK) {
                            server_response = readStream(urlConnection.getInputStream());
                        }
                    } catch (MalformedURLException error) {
                        error.printStackTrace();
                    } catch (IOException error) {
                        error.printStackTrace();
                    }
                } catch (MalformedURLException error) {
                    error.printStackTrace();
                } catch (IOException error) {
                    error.printStackTrace();
                }

                return server_response;
            } catch (Exception e) {
                this.exception = e;
                e.printStackTrace();
                return null;
            }
        }

        @Override
        public void onPostExecute(String resp) {
            // Here dialog is still the loading-dialog field; the local dialog declared just below
            // shadows it for the rest of the method.
            if(dialog.isShowing()) {
                dialog.dismiss();
            }
            Dialog dialog;
            if(!AESUtil.isNetworkAvailable(RegisterActivity.this)){
                dialog = new NewCustomDialog(RegisterActivity.this, "error", "No active internet connection.", "",null);
                dialog.show();
                return;
            }
            if (server_response == null) {
                // A one-element array lets the dismiss lambda reach the dialog being built,
                // because a lambda can only capture an effectively final local and the dialog is
                // not yet assigned when the lambda is made.
                Dialog[] errorDialog = new Dialog[1];
                errorDialog[0] = new NewCustomDialog(RegisterActivity.this, "error", "Service is not accessible.", "",
                        v -> errorDialog[0].dismiss());
                errorDialog[0].show();
            }
            else {
                Log.d("server_response :", server_response);
                try {
                    JSONObject jsonObject = new JSONObject(server_response);
                    //get value from json response
                    String result = jsonObject.getString("result");
                    String message = jsonObject.getString("message");
                    String resultCode = jsonObject.getString("resultCode");
                    String _ts = jsonObject.getString("_ts");
                    String _sign = jsonObject.getString("_sign");

                    //verify the signature
                    String signatureData = result + message + resultCode + _ts + authId;
                    long currentMillis = (new Date()).getTime();
                    // _ts is read as epoch milliseconds and compared with the device clock. For
                    // example, a _ts 1000 ms behind now gives 1000 and is accepted; 30000 or more
                    // shows "Request time out". A non-numeric _ts throws into the catch below, which
                    // answers it as no reply.
                    long timeDifference = currentMillis - Long.parseLong(_ts);
                    long timeOut = 30 * 1000;
                    if (timeDifference < timeOut)//30000
                    {
                        Crypto crypt = new Crypto(RegisterActivity.this);
                        //Verify Sign
                        boolean signCheck = crypt.ServerVerify(signatureData, _sign);
                        // A failed signature check stops here with "Mutual Authentication Failed",
                        // whatever the result text says.
                        if(signCheck) {
                            if(result.equalsIgnoreCase("success")){
                                // Success with code -1299 or -1300 reports a phone or email
                                // mismatch. Any other code opens VerifyRegcodeActivity with the
                                // user ID, the phone number including its dial code, and the
                                // email. This activity is not finished.
                                if (resultCode.compareTo("-1299") == 0) {
                                    Dialog[] errorDialog = new Dialog[1];
                                    errorDialog[0] = new NewCustomDialog(RegisterActivity.this, "error", "Your mobile number does not match with this user ID", "",
                                            v -> errorDialog[0].dismiss());
                                    errorDialog[0].show();
                                }
                                else if(resultCode.compareTo("-1300")==0) {
                                    Dialog[] errorDialog = new Dialog[1];
                                    errorDialog[0] = new NewCustomDialog(RegisterActivity.this, "error", "Your email does not match with this user ID", "",
                                            v -> errorDialog[0].dismiss());
                                    errorDialog[0].show();
                                }
                                else {
                                    Intent i = new Intent(RegisterActivity.this, VerifyRegcodeActivity.class);
                                    i.putExtra("userId", this.userId);
                                    i.putExtra("phone", this.phone);
                                    i.putExtra("email", this.email);
                                    startActivity(i);
                                    return;
                                }
                            }
                            else {
                                // A result other than "success" shows the server's own message
                                // text.
                                Dialog[] errorDialog = new Dialog[1];
                                errorDialog[0] = new NewCustomDialog(RegisterActivity.this, "error", message, "",
                                        v -> errorDialog[0].dismiss());
                                errorDialog[0].show();
                            }
                        }
                        else {
                            Dialog[] errorDialog = new Dialog[1];
                            errorDialog[0] = new NewCustomDialog(RegisterActivity.this, "error", "Mutual Authentication Failed", "",
                                    v -> errorDialog[0].dismiss());
                            errorDialog[0].show();
                        }
                    }
                    else {
                        Dialog[] errorDialog = new Dialog[1];
                        errorDialog[0] = new NewCustomDialog(RegisterActivity.this, "error", "Request time out", "",
                                v -> errorDialog[0].dismiss());
                        errorDialog[0].show();
                    }
                } catch (Exception e) {
                    // Catches a parse error, a missing key, a non-numeric _ts or an error from
                    // Crypto. It clears server_response and calls this method again with null,
                    // which shows "Service is not accessible." unless the network is now down. The
                    // nesting goes only one level deep, because the null branch parses nothing.
                    e.printStackTrace();
                    server_response = null;
                    onPostExecute(null);
                }
            }
        }
        /**
         * Joins the lines without separators, so "{\n\"a\":1}" becomes "{\"a\":1}", which is still
         * valid JSON. It decodes with the platform default charset. An IOException part-way
         * through returns the text read so far. The stream is closed in finally whenever the
         * reader was created.
         */
        public String readStream(InputStream is) {
            StringBuffer data = new StringBuffer();
            BufferedReader in = null;
            try {
                in = new BufferedReader(new InputStreamReader(is));
                String decodedString;
                while ((decodedString = in.readLine()) != null) {
                    data.append(decodedString);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (in != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return data.toString();
        }
    }
}
