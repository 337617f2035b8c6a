/*
 * Receives push data messages through Firebase Cloud Messaging, stores each one in the local
 * database, and shows a notification. onMessageReceived first creates fresh helpers, then reads
 * each payload field into a string, where a missing field becomes a space or an empty string. It
 * stores the push only if the database already knows the user, marks it with a status, and posts a
 * notification that opens NewLoginActivity. The userid field links parsing to showNotifications,
 * so it must be set before a notification is built. onNewToken saves each new registration token
 * to private preferences and to a shared constant.
 */
package com.soldatra.acledapush.androidgcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.soldatra.acledapush.NewLoginActivity;
import com.soldatra.acledapush.R;
import com.soldatra.acledapush.db.DatabaseHelper;
import com.soldatra.acledapush.model.Push;
import com.soldatra.acledapush.utils.constants;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Date;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class NewMessageReceiver extends FirebaseMessagingService {
    private static final int REQUEST_CODE = 1;
    /**
     * A fixed id, so each new notification replaces the one already shown.
     */
    private static final int NOTIFICATION_ID = 6578;
    private DatabaseHelper databaseHelper;

    private Push push;

    public static final String PREFS_NAME = "com.acleda.push";
    public static final String PUSH_TOKEN="registrationtoken";
    public String userid = "";
    /**
     * Written to the stored push by updatePushDetails right after addPush.
     */
    private String STATUS_EXPIRED = "1";
    private long startTime = 0;
    /**
     * Public and static; set each time a message parses without error, before the database step
     * runs.
     */
    public static Date currentTimeWhenPushCome;

    /**
     * Called at the start of every message, so each message uses a new DatabaseHelper and Push.
     */
    private void initObjects() {

        databaseHelper = new DatabaseHelper(getApplicationContext());

        push = new Push();
    }

    /**
     * Copies every entry as a string value. A JSONException stops the copy, and the entries copied
     * so far are still returned.
     */
    public static JSONObject mapToJson(Map<String, String> map) {
        JSONObject json = new JSONObject();
        try {
            Set<Map.Entry<String, String>> entries = map.entrySet();
            for (Map.Entry<String, String> entry : entries) {
                json.put(entry.getKey(), entry.getValue());
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return json;
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {

        super.onMessageReceived(message);

        initObjects();
        Log.e("entered in PUSH msg", "yes");


        String ip = "";
        String title = "";
        String expiry_time = "";
        String date = "";
        String action_type = "";
        String message_body = "";
        String location = "";
        String pushTxId = "";

        try {
            JSONObject jsonObj = mapToJson(message.getData());

            // The whole payload may come as a JSON string under "message". That string then
            // replaces the object, so every later field is read from it, for example data
            // {"message": "{\"userid\":\"u1\"}"} gives userid u1.
            if (jsonObj.has("message")) {
                Object obj = jsonObj.get("message");
                String msg = obj.toString();
                jsonObj = new JSONObject(msg);
            }
            if (jsonObj.has("userid"))
                constants.PUSH_USERID = userid = jsonObj.get("userid").toString();
            if (jsonObj.has("Message"))
                message_body = jsonObj.get("Message").toString();
            // A missing expiry, date, action, IP, pushTxId or location becomes a single space; a
            // missing Message, Title or userid stays empty.
            if (jsonObj.has("Expiry Time"))
                expiry_time = jsonObj.get("Expiry Time").toString();
            else
                expiry_time = " ";
            if (jsonObj.has("Date"))
                date = jsonObj.get("Date").toString();
            else
                date = " ";

            if (jsonObj.has("Action")) {
                action_type = jsonObj.get("Action").toString();

                if (action_type != null && !action_type.isEmpty()) {
                    // "L" and "T" (any case) expand to Login and Transaction; any other code is
                    // kept as received.
                    if (action_type.equalsIgnoreCase("L")) {
                        action_type = "Login";
                    } else if (action_type.equalsIgnoreCase("T")) {
                        action_type = "Transaction";
                    }
                }

            } else
                action_type = " ";

            if (jsonObj.has("IP"))
                ip = jsonObj.get("IP").toString();
            else
                ip = " ";


            if (jsonObj.has("Title"))
                title = jsonObj.get("Title").toString();


            if (jsonObj.has("pushTxId"))
                pushTxId = jsonObj.get("pushTxId").toString();
            else
                pushTxId = " ";

            if (jsonObj.has("Location"))
                location = jsonObj.get("Location").toString();
            else
                location = " ";

        } catch (Exception e) {
            // Any parse failure, such as an invalid nested JSON string, drops the message: nothing
            // is stored or shown.
            e.printStackTrace();


            return;
        }
        currentTimeWhenPushCome = new Date();


        try {

            // Unknown users are skipped without storing or notifying. Known users get the push
            // added, then its status set by pushTxId, then the notification.
            if (databaseHelper.checkUser(userid, getApplicationContext())) {
                databaseHelper.addPush(userid, location, ip, expiry_time, date, action_type, message_body, pushTxId,NewMessageReceiver.this);

                 databaseHelper.updatePushDetails(pushTxId, STATUS_EXPIRED, getApplicationContext());
                showNotifications(title, message_body);
            }

        } catch (Exception e) {
            // A database failure is logged, and no notification is shown.
            e.printStackTrace();

            return;
        }

    }

    private void showNotifications(String title, String message_body) {
        // Tapping opens the login screen in a fresh task that clears existing ones; the extras
        // tell it the launch came from a push and for which user.
        Intent i = new Intent(this, NewLoginActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.putExtra("isFromPush", true);
        i.putExtra("userId", userid);
        // A mutability flag such as FLAG_IMMUTABLE is required for PendingIntents on Android 12
        // and later.
        PendingIntent pIntent = PendingIntent.getActivity(this, REQUEST_CODE,
                i, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification n;
        NotificationManager notificationManager;

        // Notification channels exist from API 26; creating a channel that already exists does not
        // reset its importance. The channel's visible name is its id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "acledapush_channel_01";// The id of the channel.
            CharSequence name = CHANNEL_ID;// The user-visible name of the channel.
            int importance = NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);


            n = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.drawable.acleda_hd_icon)
                    .setTicker(title)
                    .setWhen(0)
                    .setAutoCancel(true)
                    .setContentTitle(title)
                    .setChannelId(CHANNEL_ID)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message_body))
                    .setContentIntent(pIntent)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.acleda_hd_icon))
                    .setContentText(message_body)
                    .build();

            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(mChannel);
        } else {
            //API level below 26
            n = new NotificationCompat
                    .Builder(this)
                    .setSmallIcon(R.drawable.acleda_hd_icon)
                    .setTicker(title)
                    .setWhen(0)
                    .setAutoCancel(true)
                    .setContentTitle(title)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message_body))
                    .setContentIntent(pIntent)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.acleda_hd_icon))
                    .setContentText(message_body)
                    .build();

            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }

        notificationManager.notify(NOTIFICATION_ID, n);
    }

    @Override
    public void onNewToken(@NonNull String s) {
        super.onNewToken(s);
        Log.d("token", "new token received");
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(PUSH_TOKEN, s).apply();
        constants.PUSH_REGISTRATION_TOKEN = s;
    }

}
