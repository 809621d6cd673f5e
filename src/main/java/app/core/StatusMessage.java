/*
 * Immutable pair of a numeric status code and its message text.
 */
package app.core;

public final class StatusMessage {
    public final int code;
    public final String message;

    public StatusMessage(int code, String str) {
        this.code = code;
        this.message = str;
    }
}
