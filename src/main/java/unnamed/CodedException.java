/*
 * Exception that carries a numeric code and a separate detail string alongside the standard
 * message.
 */
package unnamed;

public final class CodedException extends Exception {
    public final int code; public final String detail;

    public CodedException(int code, String message, String detail) {
        super(message); this.code=code; this.detail=detail;
    }

}
