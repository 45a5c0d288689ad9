/*
 * The Red SOS screen, from SosActivity and SosService as the user and Android start them.
 * Two phones run in one Robolectric process: each is a SosService with its own preferences and its
 * own Bluetooth transport, and the Air below carries GATT traffic between their transports, so an
 * alert goes through the app's scan, connect, fragment, packet and receive code.
 */
package org.quavoro.common.sos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.LocaleManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.LocaleList;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothGattServer;

import standin.AccountServiceStandIn;
import unnamed.AppUpdater;
import unnamed.Connection;
import unnamed.DeviceStatus;
import unnamed.EmergencyType;
import unnamed.GattEventHandler;
import unnamed.Session;

/**
 * The two shadows below replace Robolectric's GATT client and server, so one phone's writes, reads
 * and notifications reach the other phone's callbacks. They share the static PHONES and
 * PENDING_READS maps with the helpers, and tearDown clears both.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SosTest.AirGatt.class, SosTest.AirGattServer.class})
public class SosTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The assertions compare English strings, so every test forces the English app locale;
        // tearDown clears it again.
        app.getSystemService(LocaleManager.class).setApplicationLocales(LocaleList.forLanguageTags("en"));
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.POST_NOTIFICATIONS);
        // Bluetooth starts enabled; withoutBluetoothOnlyTheDeskReportGoes turns it off again for
        // its own run.
        shadowOf(adapter()).setEnabled(true);
    }

    @After
    public void tearDown() {
        app.getSystemService(LocaleManager.class).setApplicationLocales(LocaleList.getEmptyLocaleList());
        // forcedLanguage is static and would otherwise carry over into the next test.
        AppUpdater.forcedLanguage = null;
        // Desk reports repeat on their own threads; they must not reach the next test's stand-in.
        for (SosService phone : PHONES.values()) phone.deskReport.shutdown();
        if (SosActivity.deskReport != null) SosActivity.deskReport.shutdown();
        SosActivity.deskReport = null;
        // activeService is static; clearing it keeps a stopped phone's service from being found by
        // the next test.
        SosHost.activeService = null;
        // PHONES is static, and addressOf and the shadows search it. An entry left from an earlier
        // test would match old transports or addresses.
        PHONES.clear();
        PENDING_READS.clear();
    }

    /**
     * Hold to send on phone A reaches listening phone B over Bluetooth: B posts the alert
     * notification, answers "I'm calling 112", A shows that progress, and A's cancel removes the
     * alert from B. A second alert within three minutes is refused by the repeat limit.
     */
    @Test
    public void alertTravelsToNearbyPhoneWhichAnswersUntilCanceled() {
        // B listens first, so its transport and GATT server exist before A sends.
        SosService b = phone("0A:00:00:00:00:0B", new Intent("sos.listen"));
        // A gets no command, so it has no transport until its send intent is delivered.
        SosService a = phone("0A:00:00:00:00:0A", null);
        SosActivity screenA = screen(a);
        // A category must be chosen before the hold; holdRulesAndEmergencyNumber shows the refusal
        // otherwise.
        clickRadio(screenA, "Medical emergency");
        // 2100 ms is just over the two-second hold the screen requires.
        holdAndRelease(screenA, 2100);
        assertEquals("Tap Cancel to stop.", screenA.statusView.getText().toString());
        // After the three-second cancel window the screen starts the service itself.
        idleFor(3000);
        assertEquals("Starting the local alert.", screenA.statusView.getText().toString());
        // Robolectric only records the start, so the test delivers the recorded send intent to A
        // by hand.
        command(a, started("sos.send"));
        // Both scans see each other's advertisement. The connection then carries the alert through
        // the transports and the shadows below.
        meet(a, b);

        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The alert notification uses id 2 and is tagged with the text of B's only record key.
        Notification alert = shadowOf(notifications).getNotification(b.state.records.keySet().iterator().next().toString(), 2);
        assertEquals("Emergency alert nearby", shadowOf(alert).getContentTitle().toString());
        assertEquals("Medical emergency", shadowOf(alert).getContentText().toString());
        // Tapping the notification opens SosActivity.
        assertEquals(SosActivity.class.getName(),
                shadowOf(alert.contentIntent).getSavedIntent().getComponent().getClassName());
        // 800 ms lets A's screen refresh its count of devices reached.
        idleFor(800);
        assertTrue(screenA.ownAlertView.getText().toString().contains("Reached a device: 1"));

        SosActivity screenB = screen(b);
        // B answers from its received-alert view.
        click(screenB.receivedView, "I'm calling 112");
        assertEquals("Your response is queued for local delivery.", b.statusMessage);
        // settle first delivers the GATT posts that carry B's answer; then 800 ms lets A's screen
        // refresh.
        settle();
        idleFor(800);
        assertTrue(screenA.ownAlertView.getText().toString(),
                screenA.ownAlertView.getText().toString().contains("I'm calling 112: 1"));

        click(screenA, "Cancel");
        settle();
        assertEquals("Alert canceled.", screenA.statusView.getText().toString());
        // A's cancel has reached B, which has dropped the record and its notification.
        assertTrue(b.state.records.isEmpty());
        assertEquals(0, alertNotifications());
        // About four seconds after the cancel, A's service stops itself.
        idleFor(4100);
        assertTrue(shadowOf(a).isStoppedBySelf());

        clickRadio(screenA, "Fire");
        holdAndRelease(screenA, 2100);
        idleFor(3000);
        // The clock has moved only seconds since the first alert, well inside three minutes. The
        // service therefore refuses the second send and reports it in its own status view.
        command(a, started("sos.send"));
        idleFor(800);
        assertEquals("Please wait three minutes after your last alert before sending another.",
                screenA.serviceStatusView.getText().toString());
    }

    /**
     * A forwarding phone C carries an alert from A on to B, which A cannot reach: B's answer
     * travels back through C to A, and A's cancel through C to B.
     */
    @Test
    public void forwardingPhoneRelaysAlertAnswerAndCancel() {
        // B and C meet before A exists, so the only path from A to B is through C.
        SosService b = phone("0A:00:00:00:00:0B", new Intent("sos.listen"));
        SosService c = phone("0A:00:00:00:00:0C", new Intent("sos.listen"));
        // Forwarding on C is what makes it pass A's alert on to B.
        c.setForwarding(true);
        meet(c, b);
        SosService a = phone("0A:00:00:00:00:0A", null);
        // The send intent is built directly; category 3 arrives at B as EmergencyType.DANGER.
        command(a, new Intent("sos.send").putExtra("category", 3));
        // A meets only C, yet both C and B end up with one record each.
        meet(a, c);
        assertEquals(1, c.state.records.size());
        assertEquals(1, b.state.records.size());
        Session received = b.state.records.values().iterator().next();
        // B's record carries A's own session id, not an id made up by C.
        assertEquals(a.state.session.id, received.id);
        assertEquals(EmergencyType.DANGER, received.category);

        click(screen(b).receivedView, "Seen");
        settle();
        // Compared as a set, A's peer statuses hold exactly RECEIVED and SEEN, so B's "Seen" has
        // come back through C.
        assertEquals(new HashSet<>(Arrays.asList(DeviceStatus.RECEIVED, DeviceStatus.SEEN)),
                new HashSet<>(a.state.peerStatuses.values()));

        // A has no screen in this test, so stopResending plays the cancel. Afterwards both C and B
        // must have dropped the record.
        a.stopResending();
        settle();
        assertTrue(c.state.records.isEmpty());
        assertTrue(b.state.records.isEmpty());
    }

    /**
     * Joining asks for the nearby-device rights first, then starts listening with the ongoing
     * notification; forwarding is turned on after its dialog, and the notification's "Turn off
     * network" action stops both and the service.
     */
    @Test
    public void listenForwardAndTurnOffFromNotification() {
        // Scanning is denied, so joining has to ask for the right first.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        SosService service = phone("0A:00:00:00:00:0A", null);
        SosActivity screen = screen(service);
        // Forwarding stays disabled until the phone listens.
        assertFalse(screen.forwardButton.isEnabled());
        click(screen, "Join the local emergency network");
        // 21 is the request code the screen uses for the nearby-device rights.
        assertEquals(21, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        // The result arrays are empty, so starting to listen afterwards rests on the granted right
        // itself, not on the arrays.
        screen.onRequestPermissionsResult(21, new String[0], new int[0]);
        // Delivers the listen start that the screen requested.
        command(service, started("sos.listen"));
        Notification running = shadowOf(service).getLastForegroundNotification();
        assertEquals("Local Bluetooth emergency network is active", shadowOf(running).getContentText().toString());
        idleFor(800);
        // 800 ms lets the screen see the running service and relabel its button.
        assertEquals("Leave the local emergency network", screen.listenButton.getText().toString());

        click(screen, "Forward emergency alerts");
        // Forwarding only turns on after the confirm dialog's positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(service.state.relay.enabled);
        // Forwarding is kept in the phone's own preferences as well as in the relay state.
        assertTrue(service.prefs.getBoolean("forward", false));
        assertEquals("Stop forwarding alerts", screen.forwardButton.getText().toString());

        // The ongoing listening notification's first action is "Turn off network".
        Notification.Action off = running.actions[0];
        assertEquals("Turn off network", off.title.toString());
        // The action's saved intent is delivered as a start command, just as Android would start
        // the service from the notification.
        command(service, shadowOf(off.actionIntent).getSavedIntent());
        assertFalse(service.state.running);
        // Both the enabled and forward preferences are cleared; a missing key would read as true
        // here and fail.
        assertFalse(service.prefs.getBoolean("enabled", true) || service.prefs.getBoolean("forward", true));
        assertNull(service.transport);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /**
     * Both area boxes ask for the coarse location right, take one fix, and the alert carries that
     * area for nearby phones and the emergency desk; the desk report reaches the account service
     * (which refuses), retries on request and is withdrawn on cancel.
     */
    @Test
    public void areaGoesWithAlertAndDeskReportReachesAccountService() throws Exception {
        // AccountServiceStandIn.REQUESTS is static and records each request the account service
        // receives, so it is emptied first.
        AccountServiceStandIn.install();
        AccountServiceStandIn.REQUESTS.clear();
        SosService service = phone("0A:00:00:00:00:0A", null);
        SosActivity screen = screen(service);
        // Both area boxes are checked: the first triggers the location request and the fix, and
        // the second is clicked once the right is granted.
        shareArea(screen, "Share my approximate area with nearby devices", "Send my approximate area to the emergency desk");
        clickRadio(screen, "Fire");
        holdAndRelease(screen, 2100);
        idleFor(3000);
        Intent send = started("sos.send");
        // The fix 41.01, 28.97 arrives as 410 and 290, matching ten times the degrees rounded to
        // the nearest whole number. Truncating 289.7 would give 289.
        assertEquals(410, send.getShortExtra("lat", (short) 0));
        assertEquals(290, send.getShortExtra("deskLon", (short) 0));
        // The nearby-area box is unchecked again by the time the send starts.
        assertFalse(screen.areaNearbyBox.isChecked());
        command(service, send);
        // The alert's own session carries the same 410 latitude that nearby phones receive.
        assertEquals(410, service.state.session.area.latitude);
        awaitRequests(1);
        // The desk report's first request fetches the key.
        assertEquals("GET /v1/control/key", AccountServiceStandIn.REQUESTS.get(0));
        idleFor(800);
        assertEquals("Reporting to the emergency desk…", screen.deskView.getText().toString());
        // The retry button triggers a second request without waiting for the report's own repeat.
        click(screen, "Try the emergency desk again now");
        awaitRequests(2);
        click(screen, "Cancel");
        idleFor(800);
        // Cancel turns the desk report into a withdrawal, which sends a third request.
        assertEquals("Withdrawing the emergency desk report…", screen.deskView.getText().toString());
        awaitRequests(3);
    }

    /**
     * Without Bluetooth only the emergency desk report goes out, and the screen says so; its retry
     * button reaches the same report, and cancel withdraws it.
     */
    @Test
    public void withoutBluetoothOnlyTheDeskReportGoes() throws Exception {
        AccountServiceStandIn.install();
        AccountServiceStandIn.REQUESTS.clear();
        // With the adapter disabled, only the desk report path remains.
        shadowOf(adapter()).setEnabled(false);
        SosActivity screen = screen(phone("0A:00:00:00:00:0A", null));
        shareArea(screen, "Send my approximate area to the emergency desk");
        clickRadio(screen, "Accident");
        holdAndRelease(screen, 2100);
        idleFor(3000);
        // The screen tells the user that only the desk report is being sent and points to 112.
        assertEquals("Bluetooth isn't available. Only the emergency desk report is being sent; call or text 112.",
                screen.statusView.getText().toString());
        awaitRequests(1);
        click(screen, "Try the emergency desk again now");
        awaitRequests(2);
        click(screen, "Cancel");
        idleFor(800);
        assertEquals("Withdrawing the emergency desk report…", screen.deskView.getText().toString());
        awaitRequests(3);
    }

    /**
     * The hold rules through the keyboard: a category comes first, a short press only explains, a
     * long press can still be canceled within three seconds; and the 112 buttons open the dialer
     * and messages, or say that no app can.
     */
    @Test
    public void holdRulesAndEmergencyNumber() {
        SosActivity screen = screen(phone("0A:00:00:00:00:0A", null));
        View hold = screen.holdButton;
        // Enter before any category only explains; nothing starts.
        hold.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("Choose the type of emergency first.", screen.statusView.getText().toString());
        clickRadio(screen, "Immediate danger");
        // 500 ms is shorter than the two-second hold, so the screen explains the rule instead of
        // counting down.
        pressKey(hold, 500);
        assertEquals("Hold for two seconds, then release. You have three seconds to cancel.",
                screen.statusView.getText().toString());
        pressKey(hold, 2100);
        assertEquals("Sending in 3 seconds", screen.holdButton.getText().toString());
        // The cancel comes two seconds into the three-second countdown.
        idleFor(2000);
        click(screen, "Cancel");
        // Two more seconds pass the point where the send would have started. No sos.send was
        // recorded, so the cancel held.
        idleFor(2000);
        assertEquals("Alert canceled.", screen.statusView.getText().toString());
        assertNull(started("sos.send"));

        click(screen, "Call 112");
        Intent dial = shadowOf(app).getNextStartedActivity();
        // Call 112 opens the dialer with the number but does not place the call.
        assertEquals(Intent.ACTION_DIAL + " tel:112", dial.getAction() + " " + dial.getData());
        click(screen, "Text 112");
        Intent text = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO + " smsto:112", text.getAction() + " " + text.getData());
        // From here Robolectric resolves started activities, and none is installed for these
        // intents. The screen must catch the failure and say so.
        shadowOf(app).checkActivities(true);
        click(screen, "Call 112");
        assertEquals("No app was found for this action.", screen.statusView.getText().toString());
    }

    /**
     * The meet companion's "yield" call, made on a binder thread, shuts the running SOS
     * service down; callers without the permission, or not meet's uid, are refused.
     */
    @Test
    public void yieldReleasesTheServiceOnlyForTheSignedCompanion() throws Exception {
        // Listening makes the service hold the radio, which the companion's yield should release.
        SosService service = phone("0A:00:00:00:00:0A", new Intent("sos.listen"));
        assertTrue(service.state.running);
        SosRadioHandoff handoff = Robolectric.buildContentProvider(SosRadioHandoff.class)
                .create("org.quavoro.messenger.sos-handoff").get();
        Signature signer = new Signature("0a0b0c0d");
        // This app and the meet package, uid 10077, get the same signature, so only the permission
        // and the uid remain to be tested.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{signer};
        PackageInfo meet = new PackageInfo();
        meet.packageName = "org.quavoro.meet";
        meet.signatures = new Signature[]{signer};
        meet.applicationInfo = new ApplicationInfo();
        meet.applicationInfo.packageName = meet.packageName;
        meet.applicationInfo.uid = 10077;
        shadowOf(app.getPackageManager()).installPackage(meet);
        try {
            ShadowBinder.setCallingUid(10077);
            // The right uid without the SOS_YIELD permission is refused.
            assertThrows(SecurityException.class, () -> handoff.call("yield", null, null));
            shadowOf(app).grantPermissions("org.quavoro.messenger.permission.SOS_YIELD");
            // With the permission granted, any method other than "yield" is still refused.
            assertThrows(SecurityException.class, () -> handoff.call("other", null, null));
            ShadowBinder.setCallingUid(10078);
            // Another uid with the permission is refused too, and the service keeps running.
            assertThrows(SecurityException.class, () -> handoff.call("yield", null, null));
            assertTrue(service.state.running);

            ShadowBinder.setCallingUid(10077);
            Bundle[] result = new Bundle[1];
            // The call runs off the main thread, as a binder call would.
            Thread binder = new Thread(() -> result[0] = handoff.call("yield", null, null));
            binder.start();
            // While the thread runs, the loop keeps idling the main looper, so work the call posts
            // there can run. It gives up after 200 rounds of about 10 ms.
            for (int i = 0; i < 200 && binder.isAlive(); i++) {
                settle();
                binder.join(10);
            }
            assertTrue(result[0].getBoolean("released"));
        } finally {
            // Inside finally, so a failed assertion cannot leave another calling uid set for later
            // tests.
            ShadowBinder.reset();
        }
        assertFalse(service.state.running);
        assertNull(service.transport);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    // ---- phones, screens and gestures ----

    private static final Map<String, SosService> PHONES = new LinkedHashMap<>();

    /** A phone: its SosService with its own preferences, started with the given command. */
    private SosService phone(String address, Intent command) {
        // Robolectric creates the service, but starts it only through command below.
        SosService service = Robolectric.buildService(SosService.class).create().get();
        // Each address gets its own preferences file, so two phones never share enabled or forward
        // settings.
        service.prefs = app.getSharedPreferences("sos-local-v1-" + address, 0);
        // Registered before any command, because the shadows and addressOf look phones up in
        // PHONES while a transport starts.
        PHONES.put(address, service);
        if (command != null) command(service, command);
        return service;
    }

    /** Delivers a start command, and tells the transport that the service it registered was added. */
    private void command(SosService service, Intent intent) {
        // A null intent means the screen never requested this start.
        assertNotNull("not started", intent);
        // The transport is compared before and after, to spot one created by this command.
        Connection before = service.transport;
        service.onStartCommand(intent, 0, 1);
        settle();
        if (service.transport != null && service.transport != before) {
            BluetoothGattServer server = service.transport.gattServer;
            // Robolectric does not report that a GATT service was added, so the test does it for
            // the new server's first service. The transport may wait for this before advertising
            // or scanning.
            shadowOf(server).getGattServerCallback().onServiceAdded(BluetoothGatt.GATT_SUCCESS, server.getServices().get(0));
            settle();
        }
    }

    /** The next service start with this action, or null; binds show up as starts without one. */
    private Intent started(String action) {
        // Drains Robolectric's queue of started services; intents with other actions are skipped
        // and dropped.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (action.equals(intent.getAction())) return intent;
        }
        return null;
    }

    /** Opens the SOS screen bound to the phone's service, as BIND_AUTO_CREATE would. */
    private SosActivity screen(SosService service) {
        // Binding returns this phone's own binder, so the screen controls the same SosService the
        // test holds.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SosService.class), service.onBind(null));
        // setup runs the activity through create, start and resume; settle then delivers the bind.
        SosActivity activity = Robolectric.buildActivity(SosActivity.class).setup().get();
        settle();
        return activity;
    }

    /**
     * Checks the area boxes; the first asks for the coarse location right, which is granted, and
     * one fix arrives.
     */
    private void shareArea(SosActivity screen, String... boxes) {
        click(screen, boxes[0]);
        // 22 is the request code for the coarse location right.
        assertEquals(22, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = app.getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // As with 21, the result arrays are empty; the grant itself is what counts.
        screen.onRequestPermissionsResult(22, new String[0], new int[0]);
        // The other boxes are clicked after the grant, so they need no request of their own.
        for (int i = 1; i < boxes.length; i++) click(screen, boxes[i]);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(41.01);
        fix.setLongitude(28.97);
        fix.setTime(System.currentTimeMillis());
        // Time and elapsed-realtime are set to now, so the fix is fresh.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locations).simulateLocation(fix);
        settle();
    }

    private static void pressKey(View view, long millis) {
        // Both key events go to the same view, with the clock advanced between them by the hold
        // time.
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        idleFor(millis);
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }

    /** Waits for the desk report's request; two seconds stay well inside its own five-second repeat. */
    private static void awaitRequests(int count) throws InterruptedException {
        // Polls every 10 ms, at most 200 times. The report runs on its own thread, so idling the
        // main looper would not wait for it.
        for (int i = 0; i < 200 && AccountServiceStandIn.REQUESTS.size() < count; i++) Thread.sleep(10);
        assertTrue(AccountServiceStandIn.REQUESTS.toString(), AccountServiceStandIn.REQUESTS.size() >= count);
    }

    private static void holdAndRelease(SosActivity activity, long millis) {
        Button hold = activity.holdButton;
        // Laying out the button gives it a size, so the touch at (10, 10) lands inside it.
        hold.layout(0, 0, 400, 200);
        long down = SystemClock.uptimeMillis();
        hold.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        idleFor(millis);
        // Uses the same down time as the press, so the release belongs to that gesture.
        hold.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
    }

    private static void clickRadio(SosActivity activity, String label) {
        // Category buttons are searched only inside categoryGroup, so a label also used elsewhere
        // on the screen is not picked.
        click(activity.categoryGroup, label);
    }

    private static void click(SosActivity activity, String label) {
        // Searches the whole window from the decor view, which includes views outside the content
        // layout.
        click(activity.getWindow().getDecorView(), label);
        settle();
    }

    private static void click(View root, String label) {
        View view = find(root, label);
        assertNotNull(label, view);
        // A disabled control fails the test rather than being clicked.
        assertTrue(label, view.isEnabled());
        view.performClick();
        settle();
    }

    // Depth-first over the view tree; returns the first TextView whose text equals the label, or
    // null.
    private static View find(View view, String label) {
        if (view instanceof TextView && label.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    private long alertNotifications() {
        // Counts only notifications titled "Emergency alert nearby", so the ongoing listening
        // notification is left out.
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().stream()
                .filter(n -> "Emergency alert nearby".equals(String.valueOf(shadowOf(n).getContentTitle()))).count();
    }

    private static void settle() {
        // Runs only the main-looper tasks due now; idleFor below also moves the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static BluetoothAdapter adapter() {
        return RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
    }

    // ---- the Air: Robolectric's GATT shadows joined between the phones' transports ----

    /** Each phone's scan sees the other's advertisement, salt included; the lower salt dials. */
    private static void meet(SosService one, SosService other) {
        // Both phones must see each other; settle then runs the posted connection and GATT
        // traffic.
        see(one, other);
        see(other, one);
        settle();
    }

    private static void see(SosService viewer, SosService seen) {
        Connection transport = viewer.transport;
        // A transport with no scan callback is not scanning, so it sees nothing.
        if (transport.scanCallback == null) return;
        // Builds one advertising structure 24 bytes long: length 23, type 0x21 (service data for a
        // 128-bit UUID), the UUID in little-endian order with the low half first (16 bytes), and
        // the seen phone's salt in the last 6 bytes.
        ByteBuffer record = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN).put((byte) 23).put((byte) 0x21)
                .putLong(transport.serviceUuid.getUuid().getLeastSignificantBits())
                .putLong(transport.serviceUuid.getUuid().getMostSignificantBits());
        // The salt must fit the 6 remaining bytes, or put throws BufferOverflowException.
        record.put(seen.transport.randomSalt);
        BluetoothDevice device = adapter().getRemoteDevice(addressOf(seen.transport));
        // The interceptor makes connecting to this device go straight to BluetoothGatt.connect.
        shadowOf(device).setGattConnectionInterceptor(BluetoothGatt::connect);
        // Delivered directly to the viewer's callback with RSSI -50; no real scan is running.
        transport.scanCallback.onScanResult(1, new ScanResult(device,
                ScanRecord.parseFromBytes(record.array()), -50, SystemClock.elapsedRealtimeNanos()));
    }

    private static String addressOf(Connection transport) {
        for (Map.Entry<String, SosService> phone : PHONES.entrySet()) {
            // Finds a phone by its transport object, so a replaced transport is no longer found.
            if (phone.getValue().transport == transport) return phone.getKey();
        }
        throw new IllegalStateException("no phone");
    }

    // Maps each read's request id to the client that issued it, so the server's sendResponse can
    // answer that client.
    private static final Map<Integer, BluetoothGatt> PENDING_READS = new HashMap<>();
    // Request ids are shared by all phones and only grow, so two pending reads never share one.
    private static int requests;

    private static void post(Runnable delivery) {
        // Every delivery goes through the main looper, so it arrives on the next settle and not
        // inside the sender's own call.
        new Handler(Looper.getMainLooper()).post(delivery);
    }

    /** The central side: what a phone's GATT client does reaches the peer's GATT server. */
    @Implements(BluetoothGatt.class)
    public static class AirGatt extends ShadowBluetoothGatt {
        @RealObject BluetoothGatt gatt;

        private Connection peer() {
            // The device this client connected to is the peer; its address is the key in PHONES.
            return PHONES.get(gatt.getDevice().getAddress()).transport;
        }

        private BluetoothDevice self() {
            // The client's own address, found through the transport that owns its callback.
            return adapter().getRemoteDevice(addressOf(((GattEventHandler) getGattCallback()).manager));
        }

        private BluetoothGattServerCallback server() {
            return shadowOf(peer().gattServer).getGattServerCallback();
        }

        @Implementation @Override
        protected boolean discoverServices() {
            // Copies the peer server's first service into new objects, so the client's
            // characteristics are its own and not the server's.
            BluetoothGattService offered = peer().gattServer.getServices().get(0);
            BluetoothGattService copy = new BluetoothGattService(offered.getUuid(), offered.getType());
            for (BluetoothGattCharacteristic c : offered.getCharacteristics()) {
                BluetoothGattCharacteristic mine = new BluetoothGattCharacteristic(c.getUuid(), c.getProperties(), c.getPermissions());
                for (BluetoothGattDescriptor d : c.getDescriptors()) {
                    mine.addDescriptor(new BluetoothGattDescriptor(d.getUuid(), d.getPermissions()));
                }
                copy.addCharacteristic(mine);
                // Each copied characteristic is marked as allowing notifications, so enabling them
                // on the client succeeds.
                allowCharacteristicNotification(mine);
            }
            addDiscoverableService(copy);
            return super.discoverServices();
        }

        @Implementation @Override
        protected int writeDescriptor(BluetoothGattDescriptor descriptor, byte[] value) {
            BluetoothDevice self = self();
            BluetoothGattServerCallback server = server();
            // The value is cloned now, so later changes to the caller's array cannot alter what
            // the server receives.
            post(() -> server.onDescriptorWriteRequest(self, ++requests, descriptor, false, true, 0, value.clone()));
            // The super call still runs Robolectric's own write handling and return code.
            return super.writeDescriptor(descriptor, value);
        }

        @Implementation @Override
        protected int writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value, int writeType) {
            BluetoothDevice self = self();
            BluetoothGattServerCallback server = server();
            byte[] sent = value.clone();
            post(() -> server.onCharacteristicWriteRequest(self, ++requests, characteristic, false, true, 0, sent));
            return super.writeCharacteristic(characteristic, value, writeType);
        }

        @Implementation @Override
        protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
            BluetoothDevice self = self();
            BluetoothGattServerCallback server = server();
            // The id is taken and stored before posting, so sendResponse can find this client.
            int id = ++requests;
            PENDING_READS.put(id, gatt);
            post(() -> server.onCharacteristicReadRequest(self, id, 0, characteristic));
            // Returns true without the super call; the answer arrives later through sendResponse.
            return true;
        }
    }

    /** The peripheral side: notifications and read replies of a phone's GATT server. */
    @Implements(BluetoothGattServer.class)
    public static class AirGattServer extends ShadowBluetoothGattServer {
        @RealObject BluetoothGattServer server;

        /**
         * Finds which phone owns this server, then returns that central phone's connection to it
         * from connectionsByAddress.
         */
        private static BluetoothGatt centralGatt(BluetoothDevice central, BluetoothGattServer server) {
            for (Map.Entry<String, SosService> phone : PHONES.entrySet()) {
                if (phone.getValue().transport != null && phone.getValue().transport.gattServer == server) {
                    return PHONES.get(central.getAddress()).transport.connectionsByAddress.get(phone.getKey()).gatt;
                }
            }
            throw new IllegalStateException("no server");
        }

        @Implementation
        protected int notifyCharacteristicChanged(BluetoothDevice device, BluetoothGattCharacteristic characteristic,
                                                  boolean confirm, byte[] value) {
            BluetoothGatt gatt = centralGatt(device, server);
            BluetoothGattCallback central = shadowOf(gatt).getGattCallback();
            byte[] sent = value.clone();
            // The characteristic is looked up again on the client's side by UUID, so the callback
            // gets the client's copy.
            post(() -> central.onCharacteristicChanged(gatt,
                    gatt.getService(characteristic.getService().getUuid()).getCharacteristic(characteristic.getUuid()), sent));
            // Confirmation is reported to the server only when asked for, again through the main
            // looper.
            if (confirm) post(() -> getGattServerCallback().onNotificationSent(device, BluetoothGatt.GATT_SUCCESS));
            // Returns 0, the value of BluetoothStatusCodes.SUCCESS.
            return 0;
        }

        @Implementation @Override
        protected boolean sendResponse(BluetoothDevice device, int requestId, int status, int offset, byte[] value) {
            // Only read replies have an entry; responses to writes find none and are dropped here.
            BluetoothGatt gatt = PENDING_READS.remove(requestId);
            if (gatt != null) {
                BluetoothGattCallback central = shadowOf(gatt).getGattCallback();
                // A read reply is always delivered as the READ_UUID characteristic in the
                // INDICATE_UUID service.
                BluetoothGattCharacteristic read = gatt.getService(Connection.INDICATE_UUID).getCharacteristic(Connection.READ_UUID);
                // A null value is passed on as null rather than cloned.
                byte[] sent = value == null ? null : value.clone();
                post(() -> central.onCharacteristicRead(gatt, read, sent, status));
            }
            return true;
        }
    }
}
