/*
 * Static helpers for several jobs, all kept in one class. The QR methods read segment payloads
 * from a BitGrid and append the decoded text to a caller's StringBuilder. They cover numeric,
 * alphanumeric, byte (with charset detection), Shift JIS and GB2312 data, plus a run-length
 * penalty score over a cell matrix. Other methods set up a per-account mail store backed by
 * Android Keystore keys, stream an update while checking its size and SHA-256, validate HTTPS
 * update addresses, check time windows, and map Turkish server messages to English text. The only
 * shared mutable state is cachedSession with cachedAccountHash, written by the synchronized
 * openMailStore. The decoders throw DecodeException when bits run short or a value is out of
 * range, and anything they appended before the throw stays in the builder.
 */
package unnamed;

import android.content.ContextWrapper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import com.google.zxing.common.CharacterSetECI;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.json.JSONObject;

/**
 * Declared abstract and holds only static members, so it is used without creating an instance.
 */
public abstract class QrDecodeUtils {

    /**
     * Scores runs of five or more equal cells along rows (rowScan true) or columns. Each run of
     * length n≥5 adds n−2, so a run of 7 adds 5 and a run of 4 adds nothing. For a row scan, the
     * outer index runs to bitOffset and selects the first array dimension, while the inner index
     * runs to byteIndex.
     */
    public static int computeRunPenalty(BitGrid matrix, boolean rowScan) {
        int outerLimit = rowScan ? matrix.bitOffset : matrix.byteIndex;
        int innerLimit = rowScan ? matrix.byteIndex : matrix.bitOffset;
        byte[][] cells = (byte[][]) matrix.cells;
        int penalty = 0;
        for (int outer = 0; outer < outerLimit; outer++) {
            int streak = 0;
            // The -1 sentinel makes the first cell start a new streak. If that cell is itself -1,
            // the equal branch takes streak from 0 to 1, which gives the same count.
            byte previous = -1;
            for (int inner = 0; inner < innerLimit; inner++) {
                byte current = rowScan ? cells[outer][inner] : cells[inner][outer];
                if (current == previous) {
                    streak++;
                } else {
                    if (streak >= 5) penalty += streak - 2;
                    streak = 1; previous = current;
                }
            }
            // A run that reaches the end of a line is only scored here. Without this step, a line
            // ending in six equal cells would add 0 instead of 4.
            if (streak >= 5) penalty += streak - 2;
        }
        return penalty;
    }

    /**
     * Holds the store last returned by openMailStore. It is reused only while cachedAccountHash
     * matches the current account, and the two fields are always assigned together.
     */
    public static MailboxStore cachedSession;
    public static String cachedAccountHash;

    /**
     * Requires a cached pass with a non-empty "sub" claim and throws IOException otherwise. The
     * claim is hashed and Base64-encoded through StreamWriter, so key aliases and the file name carry
     * only that encoded hash. The method is synchronized on the class, so concurrent callers
     * cannot both miss the cache and create keys for the same alias at once.
     */
    public static synchronized MailboxStore openMailStore(ContextWrapper context)
            throws IOException, InvalidAlgorithmParameterException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
            CertificateException {
        JSONObject pass = LicenseManager.currentAccessPass(context);
        // org.json optString returns an empty string for a missing key, so a missing pass and a
        // missing claim both reach the isEmpty check as "".
        String accountId = pass != null ? pass.optString("sub") : "";
        if (accountId == null || accountId.isEmpty()) {
            throw new IOException(AppUpdater.localized("Geçerli kullanım bileti gerekli",
                    "A valid access pass is required"));
        }
        String accountHash = StreamWriter.encoder.encodeToString(
                StreamWriter.digest(accountId.getBytes(StandardCharsets.UTF_8)));
        // A cache hit returns the same instance without opening the keystore. Signing in to
        // another account builds a new store and replaces the cached one.
        if (cachedSession != null && accountHash.equals(cachedAccountHash)) return cachedSession;
        KeyStore allowedKeys = KeyStore.getInstance("AndroidKeyStore");
        // An AndroidKeyStore KeyStore must be loaded with a null parameter before it can be
        // queried.
        allowedKeys.load(null);
        // Each account gets two EC key pairs, one for signing and one for key agreement. The
        // aliases include "-v1-" and the account hash, so each account finds its own keys again on
        // later launches.
        KeyPairHolder keys = new KeyPairHolder(
                getOrCreateKeyPair(allowedKeys, "mail-sign-v1-" + accountHash, PURPOSE_SIGN),
                getOrCreateKeyPair(allowedKeys, "mail-agree-v1-" + accountHash,
                        KeyProperties.PURPOSE_AGREE_KEY));
        String storageKeyAlias = "mail-storage-v1-" + accountHash;
        // The AES key is generated only when its alias is absent, and later calls reuse it.
        // Creating a fresh key on every call would leave data encrypted under the earlier key
        // unreadable.
        if (!allowedKeys.containsAlias(storageKeyAlias)) {
            KeyGenerator storageKey = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,
                    "AndroidKeyStore");
            // The key is 256-bit AES for GCM with no padding. The purpose argument is the local
            // flags 1|2 = 3, allowing both encryption and decryption.
            KeyGenParameterSpec storageKeySpecification = new KeyGenParameterSpec.Builder(
                    storageKeyAlias, PURPOSE_ENCRYPT | PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256).build();
            storageKey.init(storageKeySpecification);
            storageKey.generateKey();
        }
        // Android Keystore entries take no password, hence the null argument.
        SecretKey storageKey = (SecretKey) allowedKeys.getKey(storageKeyAlias, null);
        // The store file lives in the no-backup directory, which Android excludes from backups,
        // and is named after the account hash. AtomicFile lets writes replace the file as a whole.
        SecureStore store = new SecureStore(new AtomicFile(
                new File(context.getNoBackupFilesDir(), "mail-v1-" + accountHash)), storageKey,
                3);
        // The session and hash are stored together so that the check at the top sees a matching
        // pair.
        cachedSession = new MailboxStore(keys, store, false);
        cachedAccountHash = accountHash;
        return cachedSession;
    }

    /**
     * Copies body into destination in chunks while feeding the same bytes to a SHA-256 digest,
     * then checks the total length and the digest. Bytes are written as they arrive, so
     * destination has already received everything read even when a later check fails. Callers
     * should treat the output as unverified until this method returns without an error.
     */
    public static void copyVerifiedUpdate(InputStream body, OutputStream destination,
                                          long expectedBytes, String expectedSha256)
            throws IOException {
        // A negative expected size means the length is unknown; zero is rejected.
        if (expectedBytes == 0L || expectedBytes > MAX_ANDROID_UPDATE_BYTES) {
            // The limit is 128 MiB, which is 134,217,728 bytes. A declared size above it, or a
            // size of zero, is refused before anything is read.
            Errors.throwChecked(AppUpdater.localized("Güncelleme dosyasının boyutu geçersiz.",
                    "The update file size is invalid."));
            return;
        }
        MessageDigest digest;
        try { digest = MessageDigest.getInstance("SHA-256"); }
        catch (NoSuchAlgorithmException missingAndroidDigest) { throw new AssertionError(missingAndroidDigest); }
        // The body is read in 32 KiB chunks, and read may return fewer bytes than the buffer
        // holds.
        byte[] buffer = new byte[32768];
        long total = 0L;
        int count;
        while ((count = body.read(buffer)) != -1) {
            total += count;
            // The running total is checked before the chunk is hashed or written, so the chunk
            // that crosses the limit is never written. A total of exactly 134,217,728 bytes still
            // passes, while one byte more fails.
            if (total > MAX_ANDROID_UPDATE_BYTES) {
                Errors.throwChecked(AppUpdater.localized(
                        "Güncelleme dosyası boyut sınırını aşıyor.", "The update file exceeds the size limit."));
                return;
            }
            digest.update(buffer, 0, count);
            destination.write(buffer, 0, count);
        }
        // An empty body always fails, even when the size is unknown. A known size must match
        // exactly, so expecting 1000 bytes and reading 999 fails here, before the hash is
        // compared.
        if (total == 0L || expectedBytes >= 0L && total != expectedBytes) {
            Errors.throwChecked(AppUpdater.localized("Güncelleme dosyası eksik.", "The update file is incomplete."));
            return;
        }
        byte[] actualBytes = digest.digest();
        // Builds lowercase hex, two characters per byte. For byte 0xA7, (0xA7 & 255) >>> 4 = 10
        // gives 'a' and 0xA7 & 15 = 7 gives '7', producing "a7". The & 255 stops a negative byte
        // from sign-extending into a wrong index.
        char[] hex = "0123456789abcdef".toCharArray();
        StringBuilder actual = new StringBuilder(actualBytes.length * 2);
        for (byte value : actualBytes) {
            actual.append(hex[(value & 255) >>> 4]).append(hex[value & 15]);
        }
        // Uses exact String equality, so an expected digest written in uppercase hex never
        // matches.
        if (!actual.toString().equals(expectedSha256)) {
            Errors.throwChecked(AppUpdater.localized("Güncelleme dosyasının SHA-256 özeti eşleşmiyor.",
                    "The update file failed its SHA-256 check."));
        }
    }

    /**
     * Reads alphanumeric mode, where 11 bits carry two characters as first*45+second and a final
     * odd character takes 6 bits. For example, 779 gives 779/45 = 17 ('H') and 779%45 = 14 ('E'),
     * producing "HE".
     */
    public static void decodeAlphanumericSegment(BitGrid reader, StringBuilder out,
                                                 int count, boolean gs1FormatCharacters)
            throws DecodeException {
        // Records where this segment starts, so the GS1 pass below rewrites only characters added
        // by this call.
        int start = out.length();
        while (count > 1) {
            // The check before each read turns a short stream into a DecodeException. Pairs
            // already appended remain in out.
            if (reader.remainingBits() < 11) {
                throw DecodeException.getInstance();
            }
            int nextTwoCharsBits = reader.readBits(11);
            // Eleven bits can hold up to 2047. Values from 2025 upward give a quotient of 45 or
            // more, which alphanumericChar rejects.
            out.append(alphanumericChar(nextTwoCharsBits / 45));
            out.append(alphanumericChar(nextTwoCharsBits % 45));
            count -= 2;
        }
        if (count == 1) {
            if (reader.remainingBits() < 6) {
                throw DecodeException.getInstance();
            }
            out.append(alphanumericChar(reader.readBits(6)));
        }
        // In GS1 mode, "%%" becomes a single '%' and a lone '%' becomes character 29. For example,
        // "A%%B%C" becomes "A%B", then character 29, then "C". After a deletion the loop moves
        // past the surviving '%', so "%%%" becomes '%' followed by character 29.
        if (gs1FormatCharacters) {
            for (int i = start; i < out.length(); i++) {
                if (out.charAt(i) == '%') {
                    if (i < out.length() - 1 && out.charAt(i + 1) == '%') out.deleteCharAt(i + 1);
                    else out.setCharAt(i, (char) 29);
                }
            }
        }
    }

    /**
     * Reads count whole bytes, chooses a charset, appends the decoded text and adds the raw byte
     * array to byteSegments. The up-front bit check means nothing is read when the stream is too
     * short.
     */
    public static void decodeByteSegment(BitGrid reader, StringBuilder result,
                                         int count, CharacterSetECI declaredCharset,
                                         ArrayList byteSegments) throws DecodeException {
        if (8 * count > reader.remainingBits()) {
            throw DecodeException.getInstance();
        }
        byte[] bytes = new byte[count];
        for (int i = 0; i < count; i++) {
            bytes[i] = (byte) reader.readBits(8);
        }
        Charset encoding;
        // Charset detection runs only when the segment declared no charset.
        if (declaredCharset == null) {
            // A UTF-16 byte-order mark in either byte order selects UTF-16, but only for more than
            // two bytes.
            if (count > 2 && (bytes[0] == (byte) 0xFE && bytes[1] == (byte) 0xFF
                    || bytes[0] == (byte) 0xFF && bytes[1] == (byte) 0xFE)) {
                encoding = StandardCharsets.UTF_16;
            } else {
                boolean canBeUtf8 = true;
                boolean canBeIso88591 = true;
                // Shift JIS stays a candidate only when CharsetConstants provides that charset.
                boolean canBeShiftJis = CharsetConstants.shiftJis != null;
                boolean utf8Bom = count > 3 && bytes[0] == (byte) 0xEF && bytes[1] == (byte) 0xBB
                        && bytes[2] == (byte) 0xBF;
                int utf8ContinuationBytesExpected = 0;
                int shiftJisTrailBytesExpected = 0;
                int maxShiftJisDoubleByteRun = 0;
                int currentShiftJisDoubleByteRun = 0;
                int maxKatakanaRun = 0;
                int currentKatakanaRun = 0;
                int katakanaCount = 0;
                int doubleBytesDecoded = 0;
                int tripleBytesDecoded = 0;
                int quadBytesDecoded = 0;
                int latin1BytesSeen = 0;
                // Runs three validators side by side over the same bytes and stops early once all
                // three are ruled out.
                for (int i = 0; i < count && (canBeIso88591 || canBeShiftJis || canBeUtf8); i++) {
                    int value = bytes[i] & 0xFF;
                    if (canBeUtf8) {
                        // UTF-8 tracking works as follows. A lead byte 110xxxxx expects one
                        // continuation byte, 1110xxxx two, and 11110xxx three. A stray 10xxxxxx or
                        // any 11111xxx byte rules UTF-8 out. For E2 82 AC, E2 expects two
                        // continuation bytes and counts one triple. A continuation byte is checked
                        // only for its high bit.
                        if (utf8ContinuationBytesExpected > 0) {
                            if ((value & 0x80) == 0) {
                                canBeUtf8 = false;
                            } else {
                                utf8ContinuationBytesExpected--;
                            }
                        } else {
                            if ((value & 0x80) != 0) {
                                if ((value & 0x40) == 0) {
                                    canBeUtf8 = false;
                                } else {
                                    utf8ContinuationBytesExpected++;
                                    if ((value & 0x20) == 0) {
                                        doubleBytesDecoded++;
                                    } else {
                                        utf8ContinuationBytesExpected++;
                                        if ((value & 0x10) == 0) {
                                            tripleBytesDecoded++;
                                        } else {
                                            utf8ContinuationBytesExpected++;
                                            if ((value & 0x08) == 0) {
                                                quadBytesDecoded++;
                                            } else {
                                                canBeUtf8 = false;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (canBeIso88591) {
                        // Bytes 0x80–0x9F rule out ISO-8859-1. latin1BytesSeen counts bytes
                        // 0xA0–0xBF plus 0xD7 and 0xF7, and feeds the Shift JIS tie-break below.
                        if (value > 0x7F && value < 0xA0) {
                            canBeIso88591 = false;
                        } else if (value > 0x9F) {
                            if (value < 0xC0 || value == 0xD7 || value == 0xF7) {
                                latin1BytesSeen++;
                            }
                        }
                    }
                    if (canBeShiftJis) {
                        // A trail byte must lie in 0x40–0xFC and must not be 0x7F.
                        if (shiftJisTrailBytesExpected > 0) {
                            if (!(value < 0x40 || value == 0x7F || value > 0xFC)) {
                                shiftJisTrailBytesExpected--;
                            } else {
                                canBeShiftJis = false;
                            }
                        } else if (value != 0x80 && value != 0xA0 && value <= 0xEF) {
                            if (value > 0xA0 && value < 0xE0) {
                                // Half-width katakana is a single byte.
                                katakanaCount++;
                                currentKatakanaRun++;
                                maxKatakanaRun = Math.max(currentKatakanaRun, maxKatakanaRun);
                                currentShiftJisDoubleByteRun = 0;
                            } else if (value > 0x7F) {
                                shiftJisTrailBytesExpected++;
                                currentShiftJisDoubleByteRun++;
                                maxShiftJisDoubleByteRun = Math.max(currentShiftJisDoubleByteRun, maxShiftJisDoubleByteRun);
                                currentKatakanaRun = 0;
                            } else {
                                currentShiftJisDoubleByteRun = 0;
                                currentKatakanaRun = 0;
                            }
                        } else {
                            canBeShiftJis = false;
                        }
                    }
                }
                // A sequence cut off at the end of the data rules the encoding out. For example, a
                // final lone C3 disqualifies UTF-8.
                if (canBeUtf8 && utf8ContinuationBytesExpected > 0) {
                    canBeUtf8 = false;
                }
                if (canBeShiftJis && shiftJisTrailBytesExpected > 0) {
                    canBeShiftJis = false;
                }
                // Candidates are tried in priority order. UTF-8 wins only with a BOM or at least
                // one multibyte sequence, so plain ASCII falls through. For "ABC" with strict
                // unset, there are no runs and latin1BytesSeen is 0, so 0 ≥ 3 is false and
                // ISO-8859-1 is chosen.
                if (canBeUtf8
                        && (utf8Bom || 0 != doubleBytesDecoded + tripleBytesDecoded + quadBytesDecoded)) {
                    encoding = StandardCharsets.UTF_8;
                } else if (canBeShiftJis
                        && (CharsetConstants.strict
                            || maxKatakanaRun >= 3 || maxShiftJisDoubleByteRun >= 3)) {
                    encoding = CharsetConstants.shiftJis;
                } else if (canBeIso88591 && canBeShiftJis) {
                    // When both ISO-8859-1 and Shift JIS remain possible, Shift JIS is chosen for
                    // exactly one two-character katakana run, or when at least a tenth of the
                    // bytes fall in the counted Latin-1 range. For example, one such byte among 10
                    // is enough.
                    encoding = maxKatakanaRun == 2 && katakanaCount == 2 || latin1BytesSeen * 10 >= count
                            ? CharsetConstants.shiftJis : StandardCharsets.ISO_8859_1;
                } else if (canBeIso88591) {
                    encoding = StandardCharsets.ISO_8859_1;
                } else if (canBeShiftJis) {
                    encoding = CharsetConstants.shiftJis;
                } else {
                    // The last resort is UTF-8 if it still fits, otherwise
                    // CharsetConstants.fallback.
                    encoding = canBeUtf8 ? StandardCharsets.UTF_8 : CharsetConstants.fallback;
                }
            }
        } else {
            // A declared charset is resolved by name. Charset.forName throws an unchecked
            // exception, not DecodeException, for an unknown or illegal name.
            encoding = Charset.forName(declaredCharset.name());
        }
        // byteSegments receives the same array that was decoded, and the list is not
        // type-parameterized.
        result.append(new String(bytes, encoding));
        byteSegments.add(bytes);
    }

    /**
     * Reads Kanji mode, 13 bits per character, expanded into two Shift JIS bytes. For 0x0C1,
     * 193/192 = 1 and 193%192 = 1 give 0x0101, and adding 0x8140 gives bytes 82 41. For 0x1800,
     * 6144/192 = 32 and 6144%192 = 0 give 0x2000, which is at least 0x1F00, so adding 0xC140 gives
     * E1 40.
     */
    public static void decodeShiftJisSegment(BitGrid reader, StringBuilder result, int count)
            throws DecodeException {
        if (CharsetConstants.shiftJis == null) {
            throw DecodeException.getInstance();
        }
        // All bits are checked before any are read, so a short stream throws with nothing
        // consumed.
        if (count * 13 > reader.remainingBits()) {
            throw DecodeException.getInstance();
        }
        byte[] buffer = new byte[2 * count];
        int offset = 0;
        while (count > 0) {
            int twoBytes = reader.readBits(13);
            int assembled = (twoBytes / 0x0C0) << 8 | twoBytes % 0x0C0;
            assembled += assembled < 0x01F00 ? 0x08140 : 0x0C140;
            buffer[offset] = (byte) (assembled >> 8);
            buffer[offset + 1] = (byte) assembled;
            offset += 2;
            count--;
        }
        result.append(new String(buffer, CharsetConstants.shiftJis));
    }

    /**
     * Reads 13-bit GB2312 characters the same way, but with a divisor of 96. For 97, the parts 1
     * and 1 give 0x0101, and adding 0xA1A1 gives A2 A2. For 960, the parts 10 and 0 give 0x0A00,
     * which is not below 0x0A00, so adding 0xA6A1 gives B0 A1.
     */
    public static void decodeGb2312Segment(BitGrid reader, StringBuilder result, int count)
            throws DecodeException {
        if (CharsetConstants.gb2312 == null) {
            throw DecodeException.getInstance();
        }
        if (count * 13 > reader.remainingBits()) {
            throw DecodeException.getInstance();
        }
        byte[] buffer = new byte[2 * count];
        int offset = 0;
        while (count > 0) {
            int twoBytes = reader.readBits(13);
            int assembled = (twoBytes / 0x060) << 8 | twoBytes % 0x060;
            assembled += assembled < 0x00A00 ? 0x0A1A1 : 0x0A6A1;
            buffer[offset] = (byte) (assembled >> 8 & 0xFF);
            buffer[offset + 1] = (byte) (assembled & 0xFF);
            offset += 2;
            count--;
        }
        result.append(new String(buffer, CharsetConstants.gb2312));
    }

    /**
     * Reads numeric mode: 10 bits per three digits, 7 bits for a final pair and 4 bits for a final
     * single digit. Values of 1000, 100 or 10 or more throw. Digits come from alphanumericChar
     * because the table's first ten entries are '0'–'9'. For example, the 10-bit value 456 yields
     * "456".
     */
    public static void decodeNumericSegment(BitGrid reader, StringBuilder out,
                                            int count) throws DecodeException {
        // A count of 8 reads two triples followed by one pair. A count of 0 reads nothing.
        while (count >= 3) {
            if (reader.remainingBits() < 10) {
                throw DecodeException.getInstance();
            }
            int threeDigitsBits = reader.readBits(10);
            if (threeDigitsBits >= 1000) {
                throw DecodeException.getInstance();
            }
            out.append(alphanumericChar(threeDigitsBits / 100));
            out.append(alphanumericChar((threeDigitsBits / 10) % 10));
            out.append(alphanumericChar(threeDigitsBits % 10));
            count -= 3;
        }
        if (count == 2) {
            if (reader.remainingBits() < 7) {
                throw DecodeException.getInstance();
            }
            int twoDigitsBits = reader.readBits(7);
            if (twoDigitsBits >= 100) {
                throw DecodeException.getInstance();
            }
            out.append(alphanumericChar(twoDigitsBits / 10));
            out.append(alphanumericChar(twoDigitsBits % 10));
        } else if (count == 1) {
            if (reader.remainingBits() < 4) {
                throw DecodeException.getInstance();
            }
            int digitBits = reader.readBits(4);
            if (digitBits >= 10) {
                throw DecodeException.getInstance();
            }
            out.append(alphanumericChar(digitBits));
        }
    }

    /**
     * These equal the Android KeyProperties flags PURPOSE_ENCRYPT (1), PURPOSE_DECRYPT (2) and
     * PURPOSE_SIGN (4), so they can be combined with bitwise OR.
     */
    private static final int PURPOSE_SIGN = 4;
    private static final int PURPOSE_ENCRYPT = 1;
    private static final int PURPOSE_DECRYPT = 2;
    /**
     * 128 MiB, applied both to the declared size and to the bytes actually read.
     */
    private static final long MAX_ANDROID_UPDATE_BYTES = 128L * 1024L * 1024L;

    /**
     * Returns the EC secp256r1 pair stored under alias, generating it in AndroidKeyStore first if
     * absent. The store must already be loaded and backed by AndroidKeyStore, so a newly generated
     * key shows up when read back. A SHA-256 digest is set only when purposes is exactly the sign
     * flag. Both new and existing keys are returned through the same store lookup.
     */
    public static KeyPair getOrCreateKeyPair(KeyStore store, String alias, int purposes)
            throws InvalidAlgorithmParameterException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException {
        if (!store.containsAlias(alias)) {
            KeyGenParameterSpec.Builder specification =
                    new KeyGenParameterSpec.Builder(alias, purposes)
                        .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"));
            if (purposes == PURPOSE_SIGN) specification.setDigests(KeyProperties.DIGEST_SHA256);
            KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC,
                    "AndroidKeyStore");
            generator.initialize(specification.build());
            generator.generateKeyPair();
        }
        return new KeyPair(store.getCertificate(alias).getPublicKey(),
                (PrivateKey) store.getKey(alias, null));
    }

    /**
     * A character's position in this 45-entry table is its value in QR alphanumeric mode, from 0
     * to 44.
     */
    public static final char[] alphanumericTable = {
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E',
            'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T',
            'U', 'V', 'W', 'X', 'Y', 'Z', ' ', '$', '%', '*', '+', '-', '.', '/', ':'
    };

    /**
     * Maps known Turkish server messages to English. Two messages are matched by prefix and keep
     * their trailing text: the offsets 43 and 21 equal the lengths of those prefixes. All others
     * need an exact match. An unrecognized message falls through to generic text chosen by HTTP
     * status, so status matters only in that case. A null message throws NullPointerException at
     * startsWith.
     */
    public static String translateMessage(int status, String message) {
        if (message.startsWith("Bu hesapta doğrulanmış abonelik bulunamadı.")) return "No verified subscription was found for this account." + message.substring(43);
        if (message.startsWith("Güncelleme gerekiyor.")) return "An update is required." + message.substring(21);
        switch (message) {
            case "Ge\u00e7ersiz parola bi\u00e7imi.": return "Invalid password format.";
            case "Android g\u00fcncelleme kanal\u0131 bulunamad\u0131.": return "Android update channel not found.";
            case "\u015eik\u00e2yet kimli\u011fi ba\u015fka bildirim i\u00e7in kullan\u0131ld\u0131.": return "This report identifier was used for a different report.";
            case "Cevaplayabilece\u011finiz bekleyen bir selam yok.": return "There is no pending greeting to respond to.";
            case "\u0130\u015flem i\u00e7in ge\u00e7erli bir ba\u015fka hesap se\u00e7in.": return "Choose another valid account for this action.";
            case "Tan\u0131\u015fma pilotu yaln\u0131zca yeti\u015fkin test\u00e7ilere a\u00e7\u0131k.": return "The dating pilot is open only to adults.";
            case "Ge\u00e7erli bir e-posta adresi girin.": return "Enter a valid email address.";
            case "Do\u011frulama kodu bulunamad\u0131 ya da s\u00fcresi doldu. Yeni kod isteyin.": return "The code was not found or has expired. Request a new code.";
            case "Yakla\u015f\u0131k b\u00f6lge kodu ge\u00e7ersiz.": return "Invalid approximate region.";
            case "Kod az \u00f6nce g\u00f6nderildi. Bir dakika sonra yeniden isteyin.": return "A code was just sent. Wait one minute before requesting another.";
            case "Whop \u00fcyeli\u011finin s\u00fcresi do\u011frulanamad\u0131.": return "Could not verify the Whop membership period.";
            case "Whop sipari\u015finizdeki lisans anahtar\u0131n\u0131 girin.": return "Enter the license key from your Whop order.";
            case "Bilinmeyen uygulama.": return "Unknown application.";
            case "Ge\u00e7erli pilot oturumu gerekiyor.": return "Sign in to the pilot to continue.";
            case "Telefon do\u011frulamas\u0131 ge\u00e7ersiz.": return "Invalid device verification.";
            case "Test kullan\u0131c\u0131 ad\u0131 2\u201348 harf, rakam veya ._- i\u00e7ermeli.": return "Use 2\u201348 letters, numbers, periods, underscores or hyphens for the pilot username.";
            case "Yeni bir test hesab\u0131 i\u00e7in internet veya do\u011frudan kanal se\u00e7ilmeli.": return "Select online or direct discovery for the new pilot account.";
            case "Metin desteklenmeyen karakter i\u00e7eriyor.": return "The text contains unsupported characters.";
            case "Do\u011frulama e-postas\u0131 g\u00f6nderilemedi. Biraz sonra yeniden deneyin.": return "The verification email could not be sent. Try again shortly.";
            case "\u0130\u015flem bulunamad\u0131.": return "Action not found.";
            case "Uygulama eri\u015fimi y\u00f6netici taraf\u0131ndan ge\u00e7ici olarak durduruldu. Daha sonra yeniden deneyin.": return "The administrator temporarily paused access. Try again later.";
            case "Telefon do\u011frulamas\u0131 eskimi\u015f veya ba\u015fka bir oturuma ait.": return "Device verification expired or belongs to a different session.";
            case "Kapal\u0131 durumda konum g\u00f6nderilmez.": return "Location cannot be sent while visibility is off.";
            case "\u00c7ok fazla kod iste\u011fi. Biraz sonra tekrar deneyin.": return "Too many code requests. Try again shortly.";
            case "Bu Whop lisans\u0131 bu uygulamaya ait de\u011fil.": return "This Whop license is for a different app.";
            case "Telefon do\u011frulama imzas\u0131 ge\u00e7ersiz.": return "Invalid device verification signature.";
            case "G\u00f6r\u00fcn\u00fcr olmadan \u00f6nce bir takma ad kaydedin.": return "Save a nickname before making your profile visible.";
            case "\u00dcyelik oturumu bu uygulama i\u00e7in yetkili de\u011fil.": return "Your session does not grant access to this app.";
            case "Hesap do\u011frudan pilot i\u00e7in a\u00e7\u0131lmam\u0131\u015f.": return "Direct pilot discovery is unavailable for this account.";
            case "Whop \u00fcyelik yan\u0131t\u0131 do\u011frulanamad\u0131.": return "Could not verify the Whop membership response.";
            case "Mesaj i\u00e7in \u00f6nce selam kabul edilmeli.": return "The greeting must be accepted before messaging.";
            case "Mevcut Whop anahtar\u0131n\u0131z\u0131 bu telefonda bir kez etkinle\u015ftirin.": return "Activate your existing Whop key on this phone.";
            case "Whop \u00fcyeli\u011fi bulunamad\u0131.": return "Whop membership not found.";
            case "Profil \u015fu an yak\u0131n ke\u015fifte g\u00f6r\u00fcnm\u00fcyor.": return "This profile is currently unavailable in nearby discovery.";
            case "Test hesab\u0131 veya parola ge\u00e7ersiz.": return "Incorrect account or password.";
            case "\u00c7ok s\u0131k deneme. Be\u015f dakika sonra tekrar deneyin.": return "Too many attempts. Try again in five minutes.";
            case "Bu e-posta adresi zaten kay\u0131tl\u0131. Giri\u015f Yap sekmesini kullan\u0131n.": return "This email is already registered. Select Sign in to continue.";
            case "Bu pilotta Whop lisans\u0131 kapal\u0131.": return "Whop licensing is unavailable in this pilot.";
            case "Profil foto\u011fraf\u0131 ge\u00e7erli bir JPEG olmal\u0131.": return "The profile photo must be a valid JPEG.";
            case "Foto\u011fraf \u00e7\u00f6z\u00fcn\u00fcrl\u00fc\u011f\u00fc \u00e7ok b\u00fcy\u00fck.": return "The photo resolution is too high.";
            case "Abonelik etkin de\u011fil.": return "The subscription is inactive.";
            case "Mevcut parolan\u0131zla kay\u0131t ekran\u0131ndan e-postan\u0131z\u0131 do\u011frulay\u0131n.": return "Verify your email on the registration screen using your existing password.";
            case "Profil resmi ge\u00e7ersiz. K\u00fc\u00e7\u00fck bir JPEG veya PNG se\u00e7in.": return "Invalid profile photo. Choose a small JPEG or PNG.";
            case "Parola 8\u201364 karakter olmal\u0131.": return "Use a password of 8\u201364 characters.";
            case "Test hesab\u0131yla oturum a\u00e7\u0131n.": return "Sign in with a pilot account.";
            case "Hesab\u0131n\u0131z y\u00f6netici taraf\u0131ndan kilitlendi. Eri\u015fim i\u00e7in y\u00f6netici ile ileti\u015fime ge\u00e7in.": return "The administrator locked your account. Contact them to restore access.";
            case "Bu pilot sunucusunda hesap olu\u015fturma kapal\u0131.": return "Registration is closed on this pilot server.";
            case "Profil resmi en fazla 90 KiB JPEG olmal\u0131.": return "The profile photo must be a JPEG of 90 KiB or less.";
            case "E-posta do\u011frulama hizmeti yap\u0131land\u0131r\u0131lmam\u0131\u015f. Y\u00f6netici ile ileti\u015fime ge\u00e7in.": return "Email verification is not configured. Contact the administrator.";
            case "Kod yanl\u0131\u015f. Kontrol edip yeniden deneyin.": return "Incorrect code. Check it and try again.";
            case "Bu telefona ba\u011fl\u0131 Whop \u00fcyeli\u011fi i\u00e7in g\u00fcncel hak bulunamad\u0131.": return "No current Whop access pass was found for this phone.";
            case "Telefon lisans\u0131n\u0131 do\u011frulamak i\u00e7in uygulamay\u0131 g\u00fcncelleyin.": return "Update the app to verify this phone's license.";
            case "En fazla 12 ilgi alan\u0131 se\u00e7ilebilir.": return "Choose up to 12 interests.";
            case "Takma ad ve e-posta do\u011frulama kodu gerekli.": return "Enter your nickname and your email verification code.";
            case "\u015eik\u00e2yet kategorisi ge\u00e7ersiz.": return "Invalid report category.";
            case "Takma ad 2\u201324 karakter olmal\u0131 (harf, rakam, bo\u015fluk, . - ' kullanabilirsiniz).": return "Use 2\u201324 characters for your nickname. Letters, numbers, spaces, periods, hyphens and apostrophes are allowed.";
            case "\u0130nternet \u00fczerinden kay\u0131t i\u00e7in e-posta hizmeti gerekli.": return "Online registration requires an email delivery service.";
            case "\u0130stek kimli\u011fi ge\u00e7ersiz.": return "Invalid request identifier.";
            case "Alanlar ge\u00e7ersiz veya eksik.": return "Some fields are missing or invalid.";
            case "Sat\u0131n alma ba\u015fka hesaba ait.": return "This purchase belongs to another account.";
            case "\u00dcr\u00fcn e\u015fle\u015fmedi veya aboneli\u011fin s\u00fcresi doldu.": return "The product did not match or the subscription expired.";
            case "Bu Whop \u00fcyeli\u011fi ba\u015fka bir Eser AI hesab\u0131na veya \u00fcr\u00fcne ba\u011fl\u0131.": return "This Whop membership is linked to another Brightleaf account or product.";
            case "\u00c7ok fazla kod istendi. Bir saat sonra yeniden deneyin.": return "Too many code requests. Try again in an hour.";
            case "Telefon do\u011frulama iste\u011fi ge\u00e7ersiz.": return "Invalid device verification request.";
            case "Hesap olu\u015fturmay\u0131 biraz sonra tekrar deneyin.": return "Try creating your account again shortly.";
            case "Hesap eri\u015fim durumu ge\u00e7ersiz.": return "Invalid account access status.";
            case "\u00dcyelik giri\u015fi yaln\u0131zca Bluetooth Mesajla\u015fma i\u00e7indir.": return "This sign-in is for Bluetooth Chat only.";
            case "Profil resmi \u00e7ok b\u00fcy\u00fck veya ge\u00e7ersiz.": return "The profile photo is too large or invalid.";
            case "\u00c7ok fazla yanl\u0131\u015f deneme. Yeni kod isteyin.": return "Too many incorrect attempts. Request a new code.";
            case "Mesaj kimli\u011fi ba\u015fka i\u00e7erik i\u00e7in kullan\u0131ld\u0131.": return "This message identifier was used for different content.";
            case "Bu e-posta adresi zaten kay\u0131tl\u0131.": return "This email address is already registered.";
            case "Bu lisans ba\u015fka bir telefona ba\u011fl\u0131 veya eski \u00e7evrimd\u0131\u015f\u0131 hakk\u0131n s\u00fcresi hen\u00fcz dolmad\u0131.": return "This license is linked to another phone, or its previous offline pass is still valid.";
            case "Uygulama veya s\u00fcr\u00fcm tan\u0131nmad\u0131.": return "The app or its version was not recognized.";
            case "Kabul yan\u0131t\u0131 ge\u00e7ersiz.": return "Invalid acceptance response.";
            case "Whop lisans anahtar\u0131 do\u011frulanamad\u0131.": return "Could not verify the Whop license key.";
            case "Play lisans testi yap\u0131land\u0131r\u0131lmad\u0131.": return "Play license testing is not configured.";
            case "Parola 12\u2013256 karakter olmal\u0131.": return "Use a password of 12\u2013256 characters.";
            case "Bu Whop \u00fcyeli\u011fi etkin de\u011fil.": return "This Whop membership is inactive.";
            case "Ya\u015f beyan\u0131 ge\u00e7ersiz.": return "Invalid age declaration.";
            case "Bu e\u015fle\u015fmenin selam iste\u011fi zaten i\u015flendi.": return "This greeting has already been handled.";
            case "G\u00f6r\u00fcn\u00fcrl\u00fck se\u00e7imi ge\u00e7ersiz.": return "Invalid visibility option.";
            case "Play bu test sat\u0131n al\u0131m\u0131n\u0131 do\u011frulayamad\u0131.": return "Google Play could not verify this test purchase.";
            case "Canl\u0131 \u00e7ekim oturumunun s\u00fcresi ge\u00e7mi\u015f veya onay\u0131 ge\u00e7ersiz.": return "The live photo session expired or its confirmation is invalid.";
            case "Bu e\u015fle\u015fme i\u00e7in bir selam zaten bekliyor.": return "A greeting is already pending for this person.";
            case "Whop \u015fu anda do\u011frulanamad\u0131.": return "Whop verification is currently unavailable.";
            case "Bu hesap bulunamad\u0131.": return "Account not found.";
            case "Bu hesap internetten tan\u0131\u015fmaya a\u00e7\u0131k de\u011fil. Eski sohbetler salt okunur.": return "Online discovery is unavailable for this account. Previous conversations are read-only.";
            case "Bu ki\u015fiyle ileti\u015fim kapal\u0131.": return "Contact with this person is disabled.";
            case "Bu lisans i\u00e7in telefon do\u011frulamas\u0131 gerekiyor.": return "This license requires phone verification.";
            case "Do\u011frudan pilot bir Android Tan\u0131\u015fma cihaz\u0131na ba\u011flanmal\u0131.": return "Direct pilot discovery requires an Android Dating device.";
            case "Metin uzunlu\u011fu veya t\u00fcr\u00fc ge\u00e7ersiz.": return "Invalid text length or format.";
            case "Test hesab\u0131 bulunamad\u0131.": return "Pilot account not found.";
            case "Bu e-posta adresi veya kullan\u0131c\u0131 ad\u0131 zaten kullan\u0131l\u0131yor.": return "This email address or username is already in use.";
            case "Bu Whop \u00fcyeli\u011finin s\u00fcresi doldu.": return "This Whop membership has expired.";
            case "Hesap a\u00e7mak i\u00e7in 18 ya\u015f\u0131n\u0131z\u0131 doldurdu\u011funuzu onaylay\u0131n.": return "Confirm that you are at least 18 to create an account.";
            case "Bu lisans ba\u015fka bir telefona ba\u011fl\u0131. Cihaz de\u011fi\u015fikli\u011fi i\u00e7in y\u00f6neticiye ba\u015fvurun.": return "This license is linked to another phone. Contact the administrator to change devices.";
        }
        // This fallback runs only when no message matched. For example, an unknown message with
        // status 429 returns the rate-limit text, and an unlisted status such as 500 returns the
        // general message.
        switch (status) {
            case 400: return "Check the information you entered and try again.";
            case 401: return "Sign in again to continue.";
            case 403: return "Access to this feature is restricted for your account.";
            case 404: return "The requested item could not be found.";
            case 409: return "This request conflicts with the current account status. Refresh and try again.";
            case 426: return "Update the app to continue.";
            case 429: return "Too many requests. Please try again later.";
            default: return "The service could not complete this request. Please try again.";
        }
    }

    /**
     * Returns the parsed URI only if it has the exact lowercase scheme "https", a host, no user
     * info and no fragment, at most 2048 characters, a port that is absent or from 1 to 65535, and
     * a non-empty raw path. getPort returns -1 when no port is given, which passes. A host with no
     * slash after it has an empty path and is refused, while the same host followed by "/" passes.
     * Syntax errors end in the same error as failed checks.
     */
    public static URI parseHttpsUri(String value) {
        try {
            URI uri = new URI(value);
            if (value.length() <= 2048 && "https".equals(uri.getScheme()) && uri.getHost() != null
                    && uri.getRawUserInfo() == null && uri.getRawFragment() == null
                    && uri.getPort() != 0 && uri.getPort() <= 65535
                    && !uri.getRawPath().isEmpty()) return uri;
        } catch (URISyntaxException invalidInputCharacter) {
        }
        Errors.throwChecked(AppUpdater.localized(
                "Güncelleme için geçerli bir HTTPS adresi gerekli.",
                "Updates require a valid HTTPS address."));
        return null;
    }

    /**
     * The window is half-open, from start up to but not including start+duration, and a start of 0
     * or less counts as unset. With start 1000 and duration 500, instant 1499 is inside and 1500
     * is not. A duration of 0 or less never matches.
     */
    public static boolean isWithinWindow(long instant, long start, int duration) {
        return start > 0L && instant >= start && instant - start < duration;
    }

    /**
     * Only the upper bound is checked: a code of 45 or more throws DecodeException, while a
     * negative code reaches the array access directly.
     */
    public static char alphanumericChar(int code) throws DecodeException {
        if (code >= 45) {
            throw DecodeException.getInstance();
        }
        return alphanumericTable[code];
    }

}
