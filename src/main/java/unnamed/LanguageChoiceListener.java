/*
 * Applies a language picked from a dialog list. On API 33 and later the chosen tag becomes the
 * system per-app locale. On older versions the tag is saved under "choice" and the activity is
 * recreated so the choice can be read again.
 */
package unnamed;

import android.app.Activity;
import android.app.LocaleManager;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.LocaleList;

public final class LanguageChoiceListener implements DialogInterface.OnClickListener {
    /**
     * Index of the language already in use, compared against the clicked index in onClick.
     */
    public final int position;
    public final Activity activity;
    public final String[] choices;
    public final SharedPreferences preferences;

    public LanguageChoiceListener(
            int position,
            Activity activity,
            String[] choices,
            SharedPreferences preferences
    ) {
        this.position = position;
        this.activity = activity;
        this.choices = choices;
        this.preferences = preferences;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // Tapping the language already in use only closes the dialog; nothing is saved or
        // recreated.
        if (position == which) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The choices array holds language tags, indexed by the clicked item, for example "en"
            // or "tr".
            String tag = choices[which];
            activity.getSystemService(LocaleManager.class)
                    .setApplicationLocales(LocaleList.forLanguageTags(tag));
            return;
        }

        preferences.edit().putString("choice", choices[which]).apply();
        activity.recreate();
    }
}
