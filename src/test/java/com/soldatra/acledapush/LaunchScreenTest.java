/*
 * Finds the launcher through the package manager's launch intent rather than by naming a class,
 * then builds, starts and shows that activity. The test asserts it is the login screen, with user
 * and PIN fields and the face option hidden. Native graphics mode lets drawing the decor view
 * produce real pixels for the saved image.
 */
package com.soldatra.acledapush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * Starts the launcher activity that the manifest declares, as a device starts it, and saves a
 * picture of its screen to target/launch-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchScreenTest {

    @Test
    public void launcherShowsTheLoginScreen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // asSubclass throws a ClassCastException if the declared launcher class isn't an Activity.
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // visible() attaches the window so the decor view gets laid out. createBitmap below
        // rejects a width or height of 0.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().visible().get();
        ShadowLooper.idleMainLooper();
        assertEquals(NewLoginActivity.class, activity.getClass());
        assertNotNull(activity.findViewById(R.id.etUser));
        assertNotNull(activity.findViewById(R.id.etPassword));
        assertEquals(View.GONE, activity.findViewById(R.id.llFace).getVisibility());

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative, so the file goes into a target folder under the working directory,
        // and that folder must already exist. PNG is lossless, so the quality value of 100 is
        // ignored.
        try (FileOutputStream out = new FileOutputStream("target/launch-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
