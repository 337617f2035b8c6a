/*
 * Sends a click to one of three static RegisterActivity handlers. The action code fixed at
 * construction picks the handler, and the owning activity and the clicked view are passed along.
 */
package com.soldatra.acledapush;

import android.view.View;

/**
 * RegisterActivity's buttons: 0 the country field, 1 back, 2 submit.
 */
public class RegisterClickListener implements View.OnClickListener {
    private final RegisterActivity activity;
    private final int action;

    public RegisterClickListener(RegisterActivity activity, int action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public void onClick(View v) {
        // A code other than 0, 1 or 2 matches no branch, so the click does nothing.
        if (action == 0) {
            RegisterActivity.onCountryFieldClick(activity, v);
        } else if (action == 1) {
            RegisterActivity.onBackClick(activity, v);
        } else if (action == 2) {
            RegisterActivity.onSubmitClick(activity, v);
        }
    }
}
