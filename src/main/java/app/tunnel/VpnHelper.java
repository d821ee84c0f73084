/*
 * Holds two platform calls: one marks a VPN builder unmetered, and the other promotes the tunnel
 * service to the foreground under notification id 76 as a special-use service.
 */
package app.tunnel;

import android.app.Notification;
import android.content.pm.ServiceInfo;
import android.net.VpnService;

import net.h76.client.TunnelService;

public abstract class VpnHelper {
    public static void setUnmetered(VpnService.Builder builder) {
        builder.setMetered(false);
    }

    public static void startForegroundNotification(TunnelService service, Notification notification) {
        service.startForeground(76, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
    }
}
