/*
 * Handles button clicks in one of two ways, chosen by mode. In mode 0 it works out the current
 * interface language, preselects it in a single-choice dialog, and hands the chosen code and the
 * preferences to LanguageChoiceListener. Any other mode starts an update check for the activity.
 */
package unnamed;

import android.app.Activity;
import android.app.LocaleManager;
import android.os.Build;

import org.quavoro.messenger.MainActivity;

public final class LanguageDialogListener implements android.view.View.OnClickListener {
    public final Activity activity;
    public final int mode;

    @Override
    public final void onClick(android.view.View button) {
        Activity activity;

        activity = this.activity;

        switch (mode) {
            case 0:
                var mainActivity = (MainActivity) activity;
                var languagePreferences = mainActivity.getSharedPreferences("interface_language", Activity.MODE_PRIVATE);
                String selected;

                // From API 33 the app locale comes from the system LocaleManager. Older versions
                // use the saved "choice" preference.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    var systemLocales = mainActivity.getSystemService(LocaleManager.class).getApplicationLocales();

                    // An empty locale list maps to "", which is the device-language option.
                    selected = systemLocales.isEmpty() ? "" : systemLocales.get(0).getLanguage();
                } else {
                    selected = languagePreferences.getString("choice", "");
                }

                final var values = new String[]{"", "tr", "en"};
                var labels = new String[]{
                        AppUpdater.localized(
                                "Cihazın dili", "Device language"), "Türkçe", "English"};
                // Any code other than tr or en preselects the device-language entry.
                var defaultChoice = "tr".equals(selected) ? 1 : "en".equals(selected) ? 2 : 0;

                new android.app.AlertDialog.Builder(mainActivity)
                        .setTitle(AppUpdater.localized(
                                "Dil", "Language"))
                        .setSingleChoiceItems(labels, defaultChoice,
                                new LanguageChoiceListener(defaultChoice, mainActivity, values, languagePreferences))
                        .setNegativeButton(AppUpdater.localized(
                                "Vazgeç", "Cancel"), null)
                        .show();

                break;
            default:
                AppUpdater.checkForUpdates(activity);
                break;
        }
    }

    public LanguageDialogListener(Activity activity, int mode) {
        this.mode = mode;

        this.activity = activity;
    }
}
