/*
 * Stand-in for the native side of mobile.Mobile (see ShadowEngine): a Robolectric shadow, registered for every run by
 * robolectric.properties, that gives Mobile.newEngine its body.
 */
package standin;

import mobile.Engine;
import mobile.Mobile;
import mobile.Protector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = Mobile.class, isInAndroidSdk = false)
public class ShadowMobile {
    @Implementation
    protected static Engine newEngine(String listen, Protector protector) {
        return new Engine(listen, protector);
    }
}
