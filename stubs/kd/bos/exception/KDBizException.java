/*
 * Stand-in for the platform's business exception: unchecked, with the ErrorCode's message.
 */
package kd.bos.exception;

public class KDBizException extends RuntimeException {
    public KDBizException(Throwable cause, ErrorCode errorCode) {
        super(errorCode.getMessage(), cause);
    }
}
