/*
 * Shows the newest pending push request for the current user, taken from the local database, and
 * lets the user approve or deny it before a countdown runs out, then reports the outcome to the
 * server. onCreateView loads the push, fills the views and starts MyCountDownTimer with the
 * seconds left after subtracting the time elapsed since the push arrived. The yes and no handlers,
 * or the timer's onFinish, set STATUS and the static DEVICE_PAYLOAD and then run
 * UpdateTransactionStatus. That task posts encrypted fields with an integrity hash and a random
 * auth id, and its onPostExecute checks the reply's timestamp and signature before updating the
 * database and showing a result dialog. STATUS and DEVICE_PAYLOAD must be set before the task
 * runs, because both of its phases read them.
 */
package com.soldatra.acledapush.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.soldatra.acledapush.NewDashboardActivity;
import com.soldatra.acledapush.R;
import com.soldatra.acledapush.androidgcm.NewMessageReceiver;
import com.soldatra.acledapush.db.DatabaseHelper;
import com.soldatra.acledapush.dialogs.NewCustomDialog;
import com.soldatra.acledapush.dialogs.NewCustomLoading;
import com.soldatra.acledapush.model.Push;
import com.soldatra.acledapush.utils.AESUtil;
import com.soldatra.acledapush.utils.Crypto;
import com.soldatra.acledapush.utils.constants;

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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class PushFragment extends Fragment {

    public Activity mActivity;
    private DatabaseHelper db;
    private TextView tvMsg, tvUserId, tvIp, tvLocation, tvDate, tvExpiryTime;
    private LinearLayout llYes, llNo;
    private CountDownTimer countDownTimer;
    /**
     * Cleared only in onFinish, so once the countdown has expired, taps on yes and no do nothing.
     */
    private boolean isBtnClickable = true;
    private boolean timerHasStarted = false;
    /**
     * Stays "NA" unless the push's expiry text contains "Seconds". The value is passed to
     * Long.parseLong in onCreateView, and "NA" makes that call throw NumberFormatException.
     */
    private String exptime = "NA";
    private long startTime = 0;
    private boolean ISEXPIRED = false;
    private Push push;
    /**
     * Codes stored in the database and compared in onPostExecute: 1 marks an expired request, 3 an
     * approved one and 4 a denied one.
     */
    private String STATUS_EXPIRED = "1", STATUS_APPROVED = "3", STATUS_DENY = "4";
    /**
     * Defaults to deny. Each path that starts the upload overwrites it first, and onPostExecute
     * stores it and picks the success dialog from it.
     */
    private String STATUS = STATUS_DENY;
    /**
     * Static, so it is shared by every instance. It holds the JSON text with transactionResponse
     * and _deviceid that doInBackground hashes and encrypts on the background thread.
     */
    public static String DEVICE_PAYLOAD = "NA";

    /**
     * Copied from NewDashboardActivity.userId in onCreateView and used both for the database
     * lookup and for the displayed user id.
     */
    public String userId = "";
    /**
     * Sets the dashboard's static flag before switching to tab 0. The dialogs for expiry, server
     * results and failed signature checks call this when dismissed.
     */
    private void showHistory(){
        NewDashboardActivity.isAllowedToChangeTab=true;
        ((NewDashboardActivity)getActivity()).changeTab(0);

    }
    /**
     * Create Random Number
     */
    private String getAuthRandNumber()
    {
        char[] chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".toCharArray();
        SecureRandom r = new SecureRandom();
        StringBuilder sb = new StringBuilder();
        // nextInt(900000) + 100000 lies in 100000..999999, so the result has six digits, a dash
        // and six symbols from the 36-character alphabet, for example 482913-K7Q2ZA. A fresh value
        // is made for each request.
        sb.append((r.nextInt(900000) + 100000) + "-");
        for (int i = 0; i < 6; i++) {
            char c = chars[r.nextInt(chars.length)];
            sb.append(c);
        }
        return sb.toString();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_push, container, false);
        mActivity = getActivity();
        userId= NewDashboardActivity.userId;
        tvMsg = view.findViewById(R.id.tvMsg);
        tvUserId = view.findViewById(R.id.tvUserId);
        tvIp = view.findViewById(R.id.tvIp);
        tvLocation = view.findViewById(R.id.tvLocation);
        tvDate = view.findViewById(R.id.tvDate);
        tvExpiryTime = view.findViewById(R.id.tvExpiryTime);
        llNo = view.findViewById(R.id.llNo);
        llYes = view.findViewById(R.id.llYes);

        db=new DatabaseHelper(mActivity);
        // Only the first push returned is used. With none, the host activity is finished and the
        // bare inflated view is returned, with no listeners and no timer.
        List<Push> pushes = db.getpushByuseridforTransaction(userId, mActivity);
        if(pushes.size()>0)
        push=pushes.get(0);
        else {
            mActivity.finish();
            return view;
        }

        // A push whose action is "Login" shows a fixed question. Any other action shows the push's
        // own message.
        if (push.getAction().equals("Login")) {
            tvMsg.setText("Are you trying to sign in?");
        } else {
            tvMsg.setText("" + push.getMessage());
        }
        tvUserId.setText("" + userId);
        tvIp.setText("" + push.getIp());
        tvLocation.setText("" + push.getLocation());

        // Both formats use the default locale. A date that parses as day/month/year is shown with
        // a month name; if parsing fails, the raw text is shown instead.
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        SimpleDateFormat df1 = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss");
        try {
            String front_date = df1.format(df.parse("" + push.getDate()));
            tvDate.setText("" + front_date);
        } catch (ParseException e) {
            e.printStackTrace();
            tvDate.setText("" + push.getDate());
        }

        // Only an expiry text containing "Seconds" replaces the "NA" default. The word is removed
        // so that what remains can be parsed below as a count of seconds.
        if (push.getExptime().contains("Seconds")) {
            exptime = push.getExptime().replaceAll("Seconds", "");
        }
        long seconds = 0L;
        Date now = new Date();
        // The receiver records when the push arrived. Without that time, elapsed stays 0 and the
        // full expiry period is used.
        if (NewMessageReceiver.currentTimeWhenPushCome != null) {
            long elapsedMillis = now.getTime() - NewMessageReceiver.currentTimeWhenPushCome.getTime();
             seconds = TimeUnit.MILLISECONDS.toSeconds(elapsedMillis);
        }

        tvExpiryTime.setText("" + exptime);
        // Converted to milliseconds for the timer. For example, 60 becomes 60000, and
        // allowedSeconds turns it back into 60 for the comparison below.
        startTime = Long.parseLong(exptime);
        startTime = startTime * 1000;

        long allowedSeconds = TimeUnit.MILLISECONDS.toSeconds(startTime);
        // When more seconds have passed than allowed, an expiry dialog is shown. The code after
        // this block still creates and starts the timer.
        if (NewMessageReceiver.currentTimeWhenPushCome != null && seconds > allowedSeconds) {
            // A one-element array lets the click listener reach the dialog that is still being
            // built, because the anonymous class can only capture effectively final locals.
            NewCustomDialog[] d = new NewCustomDialog[1];
            d[0] = new NewCustomDialog(mActivity, "error", "Your request has been expired.", "", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    d[0].dismiss();
                    showHistory();
                }
            });
            d[0].show();
        }

        // Subtracts the elapsed time. With 60 seconds allowed and 15 elapsed, the timer gets 45000
        // ms and the label reads "45 Seconds".
        startTime = startTime - (seconds * 1000);
        // The 1000 ms interval makes onTick refresh the label about once per second.
        countDownTimer = new MyCountDownTimer(startTime, 1000);
        tvExpiryTime.setText("" + startTime / 1000 + " Seconds");
        // The flag is false on a fresh instance and after onDestroyView, so each new view starts
        // its timer; the else branch is reached only if the flag were still set.
        if (!timerHasStarted) {
            countDownTimer.start();
            timerHasStarted = true;
        } else {
            countDownTimer.cancel();
            timerHasStarted = false;
        }


        llYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isBtnClickable)
                    return;

                final boolean isTimeAuto, isTimeZoneAuto;
                // Both the automatic time and the automatic time zone settings must be on. A
                // missing setting counts as manual, so only the error dialog appears and nothing
                // is sent.
                isTimeAuto = isTimeAutomatic(mActivity);
                isTimeZoneAuto = isTimeZoneAutomatic(mActivity);
                if (!isTimeAuto || !isTimeZoneAuto) {
                    NewCustomDialog d = new NewCustomDialog(mActivity, "error", "The device time is currently set manually."
                            + " Please change it to automatic.", "", null);
                    d.show();
                } else {
                    // The timer is cancelled before sending, so onFinish cannot later send a
                    // second, expired status for the same push.
                    countDownTimer.cancel();
                    timerHasStarted = false;
                    // The ANDROID_ID is stored in the shared constants and placed in the payload
                    // as _deviceid.
                    constants.DEVICEID = Settings.Secure.getString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);

                    try {
                        JSONObject dev_payload=new JSONObject();
                        dev_payload.put("transactionResponse", STATUS_APPROVED);
                        dev_payload.put("_deviceid",constants.DEVICEID );
                        // STATUS is assigned only after both puts succeed. If building the JSON
                        // threw, the previous STATUS and payload would be used.
                        STATUS=STATUS_APPROVED;
                        DEVICE_PAYLOAD=dev_payload.toString();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        // The upload is keyed by the push's transaction id, and onPostExecute uses
                        // the same id to update or delete the database row.
                        new UpdateTransactionStatus(push.getPushtransactionid()).execute();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // Same flow as the yes handler, but it sends and stores the deny code 4.
        llNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isBtnClickable)
                    return;

                final boolean isTimeAuto, isTimeZoneAuto;
                isTimeAuto = isTimeAutomatic(mActivity);
                isTimeZoneAuto = isTimeZoneAutomatic(mActivity);
                if (!isTimeAuto || !isTimeZoneAuto) {
                    NewCustomDialog d = new NewCustomDialog(mActivity, "error", "The device time is currently set manually."
                            + " Please change it to automatic.", "", null);
                    d.show();
                } else {
                    countDownTimer.cancel();
                    timerHasStarted = false;
                    constants.DEVICEID = Settings.Secure.getString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
                    try {
                        JSONObject dev_payload=new JSONObject();
                        dev_payload.put("transactionResponse", STATUS_DENY);
                        dev_payload.put("_deviceid",constants.DEVICEID );
                        STATUS=STATUS_DENY;
                        DEVICE_PAYLOAD=dev_payload.toString();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        new UpdateTransactionStatus(push.getPushtransactionid()).execute();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The countdown ends with the screen, so it sends no expired status after the user has
        // left. A new view starts a new countdown.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            timerHasStarted = false;
        }
    }

    /**
     * Runs one status upload. onPreExecute shows a loading dialog, doInBackground posts the
     * request and saves the reply in server_response, and onPostExecute verifies the reply. authId
     * is set in doInBackground and read in onPostExecute, so both phases must run on the same
     * instance.
     */
    public class UpdateTransactionStatus extends AsyncTask<String, Void, String> {

        public Exception exception;
        private NewCustomLoading dialog;
        public URL url;
        public HttpsURLConnection urlConnection = null;
        public String server_response = null;
        private String authId=null;
        public String transactionid;

        public UpdateTransactionStatus(String transactionid) {
            this.transactionid = transactionid;
        }

        @Override
        public String doInBackground(String... urls) {
            DataOutputStream os = null;
            try {

                // Constructing CA Certificate

                CertificateFactory cf = CertificateFactory.getInstance("X.509");

                // The keystore below holds only this bundled certificate, so the connection
                // accepts only server chains that lead to it rather than to the system's default
                // authorities.
                InputStream caInput = getResources().openRawResource(R.raw.axiomprotect);
                Certificate ca = cf.generateCertificate(caInput);
                caInput.close();

                // Creating a KeyStore containing our trusted CAs
                String keyStoreType = KeyStore.getDefaultType();
                KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                // Loading with null arguments creates an empty keystore, ready for the single
                // certificate entry.
                keyStore.load(null, null);
                keyStore.setCertificateEntry("ca", ca);

                // Creating a TrustManager that trusts the CAs in our KeyStore.
                String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                tmf.init(keyStore);

                // Creating an SSLContext that uses our TrustManager
                SSLContext context = SSLContext.getInstance("TLSv1.2");
                context.init(null, tmf.getTrustManagers(), null);

                //url connections
                url = new URL("https://" + constants.IP + ":" + constants.PORT + "/PushConnectorV2/UpdateTransactionStatus");
                urlConnection = (HttpsURLConnection) url.openConnection();
                urlConnection.setSSLSocketFactory(context.getSocketFactory());

                // Preparing all the post parameters
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                urlConnection.setRequestMethod("POST");
                // Opening the output stream already starts the request, so the body is written
                // before connect() is called below.
                os = new DataOutputStream(urlConnection.getOutputStream());
                try {
                    Crypto crypto = new Crypto(mActivity);
                    // The auth id is kept in the field because the reply's signature is checked
                    // over data that ends with it.
                    authId= getAuthRandNumber();
                    // created hash to check integrity :
                    String data = transactionid+ DEVICE_PAYLOAD+authId;
                    String hash = crypto.HashToCheckIntegrity(data);

                    // encrypt and send data over the network :
                    String encryptedTransactionId = crypto.Encrypt4Server(transactionid);
                    String encryptedPayload = crypto.Encrypt4Server(DEVICE_PAYLOAD);
                    String encryptedAuthId = crypto.Encrypt4Server(authId);
                    Date date=new Date();
                    // The device time is formatted with the default locale, then encrypted like
                    // the other fields and sent as _time.
                    SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());
                    String deviceTime = format.format(date);
                    deviceTime=crypto.Encrypt4Server(deviceTime);
                    // Each name and each encrypted value is URL-encoded, giving a form body with
                    // five fields: transactionId, devicepayload, _in, _authId and _time.
                    String postData = URLEncoder.encode("transactionId", "UTF-8") + "=" + URLEncoder.encode(encryptedTransactionId, "UTF-8");
                    postData += "&" + URLEncoder.encode("devicepayload", "UTF-8") + "=" + URLEncoder.encode(encryptedPayload, "UTF-8");
                    postData += "&" + URLEncoder.encode("_in", "UTF-8") + "=" + URLEncoder.encode(hash, "UTF-8");
                    postData += "&" + URLEncoder.encode("_authId", "UTF-8") + "=" + URLEncoder.encode(encryptedAuthId, "UTF-8");
                    postData += "&" + URLEncoder.encode("_time", "UTF-8") + "=" + URLEncoder.encode(deviceTime, "UTF-8");

                    os.writeBytes(postData);
                    os.flush();
                    os.close();

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Connect to the server and perform the request
                try {
                    // Only HTTP 200 sets server_response. Any other status leaves it null, which
                    // onPostExecute reports as "Service is not accessible".
                    urlConnection.connect();
                    int status = urlConnection.getResponseCode();
                    if (status == HttpURLConnection.HTTP_OK) {
                        server_response = readStream(urlConnection.getInputStream());
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                return server_response;

            } catch (IOException e) {
                e.printStackTrace();
                return server_response;
            } catch (Exception e) {
                this.exception = e;
                e.printStackTrace();
                return "failed to connect to the server";
            }
        }


        @Override
        public void onPostExecute(String string) {
            // The loading dialog from onPreExecute is closed on every path, before any result
            // dialog is shown.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }

            // The network check comes first. Without a connection, only this message appears, and
            // the response, the database and STATUS are left untouched.
            if (!AESUtil.isNetworkAvailable(mActivity)) {
                new NewCustomDialog(mActivity, "error", "No active internet connection.", "", null).show();
                return;
            }

            if (server_response == null) {
                NewCustomDialog[] d = new NewCustomDialog[1];
                d[0] = new NewCustomDialog(mActivity, "error", "Service is not accessible.", "", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        d[0].dismiss();
                    }
                });
                d[0].show();
            } else {
                try {
                    Log.d("server_response :", server_response);
                    JSONObject object = new JSONObject(server_response);
                    // A missing key throws JSONException, which the catch below answers as no
                    // reply.
                    String result = object.getString("result");
                    String message = object.getString("message");
                    String resultCode = object.getString("resultCode");
                    String ts=object.getString("_ts");
                    String signature=object.getString("_sign");
                    // The signed data ends with this request's auth id, so a reply signed for a
                    // different request fails the check.
                    String dataForSignature=result+message+resultCode+ts+authId;

                    Date date=new Date();


                    // _ts is read as epoch milliseconds. A reply stamped 29999 ms before now is
                    // accepted, while one stamped 30000 ms or more before now is treated as a
                    // timeout. A non-numeric _ts throws and falls to the catch.
                    boolean isRequestTimeOut = date.getTime() - Long.parseLong(ts) >= 30000L;
                    NewCustomDialog[] d = new NewCustomDialog[1];
                    if(!isRequestTimeOut) {

                        Crypto crypto=new Crypto(mActivity);
                         boolean mutualAuthResult=crypto.ServerVerify(dataForSignature,signature);

                       if(mutualAuthResult) {
                            // On a non-success result, an expiry message marks the row with code 1
                            // and is replaced by a fixed text, and an "invalid device" message
                            // deletes the row. Both checks run, so one message could trigger both.
                            if (!result.equalsIgnoreCase("success")) {
                                if (message.contains("expired..!!!") || message.contains("expired")) {
                                    db.updatePushDetails(transactionid, STATUS_EXPIRED, mActivity);
                                    message = "Your request has been expired.";
                                }
                                if (message.toLowerCase().contains("invalid device")) {
                                    db.deletePushTransaction(transactionid, mActivity);

                                }

                                d[0] = new NewCustomDialog(mActivity, "error", message, "", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        d[0].dismiss();
                                        showHistory();

                                    }
                                });
                                d[0].show();
                                return;
                            }
                            // On success the local STATUS is stored: approved or denied from the
                            // buttons, or expired when onFinish started the upload.
                            db.updatePushDetails(transactionid, STATUS, mActivity);

                            if (STATUS.equalsIgnoreCase(STATUS_EXPIRED)) {

                                d[0] = new NewCustomDialog(mActivity, "error", "Your request has been expired.", "", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        d[0].dismiss();
                                        showHistory();

                                    }
                                });
                            } else if (STATUS.equalsIgnoreCase(STATUS_APPROVED)) {


                                d[0] = new NewCustomDialog(mActivity, "success", "You have approved your request.", "", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        d[0].dismiss();
                                        showHistory();

                                    }
                                });
                            } else {
                                d[0] = new NewCustomDialog(mActivity, "success", "You have denied your request.", "", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        d[0].dismiss();
                                        showHistory();

                                    }
                                });
                            }
                        }
                        else
                       {
                           // A failed signature check leaves the database unchanged.
                           d[0] = new NewCustomDialog(mActivity, "error", "Mutual Authentication Failed", "", new View.OnClickListener() {
                               @Override
                               public void onClick(View v) {
                                   d[0].dismiss();
                                   showHistory();

                               }
                           });
                       }

                    }
                    else
                    {
                        // Unlike the other result dialogs, the timeout dialog does not return to
                        // the history tab.
                        d[0] = new NewCustomDialog(mActivity, "error", "Request time out", "", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                d[0].dismiss();

                            }
                        });
                    }
                    // Every branch that reaches this line has assigned d[0]. The non-success
                    // branch shows its own dialog and returns early.
                    d[0].show();
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any parse or verification error clears the field and runs this method again
                    // with null. After repeating the network check, that second run takes the
                    // "Service is not accessible" branch and does not recurse again.
                    server_response = null;
                    onPostExecute(null);
                }
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Created on the UI thread before the background work starts, and dismissed at the
            // start of onPostExecute.
            dialog = new NewCustomLoading(mActivity);
            dialog.show();
        }

        // Converting InputStream to String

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

    public class MyCountDownTimer extends CountDownTimer {


        public MyCountDownTimer(final long millisInFuture, final long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // The server receives the deny code, but the local STATUS becomes expired. A
            // successful reply therefore stores 1 and shows the expired dialog.
            ISEXPIRED = true;
            tvExpiryTime.setText("Expired!");
            countDownTimer.cancel();
            // Blocks further taps on yes and no, so the user cannot send a second status after
            // expiry.
            isBtnClickable = false;
            timerHasStarted = false;
            constants.DEVICEID = Settings.Secure.getString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
            try {
                JSONObject dev_payload=new JSONObject();
                dev_payload.put("transactionResponse", STATUS_DENY);
                dev_payload.put("_deviceid",constants.DEVICEID );
                STATUS=STATUS_EXPIRED;
                DEVICE_PAYLOAD=dev_payload.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {

                new UpdateTransactionStatus(push.getPushtransactionid()).execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division rounds down, so 45999 ms left shows as "45 Seconds".
            tvExpiryTime.setText("" + millisUntilFinished / 1000 + " Seconds");
        }
    }

    /**
     * Returns true if device time is set Automatic
     */
    private boolean isTimeAutomatic(Context context) {
        try {
            // Reads the global setting. A missing setting is logged and counts as manual.
            return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME) == 1;
        } catch (Settings.SettingNotFoundException e) {
            Log.e("TimeSettingsHelper", "Setting not found", e);
            return false;
        }
    }

    /**
     * Returns true if device Time Zone is set Automatic
     */
    private boolean isTimeZoneAutomatic(Context context) {
        try {
            // Same check for the time zone setting. A missing setting is logged and returns false.
            return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME_ZONE) == 1;
        } catch (Settings.SettingNotFoundException e) {
            Log.e("TimeSettingsHelper", "Setting not found", e);
            return false;
        }
    }
}
