/*
 * Checks the release check, which runs on a thread named release-check and is answered by a local
 * ReleaseServer. An answer with android_version 1.10.0 shows the update button, which opens the
 * downloads page. The other answers tried here, and no server at all, keep the button hidden. A
 * pause and resume within a minute of a check asks nothing, while one after 61 seconds asks again.
 */
package net.h76.client;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import standin.ReleaseServer;

public class UpdateTest extends AppTest {
    private static void awaitReleaseCheck() throws Exception {
        // The check runs on its own thread, found by name and joined for up to ten seconds, so its
        // result is posted before the main looper is idled.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("release-check")) {
                thread.join(10_000);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aNewerReleaseShowsTheUpdateButtonThatOpensTheDownloadsPage() throws Exception {
        try (ReleaseServer server = new ReleaseServer("{\"android_version\": \"1.10.0\", \"version\": \"1.0.0\"}")) {
            MainActivity activity = launch();
            awaitReleaseCheck();
            assertEquals(View.VISIBLE, activity.updateButton.getVisibility());
            activity.updateButton.performClick();
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals("https://www.vendor.example/#downloads", opened.getDataString());
        }
    }

    @Test
    public void anyOtherAnswerKeepsItHiddenAndResumesAskAtMostOnceAMinute() throws Exception {
        // None of these answers shows the button: two carry only version, one carries
        // android_version 1.8, and one is not JSON.
        for (String release : new String[] {"{\"version\": \"1.7.0\"}", "{\"version\": \"1.6.9\"}",
                "{\"android_version\": \"1.8\"}", "not json"}) {
            try (ReleaseServer server = new ReleaseServer(release)) {
                MainActivity activity = launch();
                awaitReleaseCheck();
                assertEquals(release, View.GONE, activity.updateButton.getVisibility());
            }
        }
        // With no server running the request fails, and the button stays hidden.
        MainActivity offline = launch();
        awaitReleaseCheck();
        assertEquals(View.GONE, offline.updateButton.getVisibility());

        try (ReleaseServer server = new ReleaseServer("{\"version\": \"1.7.0\"}")) {
            ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
            awaitReleaseCheck();
            // A pause and resume right after the first check sends no request, so the server
            // counts only one.
            screen.pause().resume();
            awaitReleaseCheck();
            assertEquals(1, server.requests.get());
            // Moving the main looper's clock 61 seconds ahead lets the next resume ask again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
            screen.pause().resume();
            awaitReleaseCheck();
            assertEquals(2, server.requests.get());
        }
    }
}
