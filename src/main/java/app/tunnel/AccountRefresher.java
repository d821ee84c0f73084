/*
 * Runs on the main thread after an account request returns and copies the JSON into the account
 * dialog: balance, top-up orders, plan purchase history, the plan and amount spinners, and button
 * states. It writes the shared fields on its RefreshController (busy, hasPendingOrder, plans,
 * topupAmounts), which later order and purchase actions read. It ends by posting the controller
 * again 10 seconds out. The controller's run and this runnable therefore form the periodic refresh
 * loop while the dialog is open.
 */
package app.tunnel;

import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.h76.client.TunnelService;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AccountRefresher implements Runnable {
    public final RefreshController controller;
    public final Button refreshButton;
    public final TextView balanceView;
    public final JSONObject data;
    public final TextView addressView;
    public final TextView ordersView;
    public final Button copyButton;
    public final Spinner planSpinner;
    public final Spinner amountSpinner;
    public final Button orderButton;
    public final Button buyButton;
    /**
     * Only the value 2 changes behaviour here, by adding the purchase-success message; other
     * values only refresh.
     */
    public final int mode;
    public final TextView messageView;

    public AccountRefresher(RefreshController controller, Button refreshButton, TextView balanceView, JSONObject data,
                     TextView addressView, TextView ordersView, Button copyButton, Spinner planSpinner,
                     Spinner amountSpinner, Button orderButton, Button buyButton, int mode, TextView messageView) {
        this.controller = controller;
        this.refreshButton = refreshButton;
        this.balanceView = balanceView;
        this.data = data;
        this.addressView = addressView;
        this.ordersView = ordersView;
        this.copyButton = copyButton;
        this.planSpinner = planSpinner;
        this.amountSpinner = amountSpinner;
        this.orderButton = orderButton;
        this.buyButton = buyButton;
        this.mode = mode;
        this.messageView = messageView;
    }

    // Applies the loaded account data to the dialog and schedules the next refresh.
    @Override
    public final void run() {
        // Once the controller is closed or the activity destroyed, this returns before touching
        // any view and posts no further refresh, which ends the loop.
        if (controller.closed || controller.activity.isDestroyed()) {
            return;
        }
        // Clearing busy lets RefreshController.startRequest accept the next request.
        controller.busy = false;
        refreshButton.setEnabled(true);
        balanceView.setText(Localizer.translateKey(controller.activity, "账户余额") + ": " + data.optString("balance_usdt") + " USDT");
        JSONArray orders = data.optJSONArray("orders");
        // The pending flag and address are reset before the scan, so with no pending order the
        // address stays empty and the copy button is disabled; if several orders are pending, the
        // last one's address is shown.
        controller.hasPendingOrder = false;
        addressView.setText("");
        StringBuilder text = new StringBuilder();
        if (orders != null) {
            for (int i = 0; i < orders.length(); i++) {
                JSONObject order = orders.optJSONObject(i);
                String status = order.optString("status");
                if (status.equals("pending")) {
                    controller.hasPendingOrder = true;
                    addressView.setText(order.optString("address"));
                }
                // Only "paid" and "pending" get their own labels; any other status, including a
                // missing one read as an empty string, gets the third label.
                String statusText = status.equals("paid") ? "已到账" : status.equals("pending") ? "等待链上确认" : "已过期";
                // Each order becomes five lines: id, price and status; lock deadline; last_error;
                // tx_hash; then a blank separator. Absent fields leave empty lines.
                text.append('#').append(order.optLong("id"))
                    .append(" · ").append(order.optString("price_usdt")).append(" USDT")
                    .append(" · ").append(Localizer.translateKey(controller.activity, statusText)).append("\n")
                    .append(Localizer.translateKey(controller.activity, "锁价截止")).append(": ").append(order.optString("expires_at")).append("\n")
                    .append(order.optString("last_error")).append("\n")
                    .append(order.optString("tx_hash", "")).append("\n\n");
            }
        }
        JSONArray purchases = data.optJSONArray("purchases");
        text.append(Localizer.translateKey(controller.activity, "套餐购买记录")).append("\n");
        if (purchases != null) {
            for (int i = 0; i < purchases.length(); i++) {
                JSONObject purchase = purchases.optJSONObject(i);
                text.append('#').append(purchase.optLong("id"))
                    .append(" · ").append(purchase.optString("plan_name"))
                    .append(" · -").append(String.format(Locale.ROOT, "%.6f", purchase.optLong("price_micro") / 1_000_000.0))
                    .append(" USDT").append(" · ").append(purchase.optString("created_at")).append("\n");
            }
        }
        ordersView.setText(text);
        copyButton.setEnabled(controller.hasPendingOrder);
        // The current position is read before setAdapter replaces the items, then clamped to the
        // new list: a previous position 3 with only 2 plans selects 1, and -1 for no selection
        // becomes 0.
        int selectedPlan = planSpinner.getSelectedItemPosition();
        controller.plans = data.optJSONArray("plans");
        // A missing array becomes empty, so the length checks for the buttons below never see
        // null.
        if (controller.plans == null) {
            controller.plans = new JSONArray();
        }
        List<String> plans = new ArrayList<>();
        for (int i = 0; i < controller.plans.length(); i++) {
            JSONObject plan = controller.plans.optJSONObject(i);
            plans.add(plan.optString("name") + " · " + plan.optString("price_usdt") + " USDT");
        }
        planSpinner.setAdapter(new ArrayAdapter<>(controller.activity, android.R.layout.simple_spinner_dropdown_item, plans));
        if (!plans.isEmpty()) {
            planSpinner.setSelection(Math.max(0, Math.min(selectedPlan, plans.size() - 1)));
        }
        int selectedAmount = amountSpinner.getSelectedItemPosition();
        controller.topupAmounts = data.optJSONArray("topup_amounts");
        if (controller.topupAmounts == null) {
            controller.topupAmounts = new JSONArray();
        }
        List<String> amounts = new ArrayList<>();
        for (int i = 0; i < controller.topupAmounts.length(); i++) {
            amounts.add(controller.topupAmounts.optLong(i) + " USDT");
        }
        amountSpinner.setAdapter(new ArrayAdapter<>(controller.activity, android.R.layout.simple_spinner_dropdown_item, amounts));
        if (!amounts.isEmpty()) {
            amountSpinner.setSelection(Math.max(0, Math.min(selectedAmount, amounts.size() - 1)));
        }
        // A new top-up order needs no pending order and at least one amount, while buying a plan
        // needs only one plan.
        orderButton.setEnabled(!controller.hasPendingOrder && controller.topupAmounts.length() > 0);
        amountSpinner.setEnabled(!controller.hasPendingOrder);
        buyButton.setEnabled(controller.plans.length() > 0);
        // Only mode 2 writes the success message, both in the dialog and in the service-wide
        // status.
        if (mode == 2) {
            messageView.setText(Localizer.translateKey(controller.activity, "套餐购买成功"));
            TunnelService.statusMessage = "套餐购买成功";
        }
        // Removing first keeps at most one queued refresh even if several results arrive; the
        // controller's run then starts the next plain reload.
        controller.activity.mainHandler.removeCallbacks(controller);
        controller.activity.mainHandler.postDelayed(controller, 10000L);
    }
}
