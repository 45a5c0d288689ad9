/*
 * Applies the interface language picked in the language dialog to a component's base context.
 * Below Android 13 LanguageChoiceListener only saves the pick as "choice" in the
 * "interface_language" prefs and recreates the activity, so wrap reads it back and returns a
 * context configured for that locale. From Android 13 the system per-app locale is in force and
 * the base context is returned unchanged. Either way AppUpdater.forcedLanguage is set to the
 * picked code ("tr" or "en"), or null for the device language (""), so localized texts follow it.
 */
package unnamed;

import android.app.LocaleManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.LocaleList;

import java.util.Locale;

public final class LocaleWrapper {

    public static Context wrap(Context base) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            LocaleManager manager = base.getSystemService(LocaleManager.class);
            LocaleList locales = manager == null ? LocaleList.getEmptyLocaleList() : manager.getApplicationLocales();
            // An empty list means the device language.
            AppUpdater.forcedLanguage = locales.isEmpty() ? null : locales.get(0).getLanguage();
            return base;
        }
        String choice = base.getSharedPreferences("interface_language", Context.MODE_PRIVATE).getString("choice", "");
        AppUpdater.forcedLanguage = choice.isEmpty() ? null : choice;
        if (choice.isEmpty()) {
            return base;
        }
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        configuration.setLocale(Locale.forLanguageTag(choice));
        return base.createConfigurationContext(configuration);
    }
}
