/*
 * Checks the rules behind capture, the gallery lists, the photo viewer and the video player,
 * without any activity. Every test starts from MediaFixtures.setUp and writes its files at fixed
 * times offset from T. The tests cover FileManager's scans and additions, BaseFile's derived
 * values, RecordManager's size search, the YUV layouts, the zoom and rotate limits on
 * PreviewManager, both mp4 recorders and MediaStoreUtil's gallery entries.
 */
package com.drasano.idepstech;

import static com.drasano.idepstech.MediaFixtures.jpeg;
import static com.drasano.idepstech.MediaFixtures.media;
import static com.drasano.idepstech.MediaFixtures.mp4;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import com.drasano.idepstech.bean.BaseFile;
import com.drasano.idepstech.utils.FileManager;
import com.drasano.idepstech.utils.MediaStoreUtil;
import com.drasano.idepstech.utils.YuvTransformer;
import com.drasano.idepstech.wifi.recorders.IRecorder;
import com.drasano.idepstech.wifi.recorders.RecordManager;
import com.drasano.idepstech.wifi.recorders.YuvFormatUtil;
import com.drasano.idepstech.wifi.recorders.YuvToMp4Muxer;
import com.drasano.idepstech.wifi.recorders.YuvToMp4Muxer1;
import com.drasano.opengl.JfGLSurfaceView;
import com.serenegiant.usb.Size;
import com.torrelin.baselib.config.GlobalState.YUV_FORMAT;
import com.torrelin.baselib.config.UsbDeviceConfig;
import com.torrelin.baselib.config.WifiDeviceConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.Inflater;

/** The rules that capture, the gallery lists, the photo viewer and the video player rest on. */
@RunWith(RobolectricTestRunner.class)
public class MediaRulesTest {
    /**
     * A fixed epoch-millisecond base; file times differ by small offsets so their order is
     * certain.
     */
    private static final long T = 1_700_000_000_000L;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        MediaFixtures.setUp();
    }

    private static List<String> names(List<BaseFile> files) {
        List<String> names = new ArrayList<>();
        for (BaseFile f : files) names.add(f.getFileName());
        return names;
    }

    /**
     * Bytes that nothing can read as a video, for checking how unreadable files are handled.
     */
    private static File junk(String name) throws Exception {
        File file = new File(FileManager.getInstance().getMEDIA_PATH(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("not a video".getBytes());
        }
        return media(name, T);
    }

    @Test
    public void fileManagerScansSortsAndAdds() throws Exception {
        FileManager fm = FileManager.getInstance();
        jpeg("old.jpg", T, 8, 8, 0);
        jpeg("a.b.JPG", T + 2000, 8, 8, 0);
        jpeg("mid.jpg", T + 1000, 8, 8, 0);
        jpeg("pic.png", T + 3000, 8, 8, 0);
        // Only ".jpg" files count, in any case, sorted newest first; the name drops only the last
        // extension, so "a.b.JPG" lists as "a.b" and "pic.png" is skipped.
        fm.scanPictures();
        assertEquals(Arrays.asList("a.b", "mid", "old"), names(fm.getPictureList()));
        // addPicture ignores null, a missing file and a non-jpg, and puts a valid file at the
        // front whatever its time: "oldest" ends up first.
        fm.addPicture(null);
        fm.addPicture(fm.getMEDIA_PATH() + "/missing.jpg");
        fm.addPicture(fm.getMEDIA_PATH() + "/pic.png");
        fm.addPicture(jpeg("oldest.jpg", T - 5000, 8, 8, 0).getPath());
        assertEquals(Arrays.asList("oldest", "a.b", "mid", "old"), names(fm.getPictureList()));

        mp4("short.mp4", T, 320, 240, 25);
        mp4("long.mp4", T + 1000, 1280, 720, 40);
        File bad = junk("bad.mp4");
        // The scan lists readable videos newest first and deletes ones it cannot read.
        fm.scanVideos();
        assertEquals(Arrays.asList("long", "short"), names(fm.getVideoList()));
        assertFalse("unreadable video deleted by the scan", bad.exists());
        BaseFile shortVideo = fm.getVideoList().get(1);
        // Duration is a string of milliseconds; 25 frames 100 ms apart give "2500", and width and
        // height come from the track format.
        assertEquals("2500", shortVideo.getDuration());
        assertEquals(320, shortVideo.getWidth());
        assertEquals(240, shortVideo.getHeight());

        // An added video also goes to the front regardless of time, and an unreadable one is
        // neither listed nor deleted.
        fm.saveVideoToGallery(context, mp4("first.mp4", T - 9000, 640, 480, 5).getPath());
        File bad2 = junk("bad2.mp4");
        fm.saveVideoToGallery(context, bad2.getPath());
        assertEquals(Arrays.asList("first", "long", "short"), names(fm.getVideoList()));
        assertTrue("an unreadable addition stays on disk", bad2.exists());
    }

    @Test
    public void baseFileBitRateAndFormats() {
        BaseFile f = new BaseFile();
        f.setSize(12.9);
        f.setDuration("6500");
        // 12.9 × 1024 = 13209.6, truncated to 13209, and 6500 ms is 6 whole seconds, so 13209 / 6
        // = 2201.
        assertEquals(13209 / 6, f.getBitRate());
        f.setDuration("1000");
        // The rate is kept after its first computation, so a later duration change does not alter
        // it.
        assertEquals("computed once", 2201, f.getBitRate());
        BaseFile g = new BaseFile();
        g.setDuration("6500");
        g.setSize(12.9);
        assertEquals(2201, g.getBitRate());
        BaseFile h = new BaseFile();
        h.setSize(1);
        h.setDuration("999");
        // 999 ms is 0 whole seconds, and the rate comes out as 0.
        assertEquals("under one second", 0, h.getBitRate());

        // 6500 ms shows as "00:06"; an hour field appears only once the duration reaches one hour,
        // as in "01:00:01".
        assertEquals("00:06", g.getDurationFormatStr());
        g.setDuration("3601000");
        assertEquals("01:00:01", g.getDurationFormatStr());
        assertEquals("12.9MB", f.getSizeFormatStr());
        f.setCreateTime(T);
        assertEquals("2023-11-14 22:13:20", f.getCreateTimeFormatStr());
        f.setFilePath(Environment.getExternalStorageDirectory() + "/DCIM/DEPSTECH/a.mp4");
        // The relative path is the full path minus the external storage root.
        assertEquals("/DCIM/DEPSTECH/a.mp4", f.getRelativePath());
    }

    private static int[] size(RecordManager rm, int w, int h, int type) {
        // getSupportSize is private, so it is called by reflection; type 1 selects the USB size
        // list and type 0 the Wi-Fi one.
        return ReflectionHelpers.callInstanceMethod(rm, "getSupportSize", ClassParameter.from(int.class, w),
                ClassParameter.from(int.class, h), ClassParameter.from(int.class, type));
    }

    @Test
    public void recordManagerSizeSearch() {
        RecordManager rm = new RecordManager();
        // The phone's encoder takes up to 1920x1080.
        assertArrayEquals(new int[]{640, 480}, size(rm, 640, 480, 1));
        // 2592x1944 is 4:3; its height is held to 1080, and 1080 × 4 / 3 = 1440.
        assertArrayEquals("same shape, smaller", new int[]{1440, 1080}, size(rm, 2592, 1944, 1));
        UsbDeviceConfig.get().setSupportSizes(Arrays.asList(new Size(6, 640, 480), new Size(6, 1280, 720), new Size(6, 2592, 1944)));
        // 2592x1944 is larger than the encoder takes, so the widest remaining listed size,
        // 1280x720, is chosen.
        assertArrayEquals("widest USB size", new int[]{1280, 720}, size(rm, 200, 4000, 1));
        WifiDeviceConfig.get().isGetDeviceInfo = false;
        WifiDeviceConfig.get().wifiSupportResolutionList = Arrays.asList("640x480", "1920x1080", "4000x3000");
        // Wi-Fi sizes are "WxH" strings; 4000x3000 is too large, so 1920x1080 is chosen.
        assertArrayEquals("widest Wi-Fi size", new int[]{1920, 1080}, size(rm, 200, 4000, 0));
        WifiDeviceConfig.get().isGetDeviceInfo = true;
        // While isGetDeviceInfo is true, the Wi-Fi search returns null.
        assertNull(size(rm, 200, 4000, 0));
        // No camera is connected for the tests after this one.
        WifiDeviceConfig.get().isGetDeviceInfo = false;
        assertFalse(rm.isSupportSurfaceRecord());
    }

    @Test
    public void yuvLayoutsAndEncoderFormat() {
        byte[] y = {0, 1, 2, 3, 4, 5, 6, 7}, u = {10, 11}, v = {20, 21};
        // A 4x2 Y plane with 2-byte U and V: YUV420 appends U then V, YV12 V then U, NV12
        // interleaves U,V and NV21 V,U.
        assertArrayEquals(new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 10, 11, 20, 21}, YuvTransformer.yuv420To(y, u, v, 4, 2, YUV_FORMAT.YUV420));
        assertArrayEquals(new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 20, 21, 10, 11}, YuvTransformer.yuv420To(y, u, v, 4, 2, YUV_FORMAT.YV12));
        assertArrayEquals(new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 10, 20, 11, 21}, YuvTransformer.yuv420To(y, u, v, 4, 2, YUV_FORMAT.NV12));
        assertArrayEquals(new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 20, 10, 21, 11}, YuvTransformer.yuv420To(y, u, v, 4, 2, YUV_FORMAT.NV21));
        // The phone's encoder lists 21 (NV12) before 19 (I420).
        assertEquals(YUV_FORMAT.NV12, YuvFormatUtil.init1());
        // init2 lands on the I420 format rather than the first one the encoder lists.
        assertEquals(YUV_FORMAT.YUV420, YuvFormatUtil.init2());
    }

    @Test
    public void previewZoomAndRotateLimits() {
        JfGLSurfaceView view = new JfGLSurfaceView(context, null);
        PreviewManager pm = PreviewManager.getInstance();
        pm.setGlSurfaceView(view);
        // Five steps down from any scale left by earlier tests floor at 1.0, so the checks below
        // start from a known value.
        for (int i = 0; i < 5; i++) pm.scaleToSmall(null);
        assertEquals(1.0f, view.getScale(), 0.001);
        // With no argument the step is 0.4; an integer step counts in hundredths, so 25 adds 0.25
        // and -50 removes 0.5.
        pm.scaleToBig(null);
        assertEquals(1.4f, view.getScale(), 0.001);
        pm.scaleToBig(25);
        assertEquals(1.65f, view.getScale(), 0.001);
        pm.scaleToBig(200);
        // 1.65 plus 2.0 would be 3.65, but the scale ends at 2.6; -300 from 2.1 likewise stops at
        // 1.0.
        assertEquals(2.6f, view.getScale(), 0.001);
        pm.scaleToSmall(-50);
        assertEquals(2.1f, view.getScale(), 0.001);
        pm.scaleToSmall(-300);
        assertEquals(1.0f, view.getScale(), 0.001);

        pm.rotate();
        // The view's starting angle is not fixed, so the angle after the first step is recorded
        // and later steps are compared against it, 90 degrees apart modulo 360.
        int first = view.getRotate();
        for (int i = 1; i <= 3; i++) {
            pm.rotate();
            assertEquals((first + 90 * i) % 360, view.getRotate());
        }
        pm.rotate((short) 45);
        assertEquals(45, view.getRotate());
        pm.rotate();
        // rotate(short) sets an absolute angle, and the next plain rotate returns to the recorded
        // first value rather than adding 90 to 45.
        assertEquals(first, view.getRotate());
    }

    /** The first sample of an mp4 written through PhoneMuxer and PhoneCodecs, inflated: one raw frame. */
    private static int firstFrameBytes(String path) throws Exception {
        byte[] file = Files.readAllBytes(Paths.get(path));
        Inflater inflater = new Inflater();
        // Inflation starts at byte 32 and stops at the end of the first deflate stream, so the
        // count is the raw size of one sample.
        inflater.setInput(file, 32, file.length - 32);
        int n = inflater.inflate(new byte[4_000_000]);
        inflater.end();
        return n;
    }

    @Test
    public void muxersRecordAgainAndAtOddSizes() throws Exception {
        IRecorder[] recorders = {new YuvToMp4Muxer(), new YuvToMp4Muxer1()};
        for (IRecorder recorder : recorders) {
            // The same recorder twice: first at an even size, then at an odd one recorded at the even size below it.
            for (int[] wh : new int[][]{{64, 48}, {65, 49}}) {
                int w = wh[0], h = wh[1];
                // Each recorder runs twice; the odd 65x49 recording must store 64x48 frames, so
                // both runs expect 64 × 48 × 3 / 2 = 4608 bytes.
                recorder.startRecord(null, w, h, null);
                for (int i = 0; i < 5; i++) {
                    recorder.addYuvData(new byte[w * h], new byte[w * h / 4], new byte[w * h / 4], w, h);
                    Thread.sleep(60);
                }
                recorder.endRecord();
                // FileManager.videoPath names the file written by the recording that just ended.
                assertEquals(recorder.getClass().getSimpleName() + " " + w + "x" + h, 64 * 48 * 3 / 2, firstFrameBytes(FileManager.videoPath));
            }
        }
    }

    @Test
    public void mediaStoreEntriesGetTheBytes() throws Exception {
        // A photo announced to the gallery is copied into its entry.
        File photo = jpeg("shot.jpg", T, 8, 8, 0);
        // save2Gallery copies the photo byte for byte into DCIM/Photos under the same name.
        assertTrue(FileManager.getInstance().save2Gallery(context, photo.getPath()));
        assertArrayEquals(Files.readAllBytes(photo.toPath()),
                Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "DCIM/Photos/shot.jpg").toPath()));

        // A video entry's descriptor is the caller's to write and close.
        ParcelFileDescriptor pfd = MediaStoreUtil.getVideoDescriptor("clip.mp4");
        try (OutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(pfd)) {
            out.write("frames".getBytes());
        }
        // Closing the AutoCloseOutputStream also closes the descriptor.
        assertFalse(pfd.getFileDescriptor().valid());
        // The written bytes land in the media folder under the entry's name; media() is used here
        // only to build the path.
        assertArrayEquals("frames".getBytes(), Files.readAllBytes(media("clip.mp4", T).toPath()));
        // An entry the store cannot make gives no descriptor.
        assertTrue(media("blocker", T).createNewFile());
        assertNull(MediaStoreUtil.getVideoDescriptor("blocker/clip.mp4"));
    }
}
