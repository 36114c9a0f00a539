/*
 * Checked exception that carries only an integer error code, read back through getErrorCode, and
 * no message.
 */
package com.torrelin.baselib.exceptions;

/**
 * An error with a code; -10 is a network error.
 */
public class DefaultException extends Exception {
    private final int errorCode;

    public DefaultException(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
