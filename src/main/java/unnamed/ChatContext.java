/*
 * Runs one chat relay test for this device: it joins with an invitation code, keeps the
 * credentials and deadline the server returns, accepts peer reports while the test lasts, and
 * sends a leave request when the test ends or the object is closed. The generation counter is
 * bumped by every join attempt and every endTest, so a slow join can tell it was overtaken and
 * throw its result away, while the joining flag blocks a second join from overlapping. Shared
 * fields are read and changed under the object's monitor. The join request itself runs outside the
 * lock, and leave and report requests go to the single-thread executor.
 */
package unnamed;

import android.content.Context;
import android.os.SystemClock;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public final class ChatContext {
    public final MailPayloadWriter apiClient;
    /**
     * At most one worker thread, which ends after 10 seconds idle; the queue holds 24 tasks and
     * DiscardPolicy silently drops any task submitted while it is full.
     */
    public final ThreadPoolExecutor executor;
    /**
     * Keys of the form role:hop:node for peers already reported in the current test, capped at 26
     * by onPeerReport and emptied by clearState.
     */
    public final HashSet reportedPeers;
    public String serverUrl;
    public String writeKey;
    public String invitationJson;
    public String probeId;
    public String nodeId;
    public String eventId;
    /**
     * Deadline on the SystemClock.elapsedRealtime scale, so wall-clock changes cannot stretch or
     * cut a test; zero when no test is held.
     */
    public long expiresAt;
    public boolean sourceEnabled;
    /**
     * Either 2 or 3; reported hops must be below it.
     */
    public int expectedHops;
    /**
     * Raised by each join attempt and by endTest; work holding an older value belongs to a test
     * that is gone.
     */
    public int generation;
    /**
     * True while a join request is in flight, so a concurrent joinTest fails instead of racing it.
     */
    public boolean joining;
    public boolean closed;

    public ChatContext(Context context) {
        // Empty strings mean no test; isTestActive uses an empty invitationJson as that test.
        this.serverUrl = "";
        this.eventId = "";
        this.nodeId = "";
        this.probeId = "";
        this.invitationJson = "";
        this.writeKey = "";
        this.expectedHops = 2;
        this.apiClient = new MailPayloadWriter(0, context.getApplicationContext());
        this.executor = new ThreadPoolExecutor(0, 1, 10L, TimeUnit.SECONDS, new ArrayBlockingQueue(24), new NamedThreadFactory(2), new ThreadPoolExecutor.DiscardPolicy());
        this.reportedPeers = new HashSet();
    }

    /**
     * Accepts only a String of exactly length lowercase hex digits: with length 16,
     * "0123456789abcdef" passes, while the uppercase form or a 15-digit string goes to
     * Errors.throwUnchecked.
     */
    public static String requireHexField(JSONObject json, String key, int length) {
        Object value = json.opt(key);
        if (value instanceof String && ((String) value).matches("[a-f0-9]{" + length + "}")) {
            return (String) value;
        }
        Errors.throwUnchecked("Invalid test credential");
        return null;
    }

    /**
     * A missing key gives the default of 2; a present value must be an Integer equal to 2 or 3, so
     * a string "3" or the number 4 is rejected through Errors.throwChecked.
     */
    public static int parseExpectedHops(JSONObject json) {
        if (!json.has("expected_hops")) {
            return 2;
        }
        Object value = json.opt("expected_hops");
        if (value instanceof Integer) {
            Integer hops = (Integer) value;
            if (hops.intValue() == 2 || hops.intValue() == 3) {
                return hops.intValue();
            }
        }
        Errors.throwChecked("Invalid test length");
        return 0;
    }

    /**
     * Expiry is lazy: the first call after the deadline wipes the state, so no caller sees a stale
     * test. joinTest and onPeerReport call this while already holding the same monitor, which Java
     * allows because it is reentrant.
     */
    public final synchronized boolean isTestActive() {
        if (!this.invitationJson.isEmpty() && SystemClock.elapsedRealtime() >= this.expiresAt) {
            clearState();
        }
        return !this.invitationJson.isEmpty();
    }

    /**
     * Not synchronized itself; every caller here already holds the monitor. It leaves generation,
     * joining, expectedHops and sourceEnabled untouched.
     */
    public final void clearState() {
        this.writeKey = "";
        this.invitationJson = "";
        this.probeId = "";
        this.nodeId = "";
        this.eventId = "";
        this.serverUrl = "";
        this.expiresAt = 0L;
        this.reportedPeers.clear();
    }

    public final synchronized void close() {
        if (this.closed) {
            return;
        }
        // The flag is set before endTest, so a joinTest that is still running cannot commit once
        // its generation check fails.
        this.closed = true;
        endTest();
    }

    public final void joinTest(String url, String code) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, SignatureException, JSONException {
        // A code such as " ab12cd34ef56 " becomes "AB12CD34EF56" and then passes the
        // twelve-hex-digit check.
        String joinCode = code.trim().toUpperCase(Locale.ROOT);
        if (url.isEmpty() || !joinCode.matches("[A-F0-9]{12}")) {
            Errors.throwChecked("Invalid test invitation");
            return;
        }
        int attempt;
        synchronized (this) {
            if (this.closed || this.joining || isTestActive()) {
                throw new IOException("Test already active");
            }
            // Leftovers from an expired test are dropped, and the bumped generation is the ticket
            // this attempt must still hold when it commits.
            clearState();
            attempt = this.generation + 1;
            this.generation = attempt;
            this.joining = true;
        }
        // Taken before the request, so the time the request takes counts against expires_in.
        long elapsedRealtime = SystemClock.elapsedRealtime();
        try {
            JSONObject response = this.apiClient.requestChat(url, "join", new JSONObject().put("join_code", joinCode).put("consent", true));
            if (!isMessengerProduct(response)) {
                throw new IOException("Unexpected test product");
            }
            String event = requireHexField(response, "event", 16);
            String node = requireHexField(response, "node", 16);
            String nonce = requireHexField(response, "nonce", 32);
            String probe = requireHexField(response, "probe", 32);
            String newWriteKey = requireHexField(response, "write_key", 64);
            int expiresIn = response.getInt("expires_in");
            int hops = parseExpectedHops(response);
            // expires_in must be from 1 to 600 seconds, and source must be a real Boolean rather
            // than a string or number.
            if (!(response.opt("source") instanceof Boolean) || expiresIn < 1 || expiresIn > 600) {
                throw new IOException("Invalid test invitation");
            }
            // Carries the identifiers peers check in onPeerReport; write_key is kept out of it.
            JSONObject invitation = new JSONObject().put("event", event).put("node", node).put("nonce", nonce).put("probe", probe).put("source", response.getBoolean("source"));
            invitation.put("app", "android_messenger");
            // expected_hops is only written for three hops because parseExpectedHops reads a
            // missing key as 2.
            if (hops == 3) {
                invitation.put("expected_hops", 3);
            }
            synchronized (this) {
                // A different generation means endTest or another join ran meanwhile, so this
                // result is not stored.
                if (attempt == this.generation) {
                    // With expiresIn 300 and a start at 1,000,000 ms, the deadline is 1,300,000
                    // ms; a response handled after that is treated as already expired.
                    long deadline = expiresIn * 1000L + elapsedRealtime;
                    if (SystemClock.elapsedRealtime() < deadline) {
                        this.serverUrl = url;
                        this.writeKey = newWriteKey;
                        this.eventId = event;
                        this.nodeId = node;
                        this.probeId = probe;
                        this.expectedHops = hops;
                        this.sourceEnabled = response.getBoolean("source");
                        this.invitationJson = invitation.toString();
                        this.expiresAt = deadline;
                        return;
                    }
                }
            }
            // The server has already accepted this node, so a leave is sent before the failure is
            // reported; sendLeave ignores its own errors.
            sendLeave(url, event, node, newWriteKey);
            throw new IOException("Test no longer active");
        } finally {
            // Only the attempt that still owns the generation clears the flag; if endTest ran, it
            // has already reset joining and a newer join may own it.
            synchronized (this) {
                if (attempt == this.generation) {
                    this.joining = false;
                }
            }
        }
    }

    /**
     * Copies the credentials before clearing them, bumps generation so a pending join or queued
     * report sees it is stale, and queues the leave.
     */
    public final void endTest() {
        synchronized (this) {
            String url = this.serverUrl;
            String event = this.eventId;
            String node = this.nodeId;
            String key = this.writeKey;
            this.generation++;
            this.joining = false;
            clearState();
            // An empty URL means no test was committed, so there is nothing to leave.
            if (!url.isEmpty()) {
                // Queued work for the old test is dropped so the leave is not stuck behind it or
                // discarded by a full queue.
                this.executor.getQueue().clear();
                this.executor.execute(new TaskRunnable(this, url, event, node, key));
            }
        }
    }

    public final boolean isMessengerProduct(JSONObject json) {
        return "android_messenger".equals(json.opt("app"));
    }

    /**
     * All checks and the enqueue happen under the monitor; any parse or validation exception,
     * including one from requireHexField, drops the report without notice.
     */
    public final void onPeerReport(String payload, int hop, String role, String receiptDigest) {
        synchronized (this) {
            if (isTestActive() && hop >= 0) {
                // hop must fall in the range 0 to expectedHops minus 1, and the payload is capped
                // at 512 characters before parsing.
                if (hop < this.expectedHops && payload != null && payload.length() <= 512) {
                    try {
                        JSONObject json = new JSONObject(payload);
                        int hops = this.expectedHops;
                        // Six fields, plus expected_hops for three-hop tests
                        int extraFields = 1;
                        if (hops != 3) {
                            extraFields = 0;
                        }
                        // The exact key count rejects extra fields: a three-hop payload needs
                        // seven keys, namely event, node, nonce, probe, source, app and
                        // expected_hops.
                        if (json.length() == extraFields + 6 && parseExpectedHops(json) == this.expectedHops && this.eventId.equals(requireHexField(json, "event", 16)) && this.probeId.equals(requireHexField(json, "probe", 32)) && (json.opt("source") instanceof Boolean) && isMessengerProduct(json)) {
                            // Hop reports skip this test. A receipt counts only when role is
                            // "source" exactly when this node is a source, and the peer's source
                            // flag is the opposite of ours.
                            if (receiptDigest == null || (this.sourceEnabled == "source".equals(role) && json.getBoolean("source") != this.sourceEnabled)) {
                                String peerNode = requireHexField(json, "node", 16);
                                String peerNonce = requireHexField(json, "nonce", 32);
                                // Reports about this node's own id are ignored, and reporting
                                // stops after 26 distinct peers.
                                if (!peerNode.equals(this.nodeId) && this.reportedPeers.size() < 26) {
                                    // add returns false for a key seen before, so each role, hop
                                    // and node is reported once per test.
                                    if (this.reportedPeers.add(role + ":" + hop + ":" + peerNode)) {
                                        String url = this.serverUrl;
                                        // The generation is passed on with the report so the task
                                        // can be tied to the test that produced it.
                                        int currentGeneration = this.generation;
                                        JSONObject report = new JSONObject().put("event", this.eventId).put("node", this.nodeId).put("probe", this.probeId).put("write_key", this.writeKey).put("peer", peerNode).put("peer_nonce", peerNonce).put("role", role);
                                        // Hop reports carry the hop number and receipts carry the
                                        // digest instead; a report never has both.
                                        if (receiptDigest == null) {
                                            report.put("hop", hop);
                                        } else {
                                            report.put("receipt_digest", receiptDigest);
                                        }
                                        this.executor.execute(new EventReport(this, currentGeneration, url, receiptDigest, report));
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Runs on the caller's thread without the monitor; every exception is swallowed.
     */
    public final void sendLeave(String url, String event, String node, String key) {
        try {
            this.apiClient.requestChat(url, "leave", new JSONObject().put("event", event).put("node", node).put("write_key", key));
        } catch (Exception e) {
        }
    }
}
