/*
 * Checks the remember-login record. A good login saves it so that neither the password nor the
 * account appears in it, even after Base64 decoding. The next launch fills the fields and opens
 * the connect panel from it, and a record that cannot be read is wiped with a status saying so.
 */
package net.h76.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;
import android.view.View;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class RememberTest extends AppTest {
    @Test
    public void aSavedLoginIsEncryptedAndLogsInAgainOnTheNextLaunch() throws Exception {
        logIn("demo", "demo-pass");
        String saved = prefs("remember-login").getString("data", "");
        assertFalse(saved.isEmpty());
        assertFalse(saved.contains("demo-pass"));
        assertFalse(new String(Base64.decode(saved, Base64.NO_WRAP), StandardCharsets.UTF_8).contains("demo"));

        // Dropping the static engine makes the next launch log in from the saved record instead of
        // reusing the live engine.
        TunnelService.engine = null;
        MainActivity next = launch();
        assertEquals("https://www.vpnportal.example", next.serverInput.getText().toString());
        assertEquals("demo", next.accountInput.getText().toString());
        assertEquals(View.VISIBLE, next.connectPanel.getVisibility());
        settle(next.workExecutor);
        assertEquals(3, rows(next.exitIpSpinner).size());
        assertEquals("请选择出口 IP，然后点击连接", status(next));
    }

    @Test
    public void aBrokenRecordIsWiped() throws Exception {
        logIn("demo", "demo-pass");
        // Forty zero bytes are valid Base64 but not a record the app can read back.
        prefs("remember-login").edit().putString("data", Base64.encodeToString(new byte[40], Base64.NO_WRAP)).commit();
        MainActivity next = launch();
        assertEquals("保存的登录信息已失效，请重新登录", TunnelService.statusMessage);
        // The whole preferences file is emptied, not only the data entry.
        assertTrue(prefs("remember-login").getAll().isEmpty());
        assertEquals(View.VISIBLE, next.loginPanel.getVisibility());
    }
}
