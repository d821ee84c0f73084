/*
 * Applies results of background work on the UI thread, using loosely typed fields whose meaning
 * depends on kind. Kind 0 completes a successful login: it publishes the engine in
 * TunnelService.engine, stores the login result, shows the logged-in view and saves the server in
 * public-config. Any other kind handles a failed wallet request for a RefreshController. The
 * parameter names fit kind 0 only.
 */
package app.tunnel;

import android.content.Context;
import android.widget.Button;
import android.widget.TextView;

import java.io.Serializable;

import mobile.Engine;

import net.h76.client.MainActivity;
import net.h76.client.TunnelService;

import org.json.JSONObject;

public final class UiUpdateTask implements Runnable {
    public final int kind;
    public final Object activity;
    public final Serializable error;
    public final Object engine;
    public final Object plan;
    public final Object text;
    public final Object view;

    /**
     * For kind 1, as PurchaseTask calls it, the order is: controller, refresh button, order
     * button, buy button, status view, exception.
     */
    public UiUpdateTask(Object activity, Object engine, Object result, Object info, Object server, Serializable error, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.engine = engine;
        this.plan = result;
        this.text = info;
        this.view = server;
        this.error = error;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                MainActivity act = (MainActivity) activity;
                Engine readyEngine = (Engine) engine;
                JSONObject result = (JSONObject) plan;
                String userName = (String) text;
                String server = (String) view;
                // For kind 0 the error slot carries a String, which is added to the login message.
                String rememberMode = (String) error;
                if (act.isDestroyed()) {
                    return;
                }
                TunnelService.engine = readyEngine;
                act.loginInfo = result;
                act.vpnAllowed = true;
                act.setLoggedInView(true);
                act.userLabel.setText(userName + " \u00b7 " + Localizer.translateKey(act, "选择出口 IP"));
                act.getSharedPreferences("public-config", Context.MODE_PRIVATE).edit().putString("server", server).apply();
                TunnelService.statusMessage = "登录成功" + rememberMode;
                return;
            default:
                // Wallet request failed: re-enable the buttons, show the error and retry in 10 s.
                RefreshController state = (RefreshController) activity;
                // Dropped once the dialog is closed or the activity is gone, so no retry is
                // scheduled after that.
                if (state.closed || state.activity.isDestroyed()) {
                    return;
                }
                state.busy = false;
                Button refresh = (Button) engine;
                refresh.setEnabled(true);
                Button order = (Button) plan;
                // The order button stays disabled while an order is pending or when no top-up
                // amounts are loaded.
                order.setEnabled((!state.hasPendingOrder) && state.topupAmounts.length() > 0);
                Button purchase = (Button) text;
                purchase.setEnabled(state.plans.length() > 0);
                String message = Localizer.translate(state.activity, ((Exception) error).getMessage());
                TextView status = (TextView) view;
                status.setText(message);
                // removeCallbacks comes first so only one retry is queued; the controller itself
                // is posted as the Runnable.
                state.activity.mainHandler.removeCallbacks(state);
                state.activity.mainHandler.postDelayed(state, 10000L);
        }
    }
}
