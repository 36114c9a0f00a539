// Host stand-in for a UVC camera plugged into the phone: the device shows in UsbManager (Robolectric's
// ShadowUsbManager), and the attach, permission-answer and detach broadcasts go out as the phone sends them.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.UVCCamera;

public class UsbCameraPlug {
    private static int nextAddress = 2;

    /** Plugs in a camera; formats is what its head reports (UVCCamera.formats form), null for the default. */
    public static UsbDevice attach(Context context, String productName, String formats) {
        UVCCamera.formats = formats != null ? formats : UVCCamera.DEFAULT_FORMATS;
        UsbDevice device = new UsbDevice.Builder(String.format("/dev/bus/usb/001/%03d", nextAddress++), 0x1d6b, 0x0102,
                UsbConstants.USB_CLASS_MISC, 2, 1, "Standin", productName, "1.00", new UsbConfiguration[0], "0001",
                false, false, false, false, true).build(new IUsbSerialReader.Default());
        shadowOf(usbManager(context)).addOrUpdateUsbDevice(device, false);
        send(context, new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        return device;
    }

    /** The user's answer in the phone's permission dialog: sends the PendingIntent the app gave. */
    public static void answerPermission(Context context, UsbDevice device, boolean grant) throws PendingIntent.CanceledException {
        shadowOf(usbManager(context)).addOrUpdateUsbDevice(device, grant);
        PendingIntent intent = PendingIntent.getBroadcast(context, 0,
                new Intent(USBMonitor.ACTION_USB_PERMISSION).setPackage(context.getPackageName()), PendingIntent.FLAG_NO_CREATE);
        intent.send(context, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, grant));
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void detach(Context context, UsbDevice device) {
        shadowOf(usbManager(context)).removeUsbDevice(device);
        send(context, new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    private static UsbManager usbManager(Context context) {
        return (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    private static void send(Context context, Intent intent) {
        context.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
