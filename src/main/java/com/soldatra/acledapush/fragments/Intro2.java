/*
 * Second intro page: inflates intro_2, colours one phrase of the step text and wires its skip and
 * next areas to listeners held on IntroClickListener. Its static onNextClick forwards to
 * RegisterActivity.changeTab(3), and onSkipClick forwards to RegisterActivity.skip, each through a
 * private helper. Unlike Intro1, it plays no animation.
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
public class Intro2 extends Fragment {

    private CardView btnSkip, btnNext;
    private View view;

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
        RegisterActivity.changeTab(3);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.intro_2, container, false);
        btnSkip = view.findViewById(R.id.llSkip);
        btnNext = view.findViewById(R.id.llNext);

        // The listeners come from static fields, so each inflation of this page reuses the same
        // instances.
        btnSkip.setOnClickListener(IntroClickListener.intro2Skip);
        btnNext.setOnClickListener(IntroClickListener.intro2Next);

        TextView tvMsg;
        tvMsg = view.findViewById(R.id.tvMSg);
        String str1 = "Step 2: Registration code will be auto captured from the message you have received on same mobile phone.";
        SpannableString ss1 = new SpannableString(str1);
        int color = Color.rgb(203, 160, 45);
        ForegroundColorSpan fcs1 = new ForegroundColorSpan(color);
        // Offsets 8 to 25, end exclusive, cover exactly "Registration code". Changing str1
        // requires recounting them, and an end past the text length makes setSpan throw.
        ss1.setSpan(fcs1, 8, 25, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvMsg.setText(ss1);

        return view;
    }
}
