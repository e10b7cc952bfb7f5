// Host platform stand-in: an error of the platform.
package kd.bos.exception;

public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private ErrorCode errorCode;

    public KDException(String message) {
        super(message);
    }

    public KDException(Throwable cause, ErrorCode code, Object... args) {
        super(code == null ? null : String.format(code.getMessage(), args), cause);
        this.errorCode = code;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public KDException(ErrorCode code, Object... args) {
        this(null, code, args);
    }
}
