/*
 * Runs a Bluetooth LE link that advertises, scans and serves a GATT service all at once. Each peer
 * is reached either as central, writing to the peer's service, or as peripheral, indicating or
 * being polled through the local server. Outgoing messages queue per link in pendingWrites and
 * leave one fragment at a time through sendNextFragment, and onWriteComplete advances the queue.
 * Incoming fragments are reassembled by handleFragment. All state is shared on the main looper
 * through connectionsByAddress, keyed by device address. start must come first; teardown bumps
 * generation so callbacks built with an older token are outdated, and stop also clears throttle
 * and backoff state.
 */
package unnamed;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Connection {
    /**
     * Thirty seconds serves three purposes: the idle limit for a half-reassembled message, the
     * uptime after which a dropped central link resets its reconnect backoff, and the length of a
     * throttle window.
     */
    private static final long PER_DEVICE_MS = 30_000L;
    /**
     * Minimum gap between the starts of two throttle windows in setThrottle, so at most one
     * 30-second window opens per 120 seconds.
     */
    private static final long GLOBAL_MS = 120_000L;
    /**
     * Starting delay for the idle poll of a central in notification mode; pumpSend doubles it
     * after each idle wait, and send and setThrottle reset it.
     */
    private static final int CLIENT_SEND_TIMEOUT_MS = 10_000;
    /**
     * How long a fragment write, indication or poll read may stay unanswered before its
     * GattCallbackHandler is run.
     */
    private static final long RESPONSE_TIMEOUT_MS = 15_000L;
    /**
     * Fixed scan retry delay used by stopScanWithError when its tooFrequent flag is set.
     */
    private static final long SCAN_RETRY_MS = 60_000L;
    /**
     * Cap on every attempt counter fed to BleTransportUtil.backoffMillis, so the backoff stops
     * growing after six increments.
     */
    private static final int MAX_RETRY_EXPONENT = 6;
    /**
     * Largest message accepted by send and by reassembly; the header stores total as an unsigned
     * short, and totals above this are rejected.
     */
    private static final int MAX_PAYLOAD = 32768;
    /**
     * send refuses new data once a link holds this many queued items.
     */
    private static final int MAX_PENDING_WRITES = 12;
    /**
     * Messages completed before a link is marked connected are held up to this count; later ones
     * are dropped.
     */
    private static final int MAX_INBOX = 2;
    /**
     * Fragment header bytes: transfer id, offset and total length, two bytes each.
     */
    private static final int HEADER_SIZE = 6;
    /**
     * All six service and characteristic UUIDs share one fixed prefix and differ only in the last
     * four hex digits.
     */
    public static final UUID SCAN_UUID = buildUuid("0101");
    public static final UUID ADVERTISE_UUID = buildUuid("0102");
    public static final UUID INDICATE_UUID = buildUuid("0103");
    public static final UUID WRITE_UUID = buildUuid("0201");
    public static final UUID NOTIFY_UUID = buildUuid("0202");
    public static final UUID READ_UUID = buildUuid("0203");
    /**
     * The standard Client Characteristic Configuration Descriptor, which a central writes to turn
     * on notifications or indications.
     */
    public static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final Context context;
    public final CooldownTimer scanThrottle;

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final ParcelUuid serviceUuid;
    public final DeviceEventListener listener;
    /**
     * Holds one link per peer address, in insertion order. isActive compares identity against this
     * map, so a link that is replaced or removed here counts as gone even while its object is
     * still referenced.
     */
    public final LinkedHashMap<String, GattSession> connectionsByAddress = new LinkedHashMap<>();
    public final LinkedHashMap mtuSizeByAddress = new LinkedHashMap<>();
    /**
     * Refilled with fresh random bytes on every startBluetooth.
     */
    public final byte[] randomSalt = new byte[6];
    /**
     * Action 0, posted by updateScan to re-evaluate the scan when the throttle window should end.
     */
    public final ActionRunnable scanUpdateTask = new ActionRunnable(this, 0);
    /**
     * Kept separate from mainHandler because teardown clears every callback on mainHandler; a
     * restart that stopWithError posts here survives the teardown that precedes it.
     */
    public final Handler retryHandler = new Handler(Looper.getMainLooper());
    public final HashMap pendingRetries = new HashMap<>();
    public final BluetoothStateReceiver stateReceiver = new BluetoothStateReceiver(this);

    public ScanCallbackRelay scanCallback;
    public AdvertiseResultCallback advertiseCallback;
    public int scanRetryAttempt;
    public boolean receiverRegistered;
    public ActionRunnable scanRetryTask;
    public BluetoothLeScanner scanner;
    public BluetoothLeAdvertiser advertiser;
    public BluetoothGattServer gattServer;
    public BluetoothGattCharacteristic notifyCharacteristic;
    /**
     * Bumped on every start and every teardown; GattServerCallback and ScanCallbackRelay are built
     * with the value current at their creation.
     */
    public int generation;
    public boolean running;
    public boolean wantScan;
    public boolean advertising;
    public boolean started;
    public int retryAttempt;

    public int sequence;
    /**
     * Peripheral link whose indication is awaiting completion; while it is set, no other
     * peripheral link sends, so only one indication is in flight across the server.
     */
    public GattSession activeLink;
    /**
     * Set when startScan throws SecurityException; it blocks updateScan and onReady until the
     * next startBluetooth clears it.
     */
    public boolean scanBlocked;
    public boolean lowPowerScan;
    /**
     * Pairs of Turkish source text and English text for localize. Entries ending in an opening
     * parenthesis are prefixes, followed by a numeric code, a closing parenthesis and a full stop.
     */
    public static final String[][] LOCALIZED_MESSAGES = {
            {"Bluetooth kapalı; açıldığında otomatik devam edilecek.", "Bluetooth is off. Discovery will resume when Bluetooth is on."},
            {"Bluetooth kapalı veya kullanılamıyor.", "Bluetooth is off or unavailable."},
            {"BLE tarama veya reklam desteği bulunamadı.", "Bluetooth LE scanning or advertising is unavailable."},
            {"Bluetooth hizmeti açılamadı.", "Could not start the Bluetooth service."},
            {"Bluetooth hizmeti kaydedilemedi.", "Could not register the Bluetooth service."},
            {"Bluetooth izni ve cihaz ayarlarını kontrol edin.", "Check Bluetooth permissions and device settings."},
            {"Bluetooth izinleri veya tarama durumu değişti.", "Bluetooth permissions or scanning settings changed."},
            {"Bluetooth bağlantısı kesildi.", "Bluetooth disconnected."},
            {"GATT hizmeti açılamadı.", "Could not open the GATT service."},
            {"Bluetooth taraması başlayamadı (", "Could not start Bluetooth scanning ("},
            {"Bluetooth reklamı başlayamadı (", "Could not start Bluetooth advertising ("}
    };

    public Connection(Service service, UUID uuid, DeviceEventListener listener) {
        // Keeps the application context rather than the Service itself.
        context = service.getApplicationContext();
        serviceUuid = new ParcelUuid(uuid);
        this.listener = listener;
        // The CooldownTimer flag is true only when the service UUID equals INDICATE_UUID;
        // setThrottle changes nothing unless scanThrottle.enabled is set.
        scanThrottle = new CooldownTimer(INDICATE_UUID.equals(uuid));
    }

    /**
     * Returns the message unchanged unless the English locale is active. A trailing retry phrase
     * like the one stopWithError appends is split off, for 4 seconds as " Retrying in 4 seconds.",
     * and re-attached after the base is translated. The base must match an entry exactly, or for
     * prefix entries be followed by an integer, a closing parenthesis and a full stop; the scan
     * prefix plus "2)." gives "Could not start Bluetooth scanning (2).". Anything else comes back
     * untranslated.
     */
    public static String localize(String message) {
        if (message == null || !AppUpdater.isEnglish()) return message;

        String suffix = "";
        Matcher retry = Pattern.compile("^(.*) ([0-9]+) sn sonra yeniden denenecek\\.$").matcher(message);
        String base = message;
        if (retry.matches()) {
            base = retry.group(1);
            suffix = " Retrying in " + retry.group(2) + " seconds.";
        }

        for (String[] entry : LOCALIZED_MESSAGES) {
            if (base.equals(entry[0])) return entry[1] + suffix;
            if (entry[0].endsWith("(") && base.startsWith(entry[0])) {
                String rest = base.substring(entry[0].length());
                if (rest.matches("-?[0-9]+\\)\\.")) return entry[1] + rest + suffix;
            }
        }
        return message;
    }

    /**
     * Appends a four-hex suffix to a fixed prefix; for example, 0101 gives
     * 9fc97a10-3241-4c1d-b6bf-12c4409a0101.
     */
    public static UUID buildUuid(String suffix) {
        return UUID.fromString("9fc97a10-3241-4c1d-b6bf-12c4409a" + suffix);
    }

    /**
     * Calls made while running is true return at once. Each start takes a new generation token for
     * the server callback, resets scan retry state and regenerates randomSalt, then registers one
     * primary service. Every failure goes through stopWithError, which tears down whatever was
     * already built.
     */
    public final void startBluetooth() {
        if (running) {
            return;
        }
        // running is set before any setup, so a nested call during listener.onStarting returns
        // early.
        int token = ++generation;
        running = true;
        listener.onStarting(this);
        scanRetryAttempt = 0;
        scanBlocked = false;
        new SecureRandom().nextBytes(randomSalt);
        Context context = this.context;
        BluetoothManager manager = context.getSystemService(BluetoothManager.class);
        try {
            BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
            if (adapter == null || !adapter.isEnabled()) {
                stopWithError("Bluetooth kapalı veya kullanılamıyor.", false);
                return;
            }
            scanner = adapter.getBluetoothLeScanner();
            advertiser = adapter.getBluetoothLeAdvertiser();
            if (scanner == null || advertiser == null) {
                // A missing scanner or advertiser is retried, except when the scanner exists but
                // the adapter reports no multiple-advertisement support, which is treated as
                // permanent.
                stopWithError(
                        "BLE tarama veya reklam desteği bulunamadı.",
                        scanner == null || adapter.isMultipleAdvertisementSupported());
                return;
            }
            gattServer = manager.openGattServer(context, new GattServerCallback(this, token));
            if (gattServer == null) {
                stopWithError("Bluetooth hizmeti açılamadı.", true);
                return;
            }
            // Peers write fragments to WRITE_UUID, read from READ_UUID and subscribe to
            // NOTIFY_UUID. NOTIFY_UUID offers both notify and indicate, so the central can choose
            // either delivery mode.
            BluetoothGattService service = new BluetoothGattService(
                    serviceUuid.getUuid(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(new BluetoothGattCharacteristic(
                    WRITE_UUID,
                    BluetoothGattCharacteristic.PROPERTY_WRITE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE));
            service.addCharacteristic(new BluetoothGattCharacteristic(
                    READ_UUID,
                    BluetoothGattCharacteristic.PROPERTY_READ,
                    BluetoothGattCharacteristic.PERMISSION_READ));
            notifyCharacteristic = new BluetoothGattCharacteristic(
                    NOTIFY_UUID,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE,
                    0);
            notifyCharacteristic.addDescriptor(new BluetoothGattDescriptor(
                    CCCD_UUID,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(notifyCharacteristic);
            // A false return means the request could not be issued; the failure is marked
            // recoverable, so a restart is scheduled.
            if (!gattServer.addService(service)) {
                stopWithError("Bluetooth hizmeti kaydedilemedi.", true);
            }
        } catch (SecurityException e) {
            // A SecurityException is reported without retry; the IllegalStateException below
            // schedules a restart.
            stopWithError("Bluetooth izni ve cihaz ayarlarını kontrol edin.", false);
        } catch (IllegalStateException e) {
            stopWithError("Bluetooth izni ve cihaz ayarlarını kontrol edin.", true);
        }
    }

    /**
     * Called when a fragment write or indication finishes, and any status but 0 drops the link. On
     * success, bytesInFlight, which sendNextFragment set to the payload size in flight, is added to
     * the head item's offset, its running position in data. When that offset reaches data.length,
     * the item leaves the queue. For example, a 600-byte item carried in fragments of 244, 244 and
     * 112 bytes is removed on the third completion. Central links send their next fragment right
     * away; peripheral links are not re-pumped here.
     */
    public final void onWriteComplete(GattSession link, int status) {
        Runnable timeout = link.timeoutTask;
        if (timeout != null) {
            mainHandler.removeCallbacks(timeout);
            link.timeoutTask = null;
        }
        ArrayDeque<DataChunk> outbox = link.pendingWrites;
        if (status != 0) {
            disconnectLink(link);
            return;
        }
        DataChunk head = outbox.peek();
        if (head != null) {
            int inFlight = link.bytesInFlight;
            if (inFlight != 0) {
                head.offset += inFlight;
                link.bytesInFlight = 0;
                if (head.offset == head.data.length) {
                    outbox.remove();
                }
                if (link.central) {
                    pumpSend(link);
                }
            }
        }
    }

    /**
     * True only while this exact object is the map entry for its address; a newer link for the
     * same address makes the old one inactive.
     */
    public final boolean isActive(GattSession link) {
        String address = link.device.getAddress();
        return connectionsByAddress.get(address) == link;
    }

    /**
     * Does nothing for a link that is not active, so a second call for the same link returns at
     * once.
     */
    public final void disconnectLink(GattSession link) {
        boolean active = isActive(link);
        boolean asCentral = link.central;
        BluetoothDevice device = link.device;
        if (!active) {
            return;
        }
        connectionsByAddress.remove(device.getAddress());
        if (running && asCentral) {
            // Back off reconnecting to this address; a link that stayed up long enough starts over
            long now = SystemClock.elapsedRealtime();
            String address = device.getAddress();
            // Suppose a link that lastActivity shows was marked connected 40 seconds ago drops: it
            // restarts from a fresh Timestamped. One that drops after 5 seconds continues from
            // its previous attempt count.
            boolean stable = link.connected && now - link.lastActivity >= PER_DEVICE_MS;
            LinkedHashMap backoffs = scanThrottle.entries;
            Timestamped backoff = (Timestamped) backoffs.remove(address);
            if (backoff == null || stable) {
                backoff = new Timestamped();
            }
            // The map keeps at most 64 addresses. Because remove-then-put moves an address to the
            // end, the entry evicted is the one least recently backed off.
            if (backoffs.size() >= 64) {
                backoffs.remove(backoffs.keySet().iterator().next());
            }
            // lastTime (the retry time) uses the attempt count from before the increment, and the
            // count stops at MAX_RETRY_EXPONENT.
            backoff.lastTime = BleTransportUtil.backoffMillis(backoff.attempts) + now;
            backoff.attempts = Math.min(MAX_RETRY_EXPONENT, backoff.attempts + 1);
            backoffs.put(address, backoff);
        }
        GattCallbackHandler idleTask = link.callbackHandler;
        if (idleTask != null) {
            mainHandler.removeCallbacks(idleTask);
        }
        Runnable timeout = link.timeoutTask;
        if (timeout != null) {
            mainHandler.removeCallbacks(timeout);
            link.timeoutTask = null;
        }
        // A central disconnects and closes its own BluetoothGatt; a peripheral link asks the
        // server to cancel the connection. Exceptions are ignored, so the listener call and the
        // activeLink release below still run.
        try {
            BluetoothGatt gatt = link.gatt;
            if (gatt != null) {
                gatt.disconnect();
                link.gatt.close();
            } else if (!asCentral) {
                BluetoothGattServer server = gattServer;
                if (server != null) {
                    server.cancelConnection(device);
                }
            }
        } catch (SecurityException | IllegalStateException ignored) {
        }
        // Listeners hear of a disconnect only for links that were reported connected.
        if (link.connected) {
            listener.onLinkDown(link.token);
        }
        // This frees the single peripheral indication slot. Action 1 is posted rather than run
        // inline, and only while running, so teardown never schedules it.
        if (activeLink == link) {
            activeLink = null;
            if (running) {
                mainHandler.post(new ActionRunnable(this, 1));
            }
        }
    }

    /**
     * Tears everything down first. It then either reports the message or, when started and
     * recoverable, schedules a full restart (action 2) on retryHandler after a backoff taken from
     * retryAttempt, replacing any restart already pending. The appended retry phrase is the form
     * localize recognises. retryAttempt grows to at most MAX_RETRY_EXPONENT and is reset by stop.
     */
    public final void stopWithError(String message, boolean recoverable) {
        teardown();
        boolean started = this.started;
        DeviceEventListener listener = this.listener;
        if (started && recoverable) {
            if (!started) {
                return;
            }
            long delay = BleTransportUtil.backoffMillis(retryAttempt);
            retryAttempt = Math.min(retryAttempt + 1, MAX_RETRY_EXPONENT);
            listener.onMessage(message + " " + (delay / 1000L) + " sn sonra yeniden denenecek.");
            retryHandler.removeCallbacksAndMessages(null);
            retryHandler.postDelayed(new ActionRunnable(this, 2), delay);
            return;
        }
        listener.onMessage(message);
    }

    /**
     * Adds one incoming fragment to the message being reassembled. Fragments count only on
     * connected links, or on central links once enableNotifications has set ready. The partial message
     * lives on the link's PacketCursor: data holds the buffer, transferId the transfer
     * id, offset the next expected offset, and timestamp the time of the last accepted
     * fragment.
     */
    public final void handleFragment(GattSession link, byte[] value) {
        if (!link.connected && (!link.central || !link.ready)) {
            return;
        }

        SecureStore reassembly = link.writer;
        long now = SystemClock.elapsedRealtime();
        boolean connected = link.connected;
        ArrayDeque<byte[]> inbox = (ArrayDeque<byte[]>) reassembly.cache;
        PacketCursor state = (PacketCursor) reassembly.source;

        // A partial message idle for more than 30 seconds is discarded, so the next fragment must
        // start again at offset 0.
        if (state.data != null && now - state.timestamp > PER_DEVICE_MS) {
            state.data = null;
        }

        byte[] complete = null;
        // Null packets, packets of 6 bytes or fewer and packets over 512 bytes are ignored.
        if (value != null && value.length > HEADER_SIZE && value.length <= 512) {
            // Header: transfer id, offset and total length as unsigned shorts
            ByteBuffer buffer = ByteBuffer.wrap(value);
            int transferId = buffer.getShort() & 0xFFFF;
            int offset = buffer.getShort() & 0xFFFF;
            int total = buffer.getShort() & 0xFFFF;
            int length = buffer.remaining();
            // Rejects a zero total, a total over MAX_PAYLOAD, and any fragment that would run past
            // total.
            if (total == 0 || total > MAX_PAYLOAD || offset + length > total) {
                return;
            }

            // Any offset-0 fragment starts a new transfer, silently abandoning one still in
            // progress.
            if (offset == 0) {
                state.data = new byte[total];
                state.transferId = transferId;
                state.offset = 0;
            }

            // Fragments must arrive strictly in order with the same transfer id and total. A gap,
            // a repeat or a foreign id is dropped without resetting the buffer. For example, total
            // 600 arriving at offsets 0, 244 and 488 with 244, 244 and 112 bytes completes on the
            // third fragment.
            if (state.data != null &&
                    state.transferId == transferId &&
                    state.data.length == total &&
                    offset == state.offset) {
                buffer.get(state.data, offset, length);
                state.offset += length;
                state.timestamp = now;
                if (state.offset == total) {
                    complete = state.data;
                    state.data = null;
                }
            }
        }

        // A message completed before markConnected is buffered up to MAX_INBOX and delivered when
        // the link connects; any overflow is lost.
        if (complete != null && !connected) {
            if (inbox.size() < MAX_INBOX) {
                inbox.addLast(complete);
                complete = null;
            } else {
                complete = null;
            }
        }

        if (complete != null) listener.onData(link.token, complete);
    }

    /**
     * onReady fires on every call where all conditions hold, including each
     * time updateScan successfully starts a scan.
     */
    public final void maybeNotifyReady() {
        if (started && running && wantScan && advertising && scanCallback != null && !scanBlocked) {
            listener.onReady(this);
        }
    }

    /**
     * Sends at most one fragment per link. Nothing goes while a previous fragment is
     * unacknowledged (bytesInFlight above 0), while readPending is set by a pending poll read, or, for a
     * peripheral link, while any peripheral indication holds activeLink. Centrals write with
     * acknowledgement; peripherals send an indication. If the request cannot be issued the link is
     * dropped; otherwise a 15-second timeout is armed.
     */
    public final void sendNextFragment(GattSession link) {
        ArrayDeque<DataChunk> outbox = link.pendingWrites;
        if (link.readPending || !link.connected || link.bytesInFlight > 0 || outbox.isEmpty()) {
            return;
        }

        boolean asCentral = link.central;
        if (!asCentral && activeLink != null) return;

        DataChunk item = outbox.peek();
        boolean success = false;
        byte[] packet = BleTransportUtil.encodeFragment(item.transferId, item.data, item.offset, link.mtuSize);
        try {
            if (asCentral) {
                // From API 33 the value goes with the call and a status code comes back, 0 meaning
                // success; earlier versions stage the value on the characteristic.
                if (Build.VERSION.SDK_INT >= 33) {
                    success = GattWriter.writeCharacteristic(link.gatt, link.writeCharacteristic, packet) == 0;
                } else {
                    link.writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    link.writeCharacteristic.setValue(packet);
                    success = link.gatt.writeCharacteristic(link.writeCharacteristic);
                }
            } else {
                // The slot is claimed before sending; on failure, disconnectLink releases it.
                activeLink = link;
                if (Build.VERSION.SDK_INT >= 33) {
                    success = GattWriter.indicateCharacteristic(gattServer, link.device, notifyCharacteristic, packet) == 0;
                } else {
                    notifyCharacteristic.setValue(packet);
                    success = gattServer.notifyCharacteristicChanged(link.device, notifyCharacteristic, true);
                }
            }
        } catch (SecurityException | IllegalStateException ignored) {
        }

        String role = asCentral ? "central" : "peripheral";
        if (!success) {
            disconnectLink(link);
            return;
        }

        // Payload bytes of this fragment, excluding the header; onWriteComplete adds them to the
        // item's offset.
        link.bytesInFlight = packet.length - HEADER_SIZE;
        link.timeoutTask = new GattCallbackHandler(this, link, role, item);
        mainHandler.postDelayed(link.timeoutTask, RESPONSE_TIMEOUT_MS);
    }

    /**
     * Links without notificationsEnabled go straight to sendNextFragment. A central in
     * notification mode instead polls its peer. When pollDue is set, it reads the peer's
     * characteristic, marks the link readPending so that no fragment is written meanwhile, and arms a
     * 15-second timeout. Otherwise it sends queued data, or with nothing queued it schedules an
     * idle check after timeoutMs and doubles that delay.
     */
    public final void pumpSend(GattSession link) {
        if (!link.notificationsEnabled) {
            sendNextFragment(link);
        } else if (link.central &&
                link.connected &&
                !link.readPending &&
                link.bytesInFlight <= 0 &&
                isActive(link)) {
            if (link.callbackHandler != null) {
                mainHandler.removeCallbacks(link.callbackHandler);
                link.callbackHandler = null;
            }
            if (link.pollDue) {
                link.pollDue = false;
                link.readPending = true;
                try {
                    // link.readCharacteristic holds the READ_UUID characteristic found by
                    // enableNotifications.
                    if (!link.gatt.readCharacteristic(link.readCharacteristic)) {
                        disconnectLink(link);
                        return;
                    }
                } catch (IllegalStateException | SecurityException ignored) {
                    disconnectLink(link);
                    return;
                }
                link.timeoutTask = new GattCallbackHandler(2, link, this);
                mainHandler.postDelayed(link.timeoutTask, RESPONSE_TIMEOUT_MS);
            } else if (!link.pendingWrites.isEmpty()) {
                sendNextFragment(link);
            } else {
                link.callbackHandler = new GattCallbackHandler(3, link, this);
                mainHandler.postDelayed(link.callbackHandler, link.timeoutMs);
                // Doubling is capped at 15 seconds while the throttle window is open and at 120
                // seconds otherwise. Thus 10000 becomes 20000, then 40000, 80000 and 120000;
                // during a window it goes straight to 15000.
                link.timeoutMs = Math.min(
                        scanThrottle.remainingMillis(SystemClock.elapsedRealtime()) > 0L ? 15000 : 120000,
                        link.timeoutMs * 2);
            }
        }
    }

    /**
     * Walks a copy of the links, because pumpSend can disconnect a link and change
     * connectionsByAddress; only peripheral links in indication mode are pumped.
     */
    public final void pumpPending() {
        ArrayList<GattSession> links = new ArrayList<>(connectionsByAddress.values());
        int size = links.size();
        for (int i = 0; i < size; i++) {
            GattSession link = links.get(i);
            if (!link.central && !link.notificationsEnabled) {
                pumpSend(link);
            }
        }
    }

    /**
     * Runs once per link. It sets lastActivity, which disconnectLink later uses to judge
     * stability, and arms pollDue so that a central in notification mode polls first. It then tells
     * the listener and hands over buffered messages in arrival order. The drain loop rechecks
     * isActive because a listener callback may drop the link.
     */
    public final void markConnected(GattSession link) {
        boolean connected = link.connected;
        String token = link.token;
        boolean asCentral = link.central;
        if (connected) {
            return;
        }
        link.connected = true;
        link.lastActivity = SystemClock.elapsedRealtime();
        link.pollDue = link.notificationsEnabled && asCentral;
        listener.onLinkUp(token);
        // Deliver messages that arrived before the link was marked connected
        while (isActive(link)) {
            byte[] data = ((ArrayDeque<byte[]>) link.writer.cache).pollFirst();
            if (data == null) {
                break;
            }
            listener.onData(token, data);
        }
        if (isActive(link) && link.notificationsEnabled && asCentral) {
            pumpSend(link);
        }
    }

    /**
     * Stops the current scan and either reports the message or, if recoverable and started, posts
     * a scan retry (action 3). While scanRetryTask is set, updateScan does not restart scanning.
     * With tooFrequent the delay is a fixed 60 seconds; otherwise it follows scanRetryAttempt,
     * which startBluetooth resets.
     */
    public final void stopScanWithError(String message, boolean recoverable, boolean tooFrequent) {
        ScanCallbackRelay callback = scanCallback;
        scanCallback = null;
        BluetoothLeScanner scanner = this.scanner;
        if (scanner != null && callback != null) {
            try {
                scanner.stopScan(callback);
            } catch (RuntimeException ignored) {
            }
        }

        if (!recoverable || !started) {
            listener.onMessage(message);
            return;
        }

        long delay = tooFrequent ? SCAN_RETRY_MS : BleTransportUtil.backoffMillis(scanRetryAttempt);
        scanRetryAttempt = Math.min(MAX_RETRY_EXPONENT, scanRetryAttempt + 1);
        String retryMessage = message + " " + (delay / 1000L) + " sn sonra yeniden denenecek.";
        listener.onMessage(retryMessage);
        scanRetryTask = new ActionRunnable(this, 3);
        mainHandler.postDelayed(scanRetryTask, delay);
    }

    /**
     * Main thread only. Queues data for the first connected link in map order that carries the
     * token, with at most 12 items per link. A false result means nothing was queued, or the link
     * was dropped while trying to send. Resetting timeoutMs shortens the idle poll again.
     */
    public final boolean send(String token, byte[] data) {
        if (Looper.myLooper() != Looper.getMainLooper() || data == null || data.length == 0 || data.length > MAX_PAYLOAD) {
            return false;
        }
        GattSession link = null;
        for (GattSession candidate : connectionsByAddress.values()) {
            if (candidate.token.equals(token) && candidate.connected) {
                link = candidate;
                break;
            }
        }
        if (link == null) {
            return false;
        }
        ArrayDeque<DataChunk> outbox = link.pendingWrites;
        if (outbox.size() >= MAX_PENDING_WRITES) {
            return false;
        }
        link.timeoutMs = CLIENT_SEND_TIMEOUT_MS;
        boolean wasEmpty = outbox.isEmpty();
        outbox.add(new DataChunk(++sequence, data));
        // A peripheral in notification mode does not push data itself. Only an item entering an
        // empty queue, with no indication holding activeLink, triggers the one-byte signal;
        // otherwise the peripheral waits.
        if (link.notificationsEnabled && !link.central) {
            if (wasEmpty && activeLink == null) {
                // Tell the central that data is waiting to be read
                try {
                    if (Build.VERSION.SDK_INT >= 33) {
                        GattWriter.notifyCharacteristic(gattServer, link.device, notifyCharacteristic, new byte[]{1});
                    } else {
                        notifyCharacteristic.setValue(new byte[]{1});
                        gattServer.notifyCharacteristicChanged(link.device, notifyCharacteristic, false);
                    }
                } catch (SecurityException | IllegalStateException ignored) {
                }
            }
        } else {
            pumpSend(link);
        }
        return isActive(link);
    }

    /**
     * Takes effect only when scanThrottle.enabled is set. Turning it on opens a 30-second window
     * unless one began less than 120 seconds earlier; turning it off clears endTime. Example: on
     * at T opens T to T+30 s; off at T+10 s; on at T+50 s opens nothing; on at T+130 s opens T+130
     * to T+160 s. A negative startTime, or one ahead of now, also allows a new window.
     */
    public final void setThrottle(boolean enable) {
        long now = SystemClock.elapsedRealtime();
        long blockedMs = scanThrottle.remainingMillis(now);
        boolean wasRateLimited = blockedMs > 0L;
        if (scanThrottle.enabled && scanThrottle.active != enable) {
            scanThrottle.active = enable;
            if (!enable) {
                scanThrottle.endTime = 0L;
            } else if (scanThrottle.startTime < 0L ||
                    now < scanThrottle.startTime ||
                    now - scanThrottle.startTime >= GLOBAL_MS) {
                scanThrottle.startTime = now;
                scanThrottle.endTime = now + PER_DEVICE_MS;
            }
        }
        updateScan();
        // Only on the transition into an open window, every connected central in notification mode
        // gets pollDue set and its poll delay reset, so pumpSend issues a read at once.
        if (!wasRateLimited && scanThrottle.remainingMillis(now) > 0L) {
            ArrayList<GattSession> links =
                    new ArrayList<>(connectionsByAddress.values());
            int size= links.size();
            for (int i = 0; i < size; i++) {
                GattSession link = links.get(i);
                if (!link.connected || !link.central ||
                        !link.notificationsEnabled) {
                    continue;
                }
                link.pollDue = true;
                link.timeoutMs = CLIENT_SEND_TIMEOUT_MS;
                pumpSend(link);
            }
        }
    }

    /**
     * Stops scanning and advertising, disconnects every link from a copy of the map, closes the
     * server and drops all Bluetooth handles. running is cleared first, so disconnectLink records
     * no reconnect backoff and posts nothing. Clearing mainHandler cancels every pending timeout,
     * idle check, scan update and scan retry, but not restarts queued on retryHandler.
     */
    public final void teardown() {
        running = false;
        generation++;
        advertising = false;
        wantScan = false;
        scanRetryTask = null;
        ScanCallbackRelay callback = scanCallback;
        scanCallback = null;
        BluetoothLeScanner scanner = this.scanner;
        if (scanner != null && callback != null) {
            try {
                scanner.stopScan(callback);
            } catch (RuntimeException ignored) {
            }
        }
        try {
            BluetoothLeAdvertiser advertiser = this.advertiser;
            if (advertiser != null) {
                AdvertiseResultCallback advertiseCallback = this.advertiseCallback;
                if (advertiseCallback != null) {
                    advertiser.stopAdvertising(advertiseCallback);
                }
            }
        } catch (RuntimeException ignored) {
        }
        ArrayList<GattSession> links = new ArrayList<>(connectionsByAddress.values());
        int size = links.size();
        for (int i = 0; i < size; i++) {
            disconnectLink(links.get(i));
        }
        try {
            BluetoothGattServer server = gattServer;
            if (server != null) {
                server.close();
            }
        } catch (RuntimeException ignored) {
        }
        mtuSizeByAddress.clear();
        this.scanner = null;
        scanCallback = null;
        this.advertiser = null;
        this.advertiseCallback = null;
        gattServer = null;
        notifyCharacteristic = null;
        mainHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Returns at once until stop clears started. It registers stateReceiver for adapter state
     * broadcasts only once, passing an export flag from API 33. A failed registration is ignored,
     * and startBluetooth still runs.
     */
    public final void start() {
        if (started) {
            return;
        }
        started = true;
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED");
            try {
                if (Build.VERSION.SDK_INT >= 33) {
                    context.registerReceiver(stateReceiver, filter, Context.RECEIVER_EXPORTED);
                } else {
                    context.registerReceiver(stateReceiver, filter);
                }
                receiverRegistered = true;
            } catch (RuntimeException ignored) {
            }
        }
        startBluetooth();
    }

    /**
     * Clears started first, so later errors are reported without retry. It then cancels pending
     * restarts, resets retryAttempt and all throttle and per-address backoff state, and finally
     * tears down.
     */
    public final void stop() {
        started = false;
        retryHandler.removeCallbacksAndMessages(null);
        retryAttempt = 0;
        if (receiverRegistered) {
            try {
                context.unregisterReceiver(stateReceiver);
            } catch (RuntimeException ignored) {
            }
            receiverRegistered = false;
        }
        pendingRetries.clear();
        CooldownTimer throttle = scanThrottle;
        throttle.active = false;
        throttle.endTime = 0L;
        throttle.startTime = -1L;
        throttle.entries.clear();
        teardown();
    }

    @SuppressWarnings("deprecation")
    public final void enableNotifications(BluetoothGatt gatt, GattSession link) {
        ParcelUuid serviceUuid = this.serviceUuid;
        BluetoothGattService service = gatt.getService(serviceUuid.getUuid());
        BluetoothGattCharacteristic notify = service == null ? null
                : service.getCharacteristic(NOTIFY_UUID);
        BluetoothGattDescriptor descriptor = notify == null ? null : notify.getDescriptor(CCCD_UUID);
        if (descriptor == null || !gatt.setCharacteristicNotification(notify, true)) {
            disconnectLink(link);
            return;
        }
        // From here on, handleFragment accepts fragments for this central link even before
        // markConnected, buffering any completed messages.
        link.ready = true;
        BluetoothGattCharacteristic read = service.getCharacteristic(READ_UUID);
        link.readCharacteristic = read;
        link.notificationsEnabled = read != null
                && (read.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) != 0
                && (notify.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0;
        if (!link.notificationsEnabled
                && (notify.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) == 0) {
            disconnectLink(link);
            return;
        }
        byte[] value = link.notificationsEnabled
                ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
        boolean ok;
        if (Build.VERSION.SDK_INT >= 33) {
            ok = gatt.writeDescriptor(descriptor, value) == 0;
        } else {
            descriptor.setValue(value);
            ok = gatt.writeDescriptor(descriptor);
        }
        if (!ok) disconnectLink(link);
    }

    /**
     * Restarts the scan only when its mode must change. While the throttle window is open, it
     * rechecks through scanUpdateTask once the remaining time has passed. A pending scan retry, or
     * a running scan already in the right mode, leaves the scan alone. Otherwise the old scan is
     * stopped and a new one starts with a fresh callback bound to the current generation.
     */
    public final void updateScan() {
        mainHandler.removeCallbacks(scanUpdateTask);
        if (!running || !wantScan || scanBlocked || scanner == null) {
            return;
        }

        long delay = scanThrottle.remainingMillis(SystemClock.elapsedRealtime());
        boolean lowMode = delay > 0L;
        if (lowMode) mainHandler.postDelayed(scanUpdateTask, delay);
        if (scanRetryTask != null ||
                (scanCallback != null && lowPowerScan == lowMode)) {
            return;
        }

        ScanCallbackRelay old = scanCallback;
        scanCallback = null;
        if (scanner != null && old != null) {
            try {
                scanner.stopScan(old);
            } catch (RuntimeException ignored) {
            }
        }

        int token = generation;
        lowPowerScan = lowMode;
        scanCallback = new ScanCallbackRelay(this, token);
        try {
            scanner.startScan(
                    Collections.singletonList(
                            new ScanFilter.Builder()
                                    .setServiceData(serviceUuid, new byte[0])
                                    .build()),
                    new ScanSettings.Builder()
                            .setScanMode(
                                    lowMode
                                            ? ScanSettings.SCAN_MODE_BALANCED
                                            : ScanSettings.SCAN_MODE_LOW_POWER)
                            .build(),
                    scanCallback);
            maybeNotifyReady();
        } catch (SecurityException e) {
            // A SecurityException blocks scanning until the next startBluetooth and is not
            // retried; an IllegalStateException is retried with backoff.
            scanBlocked = true;
            stopScanWithError(
                    "Bluetooth izinleri veya tarama durumu değişti.",
                    false,
                    false);
        } catch (IllegalStateException e) {
            stopScanWithError(
                    "Bluetooth izinleri veya tarama durumu değişti.",
                    true,
                    false);
        }
    }
}
