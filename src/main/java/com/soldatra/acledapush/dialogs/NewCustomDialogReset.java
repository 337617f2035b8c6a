/*
 * Offers a choice between a mail action and a mobile action from the aa_custom_dialog_reset
 * layout, and hands each tap to a caller-supplied listener. The window is styled like the sibling
 * dialogs: centred horizontally with a transparent background.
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
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.soldatra.acledapush.R;

public class NewCustomDialogReset extends Dialog {

    public static boolean isFinishActivity=false;


    public NewCustomDialogReset(@NonNull Activity context, View.OnClickListener mailAction, View.OnClickListener mobileAction) {
        super(context);
        WindowManager.LayoutParams wmlp = getWindow().getAttributes();
        wmlp.gravity = Gravity.CENTER_HORIZONTAL;
        getWindow().setAttributes(wmlp);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setTitle(null);
        // Unlike the sibling dialogs, this one never calls setCancelable(false), so the Dialog
        // default applies and a back press can close it.
        setOnCancelListener(null);

        LayoutInflater inflater=LayoutInflater.from(context);
        View dialogView=inflater.inflate(R.layout.aa_custom_dialog_reset,null);
        // Neither listener dismisses the dialog.
        LinearLayout llMail = dialogView.findViewById(R.id.llMail);
        LinearLayout llMobile = dialogView.findViewById(R.id.llMobile);
        // Passing null for either listener leaves that area without a click action.
        llMail.setOnClickListener(mailAction);
        llMobile.setOnClickListener(mobileAction);
        setContentView(dialogView);
    }
}
