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
        MainActivity activity = logIn("demo", "");
        assertEquals("请输入账号和密码", TunnelService.statusMessage);

        activity.accountInput.setText("demo");
        activity.passwordInput.setText("not-it");
        activity.loginButton.performClick();
        settle(activity.workExecutor);
        assertEquals("wrong password", status(activity));
        assertEquals(View.VISIBLE, activity.loginPanel.getVisibility());
        assertTrue(activity.loginButton.isEnabled());

        activity.passwordInput.setText("demo-pass");
        activity.loginButton.performClick();
        settle(activity.workExecutor);
        assertEquals(View.GONE, activity.loginPanel.getVisibility());
        assertEquals(View.VISIBLE, activity.connectPanel.getVisibility());
        assertEquals("demo · 选择出口 IP", activity.userLabel.getText().toString());
        assertEquals(List.of("请选择出口 IP", "203.0.113.10 · 38 ms", "198.51.100.24 · 91 ms"),
                rows(activity.exitIpSpinner));
        assertTrue(activity.trafficText.getText().toString().startsWith("当前使用量: 1.235 GB\n总流量额度: 50.000 GB"));
        assertTrue(activity.trafficText.getText().toString().contains("当前并发: 0 / 并发上限: 3\nVIP1"));
        assertEquals("请选择出口 IP，然后点击连接", status(activity));
        assertTrue(activity.connectButton.isEnabled());
    }

    @Test
    public void registerLinkOpensTheRegisterPage() {
        MainActivity activity = launch();
        views(activity.loginPanel, android.widget.Button.class).get(1).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://www.vendor.example/user_login#register", opened.getDataString());
    }
}
