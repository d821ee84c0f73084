/*
 * Hosts the tunnel engine as an Android VpnService and shares its state with the activity through
 * static volatile fields. instance is non-null exactly while the service exists, and statusMessage
 * holds an untranslated key that readers translate. A start command either stops the tunnel (the
 * "stop" action from the notification) or goes to the foreground and runs TunnelStarter with the
 * requested proxy id. Start and shutdown tasks share one worker thread, so they never overlap.
 * onDestroy stops the engine and clears instance.
 */
package net.h76.client;

import app.tunnel.Localizer;
import app.tunnel.ShutdownTask;
import app.tunnel.StatusPollTask;
import app.tunnel.TunnelStarter;
import app.tunnel.VpnHelper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mobile.Engine;

public final class TunnelService extends VpnService {
    /**
     * Volatile because the UI thread and worker threads both read and write these fields.
     */
    public static volatile Engine engine;
    public static volatile TunnelService instance;
    public static volatile String statusMessage = "未连接";
    public final ExecutorService workExecutor = Executors.newSingleThreadExecutor();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final StatusPollTask statusRefresher = new StatusPollTask(this, 1);

    @Override
    public final void onCreate() {
        super.onCreate();
        instance = this;
        mainHandler.post(statusRefresher);
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "stop".equals(intent.getAction())) {
            statusMessage = "正在断开…";
            workExecutor.execute(new ShutdownTask(1, this));
            return START_NOT_STICKY;
        }
        Notification notification = buildNotification();
        // On API 34 and later, the notification is promoted through VpnHelper; older versions call
        // startForeground directly with notification id 76.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            VpnHelper.startForegroundNotification(this, notification);
        } else {
            startForeground(76, notification);
        }
        // A null intent, or a missing extra, gives proxy 0.
        long proxy = intent == null ? 0 : intent.getLongExtra("proxy", 0);
        workExecutor.execute(new TunnelStarter(this, proxy));
        // START_NOT_STICKY means the system does not restart the service after its process is
        // killed.
        return START_NOT_STICKY;
    }

    @Override
    public final void onRevoke() {
        statusMessage = "正在断开…";
        workExecutor.execute(new ShutdownTask(1, this));
    }

    public final Notification buildNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Creating a channel that already exists only updates its name, so rebuilding the
        // notification is harmless.
        manager.createNotificationChannel(new NotificationChannel("vpn",
                Localizer.translateKey(this, "VPN 连接"), NotificationManager.IMPORTANCE_LOW));
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        PendingIntent disconnect = PendingIntent.getService(this, 1,
                new Intent(this, TunnelService.class).setAction("stop"),
                PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, "vpn")
                .setContentTitle(Localizer.translateKey(this, "H76 加密连接"))
                .setContentText(Localizer.translateKey(this, "VPN 正在运行 · 点击打开控制台"))
                .setSmallIcon(android.R.drawable.ic_lock_lock)
                .setContentIntent(open)
                .setOngoing(true)
                .addAction(new Notification.Action.Builder(null,
                        Localizer.translateKey(this, "断开"), disconnect).build())
                .build();
    }

    @Override
    public final void onDestroy() {
        // Stops polling first, then stops the engine and clears instance, so the activity sees the
        // tunnel as down.
        mainHandler.removeCallbacks(statusRefresher);
        if (engine != null) {
            engine.stop();
        }
        instance = null;
        workExecutor.shutdown();
        super.onDestroy();
    }
}
