/*
 * The signed-out main screen as the launcher starts it, and the interface language
 * chosen through the header's language button, on Android 13+ (per-app locale) and below 13
 * (stored choice, recreate, LocaleWrapper.wrap).
 */
package org.quavoro.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.LocaleManager;
import android.os.Build;
import android.os.LocaleList;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.AccountServiceStandIn;
import standin.AndroidKeyStoreStandIn;
import unnamed.AppUpdater;

/**
 * Each test builds a fresh MainActivity through Robolectric and reads its buttons in view-tree
 * order. Languages are switched through the same header button a user taps.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * This is read when the test instance is built, before any test rewrites it, so tearDown can
     * put back the SDK level that languageChoiceWorksBelowAndroid13 overwrote.
     */
    private final int sdk = Build.VERSION.SDK_INT;

    @Before
    public void setUp() {
        AndroidKeyStoreStandIn.install();
        AccountServiceStandIn.install();
        // Every test starts with English as the per-app locale, so the English labels asserted
        // below hold even if an earlier test left Turkish chosen.
        RuntimeEnvironment.getApplication().getSystemService(LocaleManager.class)
                .setApplicationLocales(LocaleList.forLanguageTags("en"));
    }

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        // This is cleared after every test so that no forced language carries into the next one.
        AppUpdater.forcedLanguage = null;
    }

    @Test
    public void signedOutScreenShowsHeaderAndAccountActions() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(activity.mailStore);
        // The header is the root's first child: logo at index 0, the wordmark inside the group at
        // index 1, the language button at index 2.
        LinearLayout header = (LinearLayout) activity.rootView.getChildAt(0);
        assertEquals("Quavoro Messenger", header.getContentDescription());
        ImageView logo = (ImageView) header.getChildAt(0);
        ImageView wordmark = (ImageView) ((ViewGroup) header.getChildAt(1)).getChildAt(0);
        // A positive intrinsic width shows the drawable was actually loaded, not just an empty
        // ImageView.
        assertTrue(logo.getDrawable().getIntrinsicWidth() > 0);
        assertTrue(wordmark.getDrawable().getIntrinsicWidth() > 0);
        // buttons() walks the tree depth-first, so this list is also the top-to-bottom order of
        // the buttons in the hierarchy.
        assertEquals(List.of("Language / Dil", "Red SOS \u00b7 112", "Create account", "Sign in", "Check for updates"),
                buttons(activity.rootView));
        Button sos = (Button) activity.rootView.getChildAt(1);
        assertTrue(sos.getCompoundDrawablesRelative()[0].getIntrinsicWidth() > 0);
        // The update notice is found by its tag and must stay hidden while no update is known.
        assertEquals(View.GONE, activity.rootView.findViewWithTag("eser.apk.update.notice").getVisibility());

        sos.performClick();
        assertEquals("org.quavoro.common.sos.SosActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // An account kept on the phone without a valid pass adds "Account status" to the same screen.
        activity.getSharedPreferences("lab_rights_android_messenger", 0).edit()
                .putString("base", "https://accounts.example").putString("sub", "acct-1").commit();
        // Running the queued main-thread work lets the screen react to the stored account before
        // the buttons are read again.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.mailStore);
        // Index 5 is the sixth button, right after the five signed-out buttons listed above.
        assertEquals("Account status", buttons(activity.rootView).get(5));
    }

    @Test
    public void languageChoiceChangesEveryText() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        List<String> english = buttons(controller.get().rootView);

        choose(controller.get(), "Language", 1);
        // Item 1 of the dialog sets the per-app locale to "tr"; the screen only changes once the
        // activity is recreated.
        assertEquals("tr", controller.get().getSystemService(LocaleManager.class).getApplicationLocales().toLanguageTags());
        controller.recreate(); // as Android does after a per-app locale change
        List<String> turkish = buttons(controller.get().rootView);
        assertEquals(List.of("Dil / Language", "K\u0131rm\u0131z\u0131 SOS \u00b7 112", "Kay\u0131t Ol", "Giri\u015f Yap",
                "G\u00fcncellemeleri denetle"), turkish);
        // Comparing position by position shows that no button kept its English text.
        for (int i = 0; i < english.size(); i++) assertNotEquals(english.get(i), turkish.get(i));

        // The dialog preselects Türkçe; "Device language" (here English) clears the app locale.
        assertEquals(1, choose(controller.get(), "Dil", 0));
        assertTrue(controller.get().getSystemService(LocaleManager.class).getApplicationLocales().isEmpty());
        controller.recreate();
        assertEquals(english, buttons(controller.get().rootView));
    }

    @Test
    public void languageChoiceWorksBelowAndroid13() {
        // Setting SDK_INT to 32 makes the activity take the below-13 path: a stored choice and its
        // own recreate instead of LocaleManager.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity before = controller.get();

        // Picking the language already in use only closes the dialog.
        choose(before, "Language", 0);
        // The same instance shows that picking the current language caused no recreate.
        assertSame(before, controller.get());

        choose(before, "Language", 1);
        assertEquals("tr", before.getSharedPreferences("interface_language", 0).getString("choice", null));
        MainActivity after = controller.get();
        // After the Turkish choice is stored, the controller holds a new activity, so the activity
        // recreated itself.
        assertNotSame(before, after);
        assertEquals("tr", after.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("Kay\u0131t Ol", buttons(after.rootView).get(2));

        // On this path row 1 is still the preselected Türkçe, and row 2 leads back to English, as
        // the "en" locale below confirms.
        assertEquals(1, choose(after, "Dil", 2));
        assertEquals("Create account", buttons(controller.get().rootView).get(2));
        assertEquals("en", controller.get().getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    /** Opens the language dialog from the header button, picks an item and returns the preselected one. */
    private static int choose(MainActivity activity, String title, int item) {
        ((LinearLayout) activity.rootView.getChildAt(0)).getChildAt(2).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        // The checked row is read before the click, because clicking an item changes it.
        int preselected = dialog.getListView().getCheckedItemPosition();
        shadowOf(dialog).clickOnItem(item);
        // A pick must close the dialog by itself.
        assertFalse(dialog.isShowing());
        // Idling runs any recreate the pick queued, so callers read the new activity from the
        // controller.
        shadowOf(Looper.getMainLooper()).idle();
        return preselected;
    }

    private static List<String> buttons(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof Button) texts.add(((Button) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(buttons(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }
}
