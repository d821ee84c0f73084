/*
 * Drives the VPN path from Connect through consent to TunnelService. The activity only records the
 * consent and service intents, and the tests hand these to a Robolectric ServiceController
 * themselves. Service start, later intents and destroy therefore happen only when a test calls
 * them. The service and the activity share TunnelService's static engine, instance and status
 * message, which the assertions read. Tests cover refused consent, a failing exit, an expired
 * account, both ways to disconnect, revocation, service errors, expiry and the notification
 * reposted in a new language.
 */
package net.h76.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ServiceInfo;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

public class TunnelTest extends AppTest {
    /** Chooses the first exit, clicks Connect, gives consent and hands the recorded intent to the service. */
    private static ServiceController<TunnelService> connect(MainActivity activity) throws Exception {
        // Row 1 is the first exit, since row 0 is the prompt row.
        activity.exitIpSpinner.setSelection(1);
        activity.connectButton.performClick();
        ShadowActivity screen = shadowOf(activity);
        // No consent screen is shown here; receiveResult feeds RESULT_OK back as if the user
        // allowed it, and the activity then starts the service.
        screen.receiveResult(screen.getNextStartedActivity(), Activity.RESULT_OK, null);
        // The recorded service intent is built into the service, then create and a first
        // startCommand run, as the system would do.
        ServiceController<TunnelService> service =
                Robolectric.buildService(TunnelService.class, screen.getNextStartedService()).create().startCommand(0, 1);
        // The service's own worker starts the tunnel; settling it and then one tick lets the new
        // status reach the screen.
        settle(service.get().workExecutor);
        pass(activity, Duration.ofSeconds(1));
        return service;
    }

    private static void deliver(ServiceController<TunnelService> service, Intent intent) throws Exception {
        // Start id 2 follows the first command; later intents reach the running service through
        // onStartCommand.
        service.withIntent(intent).startCommand(0, 2);
        settle(service.get().workExecutor);
    }

    private static boolean stopped(ServiceController<TunnelService> service) throws Exception {
        // Stopped means both that the service called stopSelf and that the engine no longer
        // reports a connection.
        return shadowOf(service.get()).isStoppedBySelf()
                && !new JSONObject(TunnelService.engine.stats()).getBoolean("connected");
    }

    @Test
    public void connectAsksConsentAndStartsTheTunnelInTheForeground() throws Exception {
        MainActivity activity = logIn("demo", "demo-pass");
        activity.connectButton.performClick();
        // With no exit chosen, Connect only sets a status and asks for no consent.
        assertEquals("请先选择出口 IP", TunnelService.statusMessage);

        activity.exitIpSpinner.setSelection(1);
        activity.connectButton.performClick();
        // Connect stays disabled while consent is pending.
        assertFalse(activity.connectButton.isEnabled());
        ShadowActivity screen = shadowOf(activity);
        // Cancelled consent turns Connect back on, with a status asking the user to allow the VPN.
        screen.receiveResult(screen.getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals("需要允许 VPN 连接", status(activity));
        assertTrue(activity.connectButton.isEnabled());

        ServiceController<TunnelService> service = connect(activity);
        // 11 is the first exit's id, passed to the service as the proxy extra.
        assertEquals(11L, service.getIntent().getLongExtra("proxy", 0));
        assertEquals(76, shadowOf(service.get()).getLastForegroundNotificationId());
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("断开", notification.actions[0].title.toString());
        ServiceInfo declared = activity.getPackageManager()
                .getServiceInfo(new ComponentName(activity, TunnelService.class), 0);
        // Reading ServiceInfo checks the special-use foreground type declared for the service, not
        // only the running notification.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE, declared.getForegroundServiceType());
        assertEquals("VPN 已启动，等待流量", status(activity));
        JSONObject stats = new JSONObject(TunnelService.engine.stats());
        assertTrue(stats.getBoolean("connected"));
        // One tunnel counts as one active connection against the concurrency limit shown on the
        // connect panel.
        assertEquals(1, stats.getInt("concurrency_active"));
        assertFalse(activity.connectButton.isEnabled());
        assertTrue(activity.disconnectButton.isEnabled());
    }

    @Test
    public void aFailingExitEndsInConnectFailedAndStopsTheService() throws Exception {
        MainActivity activity = logIn("demo", "demo-pass");
        // Removing the first exit after login leaves the screen still offering it, so the service
        // asks the engine for an exit it no longer knows.
        data.getJSONArray("exits").remove(0);
        saveData();
        ServiceController<TunnelService> service = connect(activity);
        assertEquals("连接失败：unknown exit 11", TunnelService.statusMessage);
        assertTrue(stopped(service));
        // A failed start also takes the service out of the foreground, not only stops it.
        assertTrue(shadowOf(service.get()).isForegroundStopped());
    }

    @Test
    public void anExpiredAccountGoesBackToLogin() throws Exception {
        // A past expiry makes the check before connecting fail, so the screen stays busy
        // re-verifying the login and starts no service.
        account().put("expires_at", "2020-01-01T00:00:00Z");
        saveData();
        MainActivity activity = logIn("demo", "demo-pass");
        activity.exitIpSpinner.setSelection(1);
        activity.connectButton.performClick();
        assertEquals("正在验证登录状态…", TunnelService.statusMessage);
        assertTrue(activity.busy);
        assertNull(shadowOf(activity).getNextStartedService());
    }

    @Test
    public void disconnectAndTheNotificationActionStopTheTunnel() throws Exception {
        MainActivity activity = logIn("demo", "demo-pass");
        ServiceController<TunnelService> service = connect(activity);
        // Disconnect sends an intent to the service rather than stopping it directly, so the test
        // must deliver that intent.
        activity.disconnectButton.performClick();
        deliver(service, shadowOf(activity).getNextStartedService());
        assertTrue(stopped(service));
        // destroy runs the service's onDestroy, which clears the static instance.
        service.destroy();
        assertNull(TunnelService.instance);
        assertEquals("未连接", status(activity));
        assertTrue(activity.connectButton.isEnabled());

        // Disconnected before the engine reports connected: Connect, Refresh and Logout come back.
        activity.connectButton.performClick();
        ShadowActivity screen = shadowOf(activity);
        screen.receiveResult(screen.getNextStartedActivity(), Activity.RESULT_OK, null);
        // The worker is not settled here, so the engine has not yet reported connected when
        // Disconnect is pressed.
        service = Robolectric.buildService(TunnelService.class, screen.getNextStartedService()).create().startCommand(0, 1);
        activity.disconnectButton.performClick();
        deliver(service, screen.getNextStartedService());
        service.destroy();
        assertEquals("未连接", status(activity));
        assertTrue(activity.connectButton.isEnabled());
        assertTrue(activity.refreshButton.isEnabled());

        service = connect(activity);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        // Sending the notification's PendingIntent starts the service again, and that intent is
        // delivered like the one from the button.
        notification.actions[0].actionIntent.send();
        deliver(service, shadowOf(service.get()).getNextStartedService());
        assertTrue(stopped(service));
    }

    @Test
    public void revokeServiceErrorAndExpiryStopTheTunnel() throws Exception {
        MainActivity activity = logIn("demo", "demo-pass");
        ServiceController<TunnelService> service = connect(activity);
        // onRevoke is called directly, as the system does when the VPN permission is withdrawn.
        service.get().onRevoke();
        settle(service.get().workExecutor);
        assertTrue(stopped(service));
        service.destroy();

        service = connect(activity);
        // A service error in the data file stops a running tunnel within a few ticks and becomes
        // the status text.
        account().put("service_error", "服务维护中");
        saveData();
        pass(activity, Duration.ofSeconds(4));
        assertTrue(stopped(service));
        assertEquals("服务维护中", TunnelService.statusMessage);
        service.destroy();

        // Clearing the error and ticking again lets the screen allow Connect before the third
        // connection.
        account().put("service_error", "");
        saveData();
        pass(activity, Duration.ofSeconds(4));
        service = connect(activity);
        account().put("expires_at", "2020-01-01T00:00:00Z");
        saveData();
        pass(activity, Duration.ofSeconds(4));
        assertTrue(stopped(service));
        // The expiry message covers both an expired login and an expired plan.
        assertEquals("账号或会话已到期，请重新登录；套餐到期请购买套餐续费", TunnelService.statusMessage);
    }

    @Test
    public void choosingALanguageRepostsTheNotification() throws Exception {
        MainActivity activity = logIn("demo", "demo-pass");
        connect(activity);
        // Row 2 is English; the running service reposts its notification under the same id with
        // the new texts.
        activity.languageSpinner.setSelection(2);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Notification shown = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(76);
        assertEquals("H76 encrypted connection", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Disconnect", shown.actions[0].title.toString());
    }
}
