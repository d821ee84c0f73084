package app.tunnel;

import android.net.VpnService;

import mobile.Protector;

import net.h76.client.TunnelService;

/**
 * Keeps engine sockets out of the VPN so its own traffic does not loop through the tunnel.
 */
public final class SocketProtector implements Protector {
    public SocketProtector() {
    }

    @Override
    public boolean protect(long fd) {
        // Without a running VPN service there is nothing to exclude the socket from.
        VpnService svc = TunnelService.instance;
        // The long fd is narrowed to int for VpnService.protect.
        return svc == null || svc.protect((int) fd);
    }
}
