/*
 * Wraps a byte-per-pixel buffer laid out as dataWidth columns by dataHeight rows and exposes its
 * top-left cropWidth by cropHeight region. getCroppedData copies that region into a tightly packed
 * array. getRow copies a single row into a reusable buffer, and toString renders the region as
 * ASCII shading by calling getRow.
 */
package unnamed;

public final class CroppedYuvImage {
    public final byte[] data;

    public final int dataWidth;

    public final int dataHeight;

    public final int cropWidth;

    public final int cropHeight;

    public CroppedYuvImage(byte[] yuv, int dataWidth, int dataHeight, int cropWidth, int cropHeight) {
        this.cropWidth = cropWidth;
        this.cropHeight = cropHeight;
        // The crop may not be larger than the data in either dimension. If throwUnchecked returns,
        // the throw null that follows still ends the constructor, with a NullPointerException. The
        // buffer length itself is not checked against the dimensions.
        if (cropWidth > dataWidth) {
            Errors.throwUnchecked("Crop rectangle does not fit within image data.");
            throw null;
        } else if (this.cropHeight > dataHeight) {
            Errors.throwUnchecked("Crop rectangle does not fit within image data.");
            throw null;
        } else {
            this.data = yuv;
            this.dataWidth = dataWidth;
            this.dataHeight = dataHeight;
        }
    }

    public byte[] getCroppedData() {
        byte[] yuv = this.data;
        int cropWidth = this.cropWidth;
        int cropHeight = this.cropHeight;
        int width = this.dataWidth;
        // When nothing is cropped, the backing array itself is returned, not a copy, so writes to
        // the result change this image.
        if (cropWidth == width && cropHeight == this.dataHeight) {
            return yuv;
        }
        byte[] output = new byte[cropWidth * cropHeight];
        int y = 0;
        // Equal widths make the crop rows contiguous, so one copy of the first
        // cropWidth*cropHeight bytes suffices; for example, 640x480 data cropped to 640x400 copies
        // bytes 0 to 255999.
        if (cropWidth == width) {
            System.arraycopy(yuv, 0, output, 0, output.length);
            return output;
        } else {
            // Otherwise rows are copied one by one. inputOffset is the source offset and steps by
            // the full data width, while y counts rows; for example, a data width of 640 with a
            // 320x2 crop copies bytes 0 to 319, then 640 to 959.
            int inputOffset = 0;
            while (y < cropHeight) {
                System.arraycopy(yuv, inputOffset, output, y * cropWidth, cropWidth);
                inputOffset += width;
                y++;
            }
            return output;
        }
    }

    /**
     * Returns row y of the crop, reusing the caller's array when it holds at least cropWidth
     * bytes; a longer array keeps its bytes past cropWidth. A y outside 0 to cropHeight-1 throws
     * IllegalArgumentException.
     */
    public byte[] getRow(int y, byte[] row) {
        if (y >= 0 && y < this.cropHeight) {
            int width = this.cropWidth;
            if (row == null || row.length < width) {
                row = new byte[width];
            }
            System.arraycopy(this.data, this.dataWidth * y, row, 0, width);
            return row;
        } else {
            throw new IllegalArgumentException("Requested row is outside the image: " + y);
        }
    }

    @Override
    public String toString() {
        int width = this.cropWidth;
        byte[] row = new byte[width];
        int height = this.cropHeight;
        StringBuilder result = new StringBuilder((width + 1) * height);
        for (int y = 0; y < height; ++y) {
            row = this.getRow(y, row);
            for (int x = 0; x < width; ++x) {
                // Each byte is read unsigned and put into one of four shades, from '#' for 0 to 63
                // up to a space for 192 to 255. Each row ends with a newline, which is why the
                // builder's capacity is (width+1)*height.
                int pixel = row[x] & 255;
                if (pixel < 64) {
                    result.append('#');
                } else if (pixel < 128) {
                    result.append('+');
                } else if (pixel < 192) {
                    result.append('.');
                } else {
                    result.append(' ');
                }
            }

            result.append('\n');
        }

        return result.toString();
    }
}
