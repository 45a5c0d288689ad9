/*
 * Function that ignores its key and returns a new empty ArrayList, usable as a computeIfAbsent
 * factory.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public final class NewListFunction implements Function<String, List<String>> {

	@Override public List<String> apply(final String it) {
		return new ArrayList<>();
	}
}
