/*
 * The volunteer relay test from Settings. Joining asks the account service (the stand-in
 * refuses, and the refusal is shown). Joining needs a valid pass, so the run begins behind it: each
 * phone's ChatContext holds what a granted join stores, the ChatTestSession is published into its
 * MailService as RelayTestController.completeJoin does, and the sealed frames travel over the phones'
 * own transport (MailServiceTest.Radio) from source to relay to terminal and the receipt back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.quavoro.messenger.MailServiceTest.code;
import static org.quavoro.messenger.MailServiceTest.find;
import static org.quavoro.messenger.MailServiceTest.settings;
import static org.quavoro.messenger.MailServiceTest.key;
import static org.quavoro.messenger.MailServiceTest.store;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.EditText;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.quavoro.common.BuildConfig;
import org.quavoro.messenger.MailService;
import org.quavoro.messenger.MailServiceTest;
import org.quavoro.messenger.MainActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.AccountServiceStandIn;
import standin.AndroidKeyStoreStandIn;

@RunWith(RobolectricTestRunner.class)
public class RelayTestTest {
    private static final String BEARER = "volunteer-bearer";
    private static final String EVENT = "0123456789abcdef";
    private static final String PROBE = "00112233445566778899aabbccddeeff";
    private final MailServiceTest.Radio radio = new MailServiceTest.Radio();
    private ActivityController<MainActivity> screen;

    @Before
    public void setUp() {
        AppUpdater.forcedLanguage = "en";
        AndroidKeyStoreStandIn.install();
        AccountServiceStandIn.install();
        AccountServiceStandIn.REQUESTS.clear();
    }

    @After
    public void tearDown() {
        radio.close();
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        AppUpdater.forcedLanguage = null;
    }

    @Test
    public void joinAsksTheAccountServiceAndItsRefusalIsShown() throws Exception {
        MainActivity activity = screen(store());
        // Without a pass, Settings asks for Bluetooth transfer first.
        find(settings(activity), "Volunteer relay test").performClick();
        assertEquals("Turn on Bluetooth transfer in Settings before joining the test.", ShadowToast.getTextOfLatestToast());

        // Behind that check: the code dialog of a signed-in account.
        signIn(activity);
        AlertDialog dialog = new AlertDialog.Builder(activity).create();
        dialog.show();
        EditText code = new EditText(activity);
        RelayTestAllowListener allow = new RelayTestAllowListener(activity.transferController, code, activity.mailStore, dialog);
        code.setText("12ab");
        allow.onClick(null);
        assertEquals("Enter the 12-character test code.", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        code.setText("0123456789ab");
        allow.onClick(null);
        assertFalse(dialog.isShowing());
        assertTrue(activity.transferController.isTestActive());
        for (int i = 0; i < 500 && activity.transferController.pendingSession != null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(AccountServiceStandIn.REQUESTS.contains("POST /v1/control/relay-diagnostics/challenge"));
        assertEquals("Could not join the test. Check the code and try again.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.transferController.isTestActive());
    }

    @Test
    public void testPacketGoesFromSourceThroughARelayToTheTerminalAndItsReceiptComesBack() throws Exception {
        MailboxStore source = store(), relay = store(), terminal = store();
        source.addContact("Terminal", code(terminal));
        terminal.addContact("Source", code(source));
        relay.setIncludeInvites(true);
        MailService relayPhone = radio.phone(relay), terminalPhone = radio.phone(terminal), sourcePhone = radio.phone(source);
        radio.link(sourcePhone, relayPhone);
        radio.link(relayPhone, terminalPhone);
        radio.pump();
        signIn(RuntimeEnvironment.getApplication());

        ChatTestSession relayTest = join(relayPhone, false, "00000000000000b2", ""),
                terminalTest = join(terminalPhone, false, "00000000000000c3", ""),
                sourceTest = join(sourcePhone, true, "00000000000000a1", key(terminal));
        // The transfer ticker's rounds, five seconds apart.
        for (int round = 0; round < 12 && !sourceTest.sourceAcked; round++) {
            for (MailService phone : new MailService[]{sourcePhone, relayPhone, terminalPhone}) {
                phone.offerAll(System.currentTimeMillis());
            }
            radio.pump();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        }

        assertEquals(0, relayTest.selectedIndex);
        assertEquals(1, terminalTest.selectedIndex);
        assertNotNull(terminalTest.approvedPeer);
        assertTrue(relayTest.sourceAcked);
        assertTrue(sourceTest.sourceAcked);
        // The hops and both receipts are reported to the account service, which refuses them.
        awaitRequest("POST /v1/control/relay-diagnostics/receipt");
        awaitRequest("POST /v1/control/relay-diagnostics/observe");

        // Settings again: the source leaves, and the leave is sent too.
        MainActivity activity = screen(source);
        find(settings(activity), "Leave relay test").performClick();
        assertEquals("You left the test.", ShadowToast.getTextOfLatestToast());
        assertNull(sourcePhone.testSession);
        assertTrue(sourceTest.closed);
        awaitRequest("POST /v1/control/relay-diagnostics/leave");
    }

    private MainActivity screen(MailboxStore store) {
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = screen.get();
        activity.mailStore = store;
        activity.refreshUi();
        return activity;
    }

    /** What sign-in stores for the account (the service address and the sealed bearer); no pass. */
    private static void signIn(Context context) {
        LicenseManager.getPrefs(context, "android_messenger").edit()
                .putString("base", AppUpdater.normalizeServerUrl(BuildConfig.SERVER_URL))
                .putString("bearer_enc", BearerStore.encryptBearer(BEARER)).commit();
    }

    /**
     * A join the service granted (what ChatContext.joinTest stores from its answer), published into
     * the phone's MailService as RelayTestController.completeJoin does after its checks.
     */
    private static ChatTestSession join(MailService phone, boolean isSource, String node, String recipient)
            throws Exception {
        ChatContext test = new ChatContext(phone);
        synchronized (test) {
            test.serverUrl = BEARER;
            test.eventId = EVENT;
            test.probeId = PROBE;
            test.nodeId = node;
            test.writeKey = node + node + node + node;
            test.sourceEnabled = isSource;
            test.invitationJson = new JSONObject().put("event", EVENT).put("node", node).put("nonce", node + node)
                    .put("probe", PROBE).put("source", isSource).put("app", "android_messenger").toString();
            test.expiresAt = SystemClock.elapsedRealtime() + 600_000;
        }
        phone.stopTest();
        phone.testSession = new ChatTestSession(phone.store, test, recipient, new TimeSource(1), new TimeSource(0));
        phone.hopTest = test;
        phone.onTestChanged();
        return phone.testSession;
    }

    private static void awaitRequest(String request) throws InterruptedException {
        for (int i = 0; i < 500 && !AccountServiceStandIn.REQUESTS.contains(request); i++) {
            Thread.sleep(10);
        }
        assertTrue(request + " not in " + AccountServiceStandIn.REQUESTS, AccountServiceStandIn.REQUESTS.contains(request));
    }
}
