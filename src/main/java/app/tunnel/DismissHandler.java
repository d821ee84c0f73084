package app.tunnel;

import android.content.DialogInterface;

import net.h76.client.MainActivity;

public final class DismissHandler implements DialogInterface.OnDismissListener {
    public final MainActivity activity;
    public final RefreshController controller;
    public DismissHandler(MainActivity owner,RefreshController job) {
        activity=owner; controller=job;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        // Sets closed and removes any queued run of the controller from the main handler.
        controller.closed=true;
        activity.mainHandler.removeCallbacks(controller);
    }
}
