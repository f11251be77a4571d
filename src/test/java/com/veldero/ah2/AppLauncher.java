package com.veldero.ah2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.veldero.stub.TestServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's part of starting the app (README: "Start the app"): starts the stand-in server, starts the
 * launcher activity Splash, lets the app run, follows each screen it starts next and writes a PNG of
 * each screen it reaches to target/. Not a test: surefire runs it only when named with -Dtest=AppLauncher.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void run() throws Exception {
        TestServer.start();
        Activity screen = Robolectric.buildActivity(Splash.class).setup().get();
        for (int n = 1; screen != null && n <= 10; n++) {
            Intent next = null;
            for (int i = 0; i < 50 && next == null; i++) { // up to 5 s for the screen to load and move on
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
                next = shadowOf(screen).getNextStartedActivity();
            }
            File png = new File("target", n + "-" + screen.getClass().getSimpleName() + ".png");
            snapshot(screen.getWindow().getDecorView(), png);
            System.out.println("Screen " + n + ": " + screen.getClass().getName() + " -> " + png
                    + ", last message: " + ShadowToast.getTextOfLatestToast());
            screen = next == null ? null
                    : Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                            .setup().get();
        }
    }

    private static void snapshot(View root, File png) throws Exception {
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
