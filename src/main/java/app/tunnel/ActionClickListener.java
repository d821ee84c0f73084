/*
 * Handles every button click for the main screen and the wallet dialog, choosing the action by the
 * integer kind set at construction. For kinds 0 to 7 the payload is the MainActivity; any other
 * kind casts it to a RefreshController. The login, connect and logout kinds read and change
 * activity flags (busy, connecting, vpnAllowed) and the static TunnelService fields (engine,
 * instance, statusMessage), then call updateButtons. Slow engine work runs on the activity's
 * workExecutor, so the UI thread only updates flags and views.
 */
package app.tunnel;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.net.VpnService;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import mobile.Engine;

import net.h76.client.MainActivity;
import net.h76.client.TunnelService;

import org.json.JSONObject;

public final class ActionClickListener implements View.OnClickListener {
    /**
     * Selects the branch: 0 to 7 have their own cases and any other value reaches default, so a
     * kind that does not match its payload type throws ClassCastException on click.
     */
    public final int kind;
    /**
     * There is no null or type check, so the object must match kind.
     */
    public final Object payload;

    public ActionClickListener(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            // Kinds 0 and 2 open a fixed web page through an ACTION_VIEW intent.
            case 0:
                ((MainActivity) payload).startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/user_login#register")));
                return;
            case 1:
                // Builds the wallet dialog: balance, top-up order and plan purchase.
                MainActivity act2 = (MainActivity) payload;
                Engine activeEngine = TunnelService.engine;
                // With no logged-in engine the dialog is not built at all, and the user only gets
                // a status message.
                if (activeEngine == null) {
                    act2.showStatus("请先登录");
                    return;
                }
                LinearLayout rootLayout = new LinearLayout(act2);
                rootLayout.setOrientation(LinearLayout.VERTICAL);
                rootLayout.setPadding(act2.dp(24), act2.dp(12), act2.dp(24), act2.dp(12));
                ScrollView scrollView = new ScrollView(act2);
                scrollView.addView(rootLayout);
                TextView balanceBig = act2.createTextView("账户余额", 20, Color.rgb(21, 128, 61));
                rootLayout.addView(balanceBig);
                rootLayout.addView(act2.createTextView("充值到账后存入余额，购买套餐从余额扣款，余额不能提现。", 14, Color.DKGRAY));
                Spinner amountSpinner = new Spinner(act2);
                rootLayout.addView(amountSpinner);
                Button createOrderButton = act2.createButton(rootLayout, "创建充值订单");
                // The order, copy and purchase buttons start disabled; on a failed wallet request
                // UiUpdateTask enables order and purchase again, based on the loaded amounts and
                // plans.
                createOrderButton.setEnabled(false);
                TextView orderLabel = act2.createTextView("", 14, Color.DKGRAY);
                orderLabel.setTextIsSelectable(true);
                rootLayout.addView(orderLabel);
                Button copyButton = act2.createButton(rootLayout, "复制地址");
                copyButton.setEnabled(false);
                // The copy handler gets the order label as its source, with mode 0.
                copyButton.setOnClickListener(new ClickHandler(act2, orderLabel, 0));
                rootLayout.addView(act2.createTextView("选择充值金额并创建订单，金额锁定 30 分钟。", 13, Color.GRAY));
                rootLayout.addView(act2.createTextView("订单地址仅用于本单，请勿重复付款或在到期后转账。", 13, Color.GRAY));
                Spinner purchaseSpinner = new Spinner(act2);
                rootLayout.addView(purchaseSpinner);
                Button purchaseButton = act2.createButton(rootLayout, "购买套餐");
                purchaseButton.setEnabled(false);
                TextView purchaseStatus = act2.createTextView("", 14, Color.rgb(190, 18, 60));
                rootLayout.addView(purchaseStatus);
                TextView ordersLabel = act2.createTextView("", 13, Color.DKGRAY);
                ordersLabel.setTextIsSelectable(true);
                rootLayout.addView(ordersLabel);
                Button refreshButton = act2.createButton(rootLayout, "刷新");
                AlertDialog walletDialog = new AlertDialog.Builder(act2).setTitle(Localizer.translateKey(act2, "余额与套餐")).setView(scrollView).setNegativeButton(Localizer.translateKey(act2, "关闭"), null).create();
                walletDialog.show();
                // Pending purchase request ids are kept in private preferences, so they survive
                // closing the dialog and PurchaseTask can reuse them on a retry.
                SharedPreferences purchases = act2.getSharedPreferences("wallet-purchase-requests", Context.MODE_PRIVATE);
                // Purchase request ids are scoped by "server/user", or by "" with no login info.
                String serverKey = act2.loginInfo != null ? act2.loginInfo.optString("server") + "/" + act2.loginInfo.optString("user") : "";
                // This one controller holds the engine, the key, the preferences and all the
                // widgets, and the dismiss, refresh, order and purchase handlers share it and its
                // busy and closed state.
                RefreshController walletState = new RefreshController(act2, createOrderButton, purchaseButton, refreshButton, activeEngine, serverKey, purchases, balanceBig, orderLabel, ordersLabel, copyButton, purchaseSpinner, amountSpinner, purchaseStatus, walletDialog);
                walletDialog.setOnDismissListener(new DismissHandler(act2, walletState));
                // The refresh button reuses this class with kind 8, which reaches the default
                // branch.
                refreshButton.setOnClickListener(new ActionClickListener(8, walletState));
                createOrderButton.setOnClickListener(new ClickHandler(amountSpinner, walletState, 1));
                purchaseButton.setOnClickListener(new PurchaseClickListener(act2, walletState, purchaseSpinner));
                // Loads the wallet once on opening with mode 0, amount 0 and no plan, which is the
                // same call the refresh button makes.
                walletState.startRequest(0, 0L, null);
                return;
            case 2:
                ((MainActivity) payload).startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/#downloads")));
                return;
            case 3:
                MainActivity act3 = (MainActivity) payload;
                String server = act3.serverInput.getText().toString().trim();
                String username = act3.accountInput.getText().toString().trim();
                String password = act3.passwordInput.getText().toString();
                // The server field may be blank; only the account and the password are required.
                if (username.isEmpty() || password.isEmpty()) {
                    act3.showStatus("请输入账号和密码");
                    return;
                }
                // The field is cleared at once, and the LoginTask keeps its own copy of the
                // password.
                act3.passwordInput.setText("");
                // busy is set and vpnAllowed cleared before updateButtons, so the controls show
                // the pending login.
                act3.busy = true;
                act3.vpnAllowed = false;
                act3.updateButtons();
                TunnelService.statusMessage = "正在验证登录状态…";
                long selectedExitId = act3.getSelectedExitId();
                act3.workExecutor.execute(new LoginTask(act3, server, username, password, true, selectedExitId, false));
                return;
            case 4:
                MainActivity act4 = (MainActivity) payload;
                // Ignores the click while a login is running, a connect is in progress or a
                // service instance exists, so repeated taps cannot start two connects.
                if (act4.busy || act4.connecting || TunnelService.instance != null) {
                    return;
                }
                int exitIndex = act4.exitIpSpinner.getSelectedItemPosition();
                // Position 0 counts as no selection, and the position must also index exitIpIds.
                // With three ids, positions 1 and 2 pass, while 0 and 3 are rejected.
                if (exitIndex <= 0 || exitIndex >= act4.exitIpIds.length) {
                    act4.showStatus("请先选择出口 IP");
                    return;
                }
                try {
                    // A null engine or unreadable stats JSON both end in the catch below and show
                    // the refresh hint.
                    if (new JSONObject(TunnelService.engine.stats()).optBoolean("expired")) {
                        // An expired account goes back to login instead of connecting.
                        act4.startLogin(true);
                        return;
                    }
                } catch (Exception e) {
                    act4.showStatus("请刷新登录状态后重试");
                    return;
                }
                // connecting stays true through the permission dialog; the activity tick clears it
                // once no service instance exists and the status is no longer the connecting text.
                act4.connecting = true;
                act4.updateButtons();
                // Ask for VPN permission first if the system has not granted it yet.
                Intent vpnIntent = VpnService.prepare(act4);
                if (vpnIntent != null) {
                    // The activity receives the user's answer under REQUEST_VPN.
                    act4.startActivityForResult(vpnIntent, MainActivity.REQUEST_VPN);
                } else {
                    act4.startTunnel();
                }
                return;
            case 5:
                MainActivity act5 = (MainActivity) payload;
                // Only sends stop when a service instance exists, and disables the button so
                // repeated taps send no more stop intents.
                if (TunnelService.instance != null) {
                    act5.disconnectButton.setEnabled(false);
                    act5.startService(new Intent(act5, TunnelService.class).setAction("stop"));
                }
                return;
            case 6:
                ((MainActivity) payload).startLogin(false);
                return;
            case 7:
                MainActivity act6 = (MainActivity) payload;
                // Logout is refused while busy, connecting or tunnelling, so an engine in use by a
                // tunnel is never discarded.
                if (act6.busy || act6.connecting || TunnelService.instance != null) {
                    return;
                }
                // The static engine is cleared first so other code sees the logged-out state at
                // once; the old engine is logged out later on the worker.
                Engine discardEngine = TunnelService.engine;
                TunnelService.engine = null;
                act6.loginInfo = null;
                act6.vpnAllowed = false;
                // commit() writes the remembered login out synchronously, before the view changes.
                act6.loginStore.appContext.getSharedPreferences("remember-login", Context.MODE_PRIVATE).edit().clear().commit();
                // An empty id array makes the connect check reject every exit position until a new
                // list is loaded.
                act6.exitIpIds = new long[0];
                act6.trafficText.setText(Localizer.translateKey(act6, "正在读取服务端用量…"));
                act6.setLoggedInView(false);
                TunnelService.statusMessage = "已退出登录";
                if (discardEngine != null) {
                    // ShutdownTask kind 0 calls logout and ignores any error from it.
                    act6.workExecutor.execute(new ShutdownTask(0, discardEngine));
                }
                return;
            default:
                ((RefreshController) payload).startRequest(0, 0L, null);
        }
    }
}
