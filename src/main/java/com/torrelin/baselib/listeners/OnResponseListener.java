/*
 * Single-method generic callback that receives one value of type T.
 */
package com.torrelin.baselib.listeners;

public interface OnResponseListener<T> {
    void onResponse(T t);
}
