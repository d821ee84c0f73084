/*
 * Stand-in for what Android's process start does before the app runs: it installs the keystore's provider
 * (KeystoreStandIn), as the system installs AndroidKeyStore in every app process. robolectric.properties names it.
 */
package standin;

import android.app.Application;

import java.security.Security;

public final class StandInApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Each Robolectric sandbox loads its own classes, so the provider is installed anew for this one.
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new KeystoreStandIn());
    }
}
