/*
 * Coordinates requests from the account dialog. startRequest disables the action buttons and hands
 * the work to the activity's work executor as a PurchaseTask, and run, posted on the main handler,
 * triggers a plain reload. The public mutable fields are state shared with the result side:
 * AccountRefresher clears busy, sets hasPendingOrder, replaces plans and topupAmounts, and then
 * reposts this object. That repost keeps the refresh cycle going while the dialog is showing.
 */
package app.tunnel;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import mobile.Engine;

import net.h76.client.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RefreshController implements Runnable {
    public final MainActivity activity;
    public final Button orderButton;
    public final Button buyButton;
    public final Button refreshButton;
    public final Engine engine;
    public final String serverKey;
    public final SharedPreferences prefs;
    public final TextView balanceView;
    public final TextView addressView;
    public final TextView ordersView;
    public final Button copyButton;
    public final Spinner planSpinner;
    public final Spinner amountSpinner;
    public final TextView statusView;
    public final AlertDialog dialog;
    public JSONArray plans = new JSONArray();
    public JSONArray topupAmounts = new JSONArray();
    /**
     * True from startRequest until a result is applied, so only one request runs at a time.
     */
    public boolean busy;
    public boolean hasPendingOrder;
    /**
     * Checked before each request and before each result is applied; once true, no further work
     * starts.
     */
    public boolean closed;

    public RefreshController(MainActivity activity, Button orderButton, Button buyButton, Button refreshButton, Engine engine, String serverKey, SharedPreferences prefs, TextView balanceView, TextView addressView, TextView ordersView, Button copyButton, Spinner planSpinner, Spinner amountSpinner, TextView statusView, AlertDialog dialog) {
        this.activity = activity;
        this.orderButton = orderButton;
        this.buyButton = buyButton;
        this.refreshButton = refreshButton;
        this.engine = engine;
        this.serverKey = serverKey;
        this.prefs = prefs;
        this.balanceView = balanceView;
        this.addressView = addressView;
        this.ordersView = ordersView;
        this.copyButton = copyButton;
        this.planSpinner = planSpinner;
        this.amountSpinner = amountSpinner;
        this.statusView = statusView;
        this.dialog = dialog;
    }

    public final void startRequest(int mode, long amount, JSONObject plan) {
        // Requests that arrive while one is in flight are dropped, not queued.
        if (this.busy || this.closed || this.activity.isDestroyed()) {
            return;
        }
        this.busy = true;
        this.orderButton.setEnabled(false);
        this.buyButton.setEnabled(false);
        this.refreshButton.setEnabled(false);
        // The task gets this controller and every view so that its result can be applied back to
        // the same dialog.
        this.activity.workExecutor.execute(new PurchaseTask(this, mode, this.engine, amount, plan, this.serverKey, this.prefs, this.refreshButton, this.balanceView, this.addressView, this.ordersView, this.copyButton, this.planSpinner, this.amountSpinner, this.orderButton, this.buyButton, this.statusView));
    }

    @Override
    public final void run() {
        // A dialog that is dismissed without closed being set also stops the cycle here.
        if (this.closed || !this.dialog.isShowing()) {
            return;
        }
        // Mode 0 with amount 0 and a null plan is the plain account reload.
        this.startRequest(0, 0L, null);
    }
}
