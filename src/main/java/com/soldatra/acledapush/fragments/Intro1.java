/*
 * First page of the registration intro: shows the step text with one phrase coloured and plays a
 * pop-in animation on the llAnim view. Its skip and next areas get listeners held as static fields
 * on IntroClickListener. The static onNextClick and onSkipClick methods forward through private
 * helpers to RegisterActivity.changeTab(2) and RegisterActivity.skip.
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.soldatra.acledapush.IntroClickListener;
import com.soldatra.acledapush.R;
import com.soldatra.acledapush.RegisterActivity;

@SuppressLint("ValidFragment")
public class Intro1 extends Fragment {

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
        RegisterActivity.changeTab(2);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.intro_1, container, false);
        btnSkip = view.findViewById(R.id.llSkip);
        btnNext = view.findViewById(R.id.llNext);

        // The listeners come from static fields, so each inflation of this page reuses the same
        // listener instances.
        btnSkip.setOnClickListener(IntroClickListener.intro1Skip);
        btnNext.setOnClickListener(IntroClickListener.intro1Next);
        TextView tvMsg;
        tvMsg = view.findViewById(R.id.tvMSg);
        String str1 = "Step 1: To create an account, User needs to input User ID, Email ID and Phone number.";
        SpannableString ss1 = new SpannableString(str1);
        int color = Color.rgb(203, 160, 45);
        ForegroundColorSpan fcs1 = new ForegroundColorSpan(color);
        // Offsets 11 to 28, end exclusive, cover exactly "create an account". Editing str1 means
        // recounting them, and an end past the string length makes setSpan throw.
        ss1.setSpan(fcs1, 11, 28, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvMsg.setText(ss1);

        // Among the intro pages, only this one starts an animation.
        Animation an= AnimationUtils.loadAnimation(getActivity(), R.anim.pop_in);
        view.findViewById(R.id.llAnim).startAnimation(an);
        return view;
    }


}
