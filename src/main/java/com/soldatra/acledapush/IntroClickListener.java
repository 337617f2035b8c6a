/*
 * Each intro button gets one shared View.OnClickListener, kept as a static constant. Each constant
 * is a method reference that passes the tapped View to a method on a page class, or, for the
 * overlay, to RegisterActivity. A ClassName::method reference captures no instance, so the same
 * listener object can be set on views of any page instance and holds no activity or fragment.
 */
package com.soldatra.acledapush;

import android.view.View;

import com.soldatra.acledapush.fragments.Intro1;
import com.soldatra.acledapush.fragments.Intro2;
import com.soldatra.acledapush.fragments.Intro3;
import com.soldatra.acledapush.fragments.Intro4;
import com.soldatra.acledapush.fragments.Intro5;
import com.soldatra.acledapush.fragments.Intro6;

/**
 * The intro's click listeners: each page's Skip and Next buttons, and the intro overlay, which
 * takes taps so that they don't reach the registration form below it.
 */
public class IntroClickListener {
    /**
     * Setting any click listener makes a view clickable, and that is what lets the overlay consume
     * the touch. RegisterActivity.onNoopClick decides what, if anything, then happens.
     */
    public static final View.OnClickListener noopAction = RegisterActivity::onNoopClick;

    /**
     * The Skip and Next pairs follow page order 1 to 6. Adding a page means adding its own pair
     * here, and the target methods must accept a single View.
     */
    public static final View.OnClickListener intro1Skip = Intro1::onSkipClick;
    public static final View.OnClickListener intro1Next = Intro1::onNextClick;
    public static final View.OnClickListener intro2Skip = Intro2::onSkipClick;
    public static final View.OnClickListener intro2Next = Intro2::onNextClick;
    public static final View.OnClickListener intro3Skip = Intro3::onSkipClick;
    public static final View.OnClickListener intro3Next = Intro3::onNextClick;
    public static final View.OnClickListener intro4Skip = Intro4::onSkipClick;
    public static final View.OnClickListener intro4Next = Intro4::onNextClick;
    public static final View.OnClickListener intro5Skip = Intro5::onSkipClick;
    public static final View.OnClickListener intro5Next = Intro5::onNextClick;
    public static final View.OnClickListener intro6Skip = Intro6::onSkipClick;
    public static final View.OnClickListener intro6Next = Intro6::onNextClick;
}
