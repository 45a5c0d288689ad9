/*
 * Supplies a time in milliseconds: SystemClock.elapsedRealtime for type 0 and
 * System.currentTimeMillis for any other type.
 */
package unnamed;

import android.os.SystemClock;

import java.util.function.LongSupplier;

/// Elapsed-realtime (type 0) or wall-clock supplier.
public final class TimeSource implements LongSupplier {
  public final int clockType;

  public TimeSource(int type) {
    super();
    clockType = type;
  }

  @Override
  public final long getAsLong() {
    // Elapsed realtime never goes backwards and counts through sleep; the wall clock follows user
    // or network time changes.
    switch (clockType) {
      case 0:
        return SystemClock.elapsedRealtime();
      default:
        return System.currentTimeMillis();
    }
  }
}
