/*
 * Static hub shared by the whole process. One preview-listener slot is fed by previewStart,
 * previewing and previewStop, and a list of USB listeners is fanned out by onUsbAttach and
 * onUsbDetach. isPreviewing is the shared state: start and stop clear it, and the first previewing
 * call after either one sets it and fires onPreviewing once.
 */
package com.torrelin.baselib.listeners;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * App-wide events: the Wi-Fi preview state and USB attach/detach.
 */
public class GlobalListener {
    public static volatile boolean isPreviewing;
    /**
     * Single slot: setting a new listener replaces the old one, and null silences all preview
     * events.
     */
    private static volatile OnPreviewListener previewListener;
    /**
     * Copy-on-write, so a listener may add or remove listeners during a callback; each loop
     * iterates over the snapshot taken when it began. Adding the same listener twice makes it run
     * twice.
     */
    private static final List<OnUsbAttachListener> usbAttachListeners = new CopyOnWriteArrayList<>();

    public static void setPreviewListener(OnPreviewListener listener) {
        previewListener = listener;
    }

    public static void previewStart() {
        // Cleared here so the next frame counts as the first and fires onPreviewing again.
        isPreviewing = false;
        if (previewListener != null) {
            previewListener.onStartRequestPreview();
        }
    }

    /**
     * Called on every frame; only the first frame after a start is told to the listener.
     */
    public static void previewing() {
        if (!isPreviewing) {
            isPreviewing = true;
            if (previewListener != null) {
                previewListener.onPreviewing();
            }
        }
    }

    public static void previewStop() {
        isPreviewing = false;
        if (previewListener != null) {
            previewListener.onStopPreview();
        }
    }

    public static void addUsbAttachListener(OnUsbAttachListener listener) {
        usbAttachListeners.add(listener);
    }

    public static void removeUsbAttachListener(OnUsbAttachListener listener) {
        usbAttachListeners.remove(listener);
    }

    public static void onUsbAttach() {
        for (OnUsbAttachListener listener : usbAttachListeners) {
            listener.onUsbAttached();
        }
    }

    public static void onUsbDetach() {
        for (OnUsbAttachListener listener : usbAttachListeners) {
            listener.onUsbDetached();
        }
    }

    public interface OnUsbAttachListener {
        void onUsbAttached();

        void onUsbDetached();
    }

    public interface OnPreviewListener {
        void onStartRequestPreview();

        void onPreviewing();

        void onStopPreview();
    }
}
