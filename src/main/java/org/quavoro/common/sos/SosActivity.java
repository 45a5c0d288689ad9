/*
 * The Red SOS screen, built entirely in code like MainActivity. The user picks a category, may
 * share an approximate area, then holds the big button for two seconds and releases it; the alert
 * goes out three seconds later unless Cancel is tapped (SosAction 0 and 1). The screen binds to
 * SosService through SosServiceConnection while started, and a ServiceTicker redraws the network
 * switches, the delivery progress of the own alert, the nearby alerts with their Seen / Calling 112
 * answers, the emergency desk report and the service's status line every 750 ms.
 */
package org.quavoro.common.sos;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import unnamed.AppUpdater;
import unnamed.Connection;
import unnamed.ContextTask;
import unnamed.DeviceStatus;
import unnamed.EmergencyType;
import unnamed.GeoPoint;
import unnamed.LocaleWrapper;
import unnamed.MultiResultConsumer;
import unnamed.RunnableClickListener;
import unnamed.ServiceTicker;
import unnamed.Session;
import unnamed.SosAction;
import unnamed.SosKeyListener;
import unnamed.SosRequestController;
import unnamed.SosServiceConnection;
import unnamed.SosTouchListener;
import unnamed.TimeRange;
import unnamed.ToggleListener;

public final class SosActivity extends Activity {
    /**
     * The SOS red, the same colour MainActivity gives its Red SOS entry.
     */
    public static final int ACCENT_COLOR = 0xFF9A1A26;
    /**
     * Desk-only report used by sendAlert when no Bluetooth alert can be sent. It is static so that
     * a running report survives the activity being recreated.
     */
    public static SosRequestController deskReport;

    /**
     * True between onStart and onStop; the delayed send check, location results and the redraw
     * ticker all do nothing while it is false.
     */
    public boolean started;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set and cleared by SosServiceConnection while the screen is bound to SosService.
     */
    public SosService service;
    public final SosServiceConnection connection = new SosServiceConnection(this);
    public boolean bound;
    public final ServiceTicker ticker = new ServiceTicker(this, 2);
    /**
     * The one pending send check, posted 3,000 ms after a long enough hold is released.
     */
    public final SosAction sendCheck = new SosAction(this, 0);

    public EmergencyType selectedCategory;
    /**
     * start is when the hold began and end when it was released, both in elapsedRealtime
     * milliseconds; -1 means not pressed or not released.
     */
    public final TimeRange holdTimes = new TimeRange();
    /**
     * Areas taken from the cached fix at release, for nearby devices and for the emergency desk;
     * null when that kind of sharing is off or no recent fix exists.
     */
    public GeoPoint nearbyLocation;
    public GeoPoint deskLocation;
    public GeoPoint cachedLocation;
    /**
     * elapsedRealtimeNanos of the fix in cachedLocation.
     */
    public long cachedLocationTime;
    public CancellationSignal locationSignal;

    public RadioGroup categoryGroup;
    public CheckBox areaNearbyBox;
    public CheckBox areaDeskBox;
    public Button holdButton;
    public TextView statusView;
    public Button listenButton;
    public Button forwardButton;
    public TextView serviceStatusView;
    public TextView ownAlertView;
    public TextView deskView;
    public Button deskRetryButton;
    public LinearLayout receivedView;
    /**
     * Ids and answers of the nearby alerts last drawn, so the list is only rebuilt when it
     * changed and a button under the user's finger is not replaced on every tick.
     */
    public String receivedKey = "";

    @Override public final void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleWrapper.wrap(base));
    }

    @Override public final void onCreate(Bundle state) {
        super.onCreate(state);
        holdTimes.start = -1L;
        holdTimes.end = -1L;
        getWindow().setStatusBarColor(ACCENT_COLOR);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(18), dp(12), dp(18), dp(12));
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(-591885);
        scroll.addView(root);
        setContentView(scroll);

        TextView title = text(AppUpdater.localized("Kırmızı SOS · 112", "Red SOS · 112"), 24, ACCENT_COLOR);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        title.setAccessibilityHeading(true);
        root.addView(title);
        root.addView(text(AppUpdater.localized(
                "Acil ağa katılmış yakındaki telefonlara Bluetooth ile yerel bir uyarı gönderir. Hayati tehlikede önce 112’yi arayın.",
                "Sends a local alert over Bluetooth to nearby phones that joined the emergency network. In a life-threatening emergency, call 112 first."),
                15, 0xFF132D34));

        root.addView(text(AppUpdater.localized("Acil durum türü", "Type of emergency"), 16, 0xFF132D34));
        categoryGroup = new RadioGroup(this);
        for (EmergencyType type : EmergencyType.values()) {
            RadioButton option = new RadioButton(this);
            option.setId(type.ordinal() + 1);
            option.setText(type.toString());
            categoryGroup.addView(option);
        }
        categoryGroup.setOnCheckedChangeListener((group, checkedId) ->
                selectedCategory = checkedId > 0 ? EmergencyType.values()[checkedId - 1] : null);
        root.addView(categoryGroup);

        areaNearbyBox = new CheckBox(this);
        areaNearbyBox.setText(AppUpdater.localized("Yaklaşık alanımı yakındaki cihazlarla paylaş",
                "Share my approximate area with nearby devices"));
        areaNearbyBox.setOnCheckedChangeListener(new ToggleListener(this, 1));
        root.addView(areaNearbyBox);
        areaDeskBox = new CheckBox(this);
        areaDeskBox.setText(AppUpdater.localized("Yaklaşık alanımı acil masasına gönder",
                "Send my approximate area to the emergency desk"));
        areaDeskBox.setOnCheckedChangeListener(new ToggleListener(this, 1));
        root.addView(areaDeskBox);

        holdButton = new Button(this);
        holdButton.setAllCaps(false);
        holdButton.setTextSize(20);
        holdButton.setTextColor(Color.WHITE);
        holdButton.setBackground(rounded(ACCENT_COLOR));
        holdButton.setText(AppUpdater.localized("2 saniye basılı tutup bırakın", "Hold for 2 seconds, then release"));
        holdButton.setOnTouchListener(new SosTouchListener(this));
        holdButton.setOnKeyListener(new SosKeyListener(this));
        LinearLayout.LayoutParams holdParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(112));
        holdParams.setMargins(0, dp(12), 0, dp(8));
        root.addView(holdButton, holdParams);
        addButton(root, AppUpdater.localized("İptal", "Cancel"), new SosAction(this, 1));
        statusView = text("", 15, ACCENT_COLOR);
        statusView.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        root.addView(statusView);

        addButton(root, AppUpdater.localized("112’yi ara", "Call 112"), new SosAction(this, 4));
        addButton(root, AppUpdater.localized("112’ye mesaj yaz", "Text 112"), new SosAction(this, 6));

        TextView network = text(AppUpdater.localized("Yerel acil ağ", "Local emergency network"), 18, 0xFF132D34);
        network.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        network.setAccessibilityHeading(true);
        root.addView(network);
        listenButton = addButton(root, "", new SosAction(this, 3));
        forwardButton = addButton(root, "", new SosAction(this, 5));
        serviceStatusView = text("", 14, 0xFF132D34);
        root.addView(serviceStatusView);
        ownAlertView = text("", 15, 0xFF132D34);
        root.addView(ownAlertView);
        deskView = text("", 14, 0xFF132D34);
        root.addView(deskView);
        deskRetryButton = addButton(root, AppUpdater.localized("Acil masasına şimdi yeniden dene",
                "Try the emergency desk again now"), new SosAction(this, 2));
        receivedView = new LinearLayout(this);
        receivedView.setOrientation(LinearLayout.VERTICAL);
        root.addView(receivedView);
        // The companion app is offered only when it carries the same signature.
        if (SosHost.isSignedBy(this, "org.quavoro.meet")) {
            addButton(root, AppUpdater.localized("Meet’te aç", "Open in Meet"), new SosAction(this, 7));
        }
        updateStatusUi();
    }

    @Override public final void onStart() {
        super.onStart();
        started = true;
        bindToService();
        handler.removeCallbacks(ticker);
        handler.post(ticker);
    }

    /**
     * A send still waiting for its three seconds is cancelled, because the check does nothing
     * while the screen is stopped.
     */
    @Override public final void onStop() {
        started = false;
        handler.removeCallbacks(ticker);
        if (holdTimes.end >= 0L) {
            cancelAlert(AppUpdater.localized("Gönderim iptal edildi.", "Alert canceled."));
        }
        if (bound) {
            unbindService(connection);
            bound = false;
        }
        service = null;
        super.onStop();
    }

    @Override public final void onDestroy() {
        cancelLocationRequest();
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Binds with BIND_AUTO_CREATE, so the bound instance stays the same while the screen is
     * started and its status line is still readable after the service stopped its work.
     */
    public final void bindToService() {
        if (!bound) {
            bound = bindService(SosHost.buildComponentIntent(this, "SosService"), connection,
                    Context.BIND_AUTO_CREATE);
        }
    }

    public final void onHoldStart() {
        if (selectedCategory == null) {
            showStatus(AppUpdater.localized("Önce acil durum türünü seçin.", "Choose the type of emergency first."));
            return;
        }
        // A new press replaces a release that is still waiting to be sent.
        handler.removeCallbacks(sendCheck);
        holdTimes.start = SystemClock.elapsedRealtime();
        holdTimes.end = -1L;
        // Keeps the scroll view from taking over the gesture when the finger moves a little.
        holdButton.getParent().requestDisallowInterceptTouchEvent(true);
        holdButton.setText(AppUpdater.localized("Basılı tutun…", "Keep holding…"));
    }

    /**
     * A release after at least 2,000 ms takes the areas from the cached fix, locks the area
     * boxes and posts the send check 3,000 ms later; a shorter hold only shows the instructions.
     */
    public final void onHoldRelease() {
        if (holdTimes.start < 0L || holdTimes.end >= 0L) return;
        long now = SystemClock.elapsedRealtime();
        if (now - holdTimes.start < 2000L) {
            holdTimes.start = -1L;
            holdButton.setText(AppUpdater.localized("2 saniye basılı tutup bırakın", "Hold for 2 seconds, then release"));
            new SosAction(this, 8).run();
            return;
        }
        holdTimes.end = now;
        GeoPoint area = cachedLocation;
        // Only fixes at most ten minutes old are shared.
        if (area != null && SystemClock.elapsedRealtimeNanos() - cachedLocationTime > 10L * 60L * 1_000_000_000L) {
            area = null;
        }
        nearbyLocation = areaNearbyBox.isChecked() ? area : null;
        deskLocation = areaDeskBox.isChecked() ? area : null;
        areaNearbyBox.setEnabled(false);
        areaDeskBox.setEnabled(false);
        holdButton.setText(AppUpdater.localized("3 saniye içinde gönderilecek", "Sending in 3 seconds"));
        if (isAreaSharingChecked() && area == null) {
            showStatus(AppUpdater.localized("Yaklaşık alan henüz bulunamadı; uyarı alansız gidecek. Durdurmak için İptal’e dokunun.",
                    "No approximate area yet; the alert will go without it. Tap Cancel to stop."));
        } else {
            showStatus(AppUpdater.localized("Durdurmak için İptal’e dokunun.", "Tap Cancel to stop."));
        }
        handler.postDelayed(sendCheck, 3000L);
    }

    public final void cancelAlert(String message) {
        handler.removeCallbacks(sendCheck);
        holdTimes.start = -1L;
        holdTimes.end = -1L;
        nearbyLocation = null;
        deskLocation = null;
        areaNearbyBox.setEnabled(true);
        areaDeskBox.setEnabled(true);
        holdButton.setText(AppUpdater.localized("2 saniye basılı tutup bırakın", "Hold for 2 seconds, then release"));
        showStatus(message);
    }

    /**
     * Area sharing is chosen per alert, so both boxes are cleared after a send or cancel; their
     * listener then stops any pending location request.
     */
    public final void resetCheckboxes() {
        areaNearbyBox.setChecked(false);
        areaDeskBox.setChecked(false);
    }

    public final boolean isAreaSharingChecked() {
        return areaNearbyBox.isChecked() || areaDeskBox.isChecked();
    }

    public final boolean isBluetoothReady() {
        BluetoothManager manager = getSystemService(BluetoothManager.class);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        return adapter != null && adapter.isEnabled() && SosService.hasBluetoothPermissions(this);
    }

    public final void showStatus(String message) {
        statusView.setText(message);
    }

    /**
     * Used when the alert cannot go to SosService. Without Bluetooth only the emergency desk
     * report can go out, and only when the desk area is shared.
     */
    public final void sendAlert(EmergencyType category, GeoPoint desk) {
        if (desk != null) {
            if (deskReport == null) deskReport = new SosRequestController(this);
            deskReport.start(System.currentTimeMillis(), category, desk);
        }
        if (desk != null && deskReport.isActive()) {
            showStatus(AppUpdater.localized("Bluetooth kullanılamıyor. Yalnızca acil masası bildirimi gönderiliyor; 112’yi arayın veya mesaj yazın.",
                    "Bluetooth isn't available. Only the emergency desk report is being sent; call or text 112."));
        } else {
            showStatus(AppUpdater.localized("Bluetooth kullanılamadığı için uyarı gönderilemedi. 112’yi arayın veya mesaj yazın.",
                    "The alert couldn't be sent because Bluetooth isn't available. Call or text 112."));
        }
        if (!SosService.hasBluetoothPermissions(this)) requestBluetoothPermissions(false);
        updateStatusUi();
    }

    public final void updateStatusUi() {
        // A send clears selectedCategory, so the choice is cleared on screen too.
        if (selectedCategory == null && categoryGroup.getCheckedRadioButtonId() != -1) {
            categoryGroup.clearCheck();
        }
        SosService service = this.service;
        boolean running = service != null && service.state.running;
        boolean forwarding = running && service.state.relay.enabled;
        listenButton.setText(running
                ? AppUpdater.localized("Yerel acil ağdan çık", "Leave the local emergency network")
                : AppUpdater.localized("Yerel acil ağa katıl", "Join the local emergency network"));
        forwardButton.setText(forwarding
                ? AppUpdater.localized("Uyarı aktarımını kapat", "Stop forwarding alerts")
                : AppUpdater.localized("Acil uyarıları aktar", "Forward emergency alerts"));
        forwardButton.setEnabled(running);

        String line = service == null ? "" : service.statusMessage;
        if (service != null && !service.transportMessage.isEmpty()) {
            line = (line.isEmpty() ? "" : line + "\n") + Connection.localize(service.transportMessage);
        }
        serviceStatusView.setText(line);

        // Delivery progress of the own alert: how many receivers reported each status.
        Session own = service == null ? null : service.state.session;
        if (own == null) {
            ownAlertView.setText("");
        } else {
            int[] counts = new int[DeviceStatus.values().length];
            for (Object status : service.state.peerStatuses.values()) {
                counts[((DeviceStatus) status).ordinal()]++;
            }
            StringBuilder progress = new StringBuilder(AppUpdater.localized("Uyarınız: ", "Your alert: "))
                    .append(own.category);
            for (DeviceStatus status : DeviceStatus.values()) {
                progress.append("\n").append(AppUpdater.localized(status.label, status.englishLabel))
                        .append(": ").append(counts[status.ordinal()]);
            }
            ownAlertView.setText(progress);
        }

        SosRequestController desk = service != null && service.deskReport.state != 1 ? service.deskReport : deskReport;
        int deskState = 1;
        if (desk != null) {
            // isActive first drops a window whose deadline passed, so an expired report shows so.
            desk.isActive();
            deskState = desk.state;
        }
        deskView.setText(deskLabel(deskState));
        deskRetryButton.setVisibility(deskState == 3 ? View.VISIBLE : View.GONE);

        Collection<Session> alerts = service == null ? Collections.emptyList() : service.state.records.values();
        StringBuilder key = new StringBuilder();
        for (Session alert : alerts) key.append(alert.id).append(alert.status.ordinal()).append(';');
        if (key.toString().equals(receivedKey)) return;
        receivedKey = key.toString();
        receivedView.removeAllViews();
        if (alerts.isEmpty()) return;
        TextView heading = text(AppUpdater.localized("Yakındaki uyarılar", "Nearby alerts"), 18, ACCENT_COLOR);
        heading.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        heading.setAccessibilityHeading(true);
        receivedView.addView(heading);
        DateFormat time = DateFormat.getTimeInstance(DateFormat.SHORT);
        for (Session alert : new ArrayList<>(alerts)) {
            String label = alert.category + " · " + time.format(new Date(alert.startTime));
            if (alert.area != null) {
                label += " · " + AppUpdater.localized("yaklaşık alan ", "approximate area ")
                        + String.format(Locale.ROOT, "%.1f, %.1f", alert.area.latitude / 10.0, alert.area.longitude / 10.0);
            }
            receivedView.addView(text(label, 15, 0xFF132D34));
            LinearLayout answers = new LinearLayout(this);
            for (DeviceStatus answer : new DeviceStatus[]{DeviceStatus.SEEN, DeviceStatus.CALLING}) {
                Button button = new Button(this);
                button.setAllCaps(false);
                button.setText(AppUpdater.localized(answer.label, answer.englishLabel));
                // Answers only move forward, so the ones already given are disabled.
                button.setEnabled(answer.ordinal() > alert.status.ordinal());
                button.setOnClickListener(new RunnableClickListener(new ContextTask(this, alert, answer, 6), 1));
                answers.addView(button);
            }
            receivedView.addView(answers);
        }
    }

    public final String deskLabel(int state) {
        switch (state) {
            case 2: return AppUpdater.localized("Acil masası bildirimi hazırlanamadı.", "The emergency desk report could not be prepared.");
            case 3: return AppUpdater.localized("Acil masasına bildiriliyor…", "Reporting to the emergency desk…");
            case 4: return AppUpdater.localized("Acil masası bildirimi aldı.", "The emergency desk received the report.");
            case 5: return AppUpdater.localized("Acil masası bildirimi geri çekiliyor…", "Withdrawing the emergency desk report…");
            case 6: return AppUpdater.localized("Acil masası bildirimi geri çekildi.", "The emergency desk report was withdrawn.");
            case 7: return AppUpdater.localized("Acil masası bildirimi onaylamadı.", "The emergency desk did not confirm the report.");
            default: return "";
        }
    }

    public final void startListening() {
        try {
            startForegroundService(SosHost.buildComponentIntent(this, "SosService").setAction("sos.listen"));
        } catch (RuntimeException exception) {
            showStatus(AppUpdater.localized("Yerel acil ağ başlatılamadı.", "The local emergency network could not be started."));
            return;
        }
        bindToService();
        updateStatusUi();
    }

    /**
     * Asks for the nearby-device permissions and, from API 33, notifications. With listen set,
     * request code 21 starts listening once everything is granted; code 20 only redraws.
     */
    public final void requestBluetoothPermissions(boolean listen) {
        ArrayList<String> names = new ArrayList<>();
        names.add(Manifest.permission.BLUETOOTH_SCAN);
        names.add(Manifest.permission.BLUETOOTH_CONNECT);
        names.add(Manifest.permission.BLUETOOTH_ADVERTISE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            names.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        requestPermissions(names.toArray(new String[0]), listen ? 21 : 20);
    }

    @Override public final void onRequestPermissionsResult(int request, String[] names, int[] results) {
        super.onRequestPermissionsResult(request, names, results);
        if (request == 22) {
            // Code 22 comes from ToggleListener's location request.
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                if (isAreaSharingChecked()) startLocationFix();
            } else {
                resetCheckboxes();
                showStatus(AppUpdater.localized("Konum izni olmadan yaklaşık alan paylaşılamaz.",
                        "An approximate area can't be shared without location permission."));
            }
            return;
        }
        if (request == 20 || request == 21) {
            if (SosService.hasBluetoothPermissions(this) && SosService.canPostNotifications(this)) {
                if (request == 21) startListening();
            } else {
                showStatus(AppUpdater.localized("Yerel acil ağ, yakındaki cihazlar ve bildirim izinleri olmadan çalışamaz.",
                        "The local emergency network needs the nearby devices and notifications permissions."));
            }
            updateStatusUi();
        }
    }

    public final void openSystemApp(String action, String uri) {
        try {
            startActivity(new Intent(action, Uri.parse(uri)));
        } catch (ActivityNotFoundException exception) {
            showStatus(AppUpdater.localized("Bu işlem için bir uygulama bulunamadı.", "No app was found for this action."));
        }
    }

    /**
     * One coarse current-location request at a time; MultiResultConsumer mode 1 caches the fix
     * only while locationSignal is still this request's signal.
     */
    public final void startLocationFix() {
        cancelLocationRequest();
        LocationManager manager = getSystemService(LocationManager.class);
        if (manager == null) return;
        CancellationSignal signal = new CancellationSignal();
        locationSignal = signal;
        String provider = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
        try {
            manager.getCurrentLocation(provider, signal, getMainExecutor(), new MultiResultConsumer(this, signal, 1));
        } catch (RuntimeException exception) {
            locationSignal = null;
            showStatus(AppUpdater.localized("Konum alınamadı.", "Your location could not be found."));
        }
    }

    public final void cancelLocationRequest() {
        CancellationSignal signal = locationSignal;
        locationSignal = null;
        if (signal != null) signal.cancel();
    }

    public final int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public final GradientDrawable rounded(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(dp(12));
        drawable.setColor(color);
        return drawable;
    }

    public final TextView text(String value, int size, int color) {
        TextView text = new TextView(this);
        text.setText(value);
        text.setTextSize(size);
        text.setTextColor(color);
        text.setPadding(0, dp(4), 0, dp(4));
        return text;
    }

    public final Button addButton(LinearLayout parent, String label, Runnable action) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextColor(0xFF132D34);
        button.setOnClickListener(new RunnableClickListener(action, 1));
        parent.addView(button);
        return button;
    }
}
