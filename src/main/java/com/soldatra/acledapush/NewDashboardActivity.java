/*
 * Hosts the signed-in user's main screen and switches a single container among a history list, a
 * PIN view and a push view. The intent's userId is kept in a static field that the PIN and scan
 * screens read, and the activity stores itself in a static reference. A QR scan runs
 * NewScanActivity for a result. A successful result only sets a flag; onResume then shows the push
 * view and blocks the tab bar through the static isAllowedToChangeTab flag.
 */
package com.soldatra.acledapush;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.soldatra.acledapush.db.DatabaseHelper;
import com.soldatra.acledapush.fragments.HistoryFragment;
import com.soldatra.acledapush.fragments.PinFragment;
import com.soldatra.acledapush.fragments.PushFragment;

public class NewDashboardActivity extends AppCompatActivity {

    /**
     * Static so other screens can read the current user without an intent extra. Each onCreate
     * overwrites it with the intent's value, which is null if the extra is absent.
     */
    public static String userId;
    public static NewDashboardActivity mActivity;
    /**
     * While this is false, the two tab buttons and the scan button do nothing. The shown code sets
     * it false each time it opens the push view.
     */
    public static boolean isAllowedToChangeTab = true;

    private ImageView ivScan, ivHome, ivPin;
    private TextView tvTitle, tvHome, tvPin;
    private LinearLayout llHome, llPin;
    private Fragment push, pin, history;
    private int selectedTab = 0;
    private boolean isFromPush = false;
    /**
     * Set in onActivityResult and consumed in onResume, so the push view opens once per successful
     * scan.
     */
    private boolean shouldChangeTab = false;
    private FragmentManager fm;
    private DatabaseHelper db;

    /**
     * Opens the scanner only when camera permission is already granted. Otherwise it only requests
     * the permission with request code 1 and opens nothing.
     */
    private void scanQR() {
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            Intent i = new Intent(this, NewScanActivity.class);
            // Request code 5656 is matched in onActivityResult.
            startActivityForResult(i, 5656);
        } else
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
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

        setContentView(R.layout.aa_activity_new_dashboard);
        mActivity = this;
        userId = getIntent().getStringExtra("userId");
        isFromPush = getIntent().getBooleanExtra("isFromPush", false);
        db = new DatabaseHelper(this);

        ivScan = findViewById(R.id.ivScan);
        tvTitle = findViewById(R.id.tvTitle);
        tvHome = findViewById(R.id.tvHome);
        tvPin = findViewById(R.id.tvPin);
        ivHome = findViewById(R.id.ivHome);
        ivPin = findViewById(R.id.ivPin);
        llHome = findViewById(R.id.llHome);
        llPin = findViewById(R.id.llPin);


        llHome.setOnClickListener(v -> {
            if (isAllowedToChangeTab) {
                changeTab(0);
            }
        });
        llPin.setOnClickListener(v -> {
            if (isAllowedToChangeTab) {
                changeTab(1);
            }

        });

        fm = getSupportFragmentManager();
        // The three fragments are created once per activity instance and reused, so switching tabs
        // puts the same objects back into the container rather than new ones.
        pin = new PinFragment();
        history = new HistoryFragment();
        push = new PushFragment();

        ivScan.setOnClickListener(v -> {
            if (isAllowedToChangeTab) {
                scanQR();
            }
        });

        // An intent with isFromPush opens the push view (index 3) directly and locks the tabs.
        // Otherwise the history tab is shown, because selectedTab starts at 0.
        changeTab(isFromPush ? 3 : selectedTab);
        if (isFromPush) {
            isAllowedToChangeTab = false;
        }
    }

    /**
     * Restyles the title, both tab labels and both icons, then replaces the layout container with
     * the matching fragment. Index 0 is history, 1 is the PIN view and 3 is the push view, which
     * highlights neither tab and leaves selectedTab unchanged. Any other index, such as 2, returns
     * before a transaction is begun.
     */
    public void changeTab(int index) {
        FragmentTransaction ft;
        if (index == 0) {
            selectedTab = 0;
            tvTitle.setText("Authentication History");
            tvHome.setTextColor(getResources().getColor(R.color.golden));
            ivHome.setImageResource(R.drawable.aa_home_color);
            tvPin.setTextColor(getResources().getColor(R.color.white));
            ivPin.setImageResource(R.drawable.aa_pin_white);

            ft = fm.beginTransaction();
            ft.replace(R.id.layout, history);
        } else if (index == 1) {
            selectedTab = 1;
            tvTitle.setText("Contoso Authentication");
            tvHome.setTextColor(getResources().getColor(R.color.white));
            ivHome.setImageResource(R.drawable.aa_home_white);
            tvPin.setTextColor(getResources().getColor(R.color.golden));
            ivPin.setImageResource(R.drawable.aa_pin_color);

            ft = fm.beginTransaction();
            // The tag lets onActivityResult find this fragment again with findFragmentByTag.
            ft.replace(R.id.layout, pin, "PinFragment");
        } else if (index == 3) {
            tvTitle.setText("Contoso Authentication");
            tvHome.setTextColor(getResources().getColor(R.color.white));
            ivHome.setImageResource(R.drawable.aa_home_white);
            tvPin.setTextColor(getResources().getColor(R.color.white));
            ivPin.setImageResource(R.drawable.aa_pin_white);

            ft = fm.beginTransaction();
            ft.replace(R.id.layout, push);
        } else {
            return;
        }
        ft.commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Only a scan that returned RESULT_OK sets the flag. The tab switch waits for onResume, so
        // the fragment transaction is committed once the activity is resumed rather than while it
        // may still be stopped.
        if (requestCode == 5656) {
            if (resultCode == Activity.RESULT_OK) {
                shouldChangeTab = true;
            }
        } else if (requestCode == 10101) {
            // Results for request code 10101 go to the PIN fragment if it is currently attached
            // under its tag: start() on success, onBack() otherwise. If the PIN tab isn't showing,
            // the lookup finds nothing and the result is dropped.
            PinFragment pinFragment = (PinFragment) fm.findFragmentByTag("PinFragment");
            if (resultCode == Activity.RESULT_OK) {
                if (pinFragment != null) {
                    pinFragment.start();
                }
            } else {
                if (pinFragment != null) {
                    pinFragment.onBack();
                }
            }

        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears the flag first so a later resume doesn't switch again, then locks the tabs and
        // shows the push view.
        if (shouldChangeTab) {
            shouldChangeTab = false;
            isAllowedToChangeTab = false;
            changeTab(3);
        }
    }
}
