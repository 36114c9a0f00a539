/*
 * Operations a camera screen drives on its preview source: preview start and stop, recording with
 * a state listener, photos, audio, rotation and resolution changes. The activity also forwards its
 * resume, pause and destroy events through it.
 */
package com.drasano.idepstech.interfaces;

import com.torrelin.baselib.listeners.OnPreviewCloseListener;
import com.torrelin.baselib.listeners.OnRecordingStateListener;
import com.torrelin.baselib.listeners.OnTakePhotoStateListener;

public interface ICameraController {
    void startPreview();

    void stopPreview(OnPreviewCloseListener listener);

    void saveVideoToGallery();

    void setSwitchCamera(boolean is);

    void startRecording(OnRecordingStateListener listener);

    void stopRecording();

    boolean isRecord();

    void onRecordError();

    void switchAudio(boolean open);

    int getRecordTime();

    void takePicture(OnTakePhotoStateListener listener);

    void rotateVideo();

    void onActivityResume();

    void onActivityPause();

    void onActivityDestroy();

    void switchResolution();

    boolean isPreviewing();

    void onSwitch();
}
