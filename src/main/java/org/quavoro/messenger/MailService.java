/*
 * Foreground service behind the "Bluetooth transfer" setting. It opens the same mailbox as
 * MainActivity (QrDecodeUtils.openMailStore returns the cached instance) and, while the mode's
 * "radio" flag is on, runs a Connection on the mail service UUID and swaps mail with every phone
 * it links to. Frames on a link start with a type byte:
 *   1 nonce: sent by both sides as soon as the link is up, 16 fresh random bytes;
 *   4 hello: MailboxStore.createHandshake over the peer's nonce, checked with parseHandshake
 *     against our own nonce, which names the peer's account and relay flag;
 *   2 mail: [2][hop index][SelamPacket.encode()] for each packet collectOutgoing offers the peer,
 *     handed to MailboxStore.handleIncoming on arrival;
 *   5 relay test: sealed ChatTestSession frames while a volunteer relay test runs.
 * All work runs on the main thread: Connection calls back there, and the ServiceTicker (action 0)
 * that polls the store and renews the access pass is posted on handler. transferState is the one
 * status holder MainActivity reads; its callback is run after every status or store change. New
 * messages are posted on channel "mail-messages", with the lock-screen text hidden while
 * "hideLockPreview" is on, and none for the conversation on screen.
 */
package org.quavoro.messenger;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import unnamed.AppUpdater;
import unnamed.ChatContext;
import unnamed.ChatMessage;
import unnamed.ChatTestSession;
import unnamed.Connection;
import unnamed.DeviceEventListener;
import unnamed.HandlerFactory;
import unnamed.IndexedValue;
import unnamed.LicenseManager;
import unnamed.LocaleWrapper;
import unnamed.MailboxStore;
import unnamed.MainMenuAction;
import unnamed.PeerHandler;
import unnamed.PeerMessage;
import unnamed.QrDecodeUtils;
import unnamed.SelamPacket;
import unnamed.ServerHolder;
import unnamed.ServiceEntry;
import unnamed.ServiceTicker;
import unnamed.StatusMessageSupplier;
import unnamed.StringSupplier;

public final class MailService extends Service implements DeviceEventListener {
    /**
     * Delivered by the notification's turn-off action; it switches "radio" off like
     * MainActivity.stopTransfer.
     */
    public static final String ACTION_STOP = "org.quavoro.messenger.action.STOP_TRANSFER";

    /**
     * The running service, set in onCreate and cleared in onDestroy.
     */
    public static volatile MailService instance;
    /**
     * Shared transfer status: account is the mode being served, state the running Connection,
     * supplier the status line and callback MainActivity's redraw. The idle status is "starting".
     */
    public static final ServerHolder transferState = new ServerHolder(new StatusMessageSupplier(0));

    public final Handler handler = new Handler(Looper.getMainLooper());
    public final ServiceTicker ticker = new ServiceTicker(this, 0);
    /**
     * One entry per connected link, keyed by the link token: nonce is the nonce this side sent,
     * payload the peer's nonce, sender the peer's hello once checked, and attributes the packets
     * already handed to that link (version, sender and session id), so each goes once per link.
     */
    public final LinkedHashMap<String, PeerMessage> links = new LinkedHashMap<>();
    /**
     * Own messages still waiting for their acknowledgement, as of the last poll; the ticker polls
     * faster while it is not empty.
     */
    public final ArrayList outbox = new ArrayList();
    public final SecureRandom random = new SecureRandom();

    public NotificationManager notificationManager;
    public Connection transport;
    public MailboxStore store;
    /**
     * The mode served (the account key hash that also names MainActivity's "mail-mode-" prefs), or
     * null while no transfer runs; the ticker stops when it turns null.
     */
    public String session;
    public long nextLicenseCheck;
    /**
     * AppUpdater.currentLanguage() when the ongoing notification was built; MainActivity posts it
     * again when the language changed.
     */
    public String language;
    public ChatContext hopTest;
    public ChatTestSession testSession;

    @Override
    public final void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleWrapper.wrap(base));
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        instance = this;
        notificationManager = getSystemService(NotificationManager.class);
        // The same channel MainActivity renames on a language change: high importance, and
        // redacted on the lock screen.
        NotificationChannel channel = new NotificationChannel("mail-messages",
                AppUpdater.localized("Yeni mesajlar", "New messages"), NotificationManager.IMPORTANCE_HIGH);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        notificationManager.createNotificationChannel(channel);
    }

    @Override
    public final void onDestroy() {
        release();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Enters the foreground first, as startForegroundService requires, then checks sign-in, the
     * store, the mode's "radio" flag and the Bluetooth permissions. A start for the store already
     * served only polls again; a start for another store replaces the running transfer.
     */
    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            String mode = session;
            if (mode != null) {
                getSharedPreferences("mail-mode-" + mode, MODE_PRIVATE).edit().putBoolean("radio", false).commit();
            }
            shutdown();
            return START_NOT_STICKY;
        }
        try {
            startForeground(44, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
        } catch (RuntimeException exception) {
            fail();
            return START_NOT_STICKY;
        }
        MailboxStore opened;
        try {
            opened = LicenseManager.hasValidAccess(this) ? QrDecodeUtils.openMailStore(this) : null;
        } catch (Exception exception) {
            opened = null;
        }
        String mode = opened == null ? null : (String) opened.identity.session.keyHash;
        if (opened == null || !getSharedPreferences("mail-mode-" + mode, MODE_PRIVATE).getBoolean("radio", false)
                || !hasBluetoothPermissions()) {
            fail();
            return START_NOT_STICKY;
        }
        if (transport != null && opened == store) {
            refresh();
            return START_STICKY;
        }
        release();
        store = opened;
        session = mode;
        transport = new Connection(this, Connection.SCAN_UUID, this);
        transferState.account = mode;
        transferState.state = transport;
        transferState.supplier = new StatusMessageSupplier(0);
        notifyListener();
        transport.start();
        handler.post(ticker);
        return START_STICKY;
    }

    public final boolean hasBluetoothPermissions() {
        for (String name : MainActivity.bleNames) {
            if (checkSelfPermission(name) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public final boolean isRunning() {
        return transport != null && session != null;
    }

    /**
     * The ongoing notification: tapping opens the app, and its action turns transfer off.
     */
    public final Notification buildNotification() {
        language = AppUpdater.currentLanguage();
        PendingIntent content = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent stop = PendingIntent.getService(this, 1,
                new Intent(this, MailService.class).setAction(ACTION_STOP), PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, "mail-messages")
                .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
                .setContentTitle(AppUpdater.localized("Bluetooth aktar\u0131m\u0131 a\u00e7\u0131k", "Bluetooth transfer is on"))
                .setContentText(AppUpdater.localized("Mesajlar yak\u0131ndaki telefonlarla aktar\u0131l\u0131yor.",
                        "Messages are exchanged with nearby phones."))
                .setContentIntent(content)
                .setOngoing(true)
                .setSilent(true)
                .addAction(android.R.drawable.ic_delete, AppUpdater.localized("Aktar\u0131m\u0131 kapat", "Turn off transfer"), stop)
                .build();
    }

    /**
     * Runs MainActivity's redraw, if one is registered; every caller is on the main thread.
     */
    public final void notifyListener() {
        MainMenuAction listener = transferState.callback;
        if (listener != null) {
            listener.run();
        }
    }

    /**
     * Shows a status only while transferState belongs to this service's transfer.
     */
    public final void setStatus(Supplier status) {
        if (transport == null || transferState.state != transport) {
            return;
        }
        transferState.supplier = status;
        notifyListener();
    }

    /**
     * Stops after a failed start; the failure is shown unless another transfer holds the status.
     */
    public final void fail() {
        shutdown();
        if (transferState.state == null) {
            transferState.supplier = new StatusMessageSupplier(1);
            notifyListener();
        }
    }

    /**
     * Ends the transfer and the service.
     */
    public final void shutdown() {
        release();
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    /**
     * Stops the relay test, the ticker and the Connection, and forgets the links. Safe to call
     * more than once.
     */
    public final void release() {
        stopTest();
        handler.removeCallbacks(ticker);
        Connection running = transport;
        transport = null;
        session = null;
        if (running != null) {
            running.stop();
        }
        links.clear();
        outbox.clear();
        store = null;
        if (running != null && transferState.state == running) {
            transferState.state = null;
            transferState.supplier = new StatusMessageSupplier(2);
            notifyListener();
        }
    }

    /**
     * Polls at once, for example after a message was written or resent.
     */
    public final void refresh() {
        handler.removeCallbacks(ticker);
        if (session != null) {
            handler.post(ticker);
        }
    }

    /**
     * The relay flag travels in the hello, so after it changed every link gets a fresh hello over
     * the nonce its peer sent.
     */
    public static void presence() {
        MailService service = instance;
        if (service == null || service.transport == null) {
            return;
        }
        for (Map.Entry<String, PeerMessage> entry : new ArrayList<>(service.links.entrySet())) {
            byte[] peerNonce = entry.getValue().payload;
            if (peerNonce == null) {
                continue;
            }
            try {
                service.transport.send(entry.getKey(), service.store.createHandshake(peerNonce));
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * One ServiceTicker step: ends the transfer when the account is signed out, the mode's radio
     * flag is off or the permissions are gone; otherwise drops expired relay packets, notes the
     * pending own messages and offers every link what is new for it.
     */
    public final void pollMail() {
        MailboxStore store = this.store;
        if (store == null || transport == null) {
            return;
        }
        if (!LicenseManager.hasValidAccess(this)
                || !getSharedPreferences("mail-mode-" + session, MODE_PRIVATE).getBoolean("radio", false)
                || !hasBluetoothPermissions()) {
            shutdown();
            return;
        }
        long now = System.currentTimeMillis();
        int revision = store.revision;
        try {
            store.purgeExpired(now);
            outbox.clear();
            synchronized (store) {
                for (Object item : store.records.values()) {
                    ChatMessage message = (ChatMessage) item;
                    if (message.outgoing && !message.acknowledged && !MailboxStore.isPendingExpired(message, now)) {
                        outbox.add(message);
                    }
                }
            }
            offerAll(now);
        } catch (Exception exception) {
            setStatus(new StatusMessageSupplier(4));
        }
        // A test that expired or lost its conditions is left, which also tells the server.
        ChatTestSession test = testSession;
        if (test != null && test.closed) {
            stopTest();
        }
        if (store.revision != revision) {
            notifyListener();
        }
    }

    public final void offerAll(long now) throws Exception {
        for (String token : new ArrayList<>(links.keySet())) {
            PeerMessage link = links.get(token);
            if (link != null) {
                offer(token, link, now);
            }
        }
    }

    /**
     * Sends a checked peer the packets collectOutgoing allows that this link has not carried yet,
     * as [2][hop index][packet], until the link's queue is full, and then the relay test's frames.
     */
    public final void offer(String token, PeerMessage link, long now) throws Exception {
        Connection transport = this.transport;
        if (transport == null || link.sender == null) {
            return;
        }
        for (Object item : store.collectOutgoing(link.sender, now)) {
            IndexedValue wrapped = (IndexedValue) item;
            SelamPacket packet = wrapped.value;
            String key = packet.version + "." + MailboxStore.keyOf(packet);
            if (link.attributes.containsKey(key)) {
                continue;
            }
            byte[] encoded = packet.encode();
            byte[] frame = new byte[encoded.length + 2];
            frame[0] = 2;
            frame[1] = (byte) wrapped.index;
            System.arraycopy(encoded, 0, frame, 2, encoded.length);
            if (!transport.send(token, frame)) {
                break;
            }
            link.attributes.put(key, new byte[]{(byte) wrapped.index});
        }
        sendTestFrames(token);
    }

    /**
     * A stored message addressed to this account is announced, unless its conversation is on
     * screen. Below a hidden preview the lock screen shows only "New message".
     */
    public final void notifyMessage(ChatMessage message) {
        if (MainActivity.resumed && message.peer.equals(MainActivity.currentPeer)) {
            return;
        }
        String name;
        synchronized (store) {
            ServiceEntry contact = (ServiceEntry) store.contacts.get(message.peer);
            name = contact == null ? "" : contact.name;
        }
        Intent open = new Intent(this, MainActivity.class).putExtra("peer", message.peer)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // One request code per contact, so each notification opens its own conversation.
        PendingIntent content = PendingIntent.getActivity(this, message.peer.hashCode(), open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        SharedPreferences ui = getSharedPreferences("mail-ui", MODE_PRIVATE);
        Notification.Builder builder = new Notification.Builder(this, "mail-messages")
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(name)
                .setContentText(message.text)
                .setContentIntent(content)
                .setAutoCancel(true)
                .setCategory(Notification.CATEGORY_MESSAGE)
                .setVisibility(Notification.VISIBILITY_PRIVATE);
        // The lock screen shows a separate copy: only "New message" while previews are hidden,
        // otherwise the same title and text.
        boolean hide = ui.getBoolean("hideLockPreview", true);
        Notification publicVersion = new Notification.Builder(this, "mail-messages")
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(hide ? AppUpdater.localized("Yeni mesaj", "New message") : name)
                .setContentText(hide ? null : message.text)
                .build();
        builder.setPublicVersion(publicVersion);
        notificationManager.notify(message.peer, 45, builder.build());
    }

    /**
     * Leaves the running relay test: the session stops taking frames and the test manager sends
     * the leave.
     */
    public final void stopTest() {
        ChatContext test = hopTest;
        ChatTestSession running = testSession;
        hopTest = null;
        testSession = null;
        if (running != null) {
            running.reset();
        }
        if (test != null) {
            test.close();
        }
    }

    /**
     * A relay test was published: every checked link joins it and gets its first frames.
     */
    public final void onTestChanged() {
        for (String token : new ArrayList<>(links.keySet())) {
            PeerMessage link = links.get(token);
            if (link != null) {
                attachTest(token, link);
                sendTestFrames(token);
            }
        }
        notifyListener();
    }

    /**
     * Gives a checked link its relay-test state, keyed from both nonces of this connection.
     */
    public final void attachTest(String token, PeerMessage link) {
        ChatTestSession test = testSession;
        if (test == null || test.closed || link.sender == null || link.payload == null) {
            return;
        }
        try {
            test.sessions.put(token, new PeerHandler(new HandlerFactory(store.identity, link.sender, link.nonce, link.payload)));
        } catch (Exception ignored) {
        }
    }

    public final void sendTestFrames(String token) {
        ChatTestSession test = testSession;
        Connection transport = this.transport;
        if (test == null || transport == null) {
            return;
        }
        try {
            for (Object frame : test.takePendingMessages(token)) {
                transport.send(token, (byte[]) frame);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public final void onStarting(Connection transport) {
        if (transport == this.transport) {
            setStatus(new StatusMessageSupplier(0));
        }
    }

    /**
     * Scanning and advertising are both up.
     */
    @Override
    public final void onReady(Connection transport) {
        if (transport == this.transport) {
            setStatus(new StatusMessageSupplier(3));
        }
    }

    /**
     * Connection's error texts are Turkish; StringSupplier translates them when shown.
     */
    @Override
    public final void onMessage(String message) {
        setStatus(new StringSupplier(message));
    }

    /**
     * A link is up: remember it and send this side's nonce.
     */
    @Override
    public final void onLinkUp(String token) {
        Connection transport = this.transport;
        if (transport == null) {
            return;
        }
        PeerMessage link = new PeerMessage();
        link.nonce = new byte[16];
        random.nextBytes(link.nonce);
        links.put(token, link);
        byte[] frame = new byte[17];
        frame[0] = 1;
        System.arraycopy(link.nonce, 0, frame, 1, 16);
        transport.send(token, frame);
    }

    /**
     * A link dropped.
     */
    @Override
    public final void onLinkDown(String token) {
        links.remove(token);
        ChatTestSession test = testSession;
        if (test != null) {
            test.sessions.remove(token);
        }
    }

    @Override
    public final void onData(String token, byte[] body) {
        Connection transport = this.transport;
        MailboxStore store = this.store;
        PeerMessage link = links.get(token);
        if (transport == null || store == null || link == null || body == null || body.length == 0) {
            return;
        }
        long now = System.currentTimeMillis();
        // Frames that fail to parse or verify are dropped.
        try {
            switch (body[0]) {
                case 1: {
                    if (body.length != 17) {
                        return;
                    }
                    link.payload = Arrays.copyOfRange(body, 1, 17);
                    transport.send(token, store.createHandshake(link.payload));
                    return;
                }
                case 4: {
                    link.sender = MailboxStore.parseHandshake(body, link.nonce);
                    attachTest(token, link);
                    offer(token, link, now);
                    return;
                }
                case 2: {
                    if (body.length < 3) {
                        return;
                    }
                    receiveMail(body, now);
                    return;
                }
                case 5: {
                    ChatTestSession test = testSession;
                    if (test != null) {
                        test.handleIncoming(token, body);
                        sendTestFrames(token);
                    }
                    return;
                }
                default:
                    return;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Hands a mail frame to the store. A change is shown and offered on: a received message brings
     * its acknowledgement, a held packet goes on to the other links. A message new to the store
     * is announced.
     */
    public final void receiveMail(byte[] frame, long now) throws Exception {
        MailboxStore store = this.store;
        SelamPacket packet = SelamPacket.parse(Arrays.copyOfRange(frame, 2, frame.length), store.strictPeers);
        String key = MailboxStore.keyOf(packet);
        boolean changed;
        ChatMessage received = null;
        synchronized (store) {
            boolean known = store.records.containsKey(key);
            changed = store.handleIncoming(frame, now);
            if (changed && !known) {
                received = (ChatMessage) store.records.get(key);
            }
        }
        if (!changed) {
            return;
        }
        notifyListener();
        if (received != null && !received.outgoing) {
            notifyMessage(received);
        }
        offerAll(now);
    }
}
