/*
 * Ends a release check on the UI thread: it clears the running flag, then shows or hides the
 * update button unless the activity is destroyed.
 */
package app.tunnel;

import android.view.View;

import net.h76.client.MainActivity;

public final class VisibilityUpdater implements Runnable {
    public final MainActivity activity; public final boolean visible;
    public VisibilityUpdater(MainActivity owner,boolean value) {
        activity=owner; visible=value;
    }

    @Override
    public final void run() {
        activity.releaseCheckRunning=false;
        if(!activity.isDestroyed()) activity.updateButton.setVisibility(visible?View.VISIBLE:View.GONE);
    }
}
