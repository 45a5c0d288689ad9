/*
 * Bluetooth transfer between phones. Each phone is a MailService begun behind the access
 * pass (the state onStartCommand sets up after its pass, mode and permission checks), with its own
 * MailboxStore and its own Connection, joined by Radio below: each link is a central
 * GattSession in its phone's Connection, whose fragment writes go through Robolectric's
 * BluetoothGatt shadow, come back to the app's GattEventHandler as write completions, and reach
 * the other phone's Connection.handleFragment. Everything above that (fragmenting, reassembly,
 * nonce, hello, mail and acknowledgement frames) is the app's own code.
 */
package org.quavoro.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import java.security.KeyPairGenerator;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothGatt;

import standin.AccountServiceStandIn;
import standin.AndroidKeyStoreStandIn;
import unnamed.AppUpdater;
import unnamed.ChatMessage;
import unnamed.Connection;
import unnamed.GattEventHandler;
import unnamed.GattSession;
import unnamed.KeyPairHolder;
import unnamed.MailboxStore;
import unnamed.MainMenuAction;
import unnamed.MemoryDataHolder;

@RunWith(RobolectricTestRunner.class)
public class MailServiceTest {
    private static final String TRANSFER = "Bluetooth transfer";
    private static final String RELAY = "Relay encrypted messages for other phones";
    private final Radio radio = new Radio();
    private ActivityController<MainActivity> screen;

    @Before
    public void setUp() {
        AppUpdater.forcedLanguage = "en";
        AndroidKeyStoreStandIn.install();
        AccountServiceStandIn.install();
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(MainActivity.bleNames);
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
    public void twoPhonesSwapAMessageAndItsAcknowledgementAndTheNoticeOpensTheChat() throws Exception {
        MailboxStore alice = store(), bob = store();
        alice.addContact("Bob", code(bob));
        bob.addContact("Alice", code(alice));
        ChatMessage sent = alice.sendMessage(key(bob), "hello Bob", System.currentTimeMillis());
        MailService alicePhone = radio.phone(alice), bobPhone = radio.phone(bob);

        radio.link(alicePhone, bobPhone);
        radio.pump();

        ChatMessage received = (ChatMessage) bob.records.get(MailboxStore.keyOf(sent.packet));
        assertEquals("hello Bob", received.text);
        assertEquals(key(alice), received.peer);
        assertTrue(sent.acknowledged);
        // Bob is told on channel "mail-messages"; the lock screen shows only "New message".
        Notification notice = shadowOf(bobPhone.notificationManager).getNotification(key(alice), 45);
        assertEquals("mail-messages", notice.getChannelId());
        assertEquals("Alice", notice.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("hello Bob", notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("New message", notice.publicVersion.extras.getString(Notification.EXTRA_TITLE));
        assertNull(notice.publicVersion.extras.getCharSequence(Notification.EXTRA_TEXT));
        assertNull(shadowOf(alicePhone.notificationManager).getNotification(key(bob), 45));

        // Tapping it brings the running screen to Alice's conversation.
        MainActivity activity = screen(bob);
        screen.newIntent(shadowOf(notice.contentIntent).getSavedIntent());
        assertEquals(key(alice), activity.selectedContact);
        assertTrue(texts(activity.messageView).contains("hello Bob"));
    }

    @Test
    public void noticeIsSkippedForTheOpenChatAndShowsOnTheLockScreenOnlyWhenAllowed() throws Exception {
        MailboxStore alice = store(), bob = store();
        alice.addContact("Bob", code(bob));
        bob.addContact("Alice", code(alice));
        MailService alicePhone = radio.phone(alice), bobPhone = radio.phone(bob);
        radio.link(alicePhone, bobPhone);
        radio.pump();
        MainActivity activity = screen(bob);
        activity.selectedContact = key(alice);
        activity.refreshUi();

        // Alice's conversation is on screen: the message is drawn there and not announced.
        send(alicePhone, key(bob), "while open");
        assertTrue(texts(activity.messageView).contains("while open"));
        assertNull(shadowOf(bobPhone.notificationManager).getNotification(key(alice), 45));

        // Back on the list, with the lock-screen preview allowed in Settings.
        activity.onBackPressed();
        Switch hidePreview = find(settings(activity), "Hide message previews on the lock screen");
        assertTrue(hidePreview.isChecked());
        hidePreview.performClick();
        send(alicePhone, key(bob), "on the lock screen");
        Notification notice = shadowOf(bobPhone.notificationManager).getNotification(key(alice), 45);
        assertEquals("on the lock screen", notice.publicVersion.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void aMiddlePhoneCarriesMessagesAndAcksOnlyWhileItsRelaySwitchIsOn() throws Exception {
        MailboxStore alice = store(), carol = store(), relay = store();
        alice.addContact("Carol", code(carol));
        carol.addContact("Alice", code(alice));
        MainActivity relayScreen = screen(relay);
        // Turning relaying on needs a signed-in account: the sign-in dialog opens instead.
        find(settings(relayScreen), RELAY).performClick();
        assertEquals("Sign in", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(relay.includeInvites);
        // Behind that check, as a signed-in user's switch would.
        relay.setIncludeInvites(true);

        ChatMessage first = alice.sendMessage(key(carol), "via the middle", System.currentTimeMillis());
        MailService alicePhone = radio.phone(alice), carolPhone = radio.phone(carol), relayPhone = radio.phone(relay);
        radio.link(alicePhone, relayPhone);
        radio.link(relayPhone, carolPhone);
        radio.pump();
        assertEquals("via the middle", ((ChatMessage) carol.records.get(MailboxStore.keyOf(first.packet))).text);
        assertTrue(first.acknowledged);
        assertEquals(0, relay.records.size());

        // Switched off, the relay drops what it held and says so in a fresh hello; nothing passes.
        Switch relaySwitch = find(settings(relayScreen), RELAY);
        assertTrue(relaySwitch.isChecked());
        relaySwitch.performClick();
        radio.pump();
        assertFalse(relay.includeInvites);
        assertTrue(relay.pendingInvites.isEmpty());
        assertFalse(alicePhone.links.values().iterator().next().sender.remember);
        send(alicePhone, key(carol), "not carried");
        relayPhone.offerAll(System.currentTimeMillis());
        radio.pump();
        assertEquals(1, carol.records.size());
        assertTrue(relay.pendingInvites.isEmpty());
    }

    @Test
    public void aPeerWithoutOurServiceIsDroppedWhenItsMtuExchangeEnds() throws Exception {
        MailService phone = radio.phone(store());
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("02:00:00:00:00:AA");
        GattSession link = new GattSession(device, true);
        phone.transport.connectionsByAddress.put(device.getAddress(), link);
        new GattEventHandler(phone.transport.generation, link, phone.transport)
                .onMtuChanged(ShadowBluetoothGatt.newInstance(device), 185, BluetoothGatt.GATT_SUCCESS);
        radio.pump();
        assertFalse(phone.transport.isActive(link));
    }

    @Test
    public void transferSwitchNeedsThePassThenStartsAndStopsTheService() throws Exception {
        MailboxStore mine = store();
        MainActivity activity = screen(mine);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).clearStartedServices();

        // Signed out: the sign-in dialog opens, the flag stays off and no service starts.
        find(settings(activity), TRANSFER).performClick();
        assertEquals("Sign in", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(activity.prefs().getBoolean("radio", false));
        assertNull(shadowOf(app).getNextStartedService());

        // Behind the pass the switch goes on: the flag is saved and MailService is started, which
        // itself refuses to run without a valid pass and says so.
        activity.enableTransfer();
        assertTrue(activity.prefs().getBoolean("radio", false));
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(MailService.class.getName(), start.getComponent().getClassName());
        ServiceController<MailService> refused = Robolectric.buildService(MailService.class, start).create().startCommand(0, 1);
        assertNull(refused.get().transport);
        assertEquals("The Bluetooth service could not start", MailService.transferState.supplier.get());
        refused.destroy();

        // A running transfer is switched off: the flag is cleared and the service ends.
        MailService running = radio.phone(mine);
        MailService.transferState.state = running.transport;
        Switch transfer = find(settings(activity), TRANSFER);
        assertTrue(transfer.isChecked());
        transfer.performClick();
        assertFalse(activity.prefs().getBoolean("radio", false));
        assertNull(running.transport);
        assertEquals("Bluetooth transfer stopped", MailService.transferState.supplier.get());
        assertEquals(MailService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // The ongoing notification's "Turn off transfer" action does the same from outside the app.
        activity.enableTransfer();
        running = radio.phone(mine);
        Notification ongoing = running.buildNotification();
        assertEquals("Turn off transfer", ongoing.actions[0].title.toString());
        running.onStartCommand(shadowOf(ongoing.actions[0].actionIntent).getSavedIntent(), 0, 2);
        assertFalse(activity.prefs().getBoolean("radio", false));
        assertNull(running.transport);
    }

    /** Opens Settings from the menu ("Transfer settings"). */
    public static AlertDialog settings(MainActivity activity) {
        new MainMenuAction(activity, 5).run();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The switch or button in the dialog that shows the text. */
    @SuppressWarnings("unchecked")
    public static <T extends TextView> T find(AlertDialog dialog, String text) {
        for (View view : views(dialog.getWindow().getDecorView())) {
            if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
                return (T) view;
            }
        }
        throw new AssertionError("no " + text);
    }

    private MainActivity screen(MailboxStore store) {
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = screen.get();
        // Behind the pass: the store reloadStore would have opened, drawn as onResume draws it.
        activity.mailStore = store;
        activity.refreshUi();
        return activity;
    }

    /** Writes a message as the Send button does and lets the sender's transfer offer it at once. */
    private void send(MailService from, String to, String text) throws Exception {
        from.store.sendMessage(to, text, System.currentTimeMillis());
        from.offerAll(System.currentTimeMillis());
        radio.pump();
    }

    public static MailboxStore store() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        return new MailboxStore(new KeyPairHolder(generator.generateKeyPair(), generator.generateKeyPair()),
                new MemoryDataHolder(), false);
    }

    public static String code(MailboxStore store) {
        return (String) store.identity.session.key;
    }

    public static String key(MailboxStore store) {
        return (String) store.identity.session.keyHash;
    }

    private static List<String> texts(View root) {
        List<String> found = new ArrayList<>();
        for (View view : views(root)) {
            if (view instanceof TextView) {
                found.add(((TextView) view).getText().toString());
            }
        }
        return found;
    }

    private static List<View> views(View view) {
        List<View> found = new ArrayList<>();
        found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) view).getChildAt(i)));
            }
        }
        return found;
    }

    /**
     * Phones and the air between them. A phone is a MailService as onStartCommand leaves it after
     * its checks, except that its Connection is not started: the links come from link().
     */
    public static final class Radio {
        private final List<ServiceController<MailService>> services = new ArrayList<>();
        private final Handler air = new Handler(Looper.getMainLooper());
        private int devices;

        public MailService phone(MailboxStore store) {
            ServiceController<MailService> controller = Robolectric.buildService(MailService.class).create();
            services.add(controller);
            MailService service = controller.get();
            service.store = store;
            service.session = key(store);
            service.transport = new Connection(service, Connection.SCAN_UUID, service);
            return service;
        }

        /**
         * Links two phones as Connection does once a link's GATT setup ends (markConnected, which
         * tells MailService the peer is there, and it sends its nonce).
         */
        public void link(MailService one, MailService other) {
            GattSession toOther = end(one), toOne = end(other);
            connect(one.transport, toOther, other.transport, toOne);
            connect(other.transport, toOne, one.transport, toOther);
            one.transport.markConnected(toOther);
            other.transport.markConnected(toOne);
        }

        /** Lets every fragment in the air arrive, and every arrival be answered. */
        public void pump() {
            shadowOf(Looper.getMainLooper()).idle();
        }

        public void close() {
            for (ServiceController<MailService> controller : services) {
                controller.destroy();
            }
            services.clear();
        }

        private GattSession end(MailService phone) {
            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter()
                    .getRemoteDevice(String.format("02:00:00:00:00:%02X", ++devices));
            GattSession link = new GattSession(device, true);
            BluetoothGattService service = new BluetoothGattService(Connection.SCAN_UUID,
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            link.writeCharacteristic = new BluetoothGattCharacteristic(Connection.WRITE_UUID,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
            service.addCharacteristic(link.writeCharacteristic);
            link.mtuSize = 182;
            phone.transport.connectionsByAddress.put(device.getAddress(), link);
            return link;
        }

        /**
         * The written fragment travels to the other end while the write's completion goes back to
         * the writer's GattEventHandler, as the Bluetooth stack would report it.
         */
        private void connect(Connection from, GattSession link, Connection to, GattSession peer) {
            link.gatt = ShadowBluetoothGatt.newInstance(link.device);
            GattEventHandler app = new GattEventHandler(from.generation, link, from);
            shadowOf(link.gatt).setGattCallback(new BluetoothGattCallback() {
                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic written, int status) {
                    byte[] fragment = written.getValue().clone();
                    air.post(() -> to.handleFragment(peer, fragment));
                    app.onCharacteristicWrite(gatt, written, status);
                }
            });
        }
    }
}
