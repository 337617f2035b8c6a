package com.soldatra.acledapush;

import android.view.View;

import com.soldatra.acledapush.fragments.Intro1;
import com.soldatra.acledapush.fragments.Intro2;
import com.soldatra.acledapush.fragments.Intro3;
import com.soldatra.acledapush.fragments.Intro4;
import com.soldatra.acledapush.fragments.Intro5;
import com.soldatra.acledapush.fragments.Intro6;

/**
 * The intro's click listeners. Intro1, Intro2, Intro5 and Intro6 give A to Skip and B to Next;
 * Intro3 and Intro4 give B to Skip and A to Next.
 */
public class IntroClickListener {
    public static final View.OnClickListener registerAction = RegisterActivity::onNoopClick;

    public static final View.OnClickListener intro1ActionA = Intro1::skipClick2;
    public static final View.OnClickListener intro1ActionB = Intro1::nextClick2;
    public static final View.OnClickListener intro2ActionA = Intro2::skipClick2;
    public static final View.OnClickListener intro2ActionB = Intro2::nextClick2;
    public static final View.OnClickListener intro3ActionA = Intro3::nextClick2;
    public static final View.OnClickListener intro3ActionB = Intro3::skipClick2;
    public static final View.OnClickListener intro4ActionA = Intro4::nextClick2;
    public static final View.OnClickListener intro4ActionB = Intro4::skipClick2;
    public static final View.OnClickListener intro5ActionA = Intro5::skipClick2;
    public static final View.OnClickListener intro5ActionB = Intro5::nextClick2;
    public static final View.OnClickListener intro6ActionA = Intro6::skipClick2;
    public static final View.OnClickListener intro6ActionB = Intro6::nextClick2;
}
