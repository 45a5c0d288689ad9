/*
 * Reports how long an active window still lasts: with start 1000 and end 5000, time 3000 gives
 * 2000, while time 5000 or an inactive timer gives 0.
 */
package unnamed;

import java.util.LinkedHashMap;

  public final class CooldownTimer {
	    public final boolean enabled;
	    public final LinkedHashMap entries=new LinkedHashMap();
	    public boolean active; public long startTime = -1, endTime;
	    public CooldownTimer(boolean isEditable) { enabled = isEditable; }
	    public final long remainingMillis(long time) {
            if (active && time >= startTime && time < endTime) {
                return endTime - time;
            }
            return 0;
        }
	}
