/*
 * Drives the wallet dialog that is opened from the connect panel and found through the
 * untranslated key tags of its views. It shows the balance, top-up amounts, plans and history from
 * the engine's data file, reloads them by button and on ticks while open, creates top-up orders
 * and buys plans after a confirmation. A purchase keeps its request id in the
 * wallet-purchase-requests preferences until it succeeds, so retries reuse it. Tests give the
 * account funds by setting the balance in ShadowEngine.wallets directly.
 */
package net.h76.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.ShadowEngine;

public class WalletTest extends AppTest {
    private MainActivity activity;
    private View wallet;

    private void openWallet() throws Exception {
        // The wallet needs a login, so each test logs in before opening it.
        activity = logIn("demo", "demo-pass");
        tagged(activity.connectPanel, "USDT 充值").performClick();
        settle(activity.workExecutor);
        // The wallet is taken as the latest dialog shown, and its decor view is the root the
        // helpers search.
        wallet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private String text(String key) {
        return ((TextView) tagged(wallet, key)).getText().toString();
    }

    /** The address, message and history lines, which have no key of their own. */
    private List<TextView> lines() {
        // The empty-string tag marks these lines; calling equals on the literal also skips views
        // whose tag is null.
        return views(wallet, TextView.class).stream().filter(view -> "".equals(view.getTag()))
                .collect(Collectors.toList());
    }

    private Spinner spinner(int index) {
        // By layout order, index 0 is the top-up amount spinner and index 1 the plan spinner.
        return views(wallet, Spinner.class).get(index);
    }

    private void buy() throws Exception {
        tagged(wallet, "购买套餐").performClick();
        // Buying first asks for confirmation, and the positive button confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(activity.workExecutor);
    }

    @Test
    public void theWalletNeedsALoginThenShowsTheAccountAndReloads() throws Exception {
        MainActivity stranger = launch();
        tagged(stranger.connectPanel, "USDT 充值").performClick();
        // Without a login no dialog opens, and only the status is set.
        assertEquals("请先登录", TunnelService.statusMessage);
        assertNull(ShadowDialog.getLatestDialog());

        openWallet();
        assertEquals("账户余额: 0 USDT", text("账户余额"));
        assertEquals(List.of("10 USDT", "20 USDT", "50 USDT"), rows(spinner(0)));
        assertEquals(List.of("Monthly 100 GB · 5 USDT", "Quarterly 500 GB · 12.5 USDT"), rows(spinner(1)));
        // The third unkeyed line is the purchase history, empty apart from its heading.
        assertEquals("套餐购买记录\n", lines().get(2).getText().toString());

        data.getJSONArray("topup_amounts").put(100);
        saveData();
        // Refresh rereads the data file and adds the new 100 USDT row.
        tagged(wallet, "刷新").performClick();
        settle(activity.workExecutor);
        assertEquals(4, rows(spinner(0)).size());

        data.getJSONArray("topup_amounts").put(200);
        saveData();
        // Ten seconds of ticks with the dialog open reload it as well.
        pass(activity, Duration.ofSeconds(10));
        assertEquals(5, rows(spinner(0)).size());

        // Once the dialog is dismissed, ticks no longer reload it, so the count stays at five.
        ShadowDialog.getLatestDialog().dismiss();
        data.getJSONArray("topup_amounts").put(500);
        saveData();
        pass(activity, Duration.ofSeconds(10));
        assertEquals(5, rows(spinner(0)).size());
    }

    @Test
    public void aTopUpOrderGivesItsAddressAndLocksNewTopUps() throws Exception {
        openWallet();
        spinner(0).setSelection(1);
        tagged(wallet, "创建充值订单").performClick();
        settle(activity.workExecutor);
        // The deposit address is the first unkeyed line.
        String address = lines().get(0).getText().toString();
        assertTrue(address.startsWith("T"));
        // The history line shows the order number, the 20 USDT from row 1, the state and a
        // lock-price deadline.
        assertTrue(lines().get(2).getText().toString().matches("(?s)#\\d+ · 20 USDT · 等待链上确认\n锁价截止: .*"));
        // A pending order disables both creating another order and changing the amount.
        assertFalse(tagged(wallet, "创建充值订单").isEnabled());
        assertFalse(spinner(0).isEnabled());

        tagged(wallet, "复制地址").performClick();
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals(address, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void aPlanIsBoughtFromTheBalanceWithOneRequestId() throws Exception {
        openWallet();
        spinner(1).setSelection(0);
        tagged(wallet, "购买套餐").performClick();
        // The confirmation shows the plan name and the 5 USDT it will take.
        assertEquals("Monthly 100 GB\n扣款金额: 5 USDT",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(activity.workExecutor);
        assertEquals("insufficient balance: 0 USDT", lines().get(1).getText().toString());
        // The key joins the server, the account, 1 and the price in millionths of a USDT, so 5
        // USDT becomes 5000000.
        String key = "https://www.vpnportal.example/demo/1/5000000";
        String requestId = prefs("wallet-purchase-requests").getString(key, "");
        assertFalse(requestId.isEmpty());

        // Ten seconds of ticks bring the buy button back after the failed purchase.
        pass(activity, Duration.ofSeconds(10));
        assertTrue(tagged(wallet, "购买套餐").isEnabled());
        buy();
        // Retrying the same plan reuses the stored request id instead of making a new one.
        assertEquals(requestId, prefs("wallet-purchase-requests").getString(key, ""));

        // 20_000_000 millionths is 20 USDT, so buying the 5 USDT plan leaves 15.
        ShadowEngine.wallets.get("demo").balanceMicro = 20_000_000L;
        buy();
        assertEquals("套餐购买成功", lines().get(1).getText().toString());
        assertEquals("套餐购买成功", TunnelService.statusMessage);
        assertEquals("账户余额: 15 USDT", text("账户余额"));
        assertTrue(lines().get(2).getText().toString().contains(" · Monthly 100 GB · -5.000000 USDT · "));
        // A successful purchase removes its stored request id.
        assertFalse(prefs("wallet-purchase-requests").contains(key));
        // The engine records one purchase, since the first two attempts failed.
        assertEquals(1, new JSONObject(TunnelService.engine.payment(false)).getJSONArray("purchases").length());
    }
}
