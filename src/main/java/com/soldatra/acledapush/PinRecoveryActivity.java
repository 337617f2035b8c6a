/*
 * Checks that the phone number or email a user types matches the one stored for that user, then
 * opens ResetRegcodeActivity. The intent extras "isEmail" and "userId" choose the mode and the
 * user. onCreate loads the user from DatabaseHelper and, in phone mode, sets up the field with a
 * watcher that keeps a leading '+'. The next button runs handleNextClick, which checks the format
 * and compares the input with the stored value. A match forwards the same extras and finishes;
 * each failure shows an error dialog and stays on this screen.
 */
package com.soldatra.acledapush;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.soldatra.acledapush.db.DatabaseHelper;
import com.soldatra.acledapush.dialogs.NewCustomDialog;
import com.soldatra.acledapush.model.User;

import java.util.regex.Pattern;

public class PinRecoveryActivity extends AppCompatActivity {

    private String userId;
    private ImageView ivBack;
    private ImageView icon;
    private TextView tvMsg;
    private EditText etEdittext;
    private LinearLayout llNext;
    /**
     * Phone mode unless the launching intent sets "isEmail" to true.
     */
    private boolean isEmail=false;
    /**
     * Loaded once in onCreate; handleNextClick compares input against its phone or email.
     */
    private User user;
    private DatabaseHelper db;


    @Override
    public void attachBaseContext(Context newBase) {
        // Caps density at the device's stable density and forces font scale 1.0, so system display
        // and font size settings do not enlarge this screen; e.g. 560 dpi with a stable 480 gives
        // 480.
        try {
            Configuration configuration = newBase.getResources().getConfiguration();
            int dpi = newBase.getResources().getDisplayMetrics().densityDpi;
            configuration.densityDpi = Math.min(dpi, DisplayMetrics.DENSITY_DEVICE_STABLE);
            configuration.fontScale = 1.0f;
            super.attachBaseContext(newBase.createConfigurationContext(configuration));
        } catch (Exception e) {
            // Fallback pins density to the stable value outright rather than taking the minimum.
            Configuration configuration = newBase.getResources().getConfiguration();
            configuration.densityDpi = DisplayMetrics.DENSITY_DEVICE_STABLE;
            configuration.fontScale = 1.0f;
            super.attachBaseContext(newBase.createConfigurationContext(configuration));
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin_recovery);
        // A missing extra yields false, so the screen opens in phone mode.
        isEmail=getIntent().getBooleanExtra("isEmail",false);
        userId=getIntent().getStringExtra("userId");
        db=new DatabaseHelper(PinRecoveryActivity.this);
        user=db.getUser(PinRecoveryActivity.this,userId);

        ivBack=findViewById(R.id.ivBack);
        icon=findViewById(R.id.image);
        tvMsg=findViewById(R.id.tvMsg);
        etEdittext=findViewById(R.id.etEdittext);
        llNext=findViewById(R.id.llLogin);

        // Email mode keeps the icon, message, hint and input type from the layout.
        if(!isEmail){
            icon.setImageResource(R.drawable.phone_rerset);
            tvMsg.setText("Enter your phone number to recover your PIN");
            etEdittext.setInputType(InputType.TYPE_CLASS_PHONE);
            etEdittext.setHint("Enter your phone number");
            etEdittext.setText("+");

            // keep the leading '+' of the country code in the field
            etEdittext.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                    // Restores "+" when the field becomes empty or holds one non-'+' character,
                    // e.g. deleting the '+' or replacing all text with "5". The setText re-enters
                    // this watcher, but "+" fails the condition, so it stops there.
                    if(s.length()==0 || (s.length()==1 && s.charAt(0)!='+')){
                        etEdittext.setText("+");
                        // Puts the cursor after the restored '+' so typing continues behind it.
                        etEdittext.setSelection(etEdittext.getText().length());
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });
        }

        ivBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                handleBackClick(view);
            }
        });

        llNext.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                handleNextClick(view);
            }
        });

    }

    private void handleBackClick(View view) {
        finish();
    }

    private void handleNextClick(View view) {
        String info=etEdittext.getText().toString().trim();
        if(!isEmail){
            if(info.equals("")){
                NewCustomDialog dialog=new NewCustomDialog(PinRecoveryActivity.this,"error","Please enter mobile number","",null);
                dialog.show();
                return;
            }else if(info.length()<4){
                NewCustomDialog dialog=new NewCustomDialog(PinRecoveryActivity.this,"error","Please enter valid phone number","",null);
                dialog.show();
                return;
            }else if(!info.startsWith("+")){
                NewCustomDialog dialog=new NewCustomDialog(PinRecoveryActivity.this,"error","Please enter valid phone number (start with + and country code)","",null);
                dialog.show();
                return;
            }
            // Exact string comparison with no normalisation, so "+85512 345" does not match a
            // stored "+85512345".
            if(!user.getPhone().equals(info)){
                NewCustomDialog dialog=new NewCustomDialog(PinRecoveryActivity.this,"error","This mobile number is not registered for user : "+userId+". Please use registered phone number.","",null);
                dialog.show();
                return;
            }
            Intent intent=new Intent(PinRecoveryActivity.this,ResetRegcodeActivity.class);
            intent.putExtra("isEmail",false);
            intent.putExtra("userId",userId);
            startActivity(intent);
            // Finishing removes this screen, so going back from the next screen skips it.
            finish();
        }else{
            if(info.equals("")){
                NewCustomDialog dialog=new NewCustomDialog(PinRecoveryActivity.this,"error","Please enter email id","",null);
                dialog.show();
                return;
            }else if(!Pattern.matches("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$",info)) {
                NewCustomDialog dialog=new NewCustomDialog(PinRecoveryActivity.this,"error","Please enter a valid email id","",null);
                dialog.show();
                return;
            }
            if(!user.getEmail().equals(info)){
                NewCustomDialog dialog=new NewCustomDialog(PinRecoveryActivity.this,"error","This email is not registered for user : "+userId+". Please use registered email id.","",null);
                dialog.show();
                return;
            }
            Intent intent=new Intent(PinRecoveryActivity.this,ResetRegcodeActivity.class);
            // Forwards email mode so the next screen uses the same channel.
            intent.putExtra("isEmail",true);
            intent.putExtra("userId",userId);
            startActivity(intent);
            finish();
        }
    }
}
