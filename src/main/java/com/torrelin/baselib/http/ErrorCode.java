/*
 * Fixed enum of two problem kinds, each pairing a numeric code with an English detail string that
 * callers read through the getters.
 */
package com.torrelin.baselib.http;

/**
 * Bad-state kinds reported to the app server: code (comment_type) and detail text.
 */
public enum ErrorCode {
    ERROR_CODE_PLUGIN_NO_PREVIEW(1, "device connected but no preview"),
    ERROR_CODE_OTG_NOT_SUPPORT(2, "phone does not support OTG");

    /**
     * The code is stored explicitly rather than taken from ordinal(), so reordering the constants
     * keeps 1 and 2.
     */
    private final int code;
    private final String detail;

    ErrorCode(int code, String detail) {
        this.code = code;
        this.detail = detail;
    }

    public int getCode() {
        return code;
    }

    public String getDetail() {
        return detail;
    }
}
