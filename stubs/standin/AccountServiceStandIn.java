/*
 * Stand-in for the account service at BuildConfig.SERVER_URL (sign-in, lease, licence, relay
 * diagnostics, update manifest, SOS desk), which is a licence server outside this app. Like a
 * licence server that grants nothing, it refuses every request: each HTTPS request to the service's
 * host is answered with HTTP 403 and an empty body, so the app shows its own refusal text. Any other
 * host is unreachable, as on a phone with no network. The host installs it with install().
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.security.cert.Certificate;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;

public final class AccountServiceStandIn extends URLStreamHandler {
    /** Every request that reached the stand-in, as "METHOD path", in order. */
    public static final List<String> REQUESTS = new CopyOnWriteArrayList<>();
    private static boolean installed;

    /** Installs the stand-in for https URLs once per process. */
    public static synchronized void install() {
        if (installed) return;
        try {
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new AccountServiceStandIn() : null);
        } catch (Error alreadySet) {
            // another class loader of this process installed it first
        }
        installed = true;
    }

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        if (!url.getHost().equals(new URL(org.quavoro.common.BuildConfig.SERVER_URL).getHost())) {
            throw new UnknownHostException(url.getHost());
        }
        return new Refusal(url);
    }

    private static final class Refusal extends HttpsURLConnection {
        private final ByteArrayOutputStream body = new ByteArrayOutputStream();

        Refusal(URL url) {
            super(url);
        }

        @Override public void connect() {
            if (!connected) {
                REQUESTS.add(getRequestMethod() + " " + url.getPath());
                connected = true;
            }
        }

        @Override public OutputStream getOutputStream() { return body; }
        @Override public int getResponseCode() { connect(); return HTTP_FORBIDDEN; }
        @Override public InputStream getInputStream() throws IOException { connect(); throw new IOException("HTTP 403"); }
        @Override public InputStream getErrorStream() { return new ByteArrayInputStream(new byte[0]); }
        @Override public void disconnect() { }
        @Override public boolean usingProxy() { return false; }
        @Override public String getCipherSuite() { return null; }
        @Override public Certificate[] getLocalCertificates() { return null; }
        @Override public Certificate[] getServerCertificates() { return null; }
    }
}
