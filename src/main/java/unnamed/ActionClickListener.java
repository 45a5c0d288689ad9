/*
 * Dialog button handler whose phase decides what target is and what happens. The phases select the
 * local server, cancel a relay test, open the QR scanner, run a task, turn on SOS forwarding, or
 * cancel a CancellationSignal. Each cast fits one phase, so target must be built to match it.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.CancellationSignal;
import android.widget.Toast;

import org.quavoro.common.sos.SosActivity;
import org.quavoro.common.sos.SosService;
import org.quavoro.messenger.MainActivity;

public final class ActionClickListener implements DialogInterface.OnClickListener{
    public final int phase;
    public final Object target;

    public ActionClickListener(int phase,Object target) {
        this.phase = phase;this.target = target;
    }

    @Override public final void onClick(DialogInterface dialog, int which) {
    	Activity hostActivity;
    	MainActivity activity;
    	SosActivity sosActivity;
        switch (phase) {
        case 0:
        	hostActivity = (Activity) target;
            // Stores a fixed loopback address as the server and confirms it with a short toast.
            LicenseManager.setServerAddress(hostActivity, "http://127.0.0.1:8765");
            Toast.makeText(hostActivity, AppUpdater.localized("Yerel sunucu seçildi.", "Local server selected."), Toast.LENGTH_SHORT).show();
        	break;
        case 1:
        	((RelayTestController) target).cancelSession();
        	break;
        case 2:
        	activity = (MainActivity) target;
            // Without camera permission it requests it with request code 2 and opens no scanner on
            // this click; otherwise the new scanner is kept in qrDialog.
            if (activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) activity.requestPermissions(new String[]{Manifest.permission.CAMERA}, 2);
            else activity.qrDialog = new QrScanDialog(activity,new ContactTask(activity, 0));
        	break;
        case 3:
        	Runnable task = (Runnable) target;
            task.run();
        	break;
        case 4:
        	sosActivity = (SosActivity) target;
            SosService serv = sosActivity.service;
            // Forwarding is switched on only when the service is bound and its state is active,
            // but the status view is redrawn either way.
            if (serv != null && serv.state.running) serv.setForwarding(true);
            sosActivity.updateStatusUi();
        	break;
        default:
        	((CancellationSignal) target).cancel();
        }
        	
    }
}
