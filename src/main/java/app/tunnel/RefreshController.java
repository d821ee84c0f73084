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

/**
 * Shared state of the account dialog. run() is the periodic refresh that AccountRefresher re-posts
 * after each load.
 */
public final class RefreshController implements Runnable {
    public final MainActivity activity;
    public final Button orderButton;
    public final Button buyButton;
    public final Button payButton;
    public final Engine engine;
    public final String account;
    public final SharedPreferences prefs;
    public final TextView statusView;
    public final TextView balanceView;
    public final TextView addressView;
    public final Button confirmButton;
    public final Spinner planSpinner;
    public final Spinner amountSpinner;
    public final TextView ordersView;
    public final AlertDialog dialog;
    public JSONArray plans = new JSONArray();
    public JSONArray topupAmounts = new JSONArray();
    /**
     * Set while a request is in flight. A new request is dropped, not queued.
     */
    public boolean busy;
    public boolean hasPendingOrder;
    /**
     * Once set, no request or refresh starts again.
     */
    public boolean closed;

    public RefreshController(MainActivity activity, Button orderButton, Button buyButton, Button payButton, Engine engine, String account, SharedPreferences prefs, TextView statusView, TextView balanceView, TextView addressView, Button confirmButton, Spinner planSpinner, Spinner amountSpinner, TextView ordersView, AlertDialog dialog) {
        this.activity = activity;
        this.orderButton = orderButton;
        this.buyButton = buyButton;
        this.payButton = payButton;
        this.engine = engine;
        this.account = account;
        this.prefs = prefs;
        this.statusView = statusView;
        this.balanceView = balanceView;
        this.addressView = addressView;
        this.confirmButton = confirmButton;
        this.planSpinner = planSpinner;
        this.amountSpinner = amountSpinner;
        this.ordersView = ordersView;
        this.dialog = dialog;
    }

    public final void startRequest(int mode, long id, JSONObject request) {
        if (this.busy || this.closed || this.activity.isDestroyed()) {
            return;
        }
        // The three buttons stay disabled while the request runs on the work executor.
        this.busy = true;
        this.orderButton.setEnabled(false);
        this.buyButton.setEnabled(false);
        this.payButton.setEnabled(false);
        this.activity.workExecutor.execute(new PurchaseTask(this, mode, this.engine, id, request, this.account, this.prefs, this.payButton, this.statusView, this.balanceView, this.addressView, this.confirmButton, this.planSpinner, this.amountSpinner, this.orderButton, this.buyButton, this.ordersView));
    }

    @Override
    public final void run() {
        // Stops the refresh cycle once the dialog is dismissed.
        if (this.closed || !this.dialog.isShowing()) {
            return;
        }
        // Mode 0 with id 0 and a null request is the plain account reload.
        this.startRequest(0, 0L, null);
    }
}
