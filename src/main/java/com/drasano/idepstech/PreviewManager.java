/*
 * Routes each decoded YUV preview frame to the OpenGL view, and uses the same frame callback to
 * serve pending photo and recording requests. takePhoto only raises a flag. The next onPreviewData
 * call copies that frame into a bitmap on a background thread and saves it. startRecord prepares a
 * RecordManager, and later frames are passed to it until stopRecord or a low-storage check ends
 * the recording. setGlSurfaceView has to run first, because it supplies the context, the shutter
 * sound player and the pinch and tap handling that the other methods depend on; all state lives in
 * one shared instance.
 */
package com.drasano.idepstech;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.View;

import com.torrelin.baselib.SoundPoolPlayer;
import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.config.MoLinkWifiDeviceConfig;
import com.torrelin.baselib.exceptions.ColorFormatNotSupportException;
import com.torrelin.baselib.exceptions.ResolutionNotSupportException;
import com.torrelin.baselib.listeners.GlobalListener;
import com.torrelin.baselib.listeners.MagicTouchListener;
import com.torrelin.baselib.listeners.OnRecordingStateListener;
import com.torrelin.baselib.listeners.OnTakePhotoStateListener;
import com.torrelin.baselib.utils.DDLog;
import com.torrelin.baselib.utils.FormatUtil;
import com.drasano.ffmpeg.NativePlayer;
import com.drasano.idepstech.utils.FileManager;
import com.drasano.idepstech.utils.MediaStoreUtil;
import com.drasano.idepstech.utils.YuvTransformer;
import com.drasano.idepstech.wifi.recorders.RecordManager;
import com.drasano.opengl.JfGLSurfaceView;

import java.io.File;

public class PreviewManager {

    /**
     * Zoom factor, kept between 1.0 and 2.6 by scaleToBig and scaleToSmall and passed to the view
     * as a float.
     */
    private double scaleLevel = 1.0;
    /**
     * Angle used only by the no-argument rotate(), which steps it through 0, 90, 180 and 270.
     */
    private int rotateDegree = 0;

    /**
     * Marked volatile so that the double-checked getInstance never hands another thread a partly
     * built instance.
     */
    private static volatile PreviewManager instance;
    private Context context;
    /**
     * Last recording time read from RecordManager; onPreviewData checks storage only when this
     * value changes, not on every frame.
     */
    private int recordTime = 0;
    /**
     * Set by startRecord once the recorder has started, and cleared by stopRecord or
     * onRecordError; while true, each frame goes to the recorder.
     */
    private boolean isRecord = false;
    /**
     * Pending photo request: takePhoto sets it and the next frame clears it, so each request
     * captures exactly one frame.
     */
    private boolean isTakePhoto = false;
    /**
     * When true, onPreviewData returns right after drawing and skips both photo and record
     * handling.
     */
    private boolean isHandleData = false;
    /**
     * True from the moment a frame is taken until the save thread ends, whether the save succeeded
     * or threw.
     */
    private boolean isTakingPhoto = false;
    private RecordManager recordManager;
    private JfGLSurfaceView glSurfaceView;
    private SoundPoolPlayer soundPoolPlayer;
    private OnTakePhotoStateListener takePhotoStateListener;
    private OnPreviewListener previewListener;
    /**
     * Size the saved photo is scaled to when the frame size differs.
     */
    private int photoWidth;
    private int photoHeight;
    private View bgTakePhoto;

    private PreviewManager() {

    }

    /**
     * Lazily creates the single instance, and locks only while the instance is still null.
     */
    public static PreviewManager getInstance() {
        if (instance == null) {
            synchronized (PreviewManager.class) {
                if (instance == null) {
                    instance = new PreviewManager();
                    return instance;
                }
            }
        }
        return instance;
    }

    /**
     * The context, and with it the sound player, comes from this view. takePhoto and startRecord
     * use both, so this call must come before them. A pinch with a positive percent zooms in, and
     * zero or negative zooms out.
     */
    public void setGlSurfaceView(final JfGLSurfaceView glSurfaceView) {
        this.glSurfaceView = glSurfaceView;

        this.context = this.glSurfaceView.getContext();

        soundPoolPlayer = new SoundPoolPlayer(this.context);

        this.glSurfaceView.setOnTouchListener(new MagicTouchListener(new MagicTouchListener.OnEventListener() {
            @Override
            public void onTouchScale(int scalePercent) {
                DDLog.i("scalePercent:" + scalePercent);
                if (scalePercent > 0) {
                    scaleToBig(scalePercent);
                } else {
                    scaleToSmall(scalePercent);
                }
            }

            @Override
            public void onSingleClicked() {
                if (previewListener != null) {
                    previewListener.onSingleTouched();
                }
            }
        }));
    }

    public void setBgTakePhoto(View bgTakePhoto) {
        this.bgTakePhoto = bgTakePhoto;
    }

    /**
     * Called for each frame. It updates the stream size, draws the frame, then starts any pending
     * photo and feeds an active recording.
     */
    public void onPreviewData(final byte[] yuvY, final byte[] yuvU, final byte[] yuvV, final int width, final int height) {
        if (GlobalState.isWifiDeviceConnected
                && GlobalState.isMoLinkDevice) {

            // Entries in resolutions and fakeResolutions are paired by index as "W*H" strings. If
            // resolutions[1] is "1280*720" and the frame is 1280x720, the stream size becomes
            // fakeResolutions[1]. When nothing matches, the stream size stays as it was.
            if (null != MoLinkWifiDeviceConfig.get().fakeResolutions) {
                for (int i = 0; i < MoLinkWifiDeviceConfig.get().resolutions.size(); i++) {
                    // The asterisk is escaped because split takes a regular expression.
                    String[] ws = MoLinkWifiDeviceConfig.get().resolutions.get(i).split("\\*");
                    int w = Integer.valueOf(ws[0]);
                    int h = Integer.valueOf(ws[1]);

                    if (w == width && h == height) {
                        String[] fws = MoLinkWifiDeviceConfig.get().fakeResolutions.get(i).split("\\*");
                        int fw = Integer.valueOf(fws[0]);
                        int fh = Integer.valueOf(fws[1]);
                        MoLinkWifiDeviceConfig.get().streamWidth = fw;
                        MoLinkWifiDeviceConfig.get().streamHeight = fh;
                        break;
                    }
                }

            } else {
                MoLinkWifiDeviceConfig.get().streamWidth = width;
                MoLinkWifiDeviceConfig.get().streamHeight = height;
            }
        }

        GlobalListener.previewing();

        // Drawing comes before every early return, so each frame is shown even while data handling
        // is skipped or storage runs out.
        if (glSurfaceView != null) {

            glSurfaceView.setYUVData(width, height,
                    yuvY, yuvU, yuvV);
        }

        if (isHandleData) {
            return;
        }

        // The request flag is cleared on the frame thread before the worker starts, so frames
        // arriving during the save do not start a second capture.
        if (isTakePhoto) {
            isTakePhoto = false;
            isTakingPhoto = true;

            // Conversion, scaling and saving run off the frame thread, which keeps preview drawing
            // going. The worker reads the YUV arrays passed in this call.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean isTakePhotoSuccess = false;
                    try {
                        DDLog.w("开始拍照");

                        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                        // The three planes are merged into one I420 buffer, which the native
                        // converter needs to fill the ARGB bitmap.
                        byte[] i420Data = YuvTransformer.yuv420To(yuvY, yuvU, yuvV, width, height, GlobalState.YUV_FORMAT.YUV420);
                        long beginTime = System.currentTimeMillis();

                        NativePlayer.i420ToBitmap(i420Data, width, height, bitmap);
                        DDLog.w("拍照耗时：" + (System.currentTimeMillis() - beginTime));

                        // For example, a 1280x720 frame with a 1920x1080 photo size is stretched
                        // to 1920x1080 without filtering.
                        if (width != photoWidth || height != photoHeight) {
                            bitmap = Bitmap.createScaledBitmap(bitmap,
                                    photoWidth,
                                    photoHeight,
                                    false);
                        }

                        try {
                            Thread.sleep(100);
                        } catch (Exception e) {

                        }

                        // picturePath is shared through FileManager. On Android R and newer, the
                        // time is formatted again and the path rebuilt from the same fileName
                        // handed to MediaStore, so the two agree.
                        FileManager.picturePath = FileManager.getInstance().getMEDIA_PATH() + File.separator +
                                FormatUtil.formatCurTime() + ".jpg";
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            String fileName = FormatUtil.formatCurTime() + ".jpg";
                            FileManager.picturePath = FileManager.getInstance().getMEDIA_PATH() + File.separator +
                                    fileName;
                            // Success depends on the MediaStore save alone. If addPicture fails,
                            // the failure is only logged.
                            isTakePhotoSuccess = MediaStoreUtil.saveBitmapByMediaStore(bitmap, fileName);
                            try {
                                FileManager.getInstance().addPicture(FileManager.picturePath);
                            } catch (Exception e) {
                                DDLog.e("插入图库失败:" + e.getMessage());
                            }

                        } else {
                            isTakePhotoSuccess = FileManager.getInstance().saveBmp2Gallery(context, bitmap, FileManager.picturePath);
                        }
                        // The listener reported to is whichever one the most recent takePhoto
                        // stored.
                        takePhotoStateListener.onTakePhoto(isTakePhotoSuccess);
                    } catch (Exception e) {
                        takePhotoStateListener.onError(e.getMessage());
                    }
                    isTakingPhoto = false;
                }
            }).start();
        }

        if (isRecord) {
            if (recordManager != null) {
                if (recordManager.getRecordTime() != recordTime) {
                    if (!FileManager.getInstance().isMemoryEnoughToRecording(context)) {
                        // A low-storage result is ignored while the stored time is below 2.
                        // Otherwise, with recordTime 5 for example, recording stops, the error is
                        // reported and this frame is dropped.
                        if (recordTime < 2) {

                        } else {
                            stopRecord();
                            recordManager.recordError(this.context.getString(R.string.txt_full_memory));
                            return;
                        }
                    }
                    // The stored time advances only after the storage check passes.
                    recordTime = recordManager.getRecordTime();
                }
                recordManager.addYuvData(yuvY, yuvU, yuvV, width, height);
            }
        }
    }

    /**
     * Checks storage, sets a new video path and reuses any existing RecordManager. isRecord turns
     * on only if startRecord returns without throwing, so a failed start never leads to frames
     * being fed. ColorFormatNotSupportException is logged but gives the listener no callback.
     */
    public void startRecord(int type, int videoWidth, int videoHeight, final OnRecordingStateListener listener) {
        if (!FileManager.getInstance().isMemoryEnoughToRecording(context)) {
            listener.onError(context.getResources().getString(R.string.txt_full_memory));
            return;
        }

        try {
            DDLog.w("开始录像");
            recordTime = 0;
            FileManager.videoPath = FileManager.getInstance().getMEDIA_PATH() + File.separator +
                    FormatUtil.formatCurTime() + ".mp4";
            if (null == recordManager) {
                recordManager = new RecordManager();
            }
            recordManager.setType(type);
            recordManager.startRecord(FileManager.videoPath, videoWidth, videoHeight, listener);
            isRecord = true;
        } catch (Exception e) {
            DDLog.e("录像初始化失败:" + e.getMessage());
            if (e instanceof ResolutionNotSupportException) {
                listener.onError(context.getResources().getString(R.string.txt_your_phone_not_support));
            } else if (e instanceof ColorFormatNotSupportException) {

            } else {
                listener.onError(e.getMessage());
            }
        }
    }

    /**
     * A second call does nothing. The flag is cleared before endRecord, so frames that arrive
     * meanwhile are no longer added.
     */
    public void stopRecord() {
        if (isRecord && null != recordManager) {
            isRecord = false;
            recordManager.endRecord();
        }
    }

    /**
     * Adds the file at the last recorded videoPath to the gallery. The path is null if no
     * recording ever started.
     */
    public void onRecordEnd() {
        DDLog.e("file path:" + FileManager.videoPath);
        if (null != FileManager.videoPath) {
            FileManager.getInstance().saveVideoToGallery(context, FileManager.videoPath);
        }
    }

    /**
     * The photo size is stored before the pending check. A repeat call while a request is pending
     * therefore changes the target size, but gives no new onStart, sound or overlay. The overlay
     * view flashes for 100 ms.
     */
    public void takePhoto(int photoWidth, int photoHeight, OnTakePhotoStateListener takePhotoStateListener) {
        if (!FileManager.getInstance().isMemoryEnoughToRecording(context)) {
            takePhotoStateListener.onError(context.getResources().getString(R.string.txt_full_memory));
            return;
        }

        this.photoWidth = photoWidth;
        this.photoHeight = photoHeight;
        if (isTakePhoto) {
            return;
        }
        isTakePhoto = true;
        this.takePhotoStateListener = takePhotoStateListener;
        this.takePhotoStateListener.onStart();
        soundPoolPlayer.play();

        if (null != bgTakePhoto) {
            bgTakePhoto.setVisibility(View.VISIBLE);
            bgTakePhoto.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (null != bgTakePhoto) {
                        bgTakePhoto.setVisibility(View.GONE);
                    }
                }
            }, 100);
        }
    }

    /**
     * Reports whether a save thread is running, not whether a request is still waiting for a
     * frame.
     */
    public boolean isTakePhoto() {
        return isTakingPhoto;
    }

    public void rotate() {
        if (glSurfaceView != null) {
            // After 270 the angle wraps back to 0.
            rotateDegree = (rotateDegree < 270 ? rotateDegree + 90 : 0);
            glSurfaceView.setRotate(rotateDegree);
        }
    }

    /**
     * Sets the angle directly without updating rotateDegree, so the next rotate() continues from
     * the old stored angle.
     */
    public void rotate(short rotateDegree) {
        if (glSurfaceView != null) {
            glSurfaceView.setRotate(rotateDegree);
        }
    }

    /**
     * Returns 0 unless recording is on and a RecordManager exists.
     */
    public int getRecordTime() {
        if (isRecord && recordManager != null) {
            return recordManager.getRecordTime();
        }
        return 0;
    }

    /**
     * Only clears the flag; unlike stopRecord, it does not call endRecord.
     */
    public void onRecordError() {
        isRecord = false;
    }

    /**
     * Also requires that the RecordManager holds a recorder.
     */
    public boolean isRecord() {
        return (isRecord && recordManager != null && recordManager.getRecorder() != null);
    }

    /**
     * A null percent adds 0.40; otherwise percent/100 is added, so 30 adds 0.30. Starting at 2.4,
     * a null step reaches 2.8 and is capped at 2.6.
     */
    public void scaleToBig(Integer scalePercent) {
        if (glSurfaceView != null) {
            if (scalePercent == null) {
                scaleLevel += 0.40;
            } else {
                scaleLevel += scalePercent / 100.0;
            }
            if (scaleLevel >= 2.6) {
                scaleLevel = 2.6;
            }
            glSurfaceView.setScale((float) scaleLevel);
        }
    }

    /**
     * The touch listener passes zero or a negative percent, so it is added. For example, -25 from
     * 1.2 gives 0.95, which is raised to 1.0.
     */
    public void scaleToSmall(Integer scalePercent) {
        if (glSurfaceView != null) {
            if (scalePercent == null) {
                scaleLevel -= 0.40;
            } else {
                scaleLevel += scalePercent / 100.0;
            }
            if (scaleLevel <= 1.0) {
                scaleLevel = 1.0;
            }
            glSurfaceView.setScale((float) scaleLevel);
        }
    }

    public void onPause() {
        if (glSurfaceView != null) {
            glSurfaceView.pause();
        }
    }

    public void onResume() {
        if (glSurfaceView != null) {
            glSurfaceView.resume();
        }
    }

    public void clearView() {
        if (glSurfaceView != null) {
            glSurfaceView.setBlackBackground();
        }
    }

    /**
     * Releases the shutter sound. takePhoto after this would play through a released player.
     */
    public void onRelease() {
        if (soundPoolPlayer != null) {
            soundPoolPlayer.release();
        }
    }

    public void setPreviewListener(OnPreviewListener previewListener) {
        this.previewListener = previewListener;
    }

    /**
     * Receives single taps on the preview view, forwarded from the touch listener set in
     * setGlSurfaceView.
     */
    public interface OnPreviewListener {
        void onSingleTouched();
    }
}
