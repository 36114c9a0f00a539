/*
 * Keeps the process-wide list of camera preview sizes and the size currently chosen.
 * setSupportSizes stores the given list and changes it in place: it sorts by width then height,
 * drops YUV entries when any MJPEG entry exists, removes neighbouring duplicates, then logs the
 * result. getFirstSize picks a default from that cleaned list and records it as the current size.
 * setCurSize can later replace that choice.
 */
package com.torrelin.baselib.config;

import com.torrelin.baselib.utils.DDLog;
import com.serenegiant.usb.Size;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * UsbDeviceConfig
 */
public class UsbDeviceConfig {

    private volatile static UsbDeviceConfig instance;
    private List<Size> supportSizes;
    private Size curSize;

    private UsbDeviceConfig() {
    }

    public static UsbDeviceConfig get() {
        if (instance == null) {
            synchronized (UsbDeviceConfig.class) {
                if (instance == null) {
                    instance = new UsbDeviceConfig();
                    return instance;
                }
            }
        }
        return instance;
    }

    public void setSupportSizes(List<Size> supportSizes) {
        this.supportSizes = supportSizes;
        // The order matters: removeRepeat only compares each entry with the one before it, so
        // duplicates must already be adjacent. The caller's list is modified directly, so it must
        // support removal through its iterator.
        sort(this.supportSizes);
        removeYuvIfHasMjpeg(this.supportSizes);
        removeRepeat(this.supportSizes);
        print();
    }

    /**
     * @return 第一个宽度在640到1280之间的Size，没有则返回第一个Size，列表为空时返回null
     */
    public Size getFirstSize() {
        // Example: for sorted widths 320, 640, 1920 the loop picks 640. For 320 and 1920 none lies
        // in range, so the smallest, index 0, is used.
        Size size = null;
        if (supportSizes != null && supportSizes.size() > 0) {
            for (Size ss : supportSizes) {
                if (640 <= ss.width && ss.width <= 1280) {
                    size = ss;
                    break;
                }
            }
            if (size == null) {
                size = supportSizes.get(0);
            }
            curSize = size;
            return size;
        }
        return null;
    }

    public Size getCurSize() {
        return curSize;
    }

    public void setCurSize(Size curSize) {
        this.curSize = curSize;
    }

    /**
     * @return 支持的分辨率列表
     */
    public List<Size> getSupportSizes() {
        return supportSizes;
    }

    private void sort(List<Size> list) {
        //sort by resolution width, then height, so equal sizes stand together
        Collections.sort(list, new Comparator<Size>() {
            @Override
            public int compare(Size o1, Size o2) {
                return o1.width != o2.width ? Integer.compare(o1.width, o2.width) : Integer.compare(o1.height, o2.height);
            }
        });
    }

    private void removeRepeat(List<Size> list) {
        // Starts at 0x0, so only a zero-sized first entry could be dropped. Type is not compared,
        // so two sizes that differ only in format count as duplicates and the later one goes.
        int w = 0, h = 0;
        Iterator<Size> iterator = list.iterator();
        while (iterator.hasNext()) {
            Size size = iterator.next();
            if (w == size.width && h == size.height) {
                //相同移除
                iterator.remove();
            }
            // Updated even after a removal, which changes nothing because the removed entry equals
            // the previous one.
            w = size.width;
            h = size.height;
        }
    }

    private void removeYuvIfHasMjpeg(List<Size> list) {
        boolean hasMjpeg = false;
        Iterator<Size> iterator1 = list.iterator();
        while (iterator1.hasNext()) {
            // 6: MJPEG
            if (iterator1.next().type == 6) {
                hasMjpeg = true;
                break;
            }
        }

        // Without any MJPEG entry the YUV sizes are kept, so this step alone never empties the
        // list.
        if (hasMjpeg) {
            Iterator<Size> iterator2 = list.iterator();
            while (iterator2.hasNext()) {
                // 4: YUV
                if (iterator2.next().type == 4) {
                    iterator2.remove();
                }
            }
        }
    }

    public void print() {
        // Needs setSupportSizes to have run first, since supportSizes is null until then.
        for (int i = 0; i < supportSizes.size(); i++) {
            DDLog.i("Size:" + supportSizes.get(i).width + "x" + supportSizes.get(i).height);
        }
        DDLog.w("==============================");
    }
}
