/*
 * Reads the QR code in a camera frame. The frame is binarized by the project's own code
 * (SecureStore.toBitMatrix); locating the code, sampling its grid, format and version, error
 * correction and reading the segments are done by com.google.zxing:core. The result is a mode 4
 * SecureStore whose source is the decoded text.
 * Every failure leaves as a QuietException, so a frame without a readable code is simply skipped.
 */
package unnamed;

import com.google.zxing.ReaderException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.common.DetectorResult;
import com.google.zxing.qrcode.decoder.Decoder;
import com.google.zxing.qrcode.detector.Detector;

public final class ResultDecoder {
    /** QrScanDialog passes 3; decoding is the same for every value. */
    public final int mode;

    public ResultDecoder(int mode) {
        this.mode = mode;
    }

    public SecureStore decode(SecureStore bitmap) throws QuietException {
        BitMatrix matrix = bitmap.toBitMatrix();
        try {
            DetectorResult located = new Detector(matrix).detect();
            // Decoder.decode also retries the grid mirrored when the first reading fails.
            DecoderResult decoded = new Decoder().decode(located.getBits());
            return new SecureStore(4, decoded.getText());
        } catch (ReaderException | RuntimeException unreadable) {
            throw DecodeException.getInstance();
        }
    }
}
