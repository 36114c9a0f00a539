// Stand-in for the UVCCamera library's USBMonitor (libuvccamera, not served by any registry):
// follows USB devices through Android's UsbManager and opens a device once its permission is granted.
package com.serenegiant.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.HashMap;
import java.util.Map;

public class USBMonitor {
    public static final String ACTION_USB_PERMISSION = "com.serenegiant.USB_PERMISSION";
    private final Context context;
    private final UsbManager usbManager;
    private final OnDeviceConnectListener listener;
    private final Handler handler;
    private final Map<UsbDevice, UsbControlBlock> blocks = new HashMap<>();
    private PendingIntent permissionIntent;

    public USBMonitor(Context context, OnDeviceConnectListener listener) {
        this.context = context;
        this.listener = listener;
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HandlerThread thread = new HandlerThread("USBMonitor");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    /** Listens on its own thread and reports the devices already attached. */
    public void register() {
        permissionIntent = PendingIntent.getBroadcast(context, 0,
                new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName()), 0);
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // Nothing in this stub unregisters this receiver or quits the handler thread, unlike the
        // library's USBMonitor, whose unregister() and destroy() do so.
        context.registerReceiver(receiver, filter, null, handler);
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Every attached device is reported here, with no device filter; the library's
                // USBMonitor reports only devices that match the filters given to setDeviceFilter.
                for (UsbDevice device : usbManager.getDeviceList().values()) {
                    listener.onAttach(device);
                }
            }
        });
    }

    public void requestPermission(UsbDevice device) {
        if (usbManager.hasPermission(device)) {
            connect(device);
        } else {
            usbManager.requestPermission(device, permissionIntent);
        }
    }

    private void connect(UsbDevice device) {
        if (blocks.containsKey(device)) return;
        UsbControlBlock block = new UsbControlBlock(usbManager.openDevice(device));
        blocks.put(device, block);
        listener.onConnect(device, block, true);
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    connect(device);
                } else {
                    listener.onCancel(device);
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                listener.onAttach(device);
            } else {
                UsbControlBlock block = blocks.remove(device);
                if (block != null) {
                    block.close();
                    listener.onDisconnect(device, block);
                }
                listener.onDettach(device);
            }
        }
    };

    public interface OnDeviceConnectListener {
        void onAttach(UsbDevice device);

        void onDettach(UsbDevice device);

        void onConnect(UsbDevice device, UsbControlBlock ctrlBlock, boolean createNew);

        void onDisconnect(UsbDevice device, UsbControlBlock ctrlBlock);

        void onCancel(UsbDevice device);
    }

    /** An opened device; closed when the device goes away, after which no frame is delivered. */
    public static class UsbControlBlock {
        /**
         * Only the connection is kept here; the library's control block also gives the device's
         * file descriptor and its vendor and product ids.
         */
        UsbDeviceConnection connection;

        UsbControlBlock(UsbDeviceConnection connection) {
            this.connection = connection;
        }

        synchronized void close() {
            connection.close();
            connection = null;
        }
    }
}
