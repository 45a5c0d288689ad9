/*
 * Plays several roles picked by mode and constructor, and in each role the untyped fields source
 * and cache hold different types that the methods cast back. One role seals a byte record into an
 * AtomicFile with an AES-GCM key held in cache. Another sends JSON to a base URL in source, then
 * fetches, checks and pins the server RSA key into cache, seals a fixed frame to it and verifies
 * the signed receipt. A third turns a luminance image into a black-and-white BitMatrix and caches
 * it. Callers must only use the methods that match how the object was built, because every field
 * read is an unchecked cast.
 */
package unnamed;

import android.os.Bundle;
import android.util.AtomicFile;

import com.google.zxing.ResultMetadataType;
import com.google.zxing.common.BitMatrix;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Base64;
import java.util.EnumMap;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;
import org.quavoro.common.DeviceProof;

public final class SecureStore implements DataHolder {
    /**
     * HOST_PIN is compared case-insensitively with the hex SHA-256 of the fetched key bytes.
     * ALGORITHM is the RSA-OAEP transformation used to seal the request frame.
     */
    private static final String APP_PACKAGE = "android_messenger", ALGORITHM = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding", HOST_PIN = "043d067f37b640dcfe8b09a132e8b8428a9bbdc127cdbb63a313929699f6f33a";
    /**
     * MAX caps both the response bytes and the response text length. The fixed fields of the frame
     * take 35 bytes (5 + 1 + 8 + 1 + 2 + 2 + 16), so uuid and salt together must fill the other 48
     * bytes, or ByteBuffer.put overflows.
     */
    private static final int MAX = 8192, NONCE_LENGTH = 16, FRAME_LENGTH = 83;

    /**
     * Depending on the constructor this is an AtomicFile, a base URL string, an InviteCode, a
     * PacketCursor or any caller object.
     */
    public final Object source;
    /**
     * Holds the AES key, the pinned RSA key, the computed BitMatrix, an EnumMap, an ArrayDeque or
     * a public-key string, set lazily by the methods that use it.
     */
    public Object cache;

    public final int mode;

    @Override
    public String toString() {
        // Mode 0 renders the cached matrix as text and returns an empty string if binarization
        // throws. Mode 4 returns the source string.
        switch (mode) {
            case 0:
                String barcode;

                barcode = "";

                try {
                    barcode = toBitMatrix().toString();
                } catch (PreallocatedException e) {
                }

                return barcode;
            case 4:
                return (String) source;
            default:
                return super.toString();
        }
    }

    // IV ile AES-GCM şifreli metni dosyaya atomik olarak yazar.
    @Override
    public void setData(byte[] bytes) {
        SecretKey record;
        Cipher cipher;

        try {
            record = (SecretKey) cache;
            cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed, so the provider generates a fresh one for each write. It is written
            // in front of the ciphertext, and getData reads it back as the first 12 bytes.
            cipher.init(Cipher.ENCRYPT_MODE, record);

            var sealed = cipher.doFinal(bytes);

            var file = (AtomicFile) source;
            var output = file.startWrite();

            try {
                output.write(cipher.getIV());
                output.write(sealed);

                file.finishWrite(output);
            } catch (IOException error) {
                // failWrite drops the partial file, so the previous record stays readable after a
                // failed write.
                file.failWrite(output);

                throw error;
            }
        } catch (GeneralSecurityException | IOException error) {
            // The checked exception reaches the caller unchanged even though setData declares
            // none.
            throw sneakyThrow(error);
        }
    }

    // İsteği sunucuya gönderir; yanıt en fazla 8192 bayt olabilir.
    public String request(String path, String requestBody, StatusCheck isCurrent) throws IOException {
        HttpURLConnection connection;

        connection = null;

        try {
            // Checked before any connection is opened, so an attempt that is already stale costs
            // no network traffic.
            if (!isCurrent.getAsBoolean()) {
                throw new InterruptedIOException();
            }

            // path is appended verbatim to the base URL held in source.
            connection = (HttpURLConnection) new URL(
                    ((String) source).concat(path)).openConnection();

            connection.setConnectTimeout(3_500);
            connection.setReadTimeout(3_500);
            connection.setUseCaches(false);
            // Redirects are not followed, so a 3xx answer arrives as a non-200 code and fails
            // below.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Accept", "application/json");

            if (null != requestBody) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");

                var body = requestBody.getBytes(StandardCharsets.UTF_8);

                // A fixed length sends the body with a Content-Length header instead of buffering
                // it or using chunked transfer.
                connection.setFixedLengthStreamingMode(body.length);

                try (var output = connection.getOutputStream()) {
                    // Checked again after the connection exists and before the body goes out.
                    if (!isCurrent.getAsBoolean()) {
                        throw new InterruptedIOException();
                    }

                    output.write(body);
                }
            }

            var code = connection.getResponseCode();

            // An unknown length reports -1 and passes this test, so the read loop enforces MAX as
            // well.
            if (200 != code || connection.getContentLengthLong() > MAX) {
                throw new IOException();
            }

            String result;

            try (var input = connection.getInputStream();
                 var output = new ByteArrayOutputStream()) {
                var buffer = new byte[1024];
                int count;

                while (-1 != (count = input.read(buffer))) {
                    // For example, with 8000 bytes buffered and a 1024-byte read, 9024 > 8192 and
                    // the call throws. The stale check also stops a slow response partway through.
                    if (output.size() + count > MAX || !isCurrent.getAsBoolean()) {
                        throw new IOException();
                    }

                    output.write(buffer, 0, count);
                }

                result = output.toString("UTF-8");
            }

            return result;
        } finally {
            if (null != connection) {
                // Runs on every exit, including the interruption and size exceptions.
                connection.disconnect();
            }
        }
    }

    // SOS talebini sunucuya mühürlü gönderir ve imzalı alındı belgesini doğrular.
    public boolean verifyReceipt(SessionToken sessionToken, int accountType, StatusCheck isCurrent) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, SignatureException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException,
            JSONException {
        // A pinned key from an earlier successful call is reused, and only the first call fetches
        // it.
        var serverKey = (RSAPublicKey) cache;

        if (null == serverKey) {
            var encoded = request("/v1/control/key", null, isCurrent);
            var response = new JSONObject(encoded);
            var publishedKey = response.getString("key");

            // The length cap bounds the work done on the text before it is Base64-decoded.
            if (null == publishedKey || publishedKey.length() > 4_096) {
                throw new InvalidKeyException();
            }

            var keyBytes = Base64.getDecoder().decode(publishedKey);
            var parsedKey = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(keyBytes));

            // The key is accepted only if it is an RSA key of at least 2048 bits, its re-encoding
            // gives back exactly the received bytes, and re-encoding those bytes gives back
            // exactly the received text. Non-canonical DER or Base64 forms are therefore rejected.
            if (!(parsedKey instanceof RSAPublicKey rsaKey)
                    || rsaKey.getModulus().bitLength() < 2_048
                    || !Arrays.equals(parsedKey.getEncoded(), keyBytes)
                    || !Base64.getEncoder().encodeToString(keyBytes).equals(publishedKey)) {
                throw new InvalidKeyException();
            }

            var keyPin = CryptoConstants.toHex(MessageDigest.getInstance("SHA-256").digest(keyBytes));

            if (!keyPin.equalsIgnoreCase(HOST_PIN)) {
                throw new InvalidKeyException();
            }

            // The key is cached only after every check passes, so a rejected key is fetched again
            // on the next call.
            cache = serverKey = rsaKey;
        }

        // This runs after the key fetch, so an invalid type still triggers the first fetch before
        // the call throws.
        if (1 != accountType && 2 != accountType) {
            throw new IllegalArgumentException();
        }

        var challengeNonce = new byte[NONCE_LENGTH];

        CryptoConstants.secureRandom.nextBytes(challengeNonce);

        var frameBuffer = ByteBuffer.allocate(FRAME_LENGTH);

        // For type 2 the category and area bytes are zero, so only the uuid, timestamp, salt and
        // nonce carry data.
        frameBuffer.put("ESOS1".getBytes(StandardCharsets.US_ASCII))
                .put((byte) accountType)
                .put(sessionToken.uuid)
                .putLong(sessionToken.timestamp)
                .put((byte) (1 == accountType ? sessionToken.category.ordinal() : 0))
                .putShort(1 == accountType ? sessionToken.area.latitude : 0)
                .putShort(1 == accountType ? sessionToken.area.longitude : 0)
                .put(sessionToken.salt)
                .put(challengeNonce);

        var encryptor = Cipher.getInstance(ALGORITHM);

        encryptor.init(Cipher.ENCRYPT_MODE, serverKey, CryptoConstants.oaepSpec);

        String requestJson;
        String nonceHex;

        try {
            // The sealed bytes go out as URL-safe Base64 inside a JSON object with the version
            // field v set to 1.
            var cipherText = CryptoConstants.base64UrlEncoder.encodeToString(
                    encryptor.doFinal(frameBuffer.array()));

            requestJson = new JSONObject()
                    .put("v", 1)
                    .put("sealed", cipherText)
                    .toString();
            nonceHex = CryptoConstants.toHex(challengeNonce);
        } finally {
            // The plaintext frame is cleared in finally, so it is wiped even when encryption
            // throws.
            Arrays.fill(frameBuffer.array(), (byte) 0);
        }

        var responseText = request("/v1/sos/desk", requestJson, isCurrent);

        // A response that arrives for an attempt that has since gone stale is ignored rather than
        // verified.
        if (!isCurrent.getAsBoolean()) {
            return false;
        }

        var signingKey = serverKey;
        var nowSeconds = System.currentTimeMillis() / 1_000L;
        var expiresAt = sessionToken.expiresAt;

        // Yoklama açık dinleme penceresinde başlatılsa da yanıt gecikebilir. Süresi
        // biten kabul belgesi ileri bir saate imzalanmış olsa bile geçersizdir.
        if (null == responseText || responseText.length() > MAX
                || nowSeconds < sessionToken.timestamp - 5L
                || nowSeconds >= expiresAt) {
            return false;
        }

        var envelope = new JSONObject(responseText);

        // The envelope must contain exactly one key, and its value must be the string receipt.
        if (1 != envelope.length() || !(envelope.get("receipt") instanceof String receiptText)) {
            return false;
        }

        // The -1 limit keeps empty pieces, so "abc." gives two parts and then fails the {1,2048}
        // pattern instead of collapsing to a single part.
        var parts = receiptText.split("\\.", -1);
        byte[] receiptBytes, signature;

        if (2 != parts.length
                || !parts[0].matches("[A-Za-z0-9_-]{1,2048}")
                || !parts[1].matches("[A-Za-z0-9_-]{1,2048}")) {
            return false;
        }

        // The patterns admit only the URL-safe alphabet without padding, which is the form the URL
        // decoder expects.
        receiptBytes = Base64.getUrlDecoder().decode(parts[0]);
        signature = Base64.getUrlDecoder().decode(parts[1]);

        var verifier = Signature.getInstance("SHA256withRSA");

        // The receipt must be signed by the same pinned key that the frame was sealed to.
        verifier.initVerify(signingKey);
        verifier.update(receiptBytes);

        if (!verifier.verify(signature)) {
            return false;
        }

        var receipt = new JSONObject(new String(receiptBytes, StandardCharsets.UTF_8));
        var expiresValue = receipt.get("exp");

        // The receipt must have exactly six fields. It must echo this token's hex uuid and this
        // call's nonce, and its status must match the account type. Its exp must be an integral
        // JSON number equal to the token's expiry, so a fractional value or a string fails.
        return 6 == receipt.length()
                && Integer.valueOf(1).equals(receipt.get("v"))
                && "sos_desk_receipt".equals(receipt.get("kind"))
                && CryptoConstants.toHex(sessionToken.uuid).equals(receipt.get("id"))
                && nonceHex.equals(receipt.get("nonce"))
                && (1 == accountType ? "received" : "withdrawn").equals(receipt.get("status"))
                && (expiresValue instanceof Integer || expiresValue instanceof Long)
                && ((Number) expiresValue).longValue() == expiresAt;
    }

    // Parlaklık verisini siyah-beyaz matrise çevirir; sonuç önbelleğe alınır.
    public BitMatrix toBitMatrix() throws PreallocatedException {
        // cache holds the result per SecureStore, and binarizer.keyHash shares it with other
        // holders of the same InviteCode.
        var matrix = (BitMatrix) cache;

        if (null == matrix) {
            var binarizer = (InviteCode) source;

            matrix = (BitMatrix) binarizer.keyHash;

            if (null == matrix) {
                var luminanceSource = (CroppedYuvImage) binarizer.subscription;
                var width = luminanceSource.cropWidth;
                var height = luminanceSource.cropHeight;

                if (width < 40 || height < 40) {
                    // Küçük görüntülerde genel histogramdan tek bir siyah eşiği bulunur.
                    matrix = new BitMatrix(width, height);

                    // The row buffer is grown to at least one image width so that getRow can fill
                    // it.
                    if (((byte[]) binarizer.account).length < width) {
                        binarizer.account = new byte[width];
                    }

                    var buckets = (int[]) binarizer.key;

                    // Only the first 32 buckets are cleared, which matches 256 luminance levels
                    // shifted right by 3.
                    for (int i = 0; i < 32; i++) {
                        buckets[i] = 0;
                    }

                    // Samples the rows at 1/5, 2/5, 3/5 and 4/5 of the height, and only the middle
                    // three fifths of each row.
                    for (int i = 1; i < 5; i++) {
                        var row = luminanceSource.getRow(height * i / 5, (byte[]) binarizer.account);
                        var right = width * 4 / 5;

                        for (int x = width / 5; x < right; x++) {
                            // For example, a luminance of 200 lands in bucket 25, and 7 lands in
                            // bucket 0.
                            buckets[(row[x] & 0xff) >> 3]++;
                        }
                    }

                    var bucketCount = buckets.length;
                    var firstPeakSize = 0;
                    var maxBucketCount = 0;
                    var firstPeak = 0;

                    // The first peak is the tallest bucket. A later bucket replaces it only if it
                    // is strictly taller, so ties keep the darker one.
                    for (int x = 0; x < bucketCount; x++) {
                        var count = buckets[x];

                        if (count > firstPeakSize) {
                            firstPeak = x;
                            firstPeakSize = count;
                        }

                        if (count > maxBucketCount) {
                            maxBucketCount = count;
                        }
                    }

                    var secondPeak = 0;
                    var secondPeakScore = 0;

                    for (int x = 0; x < bucketCount; x++) {
                        var distance = x - firstPeak;
                        // Weighting by the squared distance from the first peak favours a second
                        // peak that is both tall and far away in brightness.
                        var score = buckets[x] * distance * distance;

                        if (score > secondPeakScore) {
                            secondPeak = x;
                            secondPeakScore = score;
                        }
                    }

                    // firstPeak büyük, secondPeak küçük tepe olacak şekilde sıralanır.
                    if (firstPeak <= secondPeak) {
                        var swap = firstPeak;

                        firstPeak = secondPeak;
                        secondPeak = swap;
                    }

                    // With 32 buckets, peaks two or fewer buckets apart count as one tone, and
                    // binarization fails.
                    if (firstPeak - secondPeak <= bucketCount / 16) {
                        throw PreallocatedException.getInstance();
                    }

                    var bestValley = firstPeak - 1;
                    var bestValleyScore = -1;

                    for (int x = firstPeak - 1; x > secondPeak; x--) {
                        var fromSecond = x - secondPeak;
                        // The score prefers low buckets that sit far from the dark peak and not
                        // too close to the light peak.
                        var score = (maxBucketCount - buckets[x]) * ((firstPeak - x) * (fromSecond * fromSecond));

                        if (score > bestValleyScore) {
                            bestValley = x;
                            bestValleyScore = score;
                        }
                    }

                    // The bucket index is scaled back to luminance. For example, valley 12 gives a
                    // black point of 96, so pixels 0 to 95 become set bits.
                    var blackPoint = bestValley << 3;
                    var luminances = luminanceSource.getCroppedData();

                    for (int y = 0; y < height; y++) {
                        var offset = y * width;

                        for (int x = 0; x < width; x++) {
                            if ((luminances[offset + x] & 0xff) < blackPoint) {
                                matrix.set(x, y);
                            }
                        }
                    }

                    binarizer.keyHash = matrix;
                } else {
                    // Büyük görüntülerde 8x8 bloklar için yerel eşikler hesaplanır.
                    var luminances = luminanceSource.getCroppedData();
                    // This is the number of 8-pixel blocks, rounded up. A width of 50 gives 6
                    // blocks.
                    var subWidth = width >> 3;

                    if ((width & 7) != 0) {
                        subWidth++;
                    }

                    var subHeight = height >> 3;

                    if ((height & 7) != 0) {
                        subHeight++;
                    }

                    // The last block is pulled back so it stays inside the image. With width 50,
                    // block 5 starts at 42 instead of 40 and overlaps its neighbour.
                    var maxYOffset = height - 8;
                    var maxXOffset = width - 8;
                    var blackPoints = new int[subHeight][subWidth];

                    for (int y = 0; y < subHeight; y++) {
                        var yOffset = y << 3;

                        if (yOffset > maxYOffset) {
                            yOffset = maxYOffset;
                        }

                        for (int x = 0; x < subWidth; x++) {
                            var xOffset = x << 3;

                            if (xOffset > maxXOffset) {
                                xOffset = maxXOffset;
                            }

                            var sum = 0;
                            var min = 255;
                            var max = 0;

                            for (int row = 0, offset = yOffset * width + xOffset; row < 8; row++, offset += width) {
                                for (int column = 0; column < 8; column++) {
                                    var pixel = luminances[offset + column] & 0xff;

                                    sum += pixel;

                                    if (pixel < min) {
                                        min = pixel;
                                    }

                                    if (pixel > max) {
                                        max = pixel;
                                    }
                                }

                                // Karşıtlık yeterliyse bloğun kalanı yalnız toplama eklenir.
                                if (max - min > 24) {
                                    for (row++, offset += width; row < 8; row++, offset += width) {
                                        for (int column = 0; column < 8; column++) {
                                            sum += luminances[offset + column] & 0xff;
                                        }
                                    }
                                }
                            }

                            // Shifting right by 6 divides by the 64 pixels in the block.
                            var average = sum >> 6;

                            if (max - min <= 24) {
                                // A flat block is taken as background, so its black point is half
                                // its minimum. If a neighbour average is higher than the minimum,
                                // that average is used instead.
                                average = min / 2;

                                if (y > 0 && x > 0) {
                                    var neighborAverage = (blackPoints[y][x - 1] * 2 + blackPoints[y - 1][x]
                                            + blackPoints[y - 1][x - 1]) / 4;

                                    if (min < neighborAverage) {
                                        average = neighborAverage;
                                    }
                                }
                            }

                            blackPoints[y][x] = average;
                        }
                    }

                    matrix = new BitMatrix(width, height);

                    for (int y = 0; y < subHeight; y++) {
                        var yOffset = y << 3;

                        if (yOffset > maxYOffset) {
                            yOffset = maxYOffset;
                        }

                        // The centre is clamped so that the 5x5 window of blocks stays inside the
                        // grid. Because height is at least 40, there are at least 5 block rows.
                        var top = y < 2 ? 2 : Math.min(y, subHeight - 3);

                        for (int x = 0; x < subWidth; x++) {
                            var xOffset = x << 3;

                            if (xOffset > maxXOffset) {
                                xOffset = maxXOffset;
                            }

                            var left = x < 2 ? 2 : Math.min(x, subWidth - 3);
                            var sum = 0;

                            for (int z = -2; z <= 2; z++) {
                                var blackRow = blackPoints[top + z];

                                sum += blackRow[left - 2] + blackRow[left - 1] + blackRow[left]
                                        + blackRow[left + 1] + blackRow[left + 2];
                            }

                            // The threshold is the mean of the 25 block black points around this
                            // block.
                            var threshold = sum / 25;

                            for (int row = 0, offset = yOffset * width + xOffset; row < 8; row++, offset += width) {
                                for (int column = 0; column < 8; column++) {
                                    // Pixels equal to the threshold also count as black here,
                                    // unlike the < test in the small-image path.
                                    if ((luminances[offset + column] & 0xff) <= threshold) {
                                        matrix.set(xOffset + column, yOffset + row);
                                    }
                                }
                            }
                        }
                    }

                    binarizer.keyHash = matrix;
                }
            }

            cache = matrix;
        }

        return matrix;
    }

    public SecureStore(int mode, String serverUrl) {
        this.mode = mode;

        switch (mode) {
            case 5:
                String hexPin;
                URI uri;

                // The normalized base URL becomes source, and request later appends paths to it.
                this.source = AppUpdater.normalizeServerUrl(serverUrl);

                uri = URI.create((String) source);

                var host = uri.getHost().toLowerCase(Locale.ROOT);

                // Hosts under these database-hosting domains are refused as servers.
                if (host.endsWith(".firebaseio.com") || host.equals("firebaseio.com")
                        || host.endsWith(".firebasedatabase.app") || host.equals("firebasedatabase.app")) {
                    throw new IllegalArgumentException();
                }

                // Only https URLs are accepted.
                if (!"https".equalsIgnoreCase(uri.getScheme())) {
                    throw new IllegalArgumentException();
                }

                // HOST_PIN, sunucu açık anahtarının SHA-256 özetidir.
                hexPin = HOST_PIN;

                // The pin must be exactly 64 hex characters, the length of a SHA-256 digest in
                // hex.
                if (!hexPin.matches("(?i)[0-9a-f]{64}")) {
                    throw new IllegalArgumentException();
                }

                break;
            default:
                System.currentTimeMillis();
                this.source = serverUrl;
                this.cache = null;
                break;
        }
    }

    public void putValue(ResultMetadataType key, Object value) {
        var values = (EnumMap<ResultMetadataType, Object>) cache;

        if (null == values) {
            // The map is created on the first put, so cache stays null until a value is stored.
            cache = values = new EnumMap<>(ResultMetadataType.class);
        }

        values.put(key, value);
    }

    @Override
    public byte[] getData() {
        var file = (AtomicFile) source;

        byte[] serialized;
        var readable = true;

        try {
            serialized = file.readFully();
        } catch (FileNotFoundException error) {
            // A missing file counts as no record and the method returns null rather than throwing.
            serialized = null;
            readable = false;
        } catch (IOException error) {
            throw sneakyThrow(error);
        }

        if (readable) {
            // A valid record needs a 12-byte IV plus a 16-byte tag. For example, a 27-byte file is
            // rejected before any decryption.
            if (serialized.length < 12 + 16) {
                CryptoException.throwChecked(AppUpdater.localized("Kayıt açılamadı",
                        "The saved data could not be opened"));

                return null;
            }

            try {
                var record = (SecretKey) cache;
                var nonce = Arrays.copyOfRange(serialized, 0, 12);
                var cipher = Cipher.getInstance("AES/GCM/NoPadding");

                // The 128-bit tag length has to match what encryption produced.
                cipher.init(Cipher.DECRYPT_MODE, record, new GCMParameterSpec(128, nonce));

                // If the key or data is wrong, tag verification fails and the error is rethrown
                // unchecked, so no partial plaintext is returned.
                return cipher.doFinal(serialized, 12, serialized.length - 12);
            } catch (GeneralSecurityException error) {
                throw sneakyThrow(error);
            }
        }

        return null;
    }

    public SecureStore(Object object, Serializable data, int mode) {
        this.mode = mode;

        this.source = object;
        this.cache = data;
    }

    public SecureStore(InviteCode inviteCode) {
        this.mode = 0;

        this.source = inviteCode;
    }

    /**
     * Mode 1 starts with a fresh cursor and an empty deque.
     */
    public SecureStore() {
        this.mode = 1;

        this.source = new PacketCursor();
        this.cache = new ArrayDeque<>();
    }

    // Meydan okumayı cihazın lisans anahtarıyla imzalatır.
    public JSONObject signChallenge(android.content.Context context, String packageName, String serverNonce) throws org.json.JSONException {
        var extras = new Bundle();

        extras.putString("app", APP_PACKAGE);
        extras.putString("purpose", packageName);
        extras.putString("challenge", serverNonce);
        // cache must hold the public key as a string, and the same value is sent to the provider
        // and echoed in the result.
        extras.putString("public_key", (String) cache);

        // source is passed as the provider argument, and the call asks it to sign the challenge.
        var result = DeviceProof.callLicenseProvider(context, (String) source, "sign", extras);

        // A null bundle or a bundle without a signature raises SecurityException instead of
        // returning a partial proof.
        if (null == result || !result.containsKey("signature")) {
            throw new SecurityException(AppUpdater.localized(
                    "Telefon lisans anahtarı kullanılamadı.",
                    "The phone's license key is unavailable."));
        }

        return new JSONObject()
                .put("public_key", (String) cache)
                .put("challenge", serverNonce)
                .put("signature", result.getString("signature"));
    }

    // Denetlenen istisnaları sarmadan olduğu gibi fırlatır.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable error) throws T {
        throw (T) error;
    }
}
