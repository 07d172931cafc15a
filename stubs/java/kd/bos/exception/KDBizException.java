// Stand-in for the host platform: business error shown to the user.
package kd.bos.exception;

public class KDBizException extends KDException {

    public KDBizException(String message) {
        super(message);
    }

    /**
     * The message is the error code's message formatted with the arguments (as is when none).
     */
    public KDBizException(Throwable cause, ErrorCode code, Object... args) {
        super(args == null || args.length == 0 ? code.getMessage() : String.format(code.getMessage(), args), cause);
    }
}
