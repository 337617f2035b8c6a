/*
 * Checks the QR path from the dashboard. showToCamera drives the scan screen's camera with
 * generated preview frames that draw a QR code. The app's answer is read from dialogs, from the
 * scan screen's result and from the pending push table. A code that is not valid, or one issued
 * for another user, is refused with a dialog. A code for the signed-in user stores the push and
 * finishes the scan screen with RESULT_OK. Once that result is handed back, the dashboard shows
 * the push and can approve it.
 */
package com.soldatra.acledapush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.widget.TextView;

import com.budiyev.android.codescanner.CodeScanner;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.soldatra.acledapush.db.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ScanTest extends AppTest {

    /**
     * Plays the camera: preview frames (NV21) that show the QR code of the given text, turned a
     * quarter more each frame, as a hand would, until the scanner takes one. The decoder misses
     * the odd clean frame, so a single frame would make the test fail now and then.
     */
    private static void showToCamera(NewScanActivity scan, String text) throws Exception {
        // Reads CodeScanner's private camera field by reflection, so the callback runs on the
        // exact Camera the scanner opened.
        Field field = CodeScanner.class.getDeclaredField("camera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(scan.mCodeScanner);
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The code is drawn as a square as large as the shorter side, in the frame's top-left
        // corner.
        int side = Math.min(size.width, size.height);
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        // The loop also ends as soon as isPreviewing turns false, so no frame is sent to a stopped
        // preview.
        for (int turns = 0; turns < 4 && shadowOf(camera).isPreviewing(); turns++) {
            // An NV21 frame holds width*height luma bytes followed by half as many chroma bytes.
            // For 640x480 that is 307200 + 153600 = 460800. Chroma is filled with 128, neutral,
            // and luma with 255, white.
            byte[] frame = new byte[size.width * size.height * 3 / 2];
            Arrays.fill(frame, (byte) 128);
            Arrays.fill(frame, 0, size.width * size.height, (byte) 255);
            for (int y = 0; y < side; y++) {
                for (int x = 0; x < side; x++) {
                    // Dark modules get luma 0; rows are indexed by the full frame width, not by
                    // side.
                    frame[y * size.width + x] = (byte) (qr.get(x, y) ? 0 : 255);
                }
            }
            shadowOf(camera).invokePreviewCallback(frame);
            qr.rotate90();
        }
        // Idles the main looper so the scan result is handled before the dialog or finish state is
        // read.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void scannedQrForThisUserOpensItsPushScreen() throws Exception {
        registerWithServer("DEMO01", "1234");
        // Camera permission is granted before the scan screen starts, so it opens the camera
        // without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<NewDashboardActivity> controller = Robolectric.buildActivity(NewDashboardActivity.class,
                new Intent(context, NewDashboardActivity.class).putExtra("userId", "DEMO01")).setup();
        NewDashboardActivity dashboard = controller.get();
        click(dashboard, R.id.ivScan);
        // Keeps the intent the dashboard started so the scan's result can later be sent back
        // against it.
        Intent scanIntent = shadowOf(dashboard).peekNextStartedActivityForResult().intent;
        NewScanActivity scan = next(dashboard, NewScanActivity.class);

        showToCamera(scan, "not a code of the bank");
        assertEquals("Invalid QR. Please scan again.", dialogText());
        clickDialog(R.id.llBtn);
        registerWithServer("DEMO02", "1234");
        // A code valid for DEMO02 is refused because the dashboard belongs to DEMO01.
        showToCamera(scan, server.qr(server.issue("DEMO02", "L", null, "Phnom Penh", "198.51.100.7")));
        assertEquals("This is not valid QR for user : DEMO01", dialogText());
        clickDialog(R.id.llBtn);

        Map<String, String> data = server.issue("DEMO01", "T", "Pay 20 USD", "Siem Reap", "198.51.100.9");
        showToCamera(scan, server.qr(data));
        assertTrue(scan.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        assertEquals(1, new DatabaseHelper(context).getpushByuseridforTransaction("DEMO01", context).size());

        // The result is delivered between pause and resume, as when returning from the scan
        // screen. Idling afterwards lets the dashboard show the stored push.
        controller.pause();
        shadowOf(dashboard).receiveResult(scanIntent, Activity.RESULT_OK, new Intent());
        controller.resume();
        ShadowLooper.idleMainLooper();
        assertEquals("Pay 20 USD", ((TextView) dashboard.findViewById(R.id.tvMsg)).getText().toString());
        assertEquals("Siem Reap", ((TextView) dashboard.findViewById(R.id.tvLocation)).getText().toString());
        click(dashboard, R.id.llYes);
        assertEquals("You have approved your request.", dialogText());
    }
}
