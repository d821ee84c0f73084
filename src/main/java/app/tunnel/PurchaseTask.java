/*
 * Runs one wallet request on a background thread and posts the outcome to the UI thread. Mode 1
 * creates a top-up order for amount, and mode 2 buys plan. Every mode, 0 included, then reads the
 * payment data and passes it with all the dialog widgets to AccountRefresher. Any exception goes
 * to UiUpdateTask kind 1 instead. The widget fields are only handed on to those UI tasks and are
 * not touched here.
 */
package app.tunnel;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.util.UUID;

import mobile.Engine;

import org.json.JSONObject;

public final class PurchaseTask implements Runnable {
    public final RefreshController state;
    public final int mode;
    public final Engine engine;
    /**
     * Used only in mode 1.
     */
    public final long amount;
    /**
     * Used only in mode 2; it needs long id and price_micro values, or getLong throws and the
     * error path runs.
     */
    public final JSONObject plan;
    public final String serverKey;
    public final SharedPreferences prefs;
    public final Button refreshButton;
    public final TextView balanceView;
    public final TextView addressView;
    public final TextView ordersView;
    public final Button copyButton;
    public final Spinner planSpinner;
    public final Spinner amountSpinner;
    public final Button orderButton;
    public final Button buyButton;
    public final TextView statusView;

    public PurchaseTask(RefreshController state, int mode, Engine engine, long amount, JSONObject plan, String serverKey, SharedPreferences prefs, Button refreshButton, TextView balanceView, TextView addressView, TextView ordersView, Button copyButton, Spinner planSpinner, Spinner amountSpinner, Button orderButton, Button buyButton, TextView statusView) {
        this.state = state;
        this.mode = mode;
        this.engine = engine;
        this.amount = amount;
        this.plan = plan;
        this.serverKey = serverKey;
        this.prefs = prefs;
        this.refreshButton = refreshButton;
        this.balanceView = balanceView;
        this.addressView = addressView;
        this.ordersView = ordersView;
        this.copyButton = copyButton;
        this.planSpinner = planSpinner;
        this.amountSpinner = amountSpinner;
        this.orderButton = orderButton;
        this.buyButton = buyButton;
        this.statusView = statusView;
    }

    @Override
    public void run() {
        Activity activity = state.activity;
        try {
            if (mode == 1) {
                engine.createOrder(amount);
            }
            if (mode == 2) {
                long id = plan.getLong("id");
                long priceMicro = plan.getLong("price_micro");
                // The request id is stored before purchasing and reused on retry, then dropped on success.
                String key = serverKey + "/" + id + "/" + priceMicro;
                String requestId = prefs.getString(key, "");
                if (requestId.isEmpty()) {
                    requestId = UUID.randomUUID().toString();
                    // If the id cannot be saved, the purchase is not sent, so no request goes out
                    // without a stored id.
                    if (!prefs.edit().putString(key, requestId).commit()) {
                        throw new IOException("Cannot save purchase request");
                    }
                }
                engine.purchasePlan(id, priceMicro, requestId);
                // The id is removed only after purchasePlan returns without throwing; a failed
                // purchase keeps it for the next try.
                prefs.edit().remove(key).commit();
                engine.refreshAccount();
            }
            // Payment data is read after an order or a purchase too, so the dialog shows the state
            // after the change.
            JSONObject data = new JSONObject(engine.payment(false));
            activity.runOnUiThread(new AccountRefresher(state, refreshButton, balanceView, data, addressView, ordersView, copyButton, planSpinner, amountSpinner, orderButton, buyButton, mode, statusView));
        } catch (Exception e) {
            activity.runOnUiThread(new UiUpdateTask(state, refreshButton, orderButton, buyButton, statusView, e, 1));
        }
    }
}
