/*
 * The access gate and the dialogs around it (licence key, subscription link,
 * account menu, more options, switch account, device code) and the background lease renewal run by
 * MainActivity's ticker and MailService's tick. Tests start from the state a sign-in refused by
 * the account service leaves on the phone (account, sealed bearer and the stored denial, no pass);
 * every request then reaches the stand-in, which refuses it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.AccountTest.KEY;
import static unnamed.AccountTest.REFUSAL;
import static unnamed.AccountTest.button;
import static unnamed.AccountTest.field;
import static unnamed.AccountTest.latest;
import static unnamed.AccountTest.open;
import static unnamed.AccountTest.root;
import static unnamed.AccountTest.settle;
import static unnamed.AccountTest.shows;
import static unnamed.AccountTest.visible;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import java.lang.ref.WeakReference;
import java.security.KeyStore;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.quavoro.common.BuildConfig;
import org.quavoro.common.DeviceProof;
import org.quavoro.messenger.MailService;
import org.quavoro.messenger.MainActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.AccountServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class AccessTest {
    private Context app;

    @Before
    public void setUp() throws InterruptedException {
        AccountTest.standIns();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        AppUpdater.forcedLanguage = null;
    }

    /**
     * What signIn stores when the service refuses the lease: the account and its sealed bearer, no
     * pass, and the denial with this reason (none when null).
     */
    private SharedPreferences refused(String reason) {
        SharedPreferences prefs = LicenseManager.getPrefs(app, "android_messenger");
        SharedPreferences.Editor edit = prefs.edit().putString("base", BuildConfig.SERVER_URL)
                .putString("key", "served-key").putString("sub", "acct-1")
                .putString("bearer_enc", BearerStore.encryptBearer("bearer-1"));
        if (reason != null) {
            edit.putString("accessDenial", "Abonelik etkin de\u011fil.").putInt("denialStatus", 403)
                    .putString("denialReason", reason);
        }
        edit.commit();
        return prefs;
    }

    @Test
    public void accountStatusShowsTheStoredReasonThenTheServiceRefusal() throws Exception {
        SharedPreferences prefs = refused("policy_changed");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(activity.mailStore);
        settle();
        AccountServiceStandIn.REQUESTS.clear();

        CountDownLatch worker = hold();
        button(activity.rootView, "Account status").performClick();
        AlertDialog gate = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Account status", shadowOf(gate).getTitle().toString());
        // An unknown reason shows the stored server message, translated.
        assertTrue(shows(gate, "The subscription is inactive."));
        ProgressBar progress = AccountTest.all(root(gate), ProgressBar.class).get(0);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(View.GONE, button(root(gate), "Enter license key").getVisibility());

        worker.countDown();
        settle();
        assertEquals(View.GONE, progress.getVisibility());
        assertTrue(shows(gate, REFUSAL));
        assertEquals(List.of(KEY), AccountServiceStandIn.REQUESTS);
        // The refusal comes before any renewal, so the stored state is as it was.
        assertEquals("policy_changed", prefs.getString("denialReason", ""));
        assertEquals("bearer-1", BearerStore.readBearer(prefs));
    }

    @Test
    public void accessGateFollowsTheStoredReason() throws Exception {
        SharedPreferences prefs = refused("apps_paused");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        AccountServiceStandIn.REQUESTS.clear();

        // Paused access: the text and Close only, nothing to check.
        AlertDialog paused = open(activity.rootView, "Account status");
        assertTrue(shows(paused, "The administrator temporarily paused access to this app."));
        assertTrue(AccountTest.all(root(paused), ProgressBar.class).isEmpty());
        settle();
        assertTrue(AccountServiceStandIn.REQUESTS.isEmpty());

        // No denial stored: the account menu, which without a valid pass is the sign-in form.
        prefs.edit().remove("accessDenial").remove("denialReason").commit();
        AlertDialog menu = open(activity.rootView, "Account status");
        assertEquals("Sign in", shadowOf(menu).getTitle().toString());
    }

    @Test
    public void licenceKeyAndSubscriptionLinkShowTheRefusal() throws Exception {
        refused("subscription_required");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        CountDownLatch worker = hold();
        button(activity.rootView, "Account status").performClick();
        AlertDialog gate = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shows(gate, "You need a license to use this app."));
        worker.countDown();
        settle();
        assertTrue(shows(gate, REFUSAL));
        AccountServiceStandIn.REQUESTS.clear();

        // The service offers no licence here, so the gate's key button stays hidden; its listener
        // is what a purchase offer would reveal.
        button(root(gate), "Enter license key").performClick();
        assertFalse(gate.isShowing());
        AlertDialog licence = latest();
        assertEquals("Enter license key", shadowOf(licence).getTitle().toString());
        assertSame(licence, ((WeakReference<?>) LicenseManager.licenseDialogs.get(activity)).get());
        settle();
        Button subscription = button(root(licence), "View subscription");
        assertFalse(visible(subscription, root(licence)));
        assertEquals(List.of(KEY), AccountServiceStandIn.REQUESTS);

        Button activate = licence.getButton(AlertDialog.BUTTON_POSITIVE);
        activate.performClick();
        assertTrue(shows(licence, "Enter a valid license key."));
        field(licence, "License key").setText("  LIC-1234-5678  ");
        activate.performClick();
        assertTrue(shows(licence, "Verifying your license\u2026"));
        assertFalse(activate.isEnabled());
        assertFalse(field(licence, "License key").isEnabled());
        settle();
        assertTrue(shows(licence, REFUSAL));
        assertTrue(activate.isEnabled());
        assertTrue(field(licence, "License key").isEnabled());
        assertEquals(List.of(KEY, KEY), AccountServiceStandIn.REQUESTS);

        // The checkout link needs a plan from the service; without one the dialog says so and
        // no browser opens.
        subscription.performClick();
        settle();
        assertTrue(shows(licence, "Subscription options are currently unavailable."));
        assertNull(shadowOf(activity).getNextStartedActivity());

        licence.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(LicenseManager.licenseDialogs.get(activity));
    }

    @Test
    public void moreOptionsAndSwitchAccountOpenTheirForms() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainMenuAction reload = new MainMenuAction(activity, 9);
        // The account menu needs a valid pass; its two buttons are run as the menu wires them.
        AlertDialog menu = new AlertDialog.Builder(activity).setTitle("My account").create();
        menu.show();
        new MoreOptionsListener(menu, activity, reload, 0).onClick(null);
        assertFalse(menu.isShowing());
        AlertDialog options = latest();
        assertEquals("More options", shadowOf(options).getTitle().toString());
        for (String text : new String[] {"Offline sign-in", "Sign in with a setup code", "Device code for personal access"}) {
            assertTrue(text, visible(button(root(options), text), root(options)));
        }
        assertFalse(visible(button(root(options), "Server address"), root(options)));
        button(root(options), "Sign in with a setup code").performClick();
        assertFalse(options.isShowing());
        assertEquals("Sign in with a setup code", shadowOf(latest()).getTitle().toString());

        new SwitchAccountListener(activity, reload, 0).onClick(menu, AlertDialog.BUTTON_NEGATIVE);
        AlertDialog chooser = latest();
        assertEquals("Switch account", shadowOf(chooser).getTitle().toString());
        shadowOf(chooser).clickOnItem(1);
        AlertDialog create = latest();
        assertEquals("Create account", shadowOf(create).getTitle().toString());
        assertTrue(button(root(create), "Send verification code").isEnabled());
    }

    @Test
    public void deviceCodeComesFromThePhoneKey() throws Exception {
        // The installed app is signed, as on a phone; the phone-key provider serves only its own signer.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature("3082")};
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog signIn = open(activity.rootView, "Sign in");
        button(root(signIn), "Advanced settings \u25b8").performClick();
        Button device = button(root(signIn), "Device code for personal access");
        device.performClick();
        assertFalse(device.isEnabled());
        settle();
        assertTrue(device.isEnabled());

        AlertDialog dialog = latest();
        assertEquals("Personal device code", shadowOf(dialog).getTitle().toString());
        KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
        keys.load(null);
        String publicKey = Base64.getEncoder().encodeToString(
                keys.getCertificate("eser-whop-phone-sign-v1").getPublicKey().getEncoded());
        String code = DeviceProof.sha256Fingerprint(publicKey);
        assertTrue(shadowOf(dialog).getMessage().toString().endsWith("\n\n" + code));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(code, activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());

        // The same key serves the next request.
        device.performClick();
        settle();
        AlertDialog again = latest();
        assertNotSame(dialog, again);
        assertTrue(shadowOf(again).getMessage().toString().endsWith(code));
        assertTrue(AccountServiceStandIn.REQUESTS.isEmpty());
    }

    @Test
    public void mainScreenTickerRenewsOnItsScheduleAndOpensTheGateOnce() throws Exception {
        SharedPreferences prefs = refused("subscription_required");
        long start = LicenseManager.nowSeconds();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        // The first tick, on resume, renews (refused at the server key check, so nothing new is
        // stored); the gate waits for window focus.
        long firstTry = prefs.getLong("lastTry", 0);
        assertTrue(firstTry >= start && firstTry <= LicenseManager.nowSeconds());
        assertEquals(List.of(KEY), AccountServiceStandIn.REQUESTS);
        assertEquals("subscription_required", prefs.getString("denialReason", ""));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        controller.windowFocusChanged(true);
        tick(15);
        AlertDialog gate = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(gate.isShowing());
        assertTrue(shows(gate, REFUSAL));
        assertEquals(List.of(KEY, KEY), AccountServiceStandIn.REQUESTS);

        // Ticks every 15 s; within five minutes of the last try nothing is renewed, and the gate
        // is not opened again for the same account.
        prefs.edit().putLong("lastTry", LicenseManager.nowSeconds() - 290).commit();
        tick(60);
        assertSame(gate, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(2, AccountServiceStandIn.REQUESTS.size());
        prefs.edit().putLong("lastTry", LicenseManager.nowSeconds() - 300).commit();
        tick(15);
        assertEquals(3, AccountServiceStandIn.REQUESTS.size());
        assertTrue(prefs.getLong("lastTry", 0) >= firstTry);

        // Paused, the ticker stops.
        controller.pause();
        prefs.edit().putLong("lastTry", 0).commit();
        tick(600);
        assertEquals(3, AccountServiceStandIn.REQUESTS.size());
    }

    @Test
    public void mailServiceTickRenewsAtMostEveryFiveMinutes() throws Exception {
        SharedPreferences prefs = refused(null);
        MailService service = Robolectric.buildService(MailService.class).create().get();
        // As onStartCommand leaves it for a signed-in store.
        service.session = "mode-1";
        service.handler.post(service.ticker);
        tick(0);
        assertEquals(List.of(KEY), AccountServiceStandIn.REQUESTS);
        // The refused renewal is dropped; nothing is stored.
        assertFalse(prefs.contains("denialReason"));
        assertFalse(prefs.contains("ticket"));

        // Even with the renewal window passed, the service waits for its own five-minute check.
        prefs.edit().putLong("lastTry", prefs.getLong("lastTry", 0) - 300).commit();
        tick(299);
        assertEquals(1, AccountServiceStandIn.REQUESTS.size());
        tick(1);
        assertEquals(List.of(KEY, KEY), AccountServiceStandIn.REQUESTS);

        service.release();
        prefs.edit().putLong("lastTry", 0).commit();
        tick(600);
        assertEquals(2, AccountServiceStandIn.REQUESTS.size());
    }

    /** Lets this many seconds pass on the main looper, then waits for the work they queued. */
    private static void tick(int seconds) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        settle();
    }

    /** Keeps LicenseManager's worker busy until the latch is counted down. */
    private static CountDownLatch hold() {
        CountDownLatch latch = new CountDownLatch(1);
        LicenseManager.executor.execute(() -> {
            try {
                latch.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
        });
        return latch;
    }
}
