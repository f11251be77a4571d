/*
 * Checks that the splash screen, started with a user id already in the UserSession singleton,
 * moves on to BookShelfActivity and passes that id along as a string extra named userId.
 */
package com.veldero.ah2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.veldero.reader.model.UserSession;
import com.veldero.reader.ui.action.BookShelfActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    @Test
    public void splashHandsOnToTheShelfWithTheUserId() throws Exception {
        UserSession.getInstance().setUserId(71125L);
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();

        // SplashLoadTask sleeps 100 ms on a worker thread, then posts onPostExecute to the main looper.
        Intent next = null;
        // Polls at most 100 rounds of 20 ms, about two seconds, idling the main looper each round
        // so the posted result runs; it stops as soon as an intent appears.
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(splash).getNextStartedActivity();
        }

        assertNotNull("Splash started nothing", next);
        assertEquals(BookShelfActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("71125", next.getStringExtra("userId"));
    }
}
