/*
 * Shows a settings screen whose switch stands for a saved "isFingerSet" flag, and lets the user
 * change that flag only after passing a system authentication prompt. onCreateView loads the flag
 * into oldChoice and shows it on the switch. A tap on the switch starts localAuthentication. On
 * success start flips oldChoice and writes it back; on error or a rejected attempt onBack resets
 * the switch to oldChoice. frameworkAuthentication does the same through the platform prompt API,
 * and checkAuthType reports which biometric kind the device offers.
 */
package com.soldatra.acledapush.fragments;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.soldatra.acledapush.NewChangePinActivity;
import com.soldatra.acledapush.R;

@SuppressLint("ValidFragment")
public class PinFragment extends Fragment
{
    /**
     * Last saved state of the switch, loaded in onCreateView; start flips it after a successful
     * prompt, and restoreSwitchState puts the switch back to it.
     */
    private boolean oldChoice = false;

    private SharedPreferences share;
    /**
     * Created once in onCreateView and reused by start, so start must not run before the view is
     * created.
     */
    private SharedPreferences.Editor editor;

    private CardView cvFace;
    private LinearLayout llChangePin;
    private Switch idSwitch;
    private ImageView ivFingetImage;
    private TextView tvFingetName;

    /**
     * A Switch toggles itself when tapped, before its click listener runs, so the visible state
     * can differ from oldChoice until the prompt resolves; this puts it back.
     */
    private void restoreSwitchState() {
        idSwitch.setChecked(oldChoice);
    }


    /**
     * The tap never writes the preference itself; only the prompt callbacks decide whether start
     * or onBack runs.
     */
    private void onSwitchClick(View view) {
        localAuthentication();
    }


    private void openChangePin(View view) {
        startActivity(new Intent(getActivity(), NewChangePinActivity.class));
    }

    /**
     * Returns null when there is no secure lock screen or no usable biometric. With a face feature
     * and no enrolled fingerprints it returns "Face". With both present and fingerprints enrolled,
     * the first test is false and the second is true, giving "Finger".
     */
    public String checkAuthType()
    {
        String result = null;
        KeyguardManager km = (KeyguardManager) getActivity().getSystemService(Context.KEYGUARD_SERVICE);
        if (km != null && km.isKeyguardSecure()) {
            FingerprintManager fm = (FingerprintManager) getActivity().getSystemService(Context.FINGERPRINT_SERVICE);
            boolean faceidAvailable = getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_FACE);
            // Face is chosen only when fingerprints cannot be used, because either the service is
            // absent or none are enrolled.
            if (faceidAvailable && (fm == null || !fm.hasEnrolledFingerprints())) {
                result = "Face";
            } else if (fm != null && fm.isHardwareDetected() && fm.hasEnrolledFingerprints()) {
                result = "Finger";
            }
        }
        return result;
    }

    public void localAuthentication() {

        KeyguardManager keyguardManager = (KeyguardManager) getActivity().getSystemService(Context.KEYGUARD_SERVICE);
        // Without a PIN, pattern or password the prompt is not shown; the toast appears and onBack
        // undoes the tap.
        if (keyguardManager != null && keyguardManager.isKeyguardSecure()) {
            // These callbacks run on the main thread, through the executor below.
            final BiometricPrompt.AuthenticationCallback authenticationCallback = new BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                    // Cancelled or dismissed: the switch goes back to the saved choice.
                    super.onAuthenticationError(errorCode, errString);
                    onBack();
                }

                @Override
                public void onAuthenticationFailed() {
                    // A rejected biometric attempt leaves the prompt open for another try; the
                    // switch reverts now, and a later success still toggles through start.
                    super.onAuthenticationFailed();
                    onBack();
                }

                @Override
                public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                    super.onAuthenticationSucceeded(result);
                    // Success is the only path here that changes the saved choice.
                    start();
                }
            };

            // Because DEVICE_CREDENTIAL is allowed, no negative button text is set; the androidx
            // builder rejects one in that case.
            BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                    .setTitle("Please authenticate to access as true owner of this device")
                    .setDescription("Unlock Sample Authentication")
                    .setAllowedAuthenticators(BiometricManager.Authenticators.DEVICE_CREDENTIAL | BiometricManager.Authenticators.BIOMETRIC_WEAK)
                    .build();
            // Passing the fragment ties the prompt to its lifecycle, and the main executor
            // delivers the callbacks on the UI thread.
            BiometricPrompt biometricPrompt = new BiometricPrompt(this, ContextCompat.getMainExecutor(getActivity()), authenticationCallback);
            biometricPrompt.authenticate(promptInfo);
        } else {
            Toast.makeText(getActivity().getApplicationContext(), "No secure lock screen is set up.", Toast.LENGTH_SHORT).show();
            onBack();
        }
    }


    /**
     * Platform-API variant of localAuthentication. From API 29 it uses the framework prompt with
     * device credential allowed. Below that it opens the confirm-credential screen, whose result
     * goes to the hosting activity.
     */
    public void frameworkAuthentication() {
        KeyguardManager keyguardManager = (KeyguardManager) getActivity().getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguardManager != null && keyguardManager.isKeyguardSecure()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                android.hardware.biometrics.BiometricPrompt.Builder   builder = new android.hardware.biometrics.BiometricPrompt.Builder(getActivity())
                        .setTitle("Please authenticate to access as true owner of this device")
                        .setDescription("Unlock Sample Authentication").setDeviceCredentialAllowed(true);

                android.hardware.biometrics.BiometricPrompt biometricPrompt = builder.build();

                // The platform authenticate call takes a cancellation signal; its listener here
                // takes no action.
                android.os.CancellationSignal cancellationSignal = new android.os.CancellationSignal();
                cancellationSignal.setOnCancelListener(new CancellationSignal.OnCancelListener() {
                    @Override
                    public void onCancel() {

                    }
                });

                biometricPrompt.authenticate(cancellationSignal, getActivity().getMainExecutor(),
                        new android.hardware.biometrics.BiometricPrompt.AuthenticationCallback() {
                            @Override
                            public void onAuthenticationError(int errorCode, final CharSequence errString) {
                                super.onAuthenticationError(errorCode, errString);
                                // The main executor already delivers on the UI thread, so
                                // runOnUiThread runs the toast at once.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getActivity().getApplicationContext(),errString ,Toast.LENGTH_SHORT).show();
                                    }
                                });

                                // The switch reverts only when the message matches one of two
                                // phrases. The first check is case-sensitive and the second is on
                                // lowercased text. For example, "Authentication canceled"
                                // lowercases to a match, while other error texts show only the
                                // toast.
                                if (errString.toString().contains("canceled by user") || errString.toString().toLowerCase().contains("authentication canceled")) {
                                    onBack();
                                }
                            }

                            @Override
                            public void onAuthenticationFailed() {
                                super.onAuthenticationFailed();
                                // A rejected attempt only shows a toast; the prompt stays up for a
                                // retry.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getActivity().getApplicationContext(),"Failed to authenticate" ,Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }

                            @Override
                            public void onAuthenticationHelp(int helpCode, final CharSequence helpString) {
                                super.onAuthenticationHelp(helpCode, helpString);
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getActivity().getApplicationContext(),helpString ,Toast.LENGTH_SHORT).show();
                                    }
                                });

                                // The same phrase test as in onAuthenticationError, applied here
                                // to help text.
                                if (helpString.toString().contains("canceled by user") || helpString.toString().toLowerCase().contains("authentication canceled")) {
                                    onBack();
                                }
                            }

                            @Override
                            public void onAuthenticationSucceeded(android.hardware.biometrics.BiometricPrompt.AuthenticationResult result) {
                                super.onAuthenticationSucceeded(result);
                                // Runs on the main executor, so start can safely update the
                                // switch.
                                start();
                            }
                        });
            } else {
                // Before API 29, fall back to the device credential confirmation screen
                Intent authIntent = keyguardManager.createConfirmDeviceCredentialIntent("Please authenticate to access as true owner of this device", "Unlock Sample Authentication");
                if (authIntent != null) {
                    // Started through the activity, so the result arrives in the activity's
                    // onActivityResult under request code 10101, not in this fragment.
                    getActivity().startActivityForResult(authIntent, 10101);
                }
            }
        } else {
            // device not "secured"
            Toast.makeText(getActivity().getApplicationContext(), "No secure lock screen is set up.", Toast.LENGTH_SHORT).show();
            onBack();
        }
    }

    /**
     * The view update runs on the UI thread.
     */
    public void onBack(){
        // Posting through runOnUiThread lets onBack be called from any thread; from a UI-thread
        // caller the restore runs at once.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                restoreSwitchState();
            }
        });

    }

    /**
     * Reads the preference before wiring the switch, so the initial checked state matches the
     * saved choice. share and editor must be set here before start can use them.
     */
    @Override
    public View onCreateView(@NonNull  LayoutInflater inflater, @Nullable  ViewGroup container, @Nullable  Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.aa_fragment_pin, container, false);

        share = getActivity().getSharedPreferences("SETTING",Context.MODE_PRIVATE);
        editor = share.edit();
        // Defaults to false when the key has never been written.
        oldChoice = share.getBoolean("isFingerSet",false);

        cvFace = root.findViewById(R.id.cvFace);
        llChangePin = root.findViewById(R.id.llChangePin);
        idSwitch = root.findViewById(R.id.idSwitch);
        ivFingetImage = root.findViewById(R.id.ivFingetImage);
        tvFingetName = root.findViewById(R.id.tvFingetName);

        // setChecked does not fire the OnClickListener, so showing the initial state does not open
        // a prompt.
        idSwitch.setChecked(oldChoice);
        idSwitch.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                onSwitchClick(view);
            }
        });

        llChangePin.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                openChangePin(view);
            }
        });

        return root;
    }


    /**
     * Flips the saved choice and shows it on the switch. For example, with oldChoice false,
     * oldChoice and isFingerSet become true and the switch shows checked. commit writes
     * synchronously before the switch is updated.
     */
    public void start() {
        try {
            if(oldChoice){
                oldChoice = false;
                editor.putBoolean("isFingerSet",false);
                editor.commit();

                idSwitch.setChecked(oldChoice);
            }else{
                oldChoice = true;
                editor.putBoolean("isFingerSet",true);
                editor.commit();

                idSwitch.setChecked(oldChoice);
            }
        } catch (Exception e) {
        }
    }

}
