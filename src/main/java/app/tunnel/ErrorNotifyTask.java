/*
 * Reports a background failure on the UI thread: kind 0 ends a login attempt and shows the
 * exception message, while any other kind puts a usage-refresh failure into the shared status
 * message.
 */
package app.tunnel;

import net.h76.client.MainActivity;
import net.h76.client.TunnelService;

public final class ErrorNotifyTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final Exception error;

    public ErrorNotifyTask(MainActivity activity, Exception error, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.error = error;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                MainActivity showAct = activity;
                // Skipped after destroy; busy is cleared before updateButtons so the controls
                // unlock.
                if (showAct.isDestroyed()) {
                    return;
                }
                showAct.busy = false;
                showAct.showStatus(error.getMessage());
                showAct.updateButtons();
                return;
            default:
                if (activity.isDestroyed()) {
                    return;
                }
                TunnelService.statusMessage = "用量更新失败，请刷新重试：" + error.getMessage();
        }
    }
}
