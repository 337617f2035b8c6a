/*
 * Shows a non-cancelable yes/no confirmation from the aa_custom_dialog_logout layout. The no area
 * always dismisses. The yes area runs the caller's listener, which must do the dismissing itself,
 * as HistoryFragment.logout does.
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

public class NewCustomDialogLogout extends Dialog {

    public static boolean isFinishActivity=false;

    public NewCustomDialogLogout(@NonNull Activity context, View.OnClickListener actionButton) {
        super(context);
        WindowManager.LayoutParams wmlp = getWindow().getAttributes();
        wmlp.gravity = Gravity.CENTER_HORIZONTAL;
        getWindow().setAttributes(wmlp);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setTitle(null);
        setCancelable(false);
        setOnCancelListener(null);

        LayoutInflater inflater=LayoutInflater.from(context);
        View dialogView=inflater.inflate(R.layout.aa_custom_dialog_logout,null);
        LinearLayout llNo = dialogView.findViewById(R.id.llNo);
        LinearLayout llYes = dialogView.findViewById(R.id.llYes);
        // actionButton is attached as given; if it calls neither dismiss nor close, the dialog
        // stays on screen after the yes tap.
        llYes.setOnClickListener(actionButton);
        llNo.setOnClickListener(v -> dismiss());

        setContentView(dialogView);
    }

    /**
     * Public wrapper around dismiss for callers that hold this type.
     */
    public void close(){
        dismiss();
    }
}
