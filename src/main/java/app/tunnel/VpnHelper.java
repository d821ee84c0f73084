package app.tunnel;

import android.app.Notification;
import android.net.VpnService;

import net.h76.client.TunnelService;

public abstract class VpnHelper {
    /**
     * Called only on API 29 and above.
     */
    public static void setUnmetered(VpnService.Builder builder) {
        builder.setMetered(false);
    }

    public static void startForegroundNotification(TunnelService service, Notification notification) {
        // 1073741824 is the special-use foreground service type
        service.startForeground(76, notification, 1073741824);
    }
}
