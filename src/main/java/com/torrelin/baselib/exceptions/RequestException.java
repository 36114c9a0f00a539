/*
 * Checked exception holding two integers, the request code and the result code. Both are fixed at
 * construction and read back through the getters; no message is set.
 */
package com.torrelin.baselib.exceptions;

/**
 * A server answer that refused a request: the request code and the result code the server sent.
 */
public class RequestException extends Exception {
    private final int requestCode;
    private final int resultCode;

    public RequestException(int requestCode, int resultCode) {
        this.requestCode = requestCode;
        this.resultCode = resultCode;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public int getResultCode() {
        return resultCode;
    }
}
