/* Stand-in for the absent platform: the platform's unchecked exception carrying an error code. */
package kd.bos.exception;

public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final ErrorCode errorCode;

    public KDException(ErrorCode errorCode, Throwable cause) {
        super(errorCode == null ? null : errorCode.getMessage(), cause);
        this.errorCode = errorCode;
    }

    public KDException(ErrorCode errorCode) { this(errorCode, null); }

    public ErrorCode getErrorCode() { return errorCode; }
}
