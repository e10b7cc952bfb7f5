// Host platform stand-in: an error of the platform.
package kd.bos.exception;

public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public KDException(String message) {
        super(message);
    }

    public KDException(Throwable cause, ErrorCode code, Object... args) {
        super(code == null ? null : String.format(code.getMessage(), args), cause);
    }

    public KDException(ErrorCode code, Object... args) {
        this(null, code, args);
    }
}
