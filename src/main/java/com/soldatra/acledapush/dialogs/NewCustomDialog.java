/*
 * Builds a non-cancelable, horizontally centred alert from the aa_custom_dialog layout, with an
 * icon, an optional title, an optional message and a single button area. All setup happens in the
 * constructor, so a caller only constructs the dialog and then calls show().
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.soldatra.acledapush.R;

public class NewCustomDialog extends Dialog {

    public static boolean isFinishActivity=false;


    public NewCustomDialog(@NonNull Activity context, String type, String title, String msg, View.OnClickListener actionButton) {
        super(context);
        // The window attributes and the transparent background are set before the content, so the
        // inflated layout's own shape is what appears, with no default dialog frame around it.
        WindowManager.LayoutParams wmlp = getWindow().getAttributes();
        wmlp.gravity = Gravity.CENTER_HORIZONTAL;
        getWindow().setAttributes(wmlp);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setTitle(null);
        // With cancelling disabled a back press cannot close the dialog, so the llBtn listener is
        // the only way out.
        setCancelable(false);
        setOnCancelListener(null);

        LayoutInflater inflater=LayoutInflater.from(context);
        View dialogView=inflater.inflate(R.layout.aa_custom_dialog,null);
        ImageView ivImg = dialogView.findViewById(R.id.ivImg);
        TextView  tvTitle= dialogView.findViewById(R.id.tvTitle);
        TextView  tvMsg= dialogView.findViewById(R.id.tvMsg);
        LinearLayout  llbtn= dialogView.findViewById(R.id.llBtn);

        // type must not be null because equals is called on it; any value other than "success" or
        // "error" keeps whatever image the layout declares.
        if(type.equals("success"))
        {
            ivImg.setImageResource(R.drawable.aa_success);
        }else if(type.equals("error"))
        {
       ivImg.setImageResource(R.drawable.aa_error);
        }
        // A null title and an empty title are treated alike: the view is set to GONE so it takes
        // no space.
        if(title!=null && !title.equals(""))
        {
            tvTitle.setVisibility(View.VISIBLE);
            tvTitle.setText(title);
        }
        else
        {
            tvTitle.setVisibility(View.GONE);
        }
        if(msg!=null && !msg.equals(""))
        {
            tvMsg.setVisibility(View.VISIBLE);
            tvMsg.setText(msg);
        }else
        {
            tvMsg.setVisibility(View.GONE);
        }
        // A caller-supplied listener replaces the default dismiss, so that listener must dismiss
        // the dialog itself.
        if(actionButton==null)
        {
            llbtn.setOnClickListener(v -> dismiss());
        }else
        {
        llbtn.setOnClickListener(actionButton);
        }
        setContentView(dialogView);
    }
}
