/*
 * Runs self-rescheduling ticks about once a second: kind 0 for the activity and any other kind for
 * the tunnel service. Each tick first calls Localizer.verifySignature and shuts down if it throws.
 * The activity tick copies the static statusMessage into the UI, settles the connecting flag,
 * shows the traffic stats and sometimes starts an account refresh on workExecutor. The service
 * tick stops the tunnel when the engine reports a service error or expiry. Any return without
 * postDelayed ends that loop.
 */
package app.tunnel;

import android.content.ContextWrapper;
import android.content.Intent;
import android.os.SystemClock;

import mobile.Engine;

import net.h76.client.MainActivity;
import net.h76.client.TunnelService;

import org.json.JSONObject;

public final class StatusPollTask implements Runnable {
    public final int kind;
    /**
     * Must be a MainActivity for kind 0 and a TunnelService otherwise, because the casts below
     * depend on it.
     */
    public final ContextWrapper context;

    public StatusPollTask(ContextWrapper context, int kind) {
        this.kind = kind;
        this.context = context;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                // Activity tick, once a second; the account is refreshed at most every 2 seconds.
                long delay;
                try {
                    Localizer.verifySignature(context);
                } catch (Exception e) {
                    if (TunnelService.instance != null) {
                        // A running tunnel is told to stop before the activity finishes.
                        context.startService(new Intent(context, TunnelService.class).setAction("stop"));
                    }
                    ((MainActivity) context).showStatus(e.getMessage());
                    ((MainActivity) context).finish();
                    // Nothing is reposted, so the activity loop ends here.
                    return;
                }
                ((MainActivity) context).statusText.setText(Localizer.translate(context, TunnelService.statusMessage));
                // A connect attempt that ended, failed or stopped, clears connecting once no service
                // instance remains; "正在连接…" means the service has not been created yet.
                if (((MainActivity) context).connecting && TunnelService.instance == null && !TunnelService.statusMessage.equals("正在连接…")) {
                    ((MainActivity) context).connecting = false;
                }
                ((MainActivity) context).updateButtons();
                Engine engine = TunnelService.engine;
                if (engine == null) {
                    delay = 1000L;
                } else {
                    try {
                        // Stats errors are ignored so one bad read does not stop the loop, and a
                        // connected report clears connecting.
                        JSONObject stats = new JSONObject(engine.stats());
                        ((MainActivity) context).updateTrafficStats(stats);
                        if (stats.optBoolean("connected")) {
                            ((MainActivity) context).connecting = false;
                        }
                    } catch (Exception e) {
                    }
                    // A refresh starts only when no login is busy, none is pending, and at least
                    // 2000 ms have passed. Example: with lastStatsTime at 10000, a tick at 11500
                    // waits and a tick at 12000 starts a refresh.
                    if (((MainActivity) context).busy) {
                        delay = 1000L;
                    } else if (((MainActivity) context).updatePending) {
                        delay = 1000L;
                    } else if (SystemClock.elapsedRealtime() - ((MainActivity) context).lastStatsTime < 2000) {
                        delay = 1000L;
                    } else {
                        ((MainActivity) context).updatePending = true;
                        ((MainActivity) context).lastStatsTime = SystemClock.elapsedRealtime();
                        ((MainActivity) context).workExecutor.execute(new ProxyFetchTask((MainActivity) context, engine, 1));
                        delay = 1000L;
                    }
                }
                ((MainActivity) context).mainHandler.postDelayed(this, delay);
                return;
            default:
                // Service tick: stop the tunnel on a service error or an expired account.
                try {
                    Localizer.verifySignature(context);
                    if (TunnelService.engine != null) {
                        JSONObject stats = new JSONObject(TunnelService.engine.stats());
                        String serviceError = stats.optString("service_error", "");
                        // The error is copied into the shared status message, so the activity can
                        // still show it after the service stops.
                        if (!serviceError.isEmpty()) {
                            TunnelService.statusMessage = serviceError;
                            TunnelService.engine.stop();
                            ((TunnelService) context).stopForeground(TunnelService.STOP_FOREGROUND_REMOVE);
                            ((TunnelService) context).stopSelf();
                            return;
                        }
                    }
                    // With no engine the service keeps polling; otherwise stats are read a second
                    // time for the expiry check.
                    if (TunnelService.engine == null || !new JSONObject(TunnelService.engine.stats()).optBoolean("expired")) {
                        ((TunnelService) context).mainHandler.postDelayed(this, 1000L);
                    } else {
                        TunnelService.statusMessage = "账号或会话已到期，请重新登录；套餐到期请购买套餐续费";
                        TunnelService.engine.stop();
                        ((TunnelService) context).stopForeground(TunnelService.STOP_FOREGROUND_REMOVE);
                        ((TunnelService) context).stopSelf();
                    }
                } catch (Exception e) {
                    // Any exception, such as a failed signature check or bad stats JSON, hands the
                    // stop to ShutdownTask kind 1 on the worker, and the loop is not reposted.
                    TunnelService.statusMessage = "保护检测失败：" + e.getMessage();
                    TunnelService svc = (TunnelService) context;
                    TunnelService.statusMessage = "正在断开…";
                    svc.workExecutor.execute(new ShutdownTask(1, svc));
                }
        }
    }
}
