/*
 * Builds and drives the messenger's main screen entirely in code, with no layout XML. refreshUi
 * throws away the view tree and rebuilds one of three screens: signed out (mailStore null),
 * contact list (selectedContact null) or a single conversation. reloadStore opens mailStore, and
 * its revision decides in updateStatusAndMessages whether message views are redrawn. Bluetooth
 * transfer is switched by the "radio" flag in the per-mode prefs() file; startMailService and
 * stopTransfer start and stop MailService. The activity shares MailService.transferState through
 * the listener it sets in onStart and clears in onStop.
 */
package org.quavoro.messenger;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import unnamed.ActionClickListener;
import unnamed.AppUpdater;
import unnamed.ChatMessage;
import unnamed.ContactDialogListener;
import unnamed.InsetsPaddingListener;
import unnamed.LanguageDialogListener;
import unnamed.LicenseManager;
import unnamed.ThrowingRunnable;
import unnamed.LocaleWrapper;
import unnamed.MailboxStore;
import unnamed.MainMenuAction;
import unnamed.MainTask;
import unnamed.MultiResultConsumer;
import unnamed.NamedThreadFactory;
import unnamed.PreferenceChangeListener;
import unnamed.QrDecodeUtils;
import unnamed.QrScanDialog;
import unnamed.RelayTestController;
import unnamed.RunnableClickListener;
import unnamed.ContactTask;
import unnamed.ServerHolder;
import unnamed.ServiceEntry;
import unnamed.ServiceTicker;
import unnamed.StatusMessageSupplier;
import unnamed.ContextTask;

public final class MainActivity extends Activity {
    /**
     * Null while signed out or after the store failed to open; every screen branch keys off it,
     * and only reloadStore replaces it.
     */
    public MailboxStore mailStore;
    /**
     * Id of the contact whose conversation is shown, or null for the contact list. It is saved in
     * onSaveInstanceState and can be set from a "peer" intent extra.
     */
    public String selectedContact;
    public LinearLayout rootView;
    public LinearLayout messageView;
    public ScrollView messageScroll;
    public EditText messageInput;
    public TextView statusView;
    public TextView announcementView;
    /**
     * Store revision last drawn into messageView. refreshUi resets it to -1 so the freshly built
     * message container is filled on the next update.
     */
    public int lastRevision=-1;
    public Button stopButton;
    public QrScanDialog qrDialog;
    /**
     * Registered as transferState.callback only between onStart and onStop.
     */
    public final MainMenuAction mainTasks=new MainMenuAction(this,8);
    /**
     * Static and volatile so code on other threads sees the latest value; onResume and onPause
     * flip it.
     */
    public static volatile boolean resumed;
    /**
     * Set to selectedContact every time messages are redrawn, so it is null while the contact list
     * is shown.
     */
    public static volatile String currentPeer;
    /**
     * All three must be granted for hasBluetoothPermissions to return true.
     */
    public static final String[] bleNames=new String[]{"android.permission.BLUETOOTH_SCAN","android.permission.BLUETOOTH_CONNECT","android.permission.BLUETOOTH_ADVERTISE"};
    /**
     * Static, so every instance shares one worker thread and background jobs run one at a time in
     * submission order.
     */
    public static final ExecutorService executor=Executors.newSingleThreadExecutor(new NamedThreadFactory(1));
    /**
     * True after a Bluetooth permission request came back without a full grant; it keeps the
     * permission message on screen until the permissions exist.
     */
    public boolean permissionWasNeeded;
    /**
     * Written by updateStatusAndMessages when transfer is meant to be on but permissions are
     * missing; onResume reads it to restart the service once they return.
     */
    public boolean bluetoothDenied;
    public final RelayTestController transferController=new RelayTestController(this);
    public final Handler transferHandler=new Handler(Looper.getMainLooper());
    /**
     * Posted on transferHandler in onResume and removed in onPause, so it only runs while the
     * activity is in the foreground.
     */
    public final ServiceTicker refreshRunner=new ServiceTicker(this,1);
    public final Handler mainHandler=new Handler(Looper.getMainLooper());
    public final PreferenceChangeListener changeListener=new PreferenceChangeListener(this);
    @Override
    public final void attachBaseContext(Context base){
        // Wraps the context before super sees it, so resources and strings resolve in the app's
        // chosen language.
        super.attachBaseContext(LocaleWrapper.wrap(base));
    }

    /**
     * Returns a fresh drawable on each call; views must not share one, because changes to a
     * drawable show on every view that uses it.
     */
    public final GradientDrawable rounded(int color){
        GradientDrawable drawable=new GradientDrawable();
        drawable.setCornerRadius(dp(12));
        drawable.setColor(color);
        return drawable;
    }

    public final TextView text(String value,int size,int color){
        TextView text=new TextView(this);text.setText(value);text.setTextSize(size);text.setTextColor(color);
        text.setPadding(0,dp(4),0,dp(4));return text;
    }

    @Override
    public final void onBackPressed(){if(selectedContact!=null){selectedContact=null;refreshUi();}else super.onBackPressed();}
    /**
     * Does nothing unless the contact list is built; the other screens leave announcementView
     * null. With no cached pass or an empty "announcement" field, the banner is hidden rather than
     * shown blank.
     */
    public final void updateAnnouncement(){if(announcementView==null)return;JSONObject pass=LicenseManager.currentAccessPass(this);String text=pass==null?"":pass.optString("announcement","");announcementView.setText(text);announcementView.setVisibility(text.isEmpty()?View.GONE:View.VISIBLE);}
    @Override
    public final void onResume(){super.onResume();
        MailService service=MailService.instance;
        // A language change needs a fresh notification and channel name.
        if(service!=null&&service.transport!=null&&service.language!=AppUpdater.currentLanguage()){
            // Posting again under the same foreground id replaces the existing notification text
            // instead of adding a second one.
            service.startForeground(44,service.buildNotification());
            NotificationManager manager=service.getSystemService(NotificationManager.class);
            // Only an existing channel is registered again; re-creating a channel with the same id
            // updates its user-visible name.
            if(manager.getNotificationChannel("mail-messages")!=null){
                NotificationChannel channel=new NotificationChannel("mail-messages",AppUpdater.localized("Yeni mesajlar","New messages"),NotificationManager.IMPORTANCE_HIGH);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                manager.createNotificationChannel(channel);
            }
        }
        // Sets resumed and starts the ticker before reloading. Comparing object identity with the
        // previous store means the screen is rebuilt only when reloadStore swapped in a different
        // store, for example after signing in or out elsewhere.
        AppUpdater.startBackgroundCheck(this);resumed=true;transferHandler.post(refreshRunner);MailboxStore before=mailStore;reloadStore();if(before!=mailStore)refreshUi();
        // bluetoothDenied still holds the previous update's result. If transfer was on but blocked
        // by permissions and they are now granted, the service is started here before the status
        // is recomputed.
        if(mailStore!=null&&hasBluetoothPermissions()){permissionWasNeeded=false;if(bluetoothDenied&&prefs().getBoolean("radio",false))startMailService();}updateStatusAndMessages();}

    @Override
    public final void onPause(){resumed=false;transferController.cancelSession();transferHandler.removeCallbacks(refreshRunner);super.onPause();}
    @Override
    public final void onSaveInstanceState(Bundle state){super.onSaveInstanceState(state);state.putString("contact",selectedContact);}

    /**
     * Uses this app's text color and no forced caps, and returns the button so callers can restyle
     * it or change its visibility.
     */
    public final Button addButton(LinearLayout parent,String text,Runnable action){Button button=new Button(this);button.setText(text);button.setAllCaps(false);button.setTextColor(0xff132d34);button.setOnClickListener(new RunnableClickListener(action,0));parent.addView(button);return button;}

    @Override
    public final void onRequestPermissionsResult(int request,String[] names,int[] results){super.onRequestPermissionsResult(request,names,results);if(request==1){boolean granted=hasBluetoothPermissions();permissionWasNeeded=!granted;if(granted&&LicenseManager.hasValidAccess(this)){enableTransfer();return;}updateStatusAndMessages();return;}if(request==2&&results.length>0&&results[0]==PackageManager.PERMISSION_GRANTED){if(checkSelfPermission("android.permission.CAMERA")!=PackageManager.PERMISSION_GRANTED){requestPermissions(new String[]{"android.permission.CAMERA"},2);return;}qrDialog=new QrScanDialog(this,new ContactTask(this,0));return;}if(request!=3)showToast(AppUpdater.localized("Bu i\u015flem i\u00e7in izin gerekli.","Permission is required for this action."));}

    /**
     * Queues on the shared single-thread executor; ContextTask receives both the task and the
     * runnable to follow it.
     */
    public final void runInBackground(ThrowingRunnable task,Runnable post){executor.execute(new ContextTask(this,task,post,5));}
    @Override
    public final void onActivityResult(int request,int result,Intent data){super.onActivityResult(request,result,data);if(request!=7731)return;MultiResultConsumer callback=LicenseManager.activeActivity.get()==this?LicenseManager.callback:null;LicenseManager.clearActiveActivity(this);if(callback!=null&&result==RESULT_OK&&data!=null&&data.getData()!=null){Uri uri=data.getData();LicenseManager.executor.execute(new ContextTask(this,uri,callback,0));}}

    public final EditText createEditText(String hint,boolean singleLine){EditText input=new EditText(this);input.setSingleLine(singleLine);input.setHint(hint);input.setTextSize(16);return input;}
    /**
     * On API 33 and later the notification permission is asked at most once per mode, guarded by
     * "notificationAsked". Transfer is switched on and the service started without waiting for
     * that answer.
     */
    public final void enableTransfer(){permissionWasNeeded=false;if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU&&checkSelfPermission("android.permission.POST_NOTIFICATIONS")!=PackageManager.PERMISSION_GRANTED&&!prefs().getBoolean("notificationAsked",false)){prefs().edit().putBoolean("notificationAsked",true).apply();requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"},3);} prefs().edit().putBoolean("radio",true).apply();startMailService();updateStatusAndMessages();}

    /**
     * initialInvite pre-fills the invitation field, for example after a QR scan. The neutral
     * button opens scanning, and Save passes both fields to ContactDialogListener.
     */
    public final void showAddContactDialog(String initialInvite){LinearLayout form=form();form.setPadding(dp(16),0,dp(16),0);EditText name=createEditText(AppUpdater.localized("Ki\u015fiye verece\u011finiz ad","Contact name"),true);EditText invite=createEditText(AppUpdater.localized("SY1. ile ba\u015flayan davet","Invitation code starting with SY1."),false);invite.setText(initialInvite);invite.setMaxLines(4);form.addView(name);form.addView(invite);new AlertDialog.Builder(this).setTitle(AppUpdater.localized("Ki\u015fi ekle","Add contact")).setView(form).setNeutralButton(AppUpdater.localized("QR okut","Scan QR code"),new ActionClickListener(2,this))
                .setNegativeButton(AppUpdater.localized("Vazge\u00e7","Cancel"),null).setPositiveButton(AppUpdater.localized("Kaydet","Save"),new ContactDialogListener(this,name,invite,0)).show();}

    /**
     * commit writes the flag synchronously, unlike the apply used in enableTransfer, so radio is
     * stored as off before the session and service are torn down.
     */
    public final void stopTransfer(){permissionWasNeeded=false;prefs().edit().putBoolean("radio",false).commit();transferController.cancelSession();MailService service=MailService.instance;if(service!=null)service.shutdown();stopService(new Intent(this,MailService.class));updateStatusAndMessages();}

    /**
     * Returns false at the first missing permission.
     */
    public final boolean hasBluetoothPermissions(){for(String name:bleNames)if(checkSelfPermission(name)!=PackageManager.PERMISSION_GRANTED)return false;return true;}
    /**
     * Does nothing without a store. When no transfer is active, it first points the shared
     * transferState at this store's mode with the idle status and notifies the listener, so the
     * status line updates before the service runs.
     */
    public final void startMailService(){
        MailboxStore store=mailStore;
        if(store!=null){
            ServerHolder state=MailService.transferState;
            String profile=(String)store.identity.session.keyHash;
            if(state.state==null){
                state.account=profile;
                state.supplier=state.context;
                MainMenuAction listener=state.callback;
                if(listener!=null)listener.run();
            }
            try{
                startForegroundService(new Intent(this,MailService.class));
            }catch(IllegalStateException|SecurityException exception){
                // The service could not be started; show a status message instead.
                ServerHolder failed=MailService.transferState;
                StatusMessageSupplier message=new StatusMessageSupplier(5);
                if(failed.state!=null)return;
                failed.supplier=message;
                MainMenuAction listener=failed.callback;
                if(listener!=null)listener.run();
            }
        }
    }

    /**
     * Being signed out yields null; an open failure also yields null plus a toast. Only when an
     * open store is replaced (by another store or by null) are the selection, session and service
     * reset; the first open, with old null, resets nothing.
     */
    public final void reloadStore(){MailboxStore old=mailStore;try{mailStore=LicenseManager.hasValidAccess(this)?QrDecodeUtils.openMailStore(this):null;}catch(Exception exception){mailStore=null;showToast(AppUpdater.localized("Cihaz\u0131n g\u00fcvenli mesaj deposu a\u00e7\u0131lamad\u0131.","The secure message storage on this device could not be opened."));}if(old!=null&&old!=mailStore){selectedContact=null;transferController.cancelSession();MailService service=MailService.instance;if(service!=null)service.shutdown();}}

    /**
     * When signed in, runs the task synchronously on the calling thread and turns any exception
     * into a toast, with a generic text if the message is null. Otherwise it opens the pass dialog
     * instead of running the task.
     */
    public final void runWhenReady(ThrowingRunnable task){if(LicenseManager.hasValidAccess(this)){try{task.run();return;}catch(Exception exception){showToast(exception.getMessage()==null?AppUpdater.localized("\u0130\u015flem tamamlanamad\u0131.","The action could not be completed."):exception.getMessage());return;}}LicenseManager.showAuthDialog(this,new MainMenuAction(this,9),1,null,null);}

    /**
     * The header is one accessibility heading announced by the app name, while the logo and the
     * title column are kept out of accessibility traversal so they are not read separately.
     */
    public final void addHeader(){
        LinearLayout header=new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(12),dp(8),dp(12),dp(8));
        header.setBackground(rounded(-15520460));
        header.setContentDescription(getString(R.string.app_name));
        header.setScreenReaderFocusable(true);
        header.setAccessibilityHeading(true);
        ImageView logo=new ImageView(this);
        logo.setImageResource(R.drawable.eser_logo);
        logo.setBackground(rounded(-15520460));
        logo.setClipToOutline(true);
        logo.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        ViewGroup.MarginLayoutParams logoParams=new LinearLayout.LayoutParams(dp(54),dp(54));
        logoParams.setMarginEnd(dp(12));
        header.addView(logo,logoParams);
        LinearLayout titles=form();
        titles.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        // Zero width with weight 1 lets the titles take the leftover space, which keeps the
        // language button at the row's end.
        header.addView(titles,new LinearLayout.LayoutParams(0,-2,1.0F));
        ImageView wordmark=new ImageView(this);
        wordmark.setImageResource(R.drawable.eser_wordmark);
        wordmark.setAdjustViewBounds(true);
        wordmark.setMaxWidth(dp(166));
        wordmark.setMaxHeight(dp(38));
        wordmark.setScaleType(ImageView.ScaleType.FIT_START);
        titles.addView(wordmark,new LinearLayout.LayoutParams(-2,-2));
        TextView subtitle=text("Chat",16,-1968914);
        subtitle.setPadding(dp(5),dp(2),0,0);
        subtitle.setTypeface(Typeface.DEFAULT,Typeface.BOLD);
        titles.addView(subtitle);
        Button language=new Button(this);
        language.setAllCaps(false);
        language.setText(AppUpdater.localized("Dil / Language","Language / Dil"));
        language.setOnClickListener(new LanguageDialogListener(this,0));
        header.addView(language);
        rootView.addView(header);
        // Added straight under the header, so the SOS button appears on every screen that calls
        // addHeader: signed out and contact list.
        TextView sos=addButton(rootView,AppUpdater.localized("K\u0131rm\u0131z\u0131 SOS \u00b7 112","Red SOS \u00b7 112"),new MainMenuAction(this,10));
        sos.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.eser_sos,0,0,0);
        sos.setCompoundDrawablePadding(dp(8));
        sos.setTextColor(-6677978);
    }

    /**
     * Vertical LinearLayout used as the generic column for screens, forms and message bubbles.
     */
    public final LinearLayout form(){
        LinearLayout layout=new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /**
     * The action runs only from the Yes button; Cancel and dismissing do nothing.
     */
    public final void confirm(String message,Runnable action){
        new AlertDialog.Builder(this).setMessage(message).setNegativeButton(AppUpdater.localized("Vazge\u00e7","Cancel"),null)
                .setPositiveButton(AppUpdater.localized("Evet","Yes"),new ActionClickListener(3,action)).show();
    }

    /**
     * Returns silently if the contact was removed since the list was drawn.
     */
    public final void showContactMenu(String contactId){
        ServiceEntry contact=(ServiceEntry)mailStore.contacts.get(contactId);
        if(contact==null){
            return;
        }
        String safetyNumber=AppUpdater.localized("G\u00fcvenlik numaras\u0131","Safety number");
        String rename=AppUpdater.localized("Yeniden adland\u0131r","Rename");
        String blockTurkish;
        String blockEnglish;
        // The block entry's label follows the contact's current state, so one menu row toggles it.
        if(contact.required){
            blockTurkish="Engeli kald\u0131r";
            blockEnglish="Unblock";
        }else{
            blockTurkish="Engelle";
            blockEnglish="Block";
        }
        String[] options={safetyNumber,rename,AppUpdater.localized(blockTurkish,blockEnglish),AppUpdater.localized("Sohbeti temizle","Clear conversation"),
                AppUpdater.localized("Ki\u015fiyi sil","Delete contact")};
        // setItems reports the clicked row's position, so changing the order of options changes
        // which action a position refers to.
        new AlertDialog.Builder(this).setTitle(contact.name).setItems(options,new ContactDialogListener(this,contactId,contact,1))
                .setNegativeButton(AppUpdater.localized("Kapat","Close"),null).show();
    }

    /**
     * Converts dp to pixels and rounds to the nearest pixel. For example, at density 2.75, dp(12)
     * is 33.0, giving 33, and dp(54) is 148.5, which rounds up to 149.
     */
    public final int dp(float value){
        return Math.round(value*getResources().getDisplayMetrics().density);
    }

    public final void refreshUi(){
        // Clears references into the previous tree so later updates cannot write to views that are
        // no longer shown.
        announcementView=null;
        stopButton=null;
        (rootView=form()).setPadding(dp(18),dp(12),dp(18),dp(12));
        rootView.setBackgroundColor(-591885);
        rootView.setOnApplyWindowInsetsListener(new InsetsPaddingListener(this));
        setContentView(rootView);
        lastRevision=-1;
        MailboxStore store=mailStore;
        // Signed-out screen: account, sign-in and update actions only. statusView is cleared, so
        // updateStatusAndMessages finds nothing to fill.
        if(store==null){
            statusView=null;
            addHeader();
            Button register=addButton(rootView,AppUpdater.localized("Kay\u0131t Ol","Create account"),new MainMenuAction(this,18));
            register.setTextColor(-1);
            register.setBackgroundTintList(ColorStateList.valueOf(-15768999));
            addButton(rootView,AppUpdater.localized("Giri\u015f Yap","Sign in"),new MainMenuAction(this,19));
            addButton(rootView,AppUpdater.localized("G\u00fcncellemeleri denetle","Check for updates"),new MainMenuAction(this,0));
            ViewGroup parent=rootView;
            // Hidden container for the update notice, found by its tag.
            LinearLayout notice=new LinearLayout(this);
            notice.setOrientation(LinearLayout.VERTICAL);
            notice.setTag("eser.apk.update.notice");
            notice.setVisibility(View.GONE);
            parent.addView(notice);
            AppUpdater.startBackgroundCheck(this);
            // Account status is offered only when an account record already exists on the device.
            if(LicenseManager.hasAccountRecord(this)){
                addButton(rootView,AppUpdater.localized("Hesap durumu","Account status"),new MainMenuAction(this,1));
            }
            return;
        }
        String contact=selectedContact;
        // Drops a selection whose contact no longer exists, for example a stale saved state or a
        // deleted contact, and falls back to the list.
        if(contact!=null&&!store.contacts.containsKey(contact)){
            selectedContact=null;
        }
        if(selectedContact==null){
            addHeader();
            (announcementView=text("",15,-15520460)).setBackground(rounded(-2036253));
            announcementView.setPadding(dp(12),dp(8),dp(12),dp(8));
            rootView.addView(announcementView);
            updateAnnouncement();
            LinearLayout statusRow=new LinearLayout(this);
            rootView.addView(statusRow);
            statusRow.addView(statusView=text("",14,-15768999),new LinearLayout.LayoutParams(0,-2,1.0F));
            (stopButton=addButton(statusRow,AppUpdater.localized("Aktar\u0131m\u0131 kapat","Turn off transfer"),new MainMenuAction(this,2)))
                    .setVisibility(!prefs().getBoolean("radio",false)?View.GONE:View.VISIBLE);
            LinearLayout actions=new LinearLayout(this);
            rootView.addView(actions);
            Button addContact=addButton(actions,AppUpdater.localized("Ki\u015fi ekle","Add contact"),new MainMenuAction(this,3));
            addContact.setTextColor(-1);
            addContact.setBackgroundTintList(ColorStateList.valueOf(-15768999));
            addButton(actions,AppUpdater.localized("Davetim","My invitation"),new MainMenuAction(this,4));
            addButton(actions,AppUpdater.localized("Ayarlar","Settings"),new MainMenuAction(this,5));
            addButton(rootView,AppUpdater.localized("G\u00fcncellemeleri denetle","Check for updates"),new MainMenuAction(this,6));
            ViewGroup parent=rootView;
            // Hidden container for the update notice, found by its tag.
            LinearLayout notice=new LinearLayout(this);
            notice.setOrientation(LinearLayout.VERTICAL);
            notice.setTag("eser.apk.update.notice");
            notice.setVisibility(View.GONE);
            parent.addView(notice);
            AppUpdater.startBackgroundCheck(this);
            // The list screen's scroll view has no weight, while the conversation screen's does.
            ScrollView scroll=messageScroll=new ScrollView(this);
            rootView.addView(scroll);
            LinearLayout messages=messageView=form();
            messageScroll.addView(messages);
        }else{
            LinearLayout bar=new LinearLayout(this);
            rootView.addView(bar);
            addButton(bar,AppUpdater.localized("\u2039  Ki\u015filer","\u2039  Contacts"),new MainMenuAction(this,15));
            addButton(bar,AppUpdater.localized("Ki\u015fi","Contact"),new MainMenuAction(this,16));
            // Non-null here because the containsKey check above cleared any unknown selection.
            ServiceEntry current=(ServiceEntry)mailStore.contacts.get(selectedContact);
            ViewGroup parent=rootView;
            TextView title=text(new StringBuilder().append(current.name).append(current.required?AppUpdater.localized(" (engelli)"," (blocked)"):"")
                    .toString(),28,-15520460);
            title.setTypeface(Typeface.DEFAULT,Typeface.BOLD);
            parent.addView(title);
            TextView status=statusView=text("",13,-15768999);
            rootView.addView(status);
            ScrollView scroll=messageScroll=new ScrollView(this);
            // Zero height with weight 1 makes the message list fill the space between the title
            // and the input and Send controls.
            rootView.addView(scroll,new LinearLayout.LayoutParams(-1,0,1.0F));
            LinearLayout messages=messageView=form();
            messageScroll.addView(messages);
            (messageInput=createEditText(AppUpdater.localized("\u00d6zel mesaj","Private message"),false)).setMaxLines(4);
            rootView.addView(messageInput);
            Button send=addButton(rootView,AppUpdater.localized("G\u00f6nder","Send"),new MainMenuAction(this,17));
            send.setTextColor(-1);
            send.setBackgroundTintList(ColorStateList.valueOf(-15768999));
        }
        updateStatusAndMessages();
    }

    @Override
    public final void onCreate(Bundle state){
        super.onCreate(state);
        getWindow().setStatusBarColor(-15520460);
        // Saved state is applied first, so a "peer" extra in the launching intent overrides it.
        // Unknown ids are dropped later by refreshUi.
        if(state!=null){
            selectedContact=state.getString("contact");
        }
        if(getIntent()!=null&&getIntent().getStringExtra("peer")!=null){
            selectedContact=getIntent().getStringExtra("peer");
        }
        reloadStore();
        refreshUi();
    }

    @Override
    public final void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        // Stores the new intent so later getIntent calls see it. A peer that is not a known
        // contact is ignored and the current screen is kept.
        setIntent(intent);
        String peer=intent.getStringExtra("peer");
        if(peer!=null){
            MailboxStore store=mailStore;
            if(store!=null&&store.contacts.containsKey(peer)){
                selectedContact=peer;
                refreshUi();
            }
        }
    }

    @Override
    public final void onStart(){
        super.onStart();
        // The activity receives transfer state changes only while started; onStop removes this
        // listener.
        MailService.transferState.callback=mainTasks;
        getSharedPreferences("lab_rights_android_messenger",0).registerOnSharedPreferenceChangeListener(changeListener);
        // Restarts transfer automatically only if it was left on, permissions are granted and the
        // account is signed in.
        if(mailStore!=null&&prefs().getBoolean("radio",false)&&hasBluetoothPermissions()&&LicenseManager.hasValidAccess(this)){
            startMailService();
        }
        updateStatusAndMessages();
    }

    @Override
    public final void onStop(){
        ServerHolder state=MailService.transferState;
        MainMenuAction listener=mainTasks;
        // Clears the listener only if it is still this activity's, so a listener set since by
        // another instance is kept.
        if(state.callback==listener){
            state.callback=null;
        }
        getSharedPreferences("lab_rights_android_messenger",0).unregisterOnSharedPreferenceChangeListener(changeListener);
        // Closes an open QR scan dialog so it is not left attached to a stopped activity.
        QrScanDialog dialog=qrDialog;
        if(dialog!=null){
            dialog.dialog.dismiss();
        }
        super.onStop();
    }

    /**
     * Each mode has its own prefs file, "mail-mode-" plus the mode name. With no store the name is
     * just "mail-mode-", so flags read while signed out come from a separate file.
     */
    public final SharedPreferences prefs(){
        StringBuilder name=new StringBuilder("mail-mode-");
        MailboxStore store=mailStore;
        return getSharedPreferences(name.append(store==null?"":(String)store.identity.session.keyHash).toString(),0);
    }

    public final void updateStatusAndMessages(){
        View button=stopButton;
        if(button!=null){
            button.setVisibility(mailStore!=null&&prefs().getBoolean("radio",false)?View.VISIBLE:View.GONE);
        }
        if(mailStore!=null&&statusView!=null){
            boolean radio=prefs().getBoolean("radio",false);
            boolean denied;
            // Denied means transfer is meant to be on but permissions are missing; the result is
            // stored for onResume.
            if(radio&&!hasBluetoothPermissions()){
                denied=true;
            }else{
                denied=false;
            }
            bluetoothDenied=denied;
            // The permission message also stays while an earlier request was refused and the
            // permissions are still missing.
            if(!denied&&(!permissionWasNeeded||hasBluetoothPermissions())){
                TextView status=statusView;
                String message;
                if(radio){
                    ServerHolder state=MailService.transferState;
                    // The shared status is shown only if it belongs to this store's mode;
                    // otherwise this mode is shown as idle.
                    message=((String)mailStore.identity.session.keyHash).equals(state.account)?(String)state.supplier.get():(String)state.context.get();
                }else{
                    message=AppUpdater.localized("Bluetooth aktar\u0131m\u0131 kapal\u0131","Bluetooth transfer is off");
                }
                status.setText(message);
            }else{
                statusView.setText(AppUpdater.localized("Aktar\u0131m kapal\u0131. Yak\u0131ndaki cihazlar izni gerekli.",
                        "Transfer off. Nearby devices permission required."));
            }
            int shown=lastRevision;
            int revision=mailStore.revision;
            // Message views are rebuilt only when the store revision differs from the one last
            // drawn.
            if(shown!=revision){
                lastRevision=revision;
                messageView.removeAllViews();
                currentPeer=selectedContact;
                // On the list screen, MainTask builds the rows on the background executor from the
                // store and revision captured here. The return skips the scroll post used for
                // conversations.
                if(selectedContact==null){
                    MailboxStore store=mailStore;
                    int storeRevision=store.revision;
                    executor.execute(new MainTask(this,store,storeRevision,5));
                    return;
                }
                ArrayList<ChatMessage> list=new ArrayList<>();
                // Matching messages are copied while holding the store's lock, and views are built
                // after it is released. Their order follows records.values().
                synchronized(mailStore){
                    for(ChatMessage message:(Collection<ChatMessage>)mailStore.records.values()){
                        if(message.peer.equals(selectedContact)){
                            list.add(message);
                        }
                    }
                }
                for(ChatMessage message:list){
                    // DateFormat.SHORT in the first configured locale, for example
                    // "14:05".
                    String time=DateFormat.getTimeInstance(DateFormat.SHORT,getResources().getConfiguration().getLocales().get(0))
                            .format(new Date(message.timestamp));
                    // One timestamp per message, so the label, color and retry button all use the
                    // same failure decision.
                    long now=System.currentTimeMillis();
                    String suffix;
                    // Only outgoing messages get a state suffix. An undelivered, not-failed
                    // message sent at 14:05 reads "14:05 · Pending".
                    if(message.outgoing){
                        StringBuilder builder=new StringBuilder(" \u00b7 ");
                        String label;
                        if(!message.outgoing){
                            label="";
                        }else if(message.acknowledged){
                            label=AppUpdater.localized("\u0130letildi","Delivered");
                        }else{
                            String labelTurkish;
                            String labelEnglish;
                            if(MailboxStore.isPendingExpired(message,now)){
                                labelTurkish="G\u00f6nderilemedi";
                                labelEnglish="Failed to send";
                            }else{
                                labelTurkish="Bekliyor";
                                labelEnglish="Pending";
                            }
                            label=AppUpdater.localized(labelTurkish,labelEnglish);
                        }
                        suffix=builder.append(label).toString();
                    }else{
                        suffix="";
                    }
                    LinearLayout bubble=form();
                    bubble.setPadding(dp(12),dp(5),dp(12),dp(5));
                    bubble.setBackground(rounded(message.outgoing?-2757151:-1512215));
                    LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(-2,-2);
                    boolean outgoing=message.outgoing;
                    // Outgoing messages sit at the end, incoming at the start.
                    params.gravity=outgoing?Gravity.END:Gravity.START;
                    // The 28dp margin goes on the start side for outgoing messages and on the end
                    // side for incoming ones, so no bubble spans the full width.
                    params.setMargins(outgoing?dp(28):0,dp(3),message.outgoing?0:dp(28),dp(3));
                    messageView.addView(bubble,params);
                    bubble.addView(text(message.text,17,-15520460));
                    bubble.addView(text(time+suffix,12,MailboxStore.isPendingExpired(message,now)?-5036514:-15768999));
                    // A failed message gets a Retry button that carries its records key.
                    if(MailboxStore.isPendingExpired(message,now)){
                        String key=MailboxStore.keyOf(message.packet);
                        addButton(bubble,AppUpdater.localized("Tekrar g\u00f6nder","Retry"),new MainTask(this,key,0));
                    }
                }
                // Posted rather than run directly, so it runs on a later main-thread turn, after
                // the new bubbles are in the view tree.
                messageScroll.post(new MainMenuAction(this,7));
            }
        }
    }

    /**
     * Reloads the store and then always rebuilds the screen, even if the store object did not
     * change.
     */
    public final void reloadAndRefresh(){
        reloadStore();
        refreshUi();
    }

    public final void showToast(String message){
        Toast.makeText(this,message,Toast.LENGTH_LONG).show();
    }
}
