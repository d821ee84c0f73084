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
        MainActivity owner=activity;
        // The flag is cleared even when the activity is destroyed.
        owner.releaseCheckRunning=false;
        if(!owner.isDestroyed()) owner.updateButton.setVisibility(visible?View.VISIBLE:View.GONE);
    }
}
