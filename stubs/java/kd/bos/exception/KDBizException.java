package kd.bos.exception;

/**
 * Stand-in for the platform: a business error whose message is shown to the user.
 */
public class KDBizException extends RuntimeException {

    public KDBizException(String message) {
        super(message);
    }

    /** The message is the error code's pattern filled with the arguments. */
    public KDBizException(ErrorCode errorCode, Object... args) {
        super(args.length == 0 ? errorCode.getMessage() : String.format(errorCode.getMessage(), args));
    }
}
