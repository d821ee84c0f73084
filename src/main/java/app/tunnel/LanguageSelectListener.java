/*
 * Saves the language picked in a spinner to the public-config preferences. When it differs from
 * the stored value, it relabels the activity and rebuilds the running tunnel service's
 * notification.
 */
package app.tunnel;

import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import net.h76.client.MainActivity;
import net.h76.client.TunnelService;

public final class LanguageSelectListener implements AdapterView.OnItemSelectedListener {
    public final MainActivity activity;

    public LanguageSelectListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // Position 0 means "auto"; later positions are shifted by one into
        // Localizer.languageCodes, so position 2 reads languageCodes[1].
        String language = pos == 0 ? "auto" : Localizer.languageCodes[pos - 1];
        boolean changed = !language.equals(activity.getSharedPreferences("public-config", Context.MODE_PRIVATE).getString("language", "auto"));
        if (changed) {
            activity.getSharedPreferences("public-config", Context.MODE_PRIVATE).edit()
                    .putString("language", language).apply();
            activity.refreshLanguage();
            if (TunnelService.instance != null) {
                TunnelService service = TunnelService.instance;
                // Id 76 matches the id that VpnHelper uses for the foreground notification, so
                // this replaces that notification with text in the new language.
                service.getSystemService(NotificationManager.class)
                        .notify(76, service.buildNotification());
            }
        }
    }

    @Override
    public final void onNothingSelected(AdapterView<?> parent) {
    }
}
