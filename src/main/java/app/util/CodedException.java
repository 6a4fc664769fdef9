/*
 * An Exception that carries an integer code besides its message.
 */
package app.util;

public class CodedException extends Exception {
    private int code = 0;

    public CodedException(String detailMessage, int code) {
        super(detailMessage);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
