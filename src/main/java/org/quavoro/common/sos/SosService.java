/*
 * Runs a foreground service that joins a local Bluetooth emergency network. It sends the user's
 * own alert, receives alerts from nearby devices and, when forwarding is on, relays signed alerts,
 * delivery receipts and cancels between peers. Start intents ("sos.listen", "sos.send",
 * "sos.stop") set flags that live in private SharedPreferences and in the shared SessionTracker state;
 * startTransport then creates the Connection, whose callbacks feed bytes back into onData.
 * onData gathers each packet's outcome in an InviteCode, and its tail then posts notifications,
 * stores seen markers, adjusts throttling and sends. releaseResources, stopIfIdle and shutDown
 * tear things down in increasing strength.
 */
package org.quavoro.common.sos;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import unnamed.AppUpdater;
import unnamed.Connection;
import unnamed.ConnectionStepRunnable;
import unnamed.DeviceEventListener;
import unnamed.DeviceStatus;
import unnamed.EmergencyType;
import unnamed.GattSession;
import unnamed.GeoPoint;
import unnamed.HandshakeSession;
import unnamed.InviteCode;
import unnamed.KeyMaterial;
import unnamed.LocaleWrapper;
import unnamed.NamedBytes;
import unnamed.PacketCodec;
import unnamed.Pair;
import unnamed.PeerRateTracker;
import unnamed.ServiceTicker;
import unnamed.Session;
import unnamed.SessionTracker;
import unnamed.SosRequestController;
import unnamed.SosServiceBinder;
import unnamed.TransferStats;
import unnamed.UiTask;

/**
 * Serves as both the started/bound service and the transport's event listener, so startTransport
 * passes this instance to Connection as context and as listener.
 */
public class SosService extends Service implements DeviceEventListener {
    /**
     * Holds "last" (start time of the newest own alert, for the repeat limit), "enabled",
     * "forward" and one "seen.<uuid>" entry per received alert, which maps to that alert's expiry
     * in epoch milliseconds.
     */
    public SharedPreferences prefs;
    public NotificationManager notificationManager;
    /**
     * Non-null only between startTransport and releaseResources; every send path checks it,
     * because transport callbacks and handler tasks can still arrive after release.
     */
    public Connection transport;
    public SessionTracker state;
    public SosRequestController deskReport;
    /**
     * Records whether startForeground succeeded, so releaseResources calls stopForeground only
     * once and only when needed.
     */
    public boolean foreground;
    /**
     * Last throttle value handed to the transport; refreshForwarding compares it with
     * state.hasReadyKey() and calls setThrottle only on a change.
     */
    public boolean forwarding;

    public final SosServiceBinder binder =
            new SosServiceBinder(this);
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Expiry of each alert notification this service posted, keyed by alert id, used to cancel
     * them all on stop; distinct from state.expirations, which onCreate restores from prefs.
     */
    public final HashMap<UUID, Long> alertExpiries = new HashMap<>();

    /**
     * Latest user-facing status line, set by the send, stop and error paths in the language chosen
     * by AppUpdater.
     */
    public String statusMessage = "";
    public String transportMessage = "";

    /**
     * Single refresh task posted by scheduleRefresh; it is removed before every re-post, so at
     * most one is pending.
     */
    public final ServiceTicker refreshTask =
            new ServiceTicker(this, 3);

    /**
     * The runtime notification permission exists only from API 33 (TIRAMISU), so older devices
     * always get true.
     */
    public static boolean canPostNotifications(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || context.checkSelfPermission(
                android.Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns false as soon as any one of the three nearby-device permissions is missing; all
     * three must be granted.
     */
    public static boolean hasBluetoothPermissions(Context context) {
        String[] permissions = {
                android.Manifest.permission.BLUETOOTH_CONNECT,
                android.Manifest.permission.BLUETOOTH_SCAN,
                android.Manifest.permission.BLUETOOTH_ADVERTISE};
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override public final void attachBaseContext(Context base) {
        // Wrapping the base context makes resources and strings follow the locale LocaleWrapper
        // selects.
        super.attachBaseContext(LocaleWrapper.wrap(base));
    }

    @Override public final IBinder onBind(Intent intent) {
        // The same binder is returned for every bind, whatever the intent.
        return binder;
    }

    /**
     * Prepares prefs, state and deskReport before any start command, because onStartCommand and
     * onData use them without null checks.
     */
    @Override public final void onCreate() {
        super.onCreate();
        prefs = getSharedPreferences("sos-local-v1", MODE_PRIVATE);
        // Seeding SessionTracker with the stored "last" time keeps the repeat limit across process
        // restarts; 0 is used when nothing is stored.
        state = new SessionTracker(prefs.getLong("last", 0L));
        deskReport = new SosRequestController(this);

        long now = System.currentTimeMillis();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            // Only "seen.<uuid>" keys are restored; substring(5) strips the five-character "seen."
            // prefix.
            if (!entry.getKey().startsWith("seen.")) continue;
            try {
                UUID alertId = UUID.fromString(entry.getKey().substring(5));
                // A value that is not a Long throws ClassCastException and a malformed id throws
                // IllegalArgumentException; both land in the catch, which deletes the entry.
                Long expiry = (Long) entry.getValue();
                // Markers that already expired or lie implausibly far ahead are discarded.
                if (expiry > now && expiry <= now + 125000L) {
                    // Example: with now = 1,000,000 a marker of 1,100,000 is kept, while 1,200,000
                    // (beyond the 125,000 ms window, which is slightly above the 120,000 ms
                    // lifetime onData writes) is removed. In both branches any leftover
                    // notification for that id is cancelled.
                    state.expirations.put(alertId, expiry);
                } else {
                    prefs.edit().remove(entry.getKey()).apply();
                }
                ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                        .cancel(alertId.toString(), 2);
            } catch (RuntimeException ignored) {
                prefs.edit().remove(entry.getKey()).apply();
            }
        }

        notificationManager = getSystemService(NotificationManager.class);
        // Runs on every onCreate; for a channel id that already exists the platform updates the
        // name but keeps the importance the user may have changed.
        notificationManager.createNotificationChannel(new NotificationChannel(
                "sos-running-v1",
                AppUpdater.localized("Yerel acil ağ", "Local emergency network"),
                NotificationManager.IMPORTANCE_LOW));
        // Incoming alerts get a high-importance channel, separate from the low-importance ongoing
        // notification.
        notificationManager.createNotificationChannel(new NotificationChannel(
                "sos-event-v1",
                AppUpdater.localized("Yakındaki acil uyarılar", "Nearby emergency alerts"),
                NotificationManager.IMPORTANCE_HIGH));
    }

    @Override public final void onDestroy() {
        // Transport and refresh are released first, so no more callbacks or ticks can post new
        // alert notifications while the existing ones are dismissed.
        releaseResources();
        // Keys are copied because dismissAlert removes entries from alertExpiries during the loop.
        ArrayList<UUID> activeAlerts = new ArrayList<>(alertExpiries.keySet());
        for (UUID alertId : activeAlerts) dismissAlert(alertId);
        // Clears every pending task, including the delayed quit posted by stopResending.
        handler.removeCallbacksAndMessages(null);
        SosRequestController deskReport = this.deskReport;
        if (deskReport != null) {
            // The desk report is locked so the pending work and window cannot change between
            // the cancel and the close decision.
            synchronized (deskReport) {
                deskReport.refresh();
                if (deskReport.window == null) {
                    deskReport.shutdown();
                } else {
                    // Let the running request finish before closing.
                    deskReport.scheduler.schedule(new ConnectionStepRunnable(deskReport, 1),
                            Math.max(1L, deskReport.deadline - SystemClock.elapsedRealtime()),
                            TimeUnit.MILLISECONDS);
                }
            }
        }
        super.onDestroy();
    }

    /**
     * Order matters: the global enable check wins, then the stop action, and only then are
     * foreground mode, permissions and flags set up; START_STICKY is returned only in listening
     * mode.
     */
    @Override public final int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as on a sticky restart, takes the general path, which reloads the flags
        // from prefs.
        String action = intent == null ? null : intent.getAction();
        if (!SosHost.isSosEnabled(this)) {
            shutDown();
            return START_NOT_STICKY;
        }
        if ("sos.stop".equals(action)) {
            // Cancels the own alert and clears the listen and forward flags; startTransport then
            // keeps a remaining transport with refreshed throttling, or releases and stops when
            // nothing runs or sends.
            stopResending();
            stopIfIdle();
            startTransport();
            return START_NOT_STICKY;
        }

        try {
            // Foreground mode is entered before the permission check; a missing permission then
            // throws into the catch, whose releaseResources also leaves foreground.
            startForeground(1, buildRunningNotification(),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
            foreground = true;
            if (!hasBluetoothPermissions(this)) throw new SecurityException();
            if ("sos.listen".equals(action)) {
                // commit writes synchronously, so the flag read on the next statement already
                // holds true.
                prefs.edit().putBoolean("enabled", true).commit();
            }
            // Listening needs both the stored flag and notification rights; without the latter,
            // running stays false even after "sos.listen".
            state.setRunning(prefs.getBoolean("enabled", false)
                    && canPostNotifications(this));
            state.relay.setActive(prefs.getBoolean("forward", false));
            // The send runs after the flags are set and before startTransport, so an active own
            // session keeps the transport alive through isActive even when listening is off.
            if ("sos.send".equals(action)) handleSendIntent(intent);
            startTransport();
        } catch (SecurityException | IllegalStateException exception) {
            // Any SecurityException or IllegalStateException from foreground start, permissions or
            // transport setup turns everything off and then stores this message, so the status
            // line stopResending sets does not hide it.
            stopIfIdle();
            stopResending();
            statusMessage = AppUpdater.localized("Bluetooth acil ağı başlatılamadı. Yakındaki cihaz izinlerini ve Bluetooth’u kontrol edin.", "Couldn't start the Bluetooth emergency network. Check nearby device permissions and Bluetooth.");
            releaseResources();
            stopSelf();
        }
        return state.running ? START_STICKY : START_NOT_STICKY;
    }

    /**
     * Reads a category ordinal plus optional "lat"/"lon" and "deskLat"/"deskLon" shorts; an
     * out-of-range or missing ordinal (default -1) returns without any status change.
     */
    public final void handleSendIntent(Intent intent) {
        int categoryOrdinal = intent.getIntExtra("category", -1);
        if (categoryOrdinal < 0 || categoryOrdinal >= EmergencyType.values().length) return;
        GeoPoint exactLocation;
        if (!intent.hasExtra("lat")
                || !intent.hasExtra("lon")) {
            exactLocation = null;
        } else {
            try {
                // The 9999 defaults are never used because hasExtra was checked; values GeoPoint
                // rejects abort the whole send with a status message.
                exactLocation = new GeoPoint(
                        intent.getShortExtra("lat", (short) 9999),
                        intent.getShortExtra("lon", (short) 9999));
            } catch (IllegalArgumentException exception) {
                statusMessage = AppUpdater.localized("Yaklaşık alan geçersiz.", "Approximate area is invalid.");
                return;
            }
        }
        long now = System.currentTimeMillis();
        Session newSession = state.startSession(
                EmergencyType.values()[categoryOrdinal], exactLocation, now, false);
        // A null session is treated as the repeat limit being in force, and the user is told to
        // wait.
        if (newSession == null) {
            statusMessage = AppUpdater.localized("Tekrar sınırı etkin. Son uyarıdan üç dakika sonra yeniden gönderebilirsiniz.", "Please wait three minutes after your last alert before sending another.");
            return;
        }
        // If the new "last" time cannot be stored, the just-started session is cancelled, so a
        // restart cannot skip the repeat limit.
        if (!prefs.edit().putLong("last", state.lastStartTime).commit()) {
            stopResending();
            statusMessage = AppUpdater.localized("Tekrar sınırı saklanamadığı için uyarı iptal edildi.", "The alert was canceled because the repeat limit could not be saved.");
            return;
        }
        GeoPoint destination;
        if (intent.hasExtra("deskLat")
                && intent.hasExtra("deskLon")) {
            try {
                destination = new GeoPoint(
                        intent.getShortExtra("deskLat", (short) 9999),
                        intent.getShortExtra("deskLon", (short) 9999));
            } catch (IllegalArgumentException ignored) {
                // An invalid destination is silently dropped, unlike an invalid exact location,
                // which aborts the send.
                destination = null;
            }
        } else {
            destination = null;
        }
        // deskReport gets the same timestamp as the session; broadcastState then sends hellos to
        // peers that are already connected.
        deskReport.start(now, EmergencyType.values()[categoryOrdinal], destination);
        statusMessage = AppUpdater.localized("İzin vermiş yakın cihazlar aranıyor.", "Looking for nearby devices that opted in.");
        broadcastState(now);
    }

    /**
     * Turning forwarding on or off is refused, and the service is shut down, when the feature is
     * disabled globally.
     */
    public final void setForwarding(boolean enabled) {
        if (!SosHost.isSosEnabled(this)) {
            shutDown();
            return;
        }
        state.relay.setActive(enabled);
        // Stores the value the relay holds after setActive, not the raw argument.
        prefs.edit().putBoolean("forward", state.relay.enabled).commit();
        refreshForwarding();
        if (state.relay.enabled) {
            // Broadcasts only when forwarding ended up on, so neighbours learn at once about
            // alerts this device can relay.
            broadcastState(System.currentTimeMillis());
        }
    }

    /**
     * Collects every cancel packet in one outbox and sends it only after state cleanup, so each
     * target gets a cancel for the alert that was just stopped.
     */
    public final void stopResending() {
        deskReport.refresh();
        // Read before purgeExpired and endSession change the session, so the messages below reflect
        // whether an alert was actually being sent.
        boolean wasSending = state.session != null;
        state.purgeExpired(System.currentTimeMillis());
        PeerRateTracker relay = state.relay;
        ArrayList<NamedBytes> outbox = new ArrayList<>();
        HandshakeSession ownAlert = relay.localState;
        if (ownAlert != null) {
            try {
                KeyMaterial packet = ownAlert.material;
                KeyPair keyPair = ownAlert.keyPair;
                // Signed cancel packet for everyone the own alert reached.
                byte[] cancel = PacketCodec.signBytes(
                        PacketCodec.newHeader(5, packet.sessionId, 32).put(packet.digest).array(),
                        keyPair.getPrivate());
                for (String recipient : (Set<String>) relay.localState.queryTimes.keySet()) {
                    outbox.add(new NamedBytes(recipient, cancel));
                }
            } catch (GeneralSecurityException ignored) {
            }
        }
        // Peer addresses are copied before state.endSession() so the direct-protocol cancel it
        // returns can still reach every queried peer.
        ArrayList<String> queriedPeers = new ArrayList<>(state.queriedPeers.keySet());
        byte[] cancel = state.endSession();
        if (cancel != null) {
            for (String peerAddress : queriedPeers) {
                outbox.add(new NamedBytes(peerAddress, cancel));
            }
        }
        for (NamedBytes message : outbox) {
            if (transport != null && message.data != null)
                transport.send(message.name, message.data);
        }
        refreshForwarding();
        if (wasSending) {
            statusMessage = AppUpdater.localized("Uyarının yeniden gönderimi durdu. Ulaşılmış cihazlarda süre sonunda kapanır.", "Stopped resending this alert. It will expire on devices that received it.");
        }
        // When nothing else keeps the service useful, a quit UiTask runs after 4,000 ms; onDestroy
        // removes it if the service ends sooner.
        if (wasSending && !state.running) {
            UiTask quit = new UiTask(3, this);
            handler.postDelayed(quit, 4000L);
        }
    }

    /**
     * Announces this relay to each connected peer that still has an alert to receive: it drops
     * relay state for peers that disconnected, then handles each connected peer at most once per
     * call.
     */
    public final void broadcastState(long now) {
        if (transport == null) return;
        ArrayList<String> connected = new ArrayList<>();
        for (GattSession connection : (Collection<GattSession>) transport.connectionsByAddress.values()) {
            if (connection.connected) {
                connected.add(connection.token);
            }
        }
        // Pruning first keeps expired alerts out of the list the peers are checked against.
        state.purgeExpired(now);
        PeerRateTracker relay = state.relay;
        SessionTracker owner = relay.settings;
        ArrayList<NamedBytes> outbox = new ArrayList<>();
        ArrayList<String> knownPeers = new ArrayList<>(relay.statsByKey.keySet());
        for (String peerAddress : knownPeers) {
            // Removing peers that are no longer connected resets their hello, sync and rate state
            // for the next contact.
            if (!connected.contains(peerAddress)) {
                relay.removeKey(peerAddress);
            }
        }
        ArrayList alerts = relay.getAllStates();
        for (String peerAddress : connected) {
            if (peerAddress == null || peerAddress.isEmpty()) continue;
            TransferStats peer = relay.getOrCreateStats(peerAddress);
            if (peer == null) continue;
            for (Object item : alerts) {
                HandshakeSession alert = (HandshakeSession) item;
                if (relay.canSend(alert, peerAddress) && !alert.acknowledgedPeers.contains(peerAddress)) {
                    // Set only once, on the first call in which this peer has something pending;
                    // it anchors the 8,000 ms fallback below.
                    if (peer.firstSeen < 0L) {
                        peer.firstSeen = now;
                    }
                    // A peer that synced within the last 24,000 ms needs no new handshake, so
                    // every alert is queued to it directly.
                    if (PeerRateTracker.isWithinWindow(peer.lastSeen, now, 24000L)) {
                        for (Object other : alerts) {
                            relay.tryAddQuery((HandshakeSession) other, peerAddress, now, outbox);
                        }
                    }
                    // A hello (2,1) goes out at most every 8,000 ms per peer: with lastTime 10,000
                    // it is skipped at 15,000 and resent at 18,000.
                    if (!PeerRateTracker.isWithinWindow(peer.lastTime, now, 8000L)) {
                        peer.lastTime = now;
                        outbox.add(new NamedBytes(peerAddress, new byte[]{2, 1}));
                        // Falls back to the direct ping (1,1) for the own alert when a peer has
                        // not synced within 8,000 ms of first being seen and has sent no status;
                        // null data, used when not sending, is skipped by the send loop.
                        if (relay.localState != null && peer.lastSeen < 0L
                                && now - peer.firstSeen >= 8000L
                                && !owner.peerStatuses.containsKey(peerAddress)) {
                            outbox.add(new NamedBytes(peerAddress,
                                    !owner.isActive() ? null : new byte[]{1, 1}));
                        }
                    }
                    // One match is enough, because the hello and sync handshake then covers all
                    // alerts for that peer.
                    break;
                }
            }
        }
        for (NamedBytes message : outbox) {
            if (transport != null && message.data != null)
                transport.send(message.name, message.data);
        }
    }

    /**
     * Forgetting the peer lets a reconnect start fresh hello, sync and direct-query timers for
     * that address.
     */
    @Override public final void onLinkDown(String deviceAddress) {
        state.relay.removeKey(deviceAddress);
        state.queriedPeers.remove(deviceAddress);
    }

    @Override public final void onMessage(String message) {
        transportMessage = message;
    }

    /**
     * The message stored by onMessage is cleared, and current alerts are offered again to
     * connected peers.
     */
    @Override public final void onLinkUp(String message) {
        if (!SosHost.isSosEnabled(this)) {
            shutDown();
            return;
        }
        transportMessage = "";
        broadcastState(System.currentTimeMillis());
    }

    /**
     * Parses one packet into result: account is the reply to the sender, subscription the outbox,
     * key a newly accepted Session and keyHash a cancelled id. Every early break still reaches the
     * tail after the labelled block, which applies these.
     */
    @Override public final void onData(String deviceAddress, byte[] data) {
        if (transport == null) return;
        if (!SosHost.isSosEnabled(this)) {
            shutDown();
            return;
        }
        long now = System.currentTimeMillis();
        LinkedHashMap receivedAlerts = state.records;
        HashMap peerStatuses = state.peerStatuses;
        HashMap queriedPeers = state.queriedPeers;
        PeerRateTracker relay = state.relay;
        // Expired alerts are pruned before any lookup, so late packets about them count as
        // unknown.
        state.purgeExpired(now);
        InviteCode result = new InviteCode();
        handled:
        {
            // Every packet needs at least a protocol byte and a type byte.
            if (deviceAddress == null || deviceAddress.isEmpty() || data.length < 2) break handled;
            // First byte 2 selects the relay protocol; direct packets must start with 1 and fit in
            // 32 bytes, and anything else is dropped.
            if (data[0] != 2) {
                // Direct protocol between the sender of an alert and its neighbours.
                if (data.length > 32 || data[0] != 1) break handled;
                ByteBuffer buffer = ByteBuffer.wrap(data);
                buffer.get();
                byte type = buffer.get();
                // Ping (1,1) is answered with (1,2) only while listening.
                if (type == 1 && data.length == 2 && state.running) {
                    result.account = new byte[]{1, 2};
                } else if (type == 2 && data.length == 2 && state.isActive()) {
                    TransferStats peer = (TransferStats) relay.statsByKey.get(deviceAddress);
                    if ((peer == null || peer.lastSeen < 0L) && !peerStatuses.containsKey(deviceAddress)) {
                        Long queriedAt = (Long) queriedPeers.get(deviceAddress);
                        if (queriedAt == null && queriedPeers.size() < 128
                                || queriedAt != null && now - queriedAt >= 8000L) {
                            queriedPeers.put(deviceAddress, now);
                            Session own = state.session;
                            GeoPoint ownArea = own.area;
                            // Body length 9 holds an 8-byte start time and a category byte, and 13
                            // adds two shorts; with the 2 leading bytes and the 16-byte id this
                            // gives the 27 or 31 bytes the receiver checks below.
                            ByteBuffer reply = SessionTracker.createPacket(3, own.id, ownArea == null ? 9 : 13);
                            reply.putLong(own.startTime).put((byte) own.category.ordinal());
                            if (ownArea != null) {
                                reply.putShort(ownArea.latitude).putShort(ownArea.longitude);
                            }
                            result.account = reply.array();
                        }
                    }
                } else if (type == 3 && state.running && (data.length == 27 || data.length == 31)) {
                    UUID alertId = new UUID(buffer.getLong(), buffer.getLong());
                    long sentAt = buffer.getLong();
                    int categoryOrdinal = buffer.get() & 0xff;
                    // sentAt may be at most 5,000 ms ahead and less than 120,000 ms old: with now
                    // = 1,000,000, 1,004,000 passes and 880,000 fails.
                    if (sentAt > 0L && sentAt <= now + 5000L
                            && sentAt > now - 120000L && categoryOrdinal < EmergencyType.values().length) {
                        GeoPoint area;
                        if (buffer.hasRemaining()) {
                            try {
                                area = new GeoPoint(buffer.getShort(), buffer.getShort());
                            } catch (IllegalArgumentException exception) {
                                break handled;
                            }
                        } else {
                            area = null;
                        }
                        Session known = (Session) receivedAlerts.get(alertId);
                        // A repeated offer from the original sender is answered with that alert's
                        // current delivery status instead of a second notification.
                        if (known != null && !relay.entries.containsKey(alertId)
                                && deviceAddress.equals(known.senderAddress)) {
                            DeviceStatus status = known.status;
                            result.account = SessionTracker.createPacket(4, alertId, 1).put((byte) status.ordinal()).array();
                        } else if (state.canAcceptSession(alertId) && state.canRecord(deviceAddress, false)) {
                            Session alert = new Session(alertId, EmergencyType.values()[categoryOrdinal],
                                    area, sentAt, deviceAddress);
                            state.remember(alert, now, false);
                            result.key = alert;
                            result.account = SessionTracker.createPacket(4, alertId, 1).put((byte) 0).array();
                        }
                    }
                } else if (type == 5 && data.length == 18) {
                    UUID alertId = new UUID(buffer.getLong(), buffer.getLong());
                    Session known = (Session) receivedAlerts.get(alertId);
                    if (known != null && !relay.entries.containsKey(alertId)
                            && deviceAddress.equals(known.senderAddress)) {
                        receivedAlerts.remove(alertId);
                        result.keyHash = alertId;
                    }
                } else if (type == 4 && data.length == 19 && state.session != null
                        && queriedPeers.containsKey(deviceAddress)) {
                    UUID alertId = new UUID(buffer.getLong(), buffer.getLong());
                    int statusOrdinal = buffer.get() & 0xff;
                    if (alertId.equals(state.session.id) && statusOrdinal < DeviceStatus.values().length) {
                        DeviceStatus previous = (DeviceStatus) peerStatuses.get(deviceAddress);
                        // Statuses only move upward: with a stored ordinal of 1, an incoming 0 is
                        // ignored and a 2 replaces it.
                        if (previous == null || statusOrdinal > previous.ordinal()) {
                            peerStatuses.put(deviceAddress, DeviceStatus.values()[statusOrdinal]);
                        }
                    }
                }
                break handled;
            }

            // Relay protocol between forwarding devices.
            LinkedHashMap relayed = relay.entries;
            SessionTracker owner = relay.settings;
            // The outbox list belongs to result, so the tail sends whatever the branches queue
            // here.
            ArrayList outbox = (ArrayList) result.subscription;
            // Relay packets are capped at 320 bytes, and only peers the relay knows are served.
            if (data.length > 320) break handled;
            TransferStats peer = relay.getOrCreateStats(deviceAddress);
            if (peer == null) break handled;
            long windowStart = peer.startTime;
            // A new window starts when none is set, when the clock went backwards, or after 5,000
            // ms: with windowStart 10,000, packets at 14,999 still count and 15,000 resets.
            if (windowStart < 0L || now < windowStart || now - windowStart >= 5000L) {
                peer.startTime = now;
                peer.packetCount = 0;
            }
            // At most 48 packets per peer in each five second window.
            if (++peer.packetCount > 48) break handled;
            try {
                byte type = data[1];
                // Hello (2,1) is answered with (2,2) while listening; helloReceivedAt then allows this
                // peer to offer alerts for 24,000 ms.
                if (type == 1 && data.length == 2 && owner.running) {
                    peer.helloReceivedAt = now;
                    result.account = new byte[]{2, 2};
                    break handled;
                }
                // An answer to a hello sent within 24,000 ms marks the peer as synced and queues
                // every alert to it.
                if (type == 2 && data.length == 2 && PeerRateTracker.isWithinWindow(peer.lastTime, now, 24000L)) {
                    peer.lastSeen = now;
                    ArrayList alerts = relay.getAllStates();
                    for (Object item : alerts) {
                        relay.tryAddQuery((HandshakeSession) item, deviceAddress, now, outbox);
                    }
                } else if (data.length >= 18) {
                    ByteBuffer buffer = ByteBuffer.wrap(data);
                    ((Buffer) buffer).position(2);
                    UUID alertId = new UUID(buffer.getLong(), buffer.getLong());
                    HandshakeSession ownAlert = relay.localState;
                    // The own alert is matched first; otherwise the id is looked up among relayed
                    // alerts.
                    HandshakeSession alert = ownAlert != null && ownAlert.material.sessionId.equals(alertId)
                            ? relay.localState : (HandshakeSession) relayed.get(alertId);
                    if (data[1] == 3 && owner.running && PeerRateTracker.isWithinWindow(peer.helloReceivedAt, now, 24000L)) {
                        // A known alert is accepted only from its original source; an unknown one
                        // needs an unseen id and a sender accepted either as direct or as relayed
                        // source.
                        if ((alert == null || deviceAddress.equals(alert.peerId)) && (alert != null
                                || owner.canAcceptSession(alertId)
                                && (owner.canRecord(deviceAddress, false) || owner.canRecord(deviceAddress, true)))) {
                            KeyMaterial packet = PacketCodec.parsePacket(data, now);
                            if (packet != null) {
                                if (alert == null) {
                                    // A step count below 2 means a relay passed the offer on,
                                    // and acceptance is checked again with that exact flag.
                                    boolean direct = packet.count < 2;
                                    if (owner.canRecord(deviceAddress, direct)) {
                                        // Each relayed alert gets a fresh P-256 key pair, and the
                                        // reply stored in HandshakeSession is sent back to the source.
                                        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
                                        generator.initialize(new ECGenParameterSpec("secp256r1"));
                                        alert = new HandshakeSession(packet, generator.generateKeyPair(), deviceAddress);
                                        Session session = new Session(alertId, packet.category, packet.area,
                                                packet.timestamp, deviceAddress);
                                        owner.remember(session, now, direct);
                                        relayed.put(alertId, alert);
                                        result.key = session;
                                        result.account = alert.receipt;
                                    }
                                } else if (MessageDigest.isEqual(packet.digest, alert.material.digest)) {
                                    result.account = alert.receipt;
                                }
                            }
                        }
                        break handled;
                    }
                    if (data[1] == 4 && alert != null) {
                        HashMap statuses = alert.receiptStatuses;
                        // Receipts are taken only from peers the alert was sent to, and for
                        // relayed alerts only while forwarding is on.
                        if (alert.queryTimes.containsKey(deviceAddress)
                                && (alert == relay.localState || relay.enabled)) {
                            Pair receipt = PacketCodec.buildAck(alert.material, data);
                            if (receipt == null) break handled;
                            DeviceStatus status = (DeviceStatus) receipt.second;
                            String receiver = (String) receipt.first;
                            DeviceStatus previous = (DeviceStatus) statuses.get(receiver);
                            // At most 32 receivers per alert, each only upgrading: with 32 entries
                            // a new receiver is dropped, while an existing one may still rise.
                            if (previous != null && previous.ordinal() >= status.ordinal()
                                    || previous == null && statuses.size() >= 32) {
                                break handled;
                            }
                            statuses.put(receiver, status);
                            alert.acknowledgedPeers.add(deviceAddress);
                            // Receipts for the own alert end here in owner.peerStatuses; receipts
                            // for relayed alerts are passed unchanged to the source, toward the
                            // origin.
                            if (alert == relay.localState) {
                                owner.peerStatuses.put(receiver, status);
                                break handled;
                            }
                            outbox.add(new NamedBytes(alert.peerId, data));
                            break handled;
                        }
                    }
                    // A cancel is honoured only from the alert's source with a valid signature; it
                    // is passed on to recipients only while forwarding, but removed locally either
                    // way.
                    if (data[1] == 5 && alert != null && deviceAddress.equals(alert.peerId)
                            && PacketCodec.verifyPacket(alert.material, data)) {
                        if (relay.enabled) {
                            for (String recipient : (Set<String>) alert.queryTimes.keySet()) {
                                outbox.add(new NamedBytes(recipient, data));
                            }
                        }
                        relayed.remove(alertId);
                        owner.records.remove(alertId);
                        result.keyHash = alertId;
                    }
                }
            } catch (GeneralSecurityException | RuntimeException ignored) {
            }
        }

        if ((Session) result.key != null) {
            // The seen marker lets onCreate restore the alert's expiry after a restart; apply
            // writes it in the background.
            prefs.edit().putLong("seen." + ((Session) result.key).id,
                    ((Session) result.key).startTime + 120000L).apply();
            Session keepAlert = (Session) result.key;
            // Request code 10 is shared with the running notification's content intent, and both
            // open SosActivity.
            PendingIntent content = PendingIntent.getActivity(this, 10,
                    SosHost.buildComponentIntent(this, "SosActivity"),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // Example: startTime 1,000,000 and now 1,030,000 give expiry 1,120,000 and a 90,000 ms
            // timeout; a past expiry is clamped to 1 ms.
            long expiry = keepAlert.startTime + 120000L;
            Notification notification = new Notification.Builder(
                    this, "sos-event-v1")
                    .setSmallIcon(android.R.drawable.ic_dialog_alert)
                    .setContentTitle(AppUpdater.localized("Yakında acil uyarı", "Emergency alert nearby"))
                    .setContentText(AppUpdater.localized(keepAlert.category.labelTr, keepAlert.category.labelEn))
                    .setContentIntent(content)
                    .setVisibility(Notification.VISIBILITY_PRIVATE)
                    .setOnlyAlertOnce(true)
                    .setTimeoutAfter(Math.max(1L, expiry - now))
                    .build();
            // The expiry is tracked even without notification permission, so stop paths stay
            // consistent.
            alertExpiries.put(keepAlert.id, expiry);
            if (canPostNotifications(this))
                notificationManager.notify(keepAlert.id.toString(), 2, notification);
        }
        UUID cancelled = (UUID) result.keyHash;
        // A cancelled alert's notification is removed together with its tracked expiry.
        if (cancelled != null) dismissAlert(cancelled);
        // Any change in the alert set can change hasReadyKey and the nearest expiry, so throttling
        // and the refresh timer are recalculated.
        if ((Session) result.key != null || (UUID) result.keyHash != null) {
            refreshForwarding();
            scheduleRefresh();
        }
        byte[] reply = (byte[]) result.account;
        // The reply to the sender is sent before the outbox messages.
        if (transport != null && reply != null)
            transport.send(deviceAddress, reply);
        for (Object item : (ArrayList) result.subscription) {
            NamedBytes message = (NamedBytes) item;
            if (transport != null && message.data != null)
                transport.send(message.name, message.data);
        }
        // A newly accepted alert is offered to connected neighbours right away when forwarding.
        if ((Session) result.key != null && state.relay.enabled) {
            broadcastState(now);
        }
    }

    /**
     * Tag is the alert id string with notification id 2, the same pair onCreate and onData use.
     */
    public final void dismissAlert(UUID alertId) {
        notificationManager.cancel(alertId.toString(), 2);
        alertExpiries.remove(alertId);
    }

    /**
     * The content and stop actions use separate request codes 10 and 11; the stop action delivers
     * "sos.stop" to this service.
     */
    public final Notification buildRunningNotification() {
        Intent open = SosHost.buildComponentIntent(
                this, "SosActivity");
        PendingIntent content = PendingIntent.getActivity(this, 10,
                open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Intent stop = SosHost.buildComponentIntent(
                this, "SosService").setAction("sos.stop");
        PendingIntent stopAction = PendingIntent.getService(this, 11,
                stop, PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, "sos-running-v1")
                .setSmallIcon(android.R.drawable.ic_dialog_alert)
                .setContentTitle(AppUpdater.localized("Kırmızı SOS", "Red SOS"))
                .setContentText(AppUpdater.localized("Yerel Bluetooth acil ağı etkin", "Local Bluetooth emergency network is active"))
                .setContentIntent(content)
                .setOngoing(true)
                .addAction(android.R.drawable.ic_delete, AppUpdater.localized("Ağı kapat", "Turn off network"), stopAction)
                .build();
    }

    /**
     * Does nothing new when a transport already exists beyond refreshing its throttle; it releases
     * and stops when the device neither listens nor sends.
     */
    public final void startTransport() {
        if (!state.running && !state.isActive()) {
            releaseResources();
            stopSelf();
            return;
        }
        if (transport != null) {
            refreshForwarding();
            return;
        }
        if (!SosHost.isSosEnabled(this)) {
            shutDown();
            return;
        }
        // The messenger app must hand over the Bluetooth network before this app takes it.
        if ("org.quavoro.meet".equals(getPackageName())
                && SosHost.isSignedBy(this, "org.quavoro.messenger")) {
            ProviderInfo oldProvider = getPackageManager().resolveContentProvider(
                    "org.quavoro.messenger.sos-handoff", 0);
            if (oldProvider != null
                    && "org.quavoro.messenger".equals(oldProvider.packageName)) {
                try {
                    Bundle response = getContentResolver().call(
                            Uri.parse("content://org.quavoro.messenger.sos-handoff"),
                            "yield", null, null);
                    if (response == null || !response.getBoolean("released")) {
                        shutDown();
                        return;
                    }
                } catch (RuntimeException exception) {
                    shutDown();
                    return;
                }
            }
        }
        // Published before the transport is created, and cleared in releaseResources only while it
        // still points here.
        SosHost.activeService = this;
        transport = new Connection(this, Connection.INDICATE_UUID, this);
        // The initial throttle follows hasReadyKey; refreshForwarding flips it later.
        forwarding = state.hasReadyKey();
        transport.setThrottle(forwarding);
        transport.start();
        scheduleRefresh();
    }

    /**
     * Waits 8,000 ms while active and 45,000 ms otherwise, cut short by the nearest 120,000 ms
     * alert expiry: when idle, an alert started 100,000 ms ago gives 20,000 ms.
     */
    public final void scheduleRefresh() {
        handler.removeCallbacks(refreshTask);
        if (transport == null) return;
        long now = System.currentTimeMillis();
        long delay = state.hasReadyKey() ? 8000L : 45000L;
        Session own = state.session;
        if (own != null) {
            delay = Math.min(delay, own.startTime + 120000L - now);
        }
        for (Session alert : (Collection<Session>) state.records.values()) {
            delay = Math.min(delay, alert.startTime + 120000L - now);
        }
        // Alerts that have already expired give a negative delay, which is clamped to 1 ms so they
        // are handled at once.
        handler.postDelayed(refreshTask, Math.max(1L, delay));
    }

    /**
     * Calls setThrottle and reschedules only when hasReadyKey changes, not on every call.
     */
    public final void refreshForwarding() {
        if (transport == null) return;
        boolean active = state.hasReadyKey();
        if (active != forwarding) {
            forwarding = active;
            transport.setThrottle(active);
            scheduleRefresh();
        }
    }

    /**
     * Turns off listening and forwarding in state and prefs and clears alert notifications; the
     * service stays alive only while an own session exists.
     */
    public final void stopIfIdle() {
        state.setRunning(false);
        refreshForwarding();
        prefs.edit().putBoolean("enabled", false)
                .putBoolean("forward", false).commit();
        ArrayList<UUID> activeAlerts = new ArrayList<>(alertExpiries.keySet());
        for (UUID alertId : activeAlerts) dismissAlert(alertId);
        if (state.session == null) {
            releaseResources();
            stopSelf();
        }
    }

    /**
     * Can be called more than once, for example from the error path and again from onDestroy;
     * nulling transport makes later callbacks return early.
     */
    public final void releaseResources() {
        handler.removeCallbacks(refreshTask);
        if (transport != null) {
            transport.stop();
            transport = null;
        }
        if (SosHost.activeService == this) SosHost.activeService = null;
        forwarding = false;
        transportMessage = "";
        if (foreground) {
            stopForeground(STOP_FOREGROUND_REMOVE);
            foreground = false;
        }
    }

    /**
     * The null checks let it run however far setup has got. Unlike stopResending, it sends no
     * cancel packets, and the state.endSession() result is discarded.
     */
    public final void shutDown() {
        if (deskReport != null) deskReport.refresh();
        if (state != null) {
            state.endSession();
            state.setRunning(false);
            ArrayList<UUID> activeAlerts = new ArrayList<>(alertExpiries.keySet());
            for (UUID alertId : activeAlerts) dismissAlert(alertId);
        }
        if (prefs != null) {
            prefs.edit().putBoolean("enabled", false)
                    .putBoolean("forward", false).commit();
        }
        releaseResources();
        stopSelf();
    }

}
