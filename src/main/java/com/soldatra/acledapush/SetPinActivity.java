/*
 * Takes a user ID from the intent, plus phone and email for a new account, and has the PIN typed
 * twice. submitPin checks the entries, then either updates the stored PIN (reset) or inserts the
 * whole user (first setup). It then shows a success dialog whose button opens NewLoginActivity and
 * closes this screen. attachBaseContext fixes font scale and limits density, so the layout keeps
 * one size whatever the user's display settings.
 */
package com.soldatra.acledapush;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.soldatra.acledapush.db.DatabaseHelper;
import com.soldatra.acledapush.dialogs.NewCustomDialog;
import com.google.android.material.textfield.TextInputEditText;

/**
 * Sets the PIN of a user after registration (extras userId, phone, email) or after a reset code
 * was validated (extras userId, isReset), then leads to the login screen.
 */
public class SetPinActivity extends AppCompatActivity {

    private LinearLayout llBtn;
    private TextInputEditText etPassword, etConPassword;
    private DatabaseHelper db;
    private String userId, phone, email;
    private boolean isReset = false;

    @Override
    public void attachBaseContext(Context newBase) {
        try {
            Configuration config = newBase.getResources().getConfiguration();
            // Takes the smaller of the current and stable density, so a larger display-size
            // setting can't enlarge the layout. Font scale 1 ignores the user's text size. The
            // changed configuration takes effect through the new context passed to super.
            config.densityDpi = Math.min(newBase.getResources().getDisplayMetrics().densityDpi, DisplayMetrics.DENSITY_DEVICE_STABLE);
            config.fontScale = 1;
            super.attachBaseContext(newBase.createConfigurationContext(config));
        } catch (Exception e) {
            Configuration config = newBase.getResources().getConfiguration();
            config.densityDpi = DisplayMetrics.DENSITY_DEVICE_STABLE;
            config.fontScale = 1;
            super.attachBaseContext(newBase.createConfigurationContext(config));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_pin);
        db = new DatabaseHelper(this);
        userId = getIntent().getStringExtra("userId");
        phone = getIntent().getStringExtra("phone");
        email = getIntent().getStringExtra("email");
        // A missing isReset extra counts as first setup, so addUser runs below. Phone and email
        // are null whenever the caller didn't set them.
        isReset = getIntent().getBooleanExtra("isReset", false);

        etPassword = findViewById(R.id.etPassword);
        etConPassword = findViewById(R.id.etConPassword);
        llBtn = findViewById(R.id.llBtn);
        llBtn.setOnClickListener(v -> submitPin(v));
    }

    private void submitPin(View view) {
        String newPassword = etPassword.getText().toString().trim();
        String confirmPassword = etConPassword.getText().toString().trim();
        // The checks run in order and only the first failure is shown: new PIN length, then
        // confirmation length, then equality. Only a minimum of 4 trimmed characters is enforced,
        // so 12345 typed in both fields reaches the save branch.
        if (newPassword.length() < 4) {
            new NewCustomDialog(this, "error", "Please enter a 4-digit new PIN.", "", null).show();
        } else if (confirmPassword.length() < 4) {
            new NewCustomDialog(this, "error", "Please confirm your 4-digit new PIN.", "", null).show();
        } else if (!newPassword.equals(confirmPassword)) {
            new NewCustomDialog(this, "error", "The PINs do not match. Please try again.", "", null).show();
        } else {
            // A reset changes only the pin column of the existing row. Otherwise a full row is
            // inserted, and because userid is UNIQUE, insertOrThrow throws if that ID is already
            // stored.
            if (isReset) {
                db.updateUserPin(userId, newPassword, this);
            } else {
                db.addUser(userId, newPassword, phone, email, this);
            }
            // The one-element array lets the button lambda reach the dialog it is passed to. A
            // local variable can't be referenced inside its own initializer.
            NewCustomDialog[] dialog = new NewCustomDialog[1];
            dialog[0] = new NewCustomDialog(this, "success", "PIN was set successfully", "Please do not share your PIN with anyone", v -> {
                dialog[0].dismiss();
                // Finishing right after starting the login screen takes this screen off the back
                // stack, so Back doesn't return to PIN entry.
                startActivity(new Intent(this, NewLoginActivity.class));
                finish();
            });
            dialog[0].show();
        }
    }
}
