/*
 * Maps a numeric id to a localized Bluetooth status text. Id 0 means starting, 1 start failed, 2
 * transfer stopped, 3 ready and 4 queue processing failed. Every other id reuses the start-failed
 * text.
 */
package unnamed;

import java.util.function.Supplier;

/// Status text supplier.
public final class StatusMessageSupplier implements Supplier {
  public final int messageId;

  public StatusMessageSupplier(int messageId) {
    super();
    this.messageId = messageId;
  }

  @Override
  public final Object get() {
    switch (messageId) {
      case 0:
        {
          return AppUpdater.localized("Bluetooth başlatılıyor", "Starting Bluetooth");
        }
      case 1:
        {
          return AppUpdater.localized("Bluetooth hizmeti başlatılamadı", "The Bluetooth service could not start");
        }
      case 2:
        {
          return AppUpdater.localized("Bluetooth aktarımı durdu", "Bluetooth transfer stopped");
        }
      case 3:
        {
          return AppUpdater.localized("Bluetooth aktarımı hazır", "Bluetooth transfer ready");
        }
      case 4:
        {
          return AppUpdater.localized("Yerel kuyruk işlenemedi", "The queued messages could not be processed");
        }
      // Unknown ids, such as 5 or -1, report the same start failure as id 1.
      default:
        {
          return AppUpdater.localized("Bluetooth hizmeti başlatılamadı", "The Bluetooth service could not start");
        }
    }
  }
}
