/*
 * Type 0 runs one receipt check for the owner's session, and any other type shuts the owner down.
 * The lock on owner is held only to read a snapshot and later to commit, so verifyReceipt runs
 * unlocked.
 */
package unnamed;

public final class ConnectionStepRunnable implements Runnable {
  public final int type;
  public final SosRequestController owner;

  public ConnectionStepRunnable(SosRequestController ownerInput, int typeInput) {
    type = typeInput; owner = ownerInput;
  }

  @Override
  public final void run() {
    switch (type) {
      case 0:
        int state, status;
        SessionToken session;
        SecureStore store;
        synchronized (owner) {
          owner.expireIfOverdue();
          state = owner.state;
          if (owner.stopped || (state != 3 && state != 5)) {
            return;
          }
          session = owner.window;
          store = owner.request;
        }
        // State 3 is checked with status 1 and then moves to 4; state 5 with status 2 and then moves to 6
        status = (state == 3) ? 1 : 2;
        try {
          if (store.verifyReceipt(session, status, new StatusCheck(owner, session, state))) synchronized (owner) {
            // Rechecks under the lock that session and state are unchanged since the snapshot, so
            // a stale check cannot move the state.
            if (owner.isCurrent(session, state)) {
              owner.state = (status == 1) ? 4 : 6;
              if (owner.state == 6) owner.clearState();
            }
          }
        } catch (Exception ignoredForRetry) {}
        return;
      default:
        owner.shutdown();
        return;
    }
  }
}
