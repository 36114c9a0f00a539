/*
 * Follows a USB camera from attach to preview and publishes its state to registered listeners.
 * USBMonitor callbacks update the state and hand a control block to one worker thread. The worker
 * opens the camera, picks the first supported size, previews into an offscreen surface and
 * forwards every frame; updateSize asks the same worker to switch sizes. The callbacks and
 * updateSize write shared fields inside lock and then notify, and the worker holds lock at all
 * times except while waiting. State changes are posted to the main thread, while frames reach
 * listeners directly on the thread the camera delivers them on.
 */
package com.drasano.idepstech.broadcast;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.torrelin.baselib.SPHelper;
import com.torrelin.baselib.config.UsbDeviceConfig;
import com.torrelin.baselib.listeners.GlobalListener;
import com.torrelin.baselib.utils.DDLog;
import com.drasano.idepstech.listeners.OnUsbCameraListener;
import com.serenegiant.usb.IFrameCallback;
import com.serenegiant.usb.Size;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.UVCCamera;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

public class UsbCameraReceiver implements OnUsbCameraListener {
    private static volatile UsbCameraReceiver instance = null;
    /**
     * The worker is created with the singleton and started in the constructor, so the first
     * getInstance call starts it.
     */
    private CameraThread cameraThread = new CameraThread();
    private USBMonitor usbMonitor;
    /**
     * Main-thread handler used for state posts and for the reopen timer.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Milliseconds allowed between an open or resize and the first frame before the worker is
     * woken to reopen the camera.
     */
    private final int TIMEOUT = 5000;
    private AtomicBoolean isRunning = new AtomicBoolean(false);
    /**
     * Set by updateSize; the worker applies the size only while a camera is open and a control
     * block is held.
     */
    private AtomicBoolean isUpdateSize = new AtomicBoolean(false);

    private Size updateSize;
    /**
     * Monitor shared by the worker and every caller that hands it work; ctrlBlock, updateSize and
     * all wake-ups go through it.
     */
    private Object lock = new Object();

    /**
     * Product name of the last attached device, used as the prefix in saveModel.
     */
    private String usbName;
    private Set<OnUsbCameraListener> callbacks = new CopyOnWriteArraySet<>();
    /**
     * Last reported state; onStateChanged replaces it only when the value differs.
     */
    private UsbState state = UsbState.STATE_NONE;


    public static UsbCameraReceiver getInstance() {
        if (instance == null) {
            synchronized (UsbCameraReceiver.class) {
                if (instance == null) {
                    instance = new UsbCameraReceiver();
                    return instance;
                }
            }
        }
        return instance;
    }

    private UsbCameraReceiver() {
        cameraThread.start();
    }

    /**
     * Both connected and previewing count; checkConnect in NetworkStateReceiver takes its
     * disconnect path while this returns true.
     */
    public boolean isConnect() {
        return state == UsbState.STATE_CONNECTED || state == UsbState.STATE_PREVIEWING;
    }

    /**
     * The callbacks drive the state: attach asks for permission, connect gives the worker a block
     * to open, detach takes the block away, and disconnect only updates the state.
     */
    public void initUsb(Context context) {
        usbMonitor = new USBMonitor(context, new USBMonitor.OnDeviceConnectListener() {
            @Override
            public void onAttach(UsbDevice device) {
                DDLog.e("USB ATTACH:" + device.toString());
                if (device != null) {
                    String productName = device.getProductName();
                    try {
                        if (productName != null) {
                            // Devices whose product name contains this fixed string are skipped,
                            // with no state change and no permission request.
                            if (productName.contains("Qualcomm")) {
                                return;
                            }
                        }
                    } catch (Exception e) {
                    }
                    onStateChanged(UsbState.STATE_ATTACHED);
                    DDLog.e("USB request permission");
                    try {
                        // The name is kept for saveModel; an exception from getProductName leaves
                        // the earlier name in place.
                        usbName = device.getProductName();
                    } catch (Exception e) {
                    }
                    usbMonitor.requestPermission(device);
                }
            }

            @Override
            public void onDettach(UsbDevice device) {
                onStateChanged(UsbState.STATE_DETACHED);
                // Blocks until the worker is idle, then clears the block and wakes the worker,
                // which destroys the open camera.
                synchronized (lock) {
                    cameraThread.setCtrlBlock(null);
                    lock.notify();
                }
            }

            @Override
            public void onConnect(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock, boolean createNew) {
                // CONNECTED is set before the worker opens the camera; PREVIEWING follows with the
                // first frame.
                onStateChanged(UsbState.STATE_CONNECTED);
                synchronized (lock) {
                    // A new block arriving while a camera is open makes the worker destroy that
                    // camera and open it again with this block.
                    cameraThread.setCtrlBlock(ctrlBlock);
                    lock.notify();
                }
            }

            @Override
            public void onDisconnect(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock) {
                // Only the state changes; the worker keeps its block until detach.
                onStateChanged(UsbState.STATE_DISCONNECT);
            }

            @Override
            public void onCancel(UsbDevice device) {

            }
        });
        usbMonitor.register();
    }

    /**
     * The worker ignores the size when no camera is open, when the block has been cleared, or when
     * the size equals the current one.
     */
    public void updateSize(Size size) {
        synchronized (lock) {
            this.updateSize = size;
            isUpdateSize.set(true);
            lock.notify();
        }
    }

    /**
     * Stores the device and its sizes as text; for example, name Cam with 640x480 and 1280x720
     * gives Cam {"640,480";"1280,720";}. Nothing is stored without a name or a list, and an
     * exception is only logged.
     */
    private void saveModel(List<Size> sizeList) {
        try {
            if (usbName != null && sizeList != null) {
                StringBuilder sizes = new StringBuilder();
                sizes.append(usbName + " {");
                for (Size size : sizeList) {
                    sizes.append("\"" + size.width + "," + size.height + "\";");
                }
                sizes.append("}");
                SPHelper.getInstance().setDeviceModel(sizes.toString());
            }
        } catch (Exception e) {
            DDLog.e("上传失败:" + e.getMessage());
        }
    }

    /**
     * Only a newly added callback receives the current state; adding the same callback again sends
     * nothing.
     */
    public void addUsbCallback(OnUsbCameraListener callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
            callback.onStateChanged(state);
        }
    }

    public void removeCallback(OnUsbCameraListener callback) {
        if (callbacks.contains(callback)) {
            callbacks.remove(callback);
        }
    }


    @Override
    public void onStateChanged(final UsbState state) {
        // A repeated state is dropped, so the first frame turns CONNECTED into PREVIEWING and
        // later frames post nothing.
        if (this.state == state) return;
        // The field is set at once on the calling thread, so isConnect reflects the change before
        // listeners run on the main thread.
        this.state = state;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (OnUsbCameraListener listener : callbacks) {
                    // The posted task reads the parameter, not the field, so each post delivers
                    // the state it was made for even after a newer one.
                    listener.onStateChanged(state);
                }
                if (state == UsbState.STATE_CONNECTED) GlobalListener.onUsbAttach();
            }
        });

    }

    @Override
    public void onFrameCallback(byte[] data, boolean isJpeg, int width, int height) {
        for (OnUsbCameraListener listener : callbacks) {
            listener.onFrameCallback(data, isJpeg, width, height);
        }
    }

    public UsbState getState() {
        return state;
    }

    /**
     * States reported through onStateChanged; only CONNECTED and PREVIEWING count for isConnect.
     */
    public enum UsbState {
        STATE_NONE,// 空
        STATE_ATTACHED,// 插入
        STATE_CONNECTED,// 连接
        STATE_PREVIEWING,// 预览中
        STATE_DISCONNECT,// 断开
        STATE_DETACHED,// 拔出
    }

    /**
     * The single worker that owns the UVCCamera; every open, resize and destroy happens here, at
     * most one per wake-up.
     */
    public class CameraThread extends Thread {
        private USBMonitor.UsbControlBlock ctrlBlock;

        /**
         * Called only inside lock in this class, and the worker reads the block inside the same
         * lock.
         */
        public void setCtrlBlock(USBMonitor.UsbControlBlock ctrlBlock) {
            this.ctrlBlock = ctrlBlock;
        }

        /**
         * The entry point for a thread.  Typically used to execute work.
         */
        @Override
        public void run() {
            // Lock is released only inside wait, so a sender's synchronized block can enter only
            // while the worker waits, and its notify reaches the worker.
            synchronized (lock) {
                isRunning.set(true);
                isUpdateSize.set(false);
                UVCCamera camera = null;
                // Offscreen surface the camera preview is rendered into
                SurfaceTexture surfaceTexture = new SurfaceTexture(199106);
                // Created once and reused for every open and every resize.
                Surface surface = new Surface(surfaceTexture);
                while (isRunning.get()) {
                    try {
                        lock.wait();
                        // The 200 ms pause happens while lock is still held, so a sender blocks
                        // for that long; an interrupt is only logged, and the checks below still
                        // run.
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    try {
                        // Nothing is open and there is nothing to open.
                        if (ctrlBlock == null && camera == null) continue;
                        // Resize path: needs an open camera, a held block and a pending request; a
                        // request equal to getCurSize() is dropped.
                        if (camera != null && ctrlBlock != null && isUpdateSize.get()) {
                            isUpdateSize.set(false);
                            if (updateSize != null) {
                                if (!updateSize.equal(UsbDeviceConfig.get().getCurSize())) {
                                    camera.stopPreview();
                                    DDLog.e("设置预览的surface ：" + surface);
                                    camera.setPreviewDisplay(surface);
                                    UsbDeviceConfig.get().setCurSize(updateSize);
                                    // The frame format and size are captured once, so every frame
                                    // of this preview reports the values it was started with.
                                    final boolean isJpeg = UsbDeviceConfig.get().getCurSize().type == 6;
                                    final int width = UsbDeviceConfig.get().getCurSize().width;
                                    final int height = UsbDeviceConfig.get().getCurSize().height;
                                    DDLog.e("设置预览的size:" + UsbDeviceConfig.get().getCurSize().toString());
                                    camera.setPreviewSize(UsbDeviceConfig.get().getCurSize().width, UsbDeviceConfig.get().getCurSize().height,
                                            UsbDeviceConfig.get().getCurSize().getStreamType());
                                    DDLog.e("更新设置预览的回调");
                                    // If no frame arrives at the new size within TIMEOUT, the
                                    // worker is woken with no request pending and destroys and
                                    // reopens the camera.
                                    handler.postDelayed(reConnectRunnable, TIMEOUT);
                                    camera.setFrameCallback(new IFrameCallback() {

                                        @Override
                                        public void onFrame(ByteBuffer byteBuffer) {
                                            byte[] frame = new byte[byteBuffer.capacity()];
                                            byteBuffer.get(frame);
                                            onFrameCallback(frame, isJpeg, width, height);
                                            onStateChanged(UsbState.STATE_PREVIEWING);
                                            handler.removeCallbacks(reConnectRunnable);
                                        }
                                    }, 4);
                                    DDLog.e("更新分辨率开始预览");
                                    camera.startPreview();
                                }
                            }
                            // Skips the destroy and open steps below, so a resize never reopens
                            // the camera.
                            continue;
                        } else if (camera != null) {
                            DDLog.e("销毁镜头");
                            camera.destroy();
                            camera = null;
                        }
                        // After a detach the block is null, so the camera stays closed until the
                        // next onConnect.
                        if (ctrlBlock == null) {
                            DDLog.e("ctrl block为空");
                            continue;
                        }
                        DDLog.e("开启镜头");
                        // A size asked for before this open is dropped: every open starts with the
                        // first supported size.
                        isUpdateSize.set(false);
                        camera = new UVCCamera();
                        // Armed before open, so an open that hangs or yields no frame is retried
                        // after TIMEOUT.
                        handler.postDelayed(reConnectRunnable, TIMEOUT);
                        camera.open(ctrlBlock);
                        DDLog.i("支持的分辨率:" + camera.getSupportedSize());
                        List<Size> sizes = camera.getSupportedSizeList();
                        // With no size list, the opened camera is left without preview; the
                        // pending reopen timer later wakes the worker, which destroys it and tries
                        // again.
                        if (sizes == null) {
                            DDLog.e("镜头的size为空");
                            continue;
                        }
                        saveModel(sizes);
                        DDLog.e("更新配置");
                        UsbDeviceConfig.get().setSupportSizes(sizes);
                        UsbDeviceConfig.get().setCurSize(UsbDeviceConfig.get().getFirstSize());
                        DDLog.e("设置预览的size:" + UsbDeviceConfig.get().getCurSize().toString());
                        camera.setPreviewSize(UsbDeviceConfig.get().getCurSize().width, UsbDeviceConfig.get().getCurSize().height,
                                UsbDeviceConfig.get().getCurSize().getStreamType());
                        DDLog.e("设置预览的surface ：" + surface);
                        camera.setPreviewDisplay(surface);
                        DDLog.e("设置预览的回调");
                        final boolean isJpeg = UsbDeviceConfig.get().getCurSize().type == 6;
                        final int width = UsbDeviceConfig.get().getCurSize().width;
                        final int height = UsbDeviceConfig.get().getCurSize().height;
                        camera.setFrameCallback(new IFrameCallback() {

                            @Override
                            public void onFrame(ByteBuffer byteBuffer) {
                                // Each frame is copied into a new array of the buffer's capacity
                                // before listeners get it, and each frame clears the reopen timer.
                                byte[] frame = new byte[byteBuffer.capacity()];
                                byteBuffer.get(frame);
                                onFrameCallback(frame, isJpeg, width, height);
                                onStateChanged(UsbState.STATE_PREVIEWING);
                                handler.removeCallbacks(reConnectRunnable);
                            }
                        }, 4);

                        DDLog.e("开始预览");
                        camera.startPreview();
                    } catch (Exception e) {
                        // Failures are only logged; the camera variable may remain set, and the
                        // next wake-up without a size request destroys it.
                        DDLog.e("打开镜头出错:" + e.getMessage());
                    }
                }
            }

        }

        /**
         * Runs on the main thread TIMEOUT after an open or resize unless a frame cancelled it. It
         * sets no flag, so the worker treats it like any other wake-up with a camera open.
         */
        private Runnable reConnectRunnable = new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    lock.notify();
                }
            }
        };
    }
}
