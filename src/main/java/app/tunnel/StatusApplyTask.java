/*
 * Applies a finished login check on the UI thread. It fills the exit list with exitId preselected,
 * shows the stats and stamps lastStatsTime, which makes the activity tick wait at least two
 * seconds before its own account refresh. It then picks the status message and may start a
 * connection.
 */
package app.tunnel;

import android.content.Intent;
import android.net.VpnService;
import android.os.SystemClock;

import net.h76.client.MainActivity;
import net.h76.client.TunnelService;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StatusApplyTask implements Runnable {
    public final MainActivity activity;
    public final boolean autoConnect;
    public final long exitId;
    public final JSONArray proxies;
    public final JSONObject stats;
    public final String suffix;

    public StatusApplyTask(MainActivity activity, JSONArray proxies, long exitId, JSONObject stats, String suffix, boolean autoConnect) {
        this.activity = activity;
        this.proxies = proxies;
        this.exitId = exitId;
        this.stats = stats;
        this.suffix = suffix;
        this.autoConnect = autoConnect;
    }

    @Override
    public void run() {
        MainActivity act = activity;
        if (act.isDestroyed()) {
            return;
        }
        act.busy = false;
        act.populateExitIps(proxies, exitId);
        act.updateTrafficStats(stats);
        act.lastStatsTime = SystemClock.elapsedRealtime();
        // A non-empty service_error replaces the usual prompt, and suffix is added only to the
        // prompt.
        TunnelService.statusMessage = stats.optString("service_error", "").isEmpty() ? "请选择出口 IP，然后点击连接" + suffix : stats.optString("service_error");
        act.updateButtons();
        // Auto-connect needs a selected exit and a connect button that the previous updateButtons
        // call left enabled.
        if (autoConnect && act.getSelectedExitId() > 0 && act.connectButton.isEnabled()) {
            act.connecting = true;
            act.updateButtons();
            // Same permission flow as a manual connect.
            Intent vpnIntent = VpnService.prepare(act);
            if (vpnIntent != null) {
                act.startActivityForResult(vpnIntent, MainActivity.REQUEST_VPN);
            } else {
                act.startTunnel();
            }
        }
    }
}
