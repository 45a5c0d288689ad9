/*
 * Plain mutable counters and timestamps with no logic; each starts at zero.
 */
package unnamed;

/// Counters and timestamps.
public final class TransferStats {
  public int retryCount;
  public long totalBytes;
  public long firstSeen;
  public long lastSeen;
  public long startTime;
  public long lastTime;
}
