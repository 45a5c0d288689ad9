/*
 * Confirms candidate pattern centers found on a horizontal scan of a BitMatrix and collects them.
 * centerFrom takes three horizontal run lengths ending at column x on row y. It re-measures the
 * same runs vertically through the middle column and keeps the point only when both directions
 * agree. Confirmed points are matched against earlier ones in patterns, and a repeat is averaged
 * and returned.
 */
package unnamed;

import com.google.zxing.common.BitMatrix;

import java.util.ArrayList;

public final class PatternCenterFinder {
    public final BitMatrix image;
    public final ArrayList patterns;
    public final int startX;
    public final int startY;
    public final int width;
    public final int height;
    public final float moduleSize;
    public final int[] stateCount;

    public PatternCenterFinder(BitMatrix matrix, int startX, int startY, int width, int height, float moduleSize) {
        this.image = matrix;
        this.patterns = new ArrayList(5);
        this.startX = startX;
        this.startY = startY;
        this.width = width;
        this.height = height;
        this.moduleSize = moduleSize;
        this.stateCount = new int[3];
    }

    /**
     * Each run must be within half a module of moduleSize: with moduleSize 4 the bound is 2, so
     * runs of 3 to 5 pass and 2 or 6 fail.
     */
    public final boolean isRatioMatch(int[] stateCount) {
        float moduleSize = this.moduleSize;
        float maxVariance = moduleSize / 2.0f;
        for (int i = 0; i < 3; i++) {
            if (Math.abs(moduleSize - (float) stateCount[i]) >= maxVariance) {
                return false;
            }
        }
        return true;
    }

    public final WeightedPoint centerFrom(int[] stateCount, int y, int x) {
        int stateCount0 = stateCount[0];
        int stateCount1 = stateCount[1];
        int stateCount2 = stateCount[2];
        int stateCountTotal = stateCount0 + stateCount1 + stateCount2;
        // x is the column just past the third run, so stepping back over it and half the middle
        // run lands on the middle run's center: runs 3,4,3 at x=20 give 20-3-2 = 15.
        float centerX = x - stateCount2 - stateCount1 / 2.0f;
        // A vertical run longer than twice the horizontal middle run stops a walk; counts can
        // reach maxCount + 1, which the later checks then reject.
        int maxCount = stateCount1 * 2;
        BitMatrix matrix = this.image;
        int imageHeight = matrix.getHeight();
        // The scratch array is a shared field zeroed on each call, so concurrent calls on one
        // finder would overwrite each other's counts.
        int[] stateCount1Array = this.stateCount;
        stateCount1Array[0] = 0;
        stateCount1Array[1] = 0;
        stateCount1Array[2] = 0;

        // Walk up through the set center run, then through the unset run above it
        int stateY;
        for (stateY = y; stateY >= 0 && matrix.get((int) centerX, stateY); --stateY) {
            if (stateCount1Array[1] > maxCount) {
                break;
            }

            ++stateCount1Array[1];
        }

        float centerY = Float.NaN;
        // Walking past row 0 without finding the unset run above means the candidate touches the
        // top edge, and it is dropped.
        if (stateY >= 0 && stateCount1Array[1] <= maxCount) {
            while (stateY >= 0 && !matrix.get((int) centerX, stateY)) {
                if (stateCount1Array[0] > maxCount) {
                    break;
                }

                ++stateCount1Array[0];
                --stateY;
            }

            if (stateCount1Array[0] <= maxCount) {
                // Walk down through the rest of the center run, then the unset run below it
                for (stateY = y + 1; stateY < imageHeight && matrix.get((int) centerX, stateY); ++stateY) {
                    if (stateCount1Array[1] > maxCount) {
                        break;
                    }

                    ++stateCount1Array[1];
                }

                // Reaching imageHeight applies the same rule at the bottom edge and leaves centerY
                // as NaN.
                if (stateY != imageHeight && stateCount1Array[1] <= maxCount) {
                    while (stateY < imageHeight && !matrix.get((int) centerX, stateY)) {
                        if (stateCount1Array[2] > maxCount) {
                            break;
                        }

                        ++stateCount1Array[2];
                        ++stateY;
                    }

                    // The vertical total must be within 40% of the horizontal one: totals 12 and
                    // 13 give 5 < 24 and pass, while 12 and 18 give 30 < 24 and fail.
                    if (stateCount1Array[2] <= maxCount && Math.abs(stateCount1Array[0] + stateCount1Array[1] + stateCount1Array[2] - stateCountTotal) * 5 < stateCountTotal * 2 && this.isRatioMatch(stateCount1Array)) {
                        centerY = (float) stateY - stateCount1Array[2] - stateCount1Array[1] / 2.0f;
                    }
                }
            }
        }

        if (!Float.isNaN(centerY)) {
            float candidateModuleSize = (stateCount[0] + stateCount[1] + stateCount[2]) / 3.0f;
            ArrayList arrayList = this.patterns;
            int numPatterns = arrayList.size();

            // Merge with a previously seen candidate at about the same place and size
            for (int i = 0; i < numPatterns; i++) {
                WeightedPoint currentCenter = (WeightedPoint) arrayList.get(i);
                float estimatedModuleSize = currentCenter.weight;
                float estX = currentCenter.x;
                float estY = currentCenter.y;
                if (Math.abs(centerY - estY) <= candidateModuleSize && Math.abs(centerX - estX) <= candidateModuleSize) {
                    float diffModuleSize = Math.abs(candidateModuleSize - estimatedModuleSize);
                    // Sizes agree if they differ by at most one pixel or by no more than the
                    // stored size.
                    if (diffModuleSize <= 1.0f || diffModuleSize <= estimatedModuleSize) {
                        float combinedX = (estX + centerX) / 2.0f;
                        float combinedY = (estY + centerY) / 2.0f;
                        float combinedModuleSize = (currentCenter.weight + candidateModuleSize) / 2.0f;
                        // The merged point is returned but not written back, so the list keeps the
                        // first estimate.
                        return new WeightedPoint(combinedX, combinedY, combinedModuleSize);
                    }
                }
            }

            arrayList.add(new WeightedPoint(centerX, centerY, candidateModuleSize));
        }

        // Null covers both a failed cross-check and a first sighting that was only recorded.
        return null;
    }
}
