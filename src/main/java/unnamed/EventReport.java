/*
 * Sends one event through client.apiClient, but only if, under the client's lock, the generation
 * captured at creation still matches and a test is active. A null kind is sent as "observe"; any
 * other kind is sent as "receipt".
 */
package unnamed;

import org.json.JSONObject;

public final class EventReport implements Runnable {
    public final ChatContext client;
    public final int generation;
    public final String eventName;
    public final String kind;
    public final JSONObject payload;

    public EventReport(ChatContext client, int generation, String eventName, String kind, JSONObject payload) {
        this.client = client;
        this.generation = generation;
        this.eventName = eventName;
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final void run() {
        ChatContext client = this.client;
        int generation = this.generation;
        // The lock covers only the check; the send runs outside it.
        synchronized (client) {
            if (generation != client.generation || !client.isTestActive()) {
                return;
            }
        }

        // Any failure while sending is swallowed, and the event is dropped.
        try {
            client.apiClient.requestChat(
                    eventName,
                    kind == null ? "observe" : "receipt",
                    payload
            );
        } catch (Exception ignored) {
        }
    }
}
