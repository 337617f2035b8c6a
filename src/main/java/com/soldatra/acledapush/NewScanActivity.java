/*
 * Scans a QR code with the camera, decrypts its text with AESUtil and parses the result as JSON.
 * If the code names the same user as the dashboard, it passes the fields to addPush and returns
 * RESULT_OK to the caller. The decode callback hops to the UI thread, and every failure path shows
 * an error dialog whose button restarts the camera preview so another code can be scanned. The
 * preview starts in onResume and the camera is released in onPause. A scanning line, sized to the
 * scanner frame, is animated across the view.
 */
package com.soldatra.acledapush;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.soldatra.acledapush.androidgcm.NewMessageReceiver;
import com.soldatra.acledapush.db.DatabaseHelper;
import com.soldatra.acledapush.dialogs.NewCustomDialog;
import com.soldatra.acledapush.utils.AESUtil;
import com.soldatra.acledapush.utils.constants;
import com.budiyev.android.codescanner.CodeScanner;
import com.budiyev.android.codescanner.CodeScannerView;
import com.budiyev.android.codescanner.DecodeCallback;
import com.google.zxing.Result;

import java.util.Date;

import org.json.JSONObject;

public class NewScanActivity extends AppCompatActivity {

    public CodeScanner mCodeScanner;
    public ImageView btnBack;
    public LinearLayout line;
    private DatabaseHelper databaseHelper;
    /**
     * Passed as the status for the stored push's txid right after the push is added.
     */
    private String STATUS_EXPIRED = "1";
    /**
     * Captured once in onCreate from the dashboard's static user id; every scanned code is
     * compared against it.
     */
    private String originalUser = "";

    /**
     * Every scan error goes through this dialog. Dismissing it restarts the preview, so scanning
     * resumes after a rejected code.
     */
    private void showMessageOK(String message) {
        NewCustomDialog[] dialog = new NewCustomDialog[1];
        dialog[0] = new NewCustomDialog(this, "error", message, "", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog[0].dismiss();
                mCodeScanner.startPreview();

            }
        });
        dialog[0].show();
    }

    @Override
    public void attachBaseContext(Context newBase) {
        try {
            Configuration config = newBase.getResources().getConfiguration();
            config.densityDpi = Math.min(newBase.getResources().getDisplayMetrics().densityDpi, DisplayMetrics.DENSITY_DEVICE_STABLE);
            config.fontScale = 1;
            Context localizedContext = newBase.createConfigurationContext(config);
            super.attachBaseContext(localizedContext);
        } catch (Exception e) {
            Configuration config = newBase.getResources().getConfiguration();
            config.densityDpi = DisplayMetrics.DENSITY_DEVICE_STABLE;
            config.fontScale = 1;
            Context localizedContext = newBase.createConfigurationContext(config);
            super.attachBaseContext(localizedContext);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.aa_activity_new_scan);
        databaseHelper = new DatabaseHelper(this);
        originalUser = NewDashboardActivity.userId;
        CodeScannerView scannerView = findViewById(R.id.scanner_view);
        btnBack = findViewById(R.id.ivBack);
        line = findViewById(R.id.line);

        // getFrameSize is the frame's size relative to the view, so multiplying it by the screen
        // width gives the line's pixel width: 0.75 on a 1080 px wide screen gives 810 px.
        float previewWidth = scannerView.getFrameSize();
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float desiredWidth = metrics.widthPixels * previewWidth;
        line.getLayoutParams().width = (int) desiredWidth;
        line.requestLayout();
        Animation animation =
                AnimationUtils.loadAnimation(getApplicationContext(),
                        R.anim.transaction_line);
        line.startAnimation(animation);

        mCodeScanner = new CodeScanner(this, scannerView);
        // All work, including dialogs and finish(), is posted to the UI thread, because dialogs
        // and finish() must run there.
        mCodeScanner.setDecodeCallback(new DecodeCallback() {
            @Override
            public void onDecoded(@NonNull final Result result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            final String qrResponse = result.getText();
                            // Null and empty text each get their own message; anything else goes
                            // on to decryption.
                            if (qrResponse == null) {
                                showMessageOK("Qr code data is null");
                                return;
                            } else if (qrResponse.equals("")) {
                                showMessageOK("Qr code data is blank");
                                return;
                            } else {
                                String decryptedString;
                                String message, userid, expTime, date, IP, txid, tranxLocation, action;
                                try {
                                    // If decryption or JSON parsing throws, the catch below
                                    // reports an invalid QR.
                                    AESUtil aesUtil = new AESUtil(getApplicationContext());
                                    decryptedString = aesUtil.decrypt(qrResponse);
                                    JSONObject mainObject = new JSONObject(decryptedString);
                                    // The user id is also written to constants.PUSH_USERID here,
                                    // before the user check, so a code for another user still sets
                                    // it.
                                    if (mainObject.has("userid"))
                                        constants.PUSH_USERID = userid = mainObject.get("userid").toString();
                                    else
                                        userid = "";

                                    if (mainObject.has("Message"))
                                        message = mainObject.get("Message").toString();
                                    else
                                        message = "";

                                    // Most missing fields default to a single space, while a
                                    // missing userid or Message becomes an empty string. A missing
                                    // userid therefore fails the user check unless the dashboard's
                                    // user id is itself empty.
                                    if (mainObject.has("Expiry Time"))
                                        expTime = mainObject.get("Expiry Time").toString();
                                    else
                                        expTime = " ";

                                    if (mainObject.has("Date"))
                                        date = mainObject.get("Date").toString();
                                    else
                                        date = " ";

                                    // A single-letter action is expanded case-insensitively: 'l'
                                    // or 'L' becomes 'Login', and 't' or 'T' becomes
                                    // 'Transaction'. Any other value is stored as it is.
                                    if (mainObject.has("Action")) {
                                        action = mainObject.get("Action").toString();
                                        if (action != null && !action.isEmpty()) {
                                            if (action.equalsIgnoreCase("L")) {
                                                action = "Login";
                                            } else if (action.equalsIgnoreCase("T")) {
                                                action = "Transaction";
                                            }
                                        }
                                    } else
                                        action = " ";

                                    if (mainObject.has("IP"))
                                        IP = mainObject.get("IP").toString();
                                    else
                                        IP = " ";

                                    if (mainObject.has("Title"))
                                        mainObject.get("Title").toString();

                                    if (mainObject.has("pushTxId"))
                                        txid = mainObject.get("pushTxId").toString();
                                    else
                                        txid = " ";

                                    if (mainObject.has("Location"))
                                        tranxLocation = mainObject.get("Location").toString();
                                    else
                                        tranxLocation = " ";

                                    // Only a code whose userid equals the dashboard user is
                                    // stored. The comparison is case-sensitive, so 'ab12' won't
                                    // match 'AB12'.
                                    if (originalUser.equals(userid)) {
                                        try {
                                            // Stamps the arrival time, then stores the push and
                                            // updates its txid with STATUS_EXPIRED. A push that
                                            // can't be stored is reported, and no result is set.
                                            NewMessageReceiver.currentTimeWhenPushCome = new Date();
                                            databaseHelper.addPush(userid, tranxLocation, IP, expTime, date, action, message, txid, NewScanActivity.this);
                                            databaseHelper.updatePushDetails(txid, STATUS_EXPIRED, getApplicationContext());
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                            showMessageOK("Invalid QR. Please scan again.");
                                            return;
                                        }

                                        // This RESULT_OK is what makes the dashboard open the push
                                        // view when it resumes.
                                        Intent intent = new Intent();
                                        NewScanActivity.this.setResult(RESULT_OK, intent);
                                        finish();
                                    } else {
                                        // The message shows the expected user id, and the preview
                                        // restarts when the dialog is dismissed.
                                        showMessageOK("This is not valid QR for user : " + originalUser);
                                    }
                                } catch (Exception ex) {
                                    showMessageOK("Invalid QR. Please scan again.");
                                }
                            }
                        } catch (Exception ex) {
                            showMessageOK("Invalid QR. Please scan again.");
                        }
                    }
                });
            }
        });
        // Tapping the scanner view restarts the preview by hand.
        scannerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCodeScanner.startPreview();
            }
        });
        btnBack.setOnClickListener(view -> finish());
    }


    @Override
    public void onPause() {
        // Releases the camera as the activity pauses; onResume calls startPreview again, which
        // reacquires it.
        mCodeScanner.releaseResources();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mCodeScanner.startPreview();
    }
}
