package app.tunnel;

import android.content.DialogInterface;

import org.json.JSONObject;

/**
 * Dialog button that starts wallet request mode 2 with the confirmed plan.
 */
public final class ConfirmClickListener implements DialogInterface.OnClickListener {
    public final RefreshController state;
    public final JSONObject plan;

    public ConfirmClickListener(RefreshController state, JSONObject plan) {
        this.state = state;
        this.plan = plan;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        state.startRequest(2, 0L, plan);
    }
}
