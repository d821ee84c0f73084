/*
 * Brings up the VPN for the tunnel service. It verifies the signature, requires an engine and a
 * nonzero exit, asks the engine to check that exit, builds and establishes the interface, and
 * hands the descriptor to the engine. Progress and failure are reported through
 * TunnelService.statusMessage.
 */
package app.tunnel;

import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import net.h76.client.TunnelService;

public final class TunnelStarter implements Runnable {
    public final TunnelService service;
    public final long exitId;

    public TunnelStarter(TunnelService tunnelService, long exitId) {
        this.service = tunnelService;
        this.exitId = exitId;
    }

    @Override
    public final void run() {
        TunnelService tunnelService = this.service;
        try {
            Localizer.verifySignature(tunnelService);
            if (TunnelService.engine == null || exitId == 0L) {
                throw new IllegalStateException("请先登录并选择出口");
            }
            TunnelService.statusMessage = "正在检测所选出口…";
            TunnelService.engine.checkExit(exitId);
            VpnService.Builder builder = tunnelService.new Builder()
                    .setSession("Red Flag Flow")
                    .setMtu(1500)
                    .addAddress("198.18.0.1", 15)
                    .addAddress("fd76:76::1", 64)
                    .addRoute("0.0.0.0", 0)
                    .addRoute("::", 0)
                    .addDnsServer("1.1.1.1")
                    .addDnsServer("8.8.8.8");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                VpnHelper.setUnmetered(builder);
            }
            // establish returns null when the app has not been granted VPN permission, and that
            // case is turned into an error.
            ParcelFileDescriptor parcelFileDescriptor = builder.establish();
            if (parcelFileDescriptor == null) {
                throw new IllegalStateException("VPN 权限未授予");
            }
            try {
                TunnelService.engine.start(parcelFileDescriptor.getFd(), exitId);
            } finally {
                // The descriptor is closed whether or not start throws; the engine receives only
                // its number.
                parcelFileDescriptor.close();
            }
            TunnelService.statusMessage = "VPN 已启动，等待流量";
            return;
        } catch (Exception exception) {
            // Any failure, including the signature check, records the message and then ends the
            // service.
            TunnelService.statusMessage = "连接失败：" + exception.getMessage();
            // The notification is removed before the service stops.
            tunnelService.stopForeground(TunnelService.STOP_FOREGROUND_REMOVE);
            tunnelService.stopSelf();
            return;
        }
    }
}
