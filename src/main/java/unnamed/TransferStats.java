/*
 * Plain mutable counters and timestamps with no logic; each starts at zero. As a relay peer's state
 * (PeerRateTracker) firstSeen is when the peer first had an alert pending, lastSeen when it
 * answered a hello, lastTime when a hello was last sent to it, helloReceivedAt when it last sent a
 * hello, and startTime and packetCount the current 5-second packet window and its packet count.
 */
package unnamed;

/// Counters and timestamps.
public final class TransferStats {
  public int packetCount;
  public long helloReceivedAt;
  public long firstSeen;
  public long lastSeen;
  public long startTime;
  public long lastTime;
}
