package zzmedia;

import static org.robolectric.Shadows.shadowOf;
import android.Manifest;
import android.hardware.usb.UsbDevice;
import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import com.drasano.idepstech.*;
import com.drasano.idepstech.utils.FileManager;
import com.drasano.idepstech.broadcast.UsbCameraReceiver;
import standin.*;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UsbPhotoProbeTest {
    @Test
    public void photo() throws Exception {
        Phone.install(); org.robolectric.shadows.ShadowLog.stream = System.out;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        FileManager.getInstance().init();
        CameraUsbActivity a = Robolectric.buildActivity(CameraUsbActivity.class).setup().get();
        UsbDevice d = UsbCameraPlug.attach(a, "Cam", null);
        UsbCameraPlug.answerPermission(a, d, true);
        for (int i = 0; i < 50 && UsbCameraReceiver.getInstance().getState() != UsbCameraReceiver.UsbState.STATE_PREVIEWING; i++) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle(); }
        System.out.println("state " + UsbCameraReceiver.getInstance().getState() + " size " + com.torrelin.baselib.config.UsbDeviceConfig.get().getCurSize().width);
        a.findViewById(R.id.btn_take_picture).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 50 && FileManager.getInstance().getPictureList().isEmpty(); i++) { Thread.sleep(100); }
        System.out.println("pics " + FileManager.getInstance().getPictureList());
        java.io.File f = new java.io.File(FileManager.getInstance().getPictureList().get(0).getFilePath());
        System.out.println("len " + f.length());
        android.graphics.BitmapFactory.Options o = new android.graphics.BitmapFactory.Options(); o.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeFile(f.getPath(), o);
        System.out.println("dims " + o.outWidth + "x" + o.outHeight + " " + o.outMimeType);
    }
}
