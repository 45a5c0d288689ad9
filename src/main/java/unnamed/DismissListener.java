/*
 * Dialog dismiss listener with two modes: mode 0 calls LicenseManager.clearActiveActivity for the
 * activity, and any other mode releases the camera of a QrScanDialog.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;

public final class DismissListener implements DialogInterface.OnDismissListener {
	public final int mode;
	public final Object target;
	public DismissListener(final int mode, final Object target) {
		this.mode = mode;
		this.target = target;
	}

	@Override public void onDismiss(final DialogInterface dialog) {
		switch (mode) {
			case 0: {
				LicenseManager.clearActiveActivity((Activity) target);
				break;
			}
			default: {
				final QrScanDialog scanDialog = (QrScanDialog) target;
				// The preview callback is cleared before release and the field set to null, so a
				// second dismissal does nothing.
				if (scanDialog.camera != null) {
					scanDialog.camera.setPreviewCallback(null);
					scanDialog.camera.release();
					scanDialog.camera = null;
				}
				break;
			}
		}
	}
}
