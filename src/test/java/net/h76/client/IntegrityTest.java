/*
 * Checks that an unsigned build, run without AppTest's shadow, cannot log in. The login click and
 * the worker run leave no engine, keep the login panel and give a status naming signingInfo. The
 * first status tick after the screen resumes then finishes the activity.
 */
package net.h76.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The build under test is unsigned, and nothing but AppTest's test-only shadow passes its integrity check. */
@RunWith(RobolectricTestRunner.class)
public class IntegrityTest {
    @Test
    public void anUnsignedBuildCannotLogInAndItsFirstTickClosesTheScreen() throws Exception {
        // Clears the static engine that earlier tests may have set, so the null check below
        // reflects only this login.
        TunnelService.engine = null;
        // Only create() runs here, so the screen is not started or resumed and no status tick can
        // close it before the login is checked.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity activity = screen.get();
        activity.accountInput.setText("demo");
        activity.passwordInput.setText("demo-pass");
        activity.loginButton.performClick();
        // Waiting on an empty task queued behind the login lets the worker finish it; idling the
        // main looper then runs whatever the worker posted.
        activity.workExecutor.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(TunnelService.engine);
        assertEquals(View.VISIBLE, activity.loginPanel.getVisibility());
        // Only part of the failure text is matched, so the rest of the message can change without
        // breaking the test.
        assertTrue(TunnelService.statusMessage.contains("signingInfo"));

        screen.start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
