// Stand-in for the code-scanner library (com.budiyev.android:code-scanner), which no registry here
// serves: only the members that NewScanActivity and its layout use. See README.md.
package com.budiyev.android.codescanner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * Shows the camera preview that CodeScanner starts.
 */
public class CodeScannerView extends SurfaceView {
    private static final float FRAME_SIZE = 0.75f;

    public CodeScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The scan frame's size relative to the view's width.
     */
    public float getFrameSize() {
        return FRAME_SIZE;
    }
}
