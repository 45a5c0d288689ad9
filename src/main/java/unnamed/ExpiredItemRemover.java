/*
 * Consumer that removes from a given List every item matched by ExpiryPredicate in mode 5 for
 * the stored threshold.
 */
package unnamed;

import java.util.List;
import java.util.function.Consumer;

public final class ExpiredItemRemover implements Consumer {

    public final long threshold;

    public ExpiredItemRemover(long threshold) {
        this.threshold = threshold;
    }

    @Override
    public final void accept(Object obj) {
        ((List) obj).removeIf(new ExpiryPredicate(this.threshold, 5));
    }
}
