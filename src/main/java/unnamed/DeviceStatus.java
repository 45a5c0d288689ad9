/*
 * Message and response states, each carrying two display texts, label and englishLabel.
 */
package unnamed;

public enum DeviceStatus {
    RECEIVED("Bir cihaza ulaştı", "Reached a device"),
    SEEN("Gördüm", "Seen"),
    CALLING("112’yi arıyorum", "I'm calling 112");

    public final String label;
    public final String englishLabel;

    /**
     * The second constructor argument is stored as englishLabel.
     */
    DeviceStatus(String label, String englishLabel) {
        this.label = label;
        this.englishLabel = englishLabel;
    }
}
