/*
 * Sixth intro page: inflates intro_6, colours one phrase of the step text and wires its skip and
 * next areas to listeners held on IntroClickListener. Its static onNextClick forwards to
 * RegisterActivity.changeTab(7), and onSkipClick forwards to RegisterActivity.skip, each through a
 * private helper.
 */
package com.soldatra.acledapush.fragments;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.soldatra.acledapush.IntroClickListener;
import com.soldatra.acledapush.R;
import com.soldatra.acledapush.RegisterActivity;

@SuppressLint("ValidFragment")
public class Intro6 extends Fragment {


    private CardView btnSkip, btnNext;

    public static void onSkipClick(View view) {
        skipClick(view);
    }

    public static void onNextClick(View view) {
        nextClick(view);
    }

    private static void skipClick(View view) {
        RegisterActivity.skip();
    }

    private static void nextClick(View view) {
        RegisterActivity.changeTab(7);
    }

    /**
     * The framework recreates fragments through a public no-argument constructor, so this
     * constructor must stay public and take no arguments.
     */
    public Intro6() {
// Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.intro_6, container, false);
        btnSkip = view.findViewById(R.id.llSkip);
        btnNext = view.findViewById(R.id.llNext);

        btnSkip.setOnClickListener(IntroClickListener.intro6Skip);
        btnNext.setOnClickListener(IntroClickListener.intro6Next);

        TextView tvMsg;
        tvMsg = view.findViewById(R.id.tvMSg);
        String str1 = "Step 6: User can Approve or Deny push request for login or transactions.";
        SpannableString ss1 = new SpannableString(str1);
        int color = Color.rgb(203, 160, 45);
        ForegroundColorSpan fcs1 = new ForegroundColorSpan(color);
        // Offsets 17 to 32, end exclusive, cover exactly "Approve or Deny". Editing str1 means
        // recounting them, and an end past the string length makes setSpan throw.
        ss1.setSpan(fcs1, 17, 32, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvMsg.setText(ss1);

        return view;
    }
}
