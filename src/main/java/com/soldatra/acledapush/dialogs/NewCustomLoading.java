/*
 * Shows a blocking overlay built from the aa_custom_dialog_loading layout, with no buttons or
 * listeners. It cannot be cancelled, so it stays until the code holding it calls dismiss. The
 * window is centred horizontally with a transparent background, so only the layout's content is
 * drawn.
 */
package com.soldatra.acledapush.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import com.soldatra.acledapush.R;

public class NewCustomLoading extends Dialog {
    public static boolean isFinishActivity=false;


    public NewCustomLoading(@NonNull Activity context) {
        super(context);
        WindowManager.LayoutParams wmlp = getWindow().getAttributes();
        wmlp.gravity = Gravity.CENTER_HORIZONTAL;
        getWindow().setAttributes(wmlp);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setTitle(null);
        setCancelable(false);
        setOnCancelListener(null);

        LayoutInflater inflater=LayoutInflater.from(context);
        View dialogView=inflater.inflate(R.layout.aa_custom_dialog_loading,null);
        setContentView(dialogView);
    }
}
