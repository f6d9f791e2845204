package com.brivono.exception;

/**
 * An error answered by a server (or found by the app) with its code and message. getMessage()
 * gives the message, so a caller may toast either getErrorMsg() or getMessage().
 */
public class TdrException extends Exception {
    private final int errorCode;
    private final String errorMsg;

    public TdrException(int errorCode, String errorMsg) {
        super(errorMsg);
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    @Override
    public String getMessage() {
        return errorMsg;
    }
}
