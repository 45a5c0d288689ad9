/*
 * Orders ModuleSizedPoint objects by ascending moduleSize using Float.compare, which also ranks
 * NaN consistently; being Serializable lets sorted collections that hold it be serialized.
 */
package unnamed;

import java.io.Serializable;
import java.util.Comparator;

public final class ModuleSizeComparator implements Comparator, Serializable {
    @Override
    public final int compare(Object left, Object right) {
        ModuleSizedPoint first = (ModuleSizedPoint) left;
        ModuleSizedPoint second = (ModuleSizedPoint) right;
        return Float.compare(first.moduleSize, second.moduleSize);
    }
}
