/*
 * Checks that the language saved in the public-config preferences sets the screen's texts, the
 * selected spinner row and the layout direction at launch. Choosing another row saves its code and
 * renders the screen again, the status line included.
 */
package net.h76.client;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.junit.Test;

public class LanguageTest extends AppTest {
    @Test
    public void theAppOpensOnTheLoginPanelInTheSetLanguage() throws Exception {
        // Set before launch, so the activity builds its views in Japanese rather than switching to
        // it afterwards.
        prefs("public-config").edit().putString("language", "ja").commit();
        MainActivity activity = launch();
        assertEquals(View.VISIBLE, activity.loginPanel.getVisibility());
        assertEquals(View.GONE, activity.connectPanel.getVisibility());
        assertEquals(View.GONE, activity.updateButton.getVisibility());
        assertEquals("ログイン", activity.loginButton.getText().toString());
        assertEquals("紅旗流 · Red Flag Flow", ((android.widget.TextView) activity.contentLayout.getChildAt(0)).getText());
        assertEquals("未接続", activity.statusText.getText().toString());
        // Row 3 of the language spinner is Japanese, so this index changes if the rows are
        // reordered.
        assertEquals(3, activity.languageSpinner.getSelectedItemPosition());
    }

    @Test
    public void choosingALanguageSavesItAndRendersTheScreenAgain() throws Exception {
        MainActivity activity = launch();
        assertEquals("登录", activity.loginButton.getText().toString());
        // Idling the main looper after the selection lets the selection listener save the code and
        // re-render before the checks run.
        activity.languageSpinner.setSelection(9);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ar", prefs("public-config").getString("language", null));
        assertEquals("تسجيل الدخول", activity.loginButton.getText().toString());
        assertEquals("غير متصل", activity.statusText.getText().toString());
        assertEquals(View.LAYOUT_DIRECTION_RTL, activity.contentLayout.getLayoutDirection());
        // The status is stored in Chinese with a trailing detail; the next tick translates the
        // known part into Arabic and leaves the detail as it was.
        TunnelService.statusMessage = "连接失败：unknown exit 11";
        assertEquals("فشل الاتصال: unknown exit 11", status(activity));

        // Row 0 saves auto, which gives English and left-to-right on this test host.
        activity.languageSpinner.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("auto", prefs("public-config").getString("language", null));
        assertEquals("Log in", activity.loginButton.getText().toString());
        assertEquals(View.LAYOUT_DIRECTION_LTR, activity.contentLayout.getLayoutDirection());
    }
}
