/*
 * Shows a dialog with a camera preview and turns the first decoded QR text into an add-contact
 * dialog. The camera opens when the preview surface is created and is released when the surface is
 * destroyed. Preview frames arrive through onPreviewFrame, are throttled, and go through the
 * binarizer and decoder. A successful decode dismisses the dialog before the contact dialog opens.
 */
package unnamed;

import android.app.AlertDialog;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.IOException;
import java.util.List;

import org.quavoro.messenger.MainActivity;

/// Camera scanner for invitations.
public final class QrScanDialog implements SurfaceHolder.Callback, Camera.PreviewCallback {
  public final AlertDialog dialog;
  public final MainActivity activity;
  public final ContactTask callback;
  public Camera camera;
  public long lastFrameMillis;

  public QrScanDialog(MainActivity activity, ContactTask callback) {
    super();
    this.activity = activity;
    this.callback = callback;
    SurfaceView surface = new SurfaceView(activity);
    dialog = new AlertDialog.Builder(activity).setTitle(AppUpdater.localized("Kişinin davet QR kodunu okut", "Scan the contact’s invitation QR code"))
        .setView(surface)
        .setNegativeButton(AppUpdater.localized("Vazgeç", "Cancel"), null)
        .create();
    // The callback is registered before show so surfaceCreated reaches this object when the
    // surface first appears.
    surface.getHolder().addCallback(this);
    dialog.setOnDismissListener(new DismissListener(1, this));
    dialog.show();
    android.util.DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
    // A 330 dp preview height is converted to pixels, for example 660 px at density 2.0.
    int previewHeight = (int)(330.0f * metrics.density);
    surface.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, previewHeight));
  }

  @Override
  public final void onPreviewFrame(byte[] data, Camera previewCamera) {
    long now = SystemClock.elapsedRealtime();
    // lastFrameMillis holds the earliest time the next frame may be decoded. A null camera means
    // the surface was already destroyed.
    if (data == null || now < lastFrameMillis || camera == null) {
      return;
    }
    // Example: a frame decoded at 1000 ms lets the next one through no earlier than 1250 ms.
    lastFrameMillis = 250L + now;
    Camera.Size size = previewCamera.getParameters().getPreviewSize();
    // The crop equals the full preview size, so the whole frame is scanned.
    CroppedYuvImage image = new CroppedYuvImage(data, size.width, size.height, size.width, size.height);
    try {
      String value = (String) new ResultDecoder(3).decode(new SecureStore(new InviteCode(image))).source;
      dialog.dismiss();
      callback.activity.showAddContactDialog(value);
    } catch (QuietException ignored) {
    }
  }

  @Override
  public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
  }

  @Override
  public final void surfaceCreated(SurfaceHolder holder) {
    try {
      camera = Camera.open();
      Camera.Parameters parameters = camera.getParameters();
      List<String> focusModes = parameters.getSupportedFocusModes();
      // Continuous autofocus is set only when the device lists it; otherwise the default focus
      // mode stays.
      if (focusModes != null && focusModes.contains("continuous-picture")) {
        parameters.setFocusMode("continuous-picture");
        camera.setParameters(parameters);
      }
      // Rotates the preview 90 degrees to suit a portrait screen.
      camera.setDisplayOrientation(90);
      camera.setPreviewDisplay(holder);
      camera.setPreviewCallback(this);
      camera.startPreview();
    } catch (IOException | RuntimeException cameraFailure) {
      dialog.dismiss();
      Toast.makeText(
          activity, AppUpdater.localized(
              "Kamera açılamadı. Davet kodunu kullanabilirsiniz.",
              "The camera could not open. Enter the invitation code instead."),
          Toast.LENGTH_LONG
      )
          .show();
    }
  }

  @Override
  public final void surfaceDestroyed(SurfaceHolder holder) {
    if (camera != null) {
      // The preview callback is cleared before release so no more frames arrive. Setting camera to
      // null makes any late onPreviewFrame return early.
      camera.setPreviewCallback(null);
      camera.release();
      camera = null;
    }
  }
}
