/*
 * Predicate that is true for an empty string list; a null list throws.
 */
package unnamed;

import java.util.List;
import java.util.function.Predicate;

public final class EmptyListPredicate implements Predicate<List<String>> {

	@Override public boolean test(final List<String> it) {
		return it.isEmpty();
	}
}
