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
import org.robolectric.shadows.ShadowToast;
import com.drasano.idepstech.*;
import com.drasano.idepstech.utils.FileManager;
import com.drasano.idepstech.broadcast.UsbCameraReceiver;
import standin.*;

@RunWith(RobolectricTestRunner.class)
public class UsbRecordProbeTest {
    @Test
    public void record() throws Exception {
        Phone.install(); org.robolectric.shadows.ShadowLog.stream = System.out;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        FileManager.getInstance().init();
        CameraUsbActivity a = Robolectric.buildActivity(CameraUsbActivity.class).setup().get();
        UsbDevice d = UsbCameraPlug.attach(a, "Cam", null);
        UsbCameraPlug.answerPermission(a, d, true);
        for (int i = 0; i < 50 && UsbCameraReceiver.getInstance().getState() != UsbCameraReceiver.UsbState.STATE_PREVIEWING; i++) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle(); }
        a.findViewById(R.id.btn_record).performClick();
        Thread.sleep(500); shadowOf(Looper.getMainLooper()).idle();
        a.findViewById(R.id.btn_record).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("toast " + ShadowToast.getTextOfLatestToast());
        Thread.sleep(3200); shadowOf(Looper.getMainLooper()).idle();
        System.out.println("time " + ((android.widget.TextView) a.findViewById(R.id.tv_record_time)).getText());
        a.findViewById(R.id.btn_record).performClick();
        for (int i = 0; i < 50 && FileManager.getInstance().getVideoList().isEmpty(); i++) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle(); }
        System.out.println("vids " + FileManager.getInstance().getVideoList());
    }
}
