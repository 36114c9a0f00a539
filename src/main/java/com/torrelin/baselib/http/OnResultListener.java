/*
 * Generic callback pair that reports either a typed result or the exception that prevented it.
 */
package com.torrelin.baselib.http;

public interface OnResultListener<T> {
    void onSuccess(T result);

    void onFailed(Exception e);
}
