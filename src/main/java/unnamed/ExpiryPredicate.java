/*
 * One Predicate type whose kind field picks one of several time-window checks against a fixed
 * threshold in milliseconds, each returning true for an item that is stale or out of range. Kind 4
 * and the default branch apply the same rule.
 */
package unnamed;

import java.util.Map;
import java.util.function.Predicate;

public final class ExpiryPredicate implements Predicate {
    public final int kind;
    public final long threshold;

    /**
     * The store argument is not kept; this constructor always selects kind 1.
     */
    public ExpiryPredicate(MailboxStore mailboxStore, long threshold) {
        this.kind = 1;
        this.threshold = threshold;
    }

    public ExpiryPredicate(long threshold, int kind) {
        this.kind = kind;
        this.threshold = threshold;
    }

    @Override
    public final boolean test(Object obj) {
        boolean matches = false;
        switch (kind) {
            case 0:
                Map.Entry entry = (Map.Entry) obj;
                // Kind 0 takes map entries whose Long value is more than 25 seconds older than the
                // threshold: with threshold 100,000 and value 70,000 the gap is 30,000, so the
                // entry matches.
                if (threshold - ((Long) entry.getValue()).longValue() > 25000) {
                    matches = true;
                }
                return matches;
            case 1:
                return !MailboxStore.isFresh(((IndexedValue) obj).value, threshold);
            case 2:
                long startedAt = ((Session) obj).startTime;
                // A session matches if it started more than 5 seconds after the threshold, or 120
                // seconds or more before it.
                if (threshold < startedAt - 5000) {
                    matches = true;
                }
                return matches || threshold - startedAt >= 120000;
            case 3:
                Long value = (Long) obj;
                // Kind 3 matches values at or before the threshold, or more than 125 seconds after
                // it.
                if (value.longValue() <= threshold || value.longValue() - threshold > 125000) {
                    matches = true;
                }
                return matches;
            case 4:
                Long value2 = (Long) obj;
                // Matches values 180 seconds or more older than the threshold, or more than 5
                // seconds ahead of it.
                if (threshold - value2.longValue() >= 180000 || value2.longValue() > threshold + 5000) {
                    matches = true;
                }
                return matches;
            default:
                Long value3 = (Long) obj;
                if (threshold - value3.longValue() >= 180000 || value3.longValue() > threshold + 5000) {
                    matches = true;
                }
                return matches;
        }
    }
}
