/*
 * Lets the signed-in user replace a PIN stored in the local database. onCreate binds the form,
 * fills the user field from NewDashboardActivity.userId and locks it, then sends button taps to
 * submitChangePin. submitChangePin checks the inputs in a fixed order and writes the new PIN
 * through DatabaseHelper only when every check passes. Each failure shows an error dialog and
 * leaves the screen open; success shows a dialog whose button closes the activity.
 */
package com.soldatra.acledapush;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.soldatra.acledapush.db.DatabaseHelper;
import com.soldatra.acledapush.dialogs.NewCustomDialog;
import com.google.android.material.textfield.TextInputEditText;

public class NewChangePinActivity extends AppCompatActivity {

    private LinearLayout llBtn;
    private ImageView ivBack;
    private TextInputEditText etUser, etCurrPassword, etPassword, etConPassword;
    private DatabaseHelper db;
    private String password;

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = getCurrentFocus();
        if (view == null) {
            view = new View(this);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

    }

    /**
     * Trims all four fields, then stops at the first failing check, so each tap shows at most one
     * error. The user must exist before anything else is checked, and all three PIN lengths are
     * checked before the current PIN is looked up. The length checks reject fewer than 4
     * characters, so '123' fails but '12345' passes them.
     */
    private void submitChangePin(View view) {
        String user = etUser.getText().toString().trim();
        String currentPassword = etCurrPassword.getText().toString().trim();
        String newPassword = etPassword.getText().toString().trim();
        String confirmPassword = etConPassword.getText().toString().trim();
        if (user.equals("")) {
            new NewCustomDialog(this, "error", "Please enter user id", "", null).show();
        } else if (!db.checkUser(user, this))
            new NewCustomDialog(this, "error", "User ID is not registered.", "", null).show();
        else if (currentPassword.length() < 4) {
            new NewCustomDialog(this, "error", "Please enter your current PIN.", "", null).show();
        } else if (newPassword.length() < 4) {
            new NewCustomDialog(this, "error", "Please enter a 4-digit new PIN.", "", null).show();
        } else if (confirmPassword.length() < 4) {
            new NewCustomDialog(this, "error", "Please confirm your 4-digit new PIN.", "", null).show();
        } else if (!db.checkUsers(user, currentPassword, this)) {
            new NewCustomDialog(this, "error", "Current PIN is incorrect.", "", null).show();
        } else if (!newPassword.equals(confirmPassword)) {
            new NewCustomDialog(this, "error", "The PINs do not match. Please try again.", "", null).show();
        } else if (currentPassword.equals(newPassword)) {
            new NewCustomDialog(this, "error", "You cannot use your current PIN as new PIN", "", null).show();
        } else {
            try {
                db.updateUserPin(user, newPassword, this);
                // A one-element array lets the anonymous listener reach the dialog it belongs to,
                // because a local variable must be effectively final and the dialog doesn't exist
                // yet when the listener is built.
                NewCustomDialog[] dialog = new NewCustomDialog[1];
                dialog[0] = new NewCustomDialog(this, "success", "PIN was changed successfully", "Please do not share your PIN with anyone", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog[0].dismiss();
                        // The activity closes only after the success dialog is tapped, so the user
                        // stays on this screen until they acknowledge the change.
                        finish();
                    }
                });
                dialog[0].show();
            } catch (Exception ex) {
                NewCustomDialog[] dialog = new NewCustomDialog[1];
                dialog[0] = new NewCustomDialog(this, "error", "failed to update pin.", "", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog[0].dismiss();
                    }
                });
                dialog[0].show();

            }

        }
    }

    @Override
    public void attachBaseContext(Context newBase) {
        try {
            Configuration config = newBase.getResources().getConfiguration();
            // Takes the smaller of the current density and the device's stable density: a zoomed
            // 480 dpi with a stable 420 dpi gives 420, and a density already below the stable
            // value is kept.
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

        setContentView(R.layout.aa_activity_new_change_pin);
        db = new DatabaseHelper(this);
        llBtn = findViewById(R.id.llBtn);
        etUser = findViewById(R.id.etUser);
        etCurrPassword = findViewById(R.id.etCurrPassword);
        etPassword = findViewById(R.id.etPassword);
        etConPassword = findViewById(R.id.etConPassword);
        ivBack = findViewById(R.id.ivBack);
        ivBack.setOnClickListener(v -> finish());

        // The field always shows the dashboard's static user id and is disabled, so
        // submitChangePin checks the PIN against that id.
        etUser.setText(NewDashboardActivity.userId);
        etUser.setEnabled(false);
        etUser.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Removes spaces and upper-cases the text, so 'ab 12' becomes 'AB12'. The equality
            // check keeps the setText call from triggering this method again without end, and the
            // cursor moves to the end.
            @Override
            public void afterTextChanged(Editable editable) {
                String s = editable.toString();
                String formattedString = s.replaceAll(" ", "").toUpperCase();
                if (!s.equals(formattedString)) {
                    etUser.setText(formattedString);
                    etUser.setSelection(formattedString.length());
                }
            }
        });
        llBtn.setOnClickListener(v -> submitChangePin(v));

    }

}
