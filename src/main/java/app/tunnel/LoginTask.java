/*
 * Logs in off the UI thread and hands each result back through runOnUiThread. It runs the
 * integrity checks, creates an engine for the server, logs in and, if asked, saves the
 * credentials. It then posts a UiUpdateTask, followed by a StatusApplyTask carrying the proxy list
 * and stats. Any exception along the way posts an ErrorNotifyTask instead.
 */
package app.tunnel;

import mobile.Engine;
import mobile.Mobile;

import net.h76.client.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LoginTask implements Runnable {
    public final MainActivity activity;
    public final String server; public final String user; public final String password; public final boolean remember; public final long exitId; public final boolean autoConnect;
    public LoginTask(MainActivity owner,String address,String account,String secret,boolean shouldRemember,long selectedExitId,boolean shouldAutoConnect) {
        activity=owner; server=address; user=account; password=secret; remember=shouldRemember; exitId=selectedExitId; autoConnect=shouldAutoConnect;
    }

    @Override
    public final void run() {
        String address=server;
        String account=user;
        String secret=password;
        MainActivity owner=activity;
        try {
            Localizer.verifySignature(owner);
            Engine engine=Mobile.newEngine(address,new SocketProtector());
            engine.login(account,secret);
            String notice="";
            if(remember) {
                // A failed save does not fail the login. It only sets a notice that both UI tasks
                // receive.
                try {
                    owner.loginStore.saveCredentials(address,account,secret);
                } catch(Exception ignoredPersistenceFailure) {
                    notice="；无法保存登录信息，下次需重新登录";
                }
            }
            JSONObject credentials=new JSONObject().put("server",address).put("user",account).put("password",secret);
            owner.runOnUiThread(new UiUpdateTask(owner,engine,credentials,account,address,notice,0));
            // The UI update is posted before the proxies and stats are fetched, so the signed-in
            // state appears even if these calls fail and an error is posted afterwards.
            JSONArray proxies=new JSONArray(engine.proxies());
            JSONObject stats=new JSONObject(engine.stats());
            owner.runOnUiThread(new StatusApplyTask(owner,proxies,exitId,stats,notice,autoConnect));
        } catch(Exception failure) {
            owner.runOnUiThread(new ErrorNotifyTask(owner,failure,0));
        }
    }
}
