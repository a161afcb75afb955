/*
 * Stand-in for the host platform's error codes, the ones used here.
 */
package kd.bos.exception;

public class BosErrorCode {
    public static final ErrorCode mqException = new ErrorCode("bos.mqException");
}
