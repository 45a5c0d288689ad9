/*
 * Charsets the QR segment decoders need: Shift JIS and GB2312 (null where the platform lacks
 * them), the platform default as the last resort, and whether that default means text should be
 * taken as Shift JIS.
 */
package unnamed;

import java.nio.charset.Charset;

public abstract class CharsetConstants {
    public static final Charset shiftJis = lookup("SJIS");
    public static final Charset gb2312 = lookup("GB2312");
    public static final Charset fallback = Charset.defaultCharset();
    /** True when the platform default is a Japanese encoding. */
    public static final boolean strict = fallback.equals(shiftJis) || fallback.equals(lookup("EUC_JP"));

    private static Charset lookup(String name) {
        try {
            return Charset.isSupported(name) ? Charset.forName(name) : null;
        } catch (IllegalArgumentException unsupported) {
            return null;
        }
    }
}
