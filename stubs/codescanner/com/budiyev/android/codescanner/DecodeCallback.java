// Stand-in for the code-scanner library (com.budiyev.android:code-scanner), which no registry here
// serves: only the members that NewScanActivity and its layout use. See README.md.
package com.budiyev.android.codescanner;

import androidx.annotation.NonNull;

import com.google.zxing.Result;

public interface DecodeCallback {
    void onDecoded(@NonNull Result result);
}
