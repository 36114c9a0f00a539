/*
 * Callback for the end of a preview: either a normal close or an error text.
 */
package com.torrelin.baselib.listeners;

public interface OnPreviewCloseListener {
    void onClosed();

    void onError(String errorInfo);
}
