package app.tunnel;

import android.content.DialogInterface;

import org.json.JSONObject;

/**
 * Dialog button that starts wallet request mode 2 with the confirmed plan data.
 */
public final class ConfirmClickListener implements DialogInterface.OnClickListener {
    public final RefreshController state;
    public final JSONObject data;

    public ConfirmClickListener(RefreshController state, JSONObject data) {
        this.state = state;
        this.data = data;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        state.startRequest(2, 0L, data);
    }
}
