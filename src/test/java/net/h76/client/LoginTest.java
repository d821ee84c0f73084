/*
 * Drives the login panel against the engine data file that AppTest copies for each test. A blank
 * or wrong password keeps the panel, while a good login shows the connect panel with the exit
 * rows, usage and status. Later status ticks pick up edits to the file, refresh and logout run
 * through the worker, and the register link opens a browser intent. Edits reach the screen only
 * after saveData writes the file and pass or settle lets the worker and main looper run.
 */
package net.h76.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import java.time.Duration;
import java.util.List;

import org.junit.Test;

public class LoginTest extends AppTest {
    @Test
    public void loginChecksFieldsAndShowsTheConnectPanel() throws Exception {
        // An empty password leaves only the prompt for account and password as the status.
        MainActivity activity = logIn("demo", "");
        assertEquals("请输入账号和密码", TunnelService.statusMessage);

        activity.accountInput.setText("demo");
        activity.passwordInput.setText("not-it");
        activity.loginButton.performClick();
        settle(activity.workExecutor);
        // The engine's error text is shown unchanged, as status() reads the line after the next
        // tick renders it.
        assertEquals("wrong password", status(activity));
        assertEquals(View.VISIBLE, activity.loginPanel.getVisibility());
        assertTrue(activity.loginButton.isEnabled());

        activity.passwordInput.setText("demo-pass");
        activity.loginButton.performClick();
        settle(activity.workExecutor);
        assertEquals(View.GONE, activity.loginPanel.getVisibility());
        assertEquals(View.VISIBLE, activity.connectPanel.getVisibility());
        assertEquals("demo · 选择出口 IP", activity.userLabel.getText().toString());
        // Row 0 is a prompt, so real exits start at index 1, and each row joins the address and
        // latency.
        assertEquals(List.of("请选择出口 IP", "203.0.113.10 · 38 ms", "198.51.100.24 · 91 ms"),
                rows(activity.exitIpSpinner));
        assertTrue(activity.trafficText.getText().toString().startsWith("当前使用量: 1.235 GB\n总流量额度: 50.000 GB"));
        assertTrue(activity.trafficText.getText().toString().contains("当前并发: 0 / 并发上限: 3\nVIP1"));
        assertEquals("请选择出口 IP，然后点击连接", status(activity));
        assertTrue(activity.connectButton.isEnabled());
    }

    @Test
    public void usageFollowsTheAccountAndBlocksConnectWhenUsedUp() throws Exception {
        MainActivity activity = logIn("demo", "demo-pass");
        // pass runs four one-second ticks, each followed by settling the worker, which is enough
        // for the screen to reread the account.
        account().put("traffic_used_bytes", 2_500_000_000L).put("vip_level", 2);
        saveData();
        pass(activity, Duration.ofSeconds(4));
        // 2_500_000_000 bytes shows as 2.500 GB, so usage is divided by 10^9 and shown with three
        // decimals.
        assertTrue(activity.trafficText.getText().toString().startsWith("当前使用量: 2.500 GB"));
        assertTrue(activity.trafficText.getText().toString().contains("VIP2"));
        assertTrue(activity.connectButton.isEnabled());

        // 50_000_000_000 bytes equals the 50.000 GB quota, so the remaining usage is 0.000 GB and
        // Connect is turned off.
        account().put("traffic_used_bytes", 50_000_000_000L);
        saveData();
        pass(activity, Duration.ofSeconds(4));
        assertTrue(activity.trafficText.getText().toString().contains("剩余使用量: 0.000 GB"));
        assertFalse(activity.connectButton.isEnabled());

        // With usage reset, a non-empty service_error still keeps Connect off; clearing it below
        // turns Connect back on.
        account().put("traffic_used_bytes", 0).put("service_error", "账号已停用");
        saveData();
        pass(activity, Duration.ofSeconds(4));
        assertFalse(activity.connectButton.isEnabled());

        // Removing one exit leaves the prompt row and one exit, two rows in all.
        data.getJSONArray("exits").remove(1);
        account().put("service_error", "");
        saveData();
        pass(activity, Duration.ofSeconds(4));
        assertEquals(2, rows(activity.exitIpSpinner).size());
        assertTrue(activity.connectButton.isEnabled());
    }

    @Test
    public void refreshLogsInAgainAndKeepsTheChosenExit() throws Exception {
        MainActivity activity = logIn("demo", "demo-pass");
        // Index 2 is the second exit; refresh must keep it selected even though its label changes
        // with the new latency.
        activity.exitIpSpinner.setSelection(2);
        data.getJSONArray("exits").getJSONObject(1).put("latency_ms", 40);
        saveData();
        activity.refreshButton.performClick();
        // The status is set at click time, before the worker runs the new login.
        assertEquals("正在验证登录状态…", TunnelService.statusMessage);
        settle(activity.workExecutor);
        assertEquals("198.51.100.24 · 40 ms", rows(activity.exitIpSpinner).get(2));
        assertEquals(2, activity.exitIpSpinner.getSelectedItemPosition());
        // The id is read from the selected row, so it confirms the kept row still maps to the same
        // exit.
        assertEquals(12L, activity.getSelectedExitId());
    }

    @Test
    public void logoutIsRefusedWhileBusyThenClearsTheLogin() throws Exception {
        MainActivity activity = logIn("demo", "demo-pass");
        // Refresh keeps the screen busy, so the logout click straight after it is ignored and the
        // connect panel stays.
        activity.refreshButton.performClick();
        activity.logoutButton.performClick();
        assertEquals(View.VISIBLE, activity.connectPanel.getVisibility());
        settle(activity.workExecutor);
        // The engine is kept so the test can check afterwards that logout ended its session as
        // well as clearing the static reference.
        mobile.Engine engine = TunnelService.engine;
        assertTrue(prefs("remember-login").contains("data"));

        activity.logoutButton.performClick();
        settle(activity.workExecutor);
        assertEquals(View.VISIBLE, activity.loginPanel.getVisibility());
        assertEquals("已退出登录", status(activity));
        assertFalse(prefs("remember-login").contains("data"));
        assertEquals(null, TunnelService.engine);
        try {
            engine.stats();
            // Reached only if stats() did not throw, which means the engine still has a login.
            throw new AssertionError("the engine is still logged in");
        } catch (IllegalStateException expected) {
            assertEquals("not logged in", expected.getMessage());
        }
    }

    @Test
    public void registerLinkOpensTheRegisterPage() {
        MainActivity activity = launch();
        // The link is found by its untranslated key tag, so the lookup works whatever language its
        // label is in.
        tagged(activity.loginPanel, "注册账号").performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://www.vendor.example/user_login#register", opened.getDataString());
    }
}
