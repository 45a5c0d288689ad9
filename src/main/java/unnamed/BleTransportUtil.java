/*
 * Static helpers of the Bluetooth LE transport: the exponential retry delay and the encoder of one
 * message fragment, a 6-byte header (transfer id, offset, total length, unsigned shorts) followed
 * by as many data bytes as the fragment size leaves room for.
 */
package unnamed;

public final class BleTransportUtil {

    private BleTransportUtil() {
    }

    /**
     * One second doubled per attempt: 0 gives 1 s, 2 gives 4 s, and the callers' cap of 6 gives
     * 64 s.
     */
    public static long backoffMillis(int attempt) {
        return 1000L << attempt;
    }

    /**
     * Encodes the part of data starting at offset that fits in a fragment of size bytes, header
     * included. For example, 600 bytes at size 250 go out as 244, 244 and 112 data bytes.
     */
    public static byte[] encodeFragment(int id, byte[] data, int offset, int size) {
        int length = Math.min(data.length - offset, size - 6);
        byte[] fragment = new byte[6 + length];
        fragment[0] = (byte) (id >>> 8);
        fragment[1] = (byte) id;
        fragment[2] = (byte) (offset >>> 8);
        fragment[3] = (byte) offset;
        fragment[4] = (byte) (data.length >>> 8);
        fragment[5] = (byte) data.length;
        System.arraycopy(data, offset, fragment, 6, length);
        return fragment;
    }
}
