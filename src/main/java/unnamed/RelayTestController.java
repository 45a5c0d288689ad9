/*
 * Keeps a ChatContext that is waiting to join and decides whether a relay test counts as
 * active. A test is active if that pending manager exists or MailService has a published one for
 * the activity's store. completeJoin promotes the pending manager into the running service as a
 * ChatTestSession only when it is still the pending one and every precondition holds. Any other
 * outcome closes it and shows the unavailable toast.
 */
package unnamed;

import org.quavoro.messenger.MailService;
import org.quavoro.messenger.MainActivity;

/** Tracks the pending volunteer relay-test session. */
public final class RelayTestController {
  public final MainActivity activity;
  public volatile ChatContext pendingSession;

  public RelayTestController(MainActivity activity) {
    this.activity = activity;
  }

  public final boolean isTestActive() {
    // A join still in progress already counts as active.
    if (pendingSession != null) return true;
    final MailboxStore store = activity.mailStore;
    if (store == null) return false;
    final MailService service = MailService.instance;
    // A service bound to a different store than the activity's is treated as having no test.
    if (service == null || service.store != store) return false;
    final ChatContext transport = service.hopTest;
    if (transport == null) return false;
    final ChatTestSession session = service.testSession;
    if (session == null || session.closed) return false;
    return transport.isTestActive();
  }

  public final void cancelSession() {
    ChatContext session = pendingSession;
    // The field is cleared before close, so a later completeJoin for this manager fails its
    // identity check and returns.
    pendingSession = null;
    if (session != null) session.close();
  }

  /** Publishes ChatTestSession only after the global service lifecycle is ready. */
  public final void completeJoin(
      MailboxStore store, ChatContext test, String hostCode) {
    // A join that was cancelled or replaced returns here without closing test; whoever cleared the
    // field owns it.
    if (pendingSession != test) {
      return;
    }
    pendingSession = null;
    attempt: {
      if (store != activity.mailStore || !LicenseManager.hasValidAccess(activity)) {
        break attempt;
      }
      MailService service = MailService.instance;
      try {
        if (service == null || service.store != store || !service.isRunning() || !test.isTestActive()) {
          test.close();
          break attempt;
        }
        // Any earlier test is stopped before the new session is published. The session gets a wall
        // clock (type 1) and an elapsed-realtime clock (type 0).
        service.stopTest();
        service.testSession =
            new ChatTestSession(
                store,
                test,
                hostCode,
                new TimeSource(1),
                new TimeSource(0));
        service.hopTest = test;
        service.onTestChanged();
      } catch (Exception failure) {
        test.close();
        break attempt;
      }
      activity.showToast(
          AppUpdater.localized("Teste katıldınız. Ayarlar’dan ayrılabilirsiniz.", "You joined the test. You can leave in Settings."));
      return;
    }
    // Reached only through break attempt, so every failed precondition both closes the manager and
    // shows the same toast.
    test.close();
    activity.showToast(AppUpdater.localized(
        "Bluetooth aktarımı veya seçilen kişi kullanılamıyor.",
        "Bluetooth transfer or the selected contact is unavailable."));
  }
}
