/*
 * Fifth intro page: inflates intro_5, colours one phrase of the step text and wires its skip and
 * next areas to listeners held on IntroClickListener. Its static onNextClick forwards to
 * RegisterActivity.changeTab(6), and onSkipClick forwards to RegisterActivity.skip, each through a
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
public class Intro5 extends Fragment {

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
        RegisterActivity.changeTab(6);
    }

    /**
     * The framework recreates fragments through a public no-argument constructor, so this
     * constructor must stay public and take no arguments.
     */
    public Intro5() {
// Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.intro_5, container, false);
        btnSkip = view.findViewById(R.id.llSkip);
        btnNext = view.findViewById(R.id.llNext);

        btnSkip.setOnClickListener(IntroClickListener.intro5Skip);
        btnNext.setOnClickListener(IntroClickListener.intro5Next);

        TextView tvMsg;
        tvMsg = view.findViewById(R.id.tvMSg);
        String str1 = "Step 5: User receive push for login or transaction as per perform.";
        SpannableString ss1 = new SpannableString(str1);
        int color = Color.rgb(203, 160, 45);
        ForegroundColorSpan fcs1 = new ForegroundColorSpan(color);
        // Offsets 21 to 50, end exclusive, cover exactly "push for login or transaction". Editing
        // str1 means recounting them, and an end past the string length makes setSpan throw.
        ss1.setSpan(fcs1, 21, 50, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvMsg.setText(ss1);

        return view;
    }
}
