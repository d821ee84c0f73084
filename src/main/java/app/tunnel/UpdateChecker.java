/*
 * Combines several small main-thread jobs and one background release check in a single Runnable,
 * chosen by kind. Kind 0 shows the service status as a toast, kind 1 clears busy and refreshes the
 * buttons, and kind 2 clears updatePending. Any other kind fetches release metadata over HTTPS,
 * compares its version with the built-in one and posts a VisibilityUpdater with the result.
 */
package app.tunnel;

import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import net.h76.client.MainActivity;
import net.h76.client.TunnelService;

import org.json.JSONObject;

public final class UpdateChecker implements Runnable {
    /**
     * Three dot-separated numbers of up to nine digits with no leading zeros, so each part fits
     * Integer.parseInt.
     */
    private static final String VERSION_PATTERN="(0|[1-9][0-9]{0,8})\\.(0|[1-9][0-9]{0,8})\\.(0|[1-9][0-9]{0,8})";
    private static final String CURRENT_VERSION="1.7.0";
    public final int kind; public final MainActivity activity;
    public UpdateChecker(MainActivity owner,int variant) { kind=variant; activity=owner; }

    @Override
    public final void run() {
        switch(kind) {
            case 0: {
                // No toast is raised once the activity is destroyed.
                if(!activity.isDestroyed()) Toast.makeText(activity,Localizer.translate(activity,TunnelService.statusMessage),Toast.LENGTH_LONG).show();
                break;
            }
            case 1:
                activity.busy=false; activity.updateButtons(); break;
            case 2:
                activity.updatePending=false; break;
            default: {
                HttpsURLConnection connection=null;
                boolean updateAvailable=false;
                try {
                    connection=(HttpsURLConnection)new URL("https://releases.example/api/client-release").openConnection();
                    connection.setConnectTimeout(5000); connection.setReadTimeout(5000);
                    // Redirects are not followed and caches are bypassed, so only a direct 200
                    // response from this endpoint counts.
                    connection.setInstanceFollowRedirects(false); connection.setUseCaches(false);
                    connection.setRequestProperty("Accept","application/json");
                    if(connection.getResponseCode()==200) {
                        try(InputStream in=connection.getInputStream();
                            ByteArrayOutputStream output=new ByteArrayOutputStream()) {
                            byte[] buffer=new byte[2048]; int count;
                            while((count=in.read(buffer))!=-1) {
                                // The body is capped at 16384 bytes; a larger response throws and
                                // is handled like any other failure.
                                if(output.size()+count>16384)
                                    throw new IOException("Release response too large");
                                output.write(buffer,0,count);
                            }
                            JSONObject peer=new JSONObject(new String(output.toByteArray(),StandardCharsets.UTF_8));
                            // android_version is preferred over version; when neither is present,
                            // the fallback fails the pattern and no update is flagged.
                            String remote=peer.optString("android_version",peer.optString("version",""));
                            // Only a strictly newer release marks an update as available.
                            if(remote!=null && remote.matches(VERSION_PATTERN) && CURRENT_VERSION.matches(VERSION_PATTERN)) {
                                String[] remoteParts=remote.split("\\.");
                                String[] localParts=CURRENT_VERSION.split("\\.");
                                // Parts are compared from left to right and the first one that
                                // differs decides. For example, 1.10.0 against 1.7.0 first differs
                                // at 10 versus 7, so an update is available; equal versions leave
                                // the flag false.
                                for(int i=0;i<3;i++) {
                                    int remotePart=Integer.parseInt(remoteParts[i]);
                                    int localPart=Integer.parseInt(localParts[i]);
                                    if(remotePart!=localPart) {
                                        updateAvailable=remotePart>localPart;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                } catch(Exception ignoredFailure) {
                    // Failures leave the update hint hidden.
                } finally {
                    if(connection!=null) connection.disconnect();
                }
                // Posted on every path, failures included, so the UI thread always gets a result.
                activity.runOnUiThread(new VisibilityUpdater(activity,updateAvailable));
                break;
            }
        }
    }
}
