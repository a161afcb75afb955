/*
 * Stand-in for the host platform's business exception: a cause, an error code and a message.
 */
package kd.bos.exception;

public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public KDException(Throwable cause, ErrorCode errorCode, String message) {
        super(errorCode.getCode() + ": " + message, cause);
    }
}
