// Stand-in for the code-scanner library (com.budiyev.android:code-scanner), which no registry here
// serves: only the members that NewScanActivity and its layout use. See README.md.
package com.budiyev.android.codescanner;

import android.content.Context;
import android.hardware.Camera;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * Opens the camera, decodes its preview frames (NV21) as QR codes with zxing and hands the first
 * code found to the decode callback; the preview then stops until startPreview is called again.
 */
public class CodeScanner {
    private final CodeScannerView view;
    private DecodeCallback decodeCallback;
    private Camera camera;

    public CodeScanner(Context context, CodeScannerView view) {
        this.view = view;
    }

    public void setDecodeCallback(DecodeCallback decodeCallback) {
        this.decodeCallback = decodeCallback;
    }

    public void startPreview() {
        try {
            if (camera == null) {
                camera = Camera.open();
                camera.setPreviewDisplay(view.getHolder());
            }
            camera.setPreviewCallback((data, cam) -> decode(data, cam.getParameters().getPreviewSize()));
            camera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void decode(byte[] data, Camera.Size size) {
        try {
            Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false))));
            camera.setPreviewCallback(null);
            camera.stopPreview();
            if (decodeCallback != null) {
                decodeCallback.onDecoded(result);
            }
        } catch (ReaderException e) {
            // no QR code in this frame: wait for the next one
        }
    }

    public void releaseResources() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
