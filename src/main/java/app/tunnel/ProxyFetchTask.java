/*
 * Fetches engine data off the UI thread and sends the results back to it. Kind 0 reads the proxy
 * list and posts a new instance of this class as kind 2 with the parsed array, which fills the
 * exit IP spinner on the UI thread. Kind 1 refreshes the account and reports a failure through
 * ErrorNotifyTask. Both worker kinds post an UpdateChecker in finally, so it runs whether the
 * fetch succeeds or fails.
 */
package app.tunnel;

import mobile.Engine;

import net.h76.client.MainActivity;

import org.json.JSONArray;

public final class ProxyFetchTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final Object payload;

    public ProxyFetchTask(MainActivity activity, Object payload, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.payload = payload;
    }

    @Override
    public void run() {
        MainActivity act = this.activity;
        switch (kind) {
            case 0:
                // Worker thread: load the exit IP list, then hand it to the UI thread.
                Engine readyEngine = (Engine) payload;
                try {
                    JSONArray proxies = new JSONArray(readyEngine.proxies());
                    // The parsed array becomes the payload of a kind 2 run, which must run on the
                    // UI thread because it touches views.
                    act.runOnUiThread(new ProxyFetchTask(act, proxies, 2));
                } catch (Exception e) {
                    act.showStatus(e.getMessage());
                } finally {
                    act.runOnUiThread(new UpdateChecker(act, 1));
                }
                return;
            case 1:
                Engine statsEngine = (Engine) payload;
                try {
                    statsEngine.refreshAccount();
                } catch (Exception e) {
                    act.runOnUiThread(new ErrorNotifyTask(act, e, 1));
                } finally {
                    act.runOnUiThread(new UpdateChecker(act, 2));
                }
                return;
            default:
                JSONArray proxies = (JSONArray) payload;
                if (!act.isDestroyed()) {
                    // Destroyed activities are skipped because the list arrives asynchronously; 0
                    // is passed as the preselected exit id.
                    act.populateExitIps(proxies, 0L);
                }
        }
    }
}
