/*
 * Does stop work off the UI thread. Kind 0 logs out an engine that has already been detached and
 * ignores any failure. Any other kind stops the shared engine, sets a fixed status text, and
 * removes the foreground notification before it stops the service passed as payload.
 */
package app.tunnel;

import android.app.Service;

import mobile.Engine;

import net.h76.client.TunnelService;

public final class ShutdownTask implements Runnable {
    public final int kind;
    public final Object payload;

    public ShutdownTask(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                Engine loginEngine = (Engine) payload;
                try {
                    loginEngine.logout();
                } catch (Exception e) {
                }
                return;
            default:
                TunnelService service = (TunnelService) payload;
                // The null check lets a service with no logged-in engine still stop.
                if (TunnelService.engine != null) {
                    TunnelService.engine.stop();
                }
                TunnelService.statusMessage = "\u672a\u8fde\u63a5";
                service.stopForeground(Service.STOP_FOREGROUND_REMOVE);
                service.stopSelf();
        }
    }
}
