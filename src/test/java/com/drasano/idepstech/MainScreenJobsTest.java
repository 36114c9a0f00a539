/*
 * Drives MainActivity under Robolectric against an AppServer that listens on port 18090. It covers
 * the permission dialog on first start, entering a device without USB host support, crash-file
 * upload on the next start, the no-preview report, which exceptions raise toasts, and the
 * connect-type names in the beans. setUp gives each test a new server with empty uids, reports and
 * uploads, and clears FileManager's singleton; tearDown stops the server. The helpers
 * grantedStart, crash and settle are shared by the tests. UID requests, reports and uploads run
 * off the main thread, so results are polled with WifiTests.waitFor instead of being read at once.
 */
package com.drasano.idepstech;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static com.drasano.idepstech.WifiTests.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.drasano.idepstech.utils.CrashHandler;
import com.drasano.idepstech.utils.FileManager;
import com.drasano.idepstech.view.ExceptionUI;
import com.drasano.idepstech.view.OkDialog;
import com.drasano.idepstech.view.PermissionDialog;
import com.torrelin.baselib.LogSaveManager;
import com.torrelin.baselib.SPHelper;
import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.exceptions.DefaultException;
import com.torrelin.baselib.exceptions.RequestException;
import com.torrelin.baselib.http.ErrorCode;
import com.torrelin.baselib.http.bean.BadStateBean;
import com.torrelin.baselib.http.bean.DumpLogBean;
import com.torrelin.baselib.okhttp.ClientManager;
import com.torrelin.baselib.utils.DDLog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Dispatcher;
import standin.AppServer;
import standin.WifiCameraStandIn;
import standin.WifiNetworkStandIn;

/** The main screen (first start, enter device, crash files, no-preview report; app server stand-in on the app.server port), then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Reassigned in storedUidIsReusedAndFailedUploadKeepsFile after the first server is stopped,
     * so tearDown stops whichever server is current.
     */
    private AppServer server;

    @Before
    public void setUp() throws Exception {
        // The server must be listening before any activity is built, because MainActivity's start
        // calls it for a UID and for crash uploads.
        server = new AppServer().start(18090);
        // FileManager keeps its paths from the first run; each run has its own storage.
        ReflectionHelpers.setStaticField(FileManager.class, "instance", null);
    }

    @After
    public void tearDown() {
        // Releases port 18090 so the next test's setUp can bind it again.
        server.stop();
    }

    @Test
    public void firstStartAsksThenSetsUpAndGetsUid() throws Exception {
        // No storage permission is granted here, so setup() ends with the PermissionDialog showing
        // and no system request made yet.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PermissionDialog && dialog.isShowing());
        assertNull(shadowOf(main).getLastRequestedPermission());
        // Only agreeing raises the system request, asking for write and then read in that order.
        dialog.findViewById(R.id.btn_agree).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE}, asked.requestedPermissions);
        File media = new File(FileManager.getInstance().getMEDIA_PATH());
        // The media folder is not made until the permission result arrives.
        assertFalse(media.exists());

        // The shadow grant has to come first so the activity's own checks see the permissions; the
        // 0 results equal PackageManager.PERMISSION_GRANTED.
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0, 0});
        // A granted result makes both the media and the log folders.
        assertTrue(media.isDirectory() && new File(FileManager.getInstance().getLOG_DIR()).isDirectory());
        // The UID arrives asynchronously; the server must have issued exactly one, and the app
        // must store that same value.
        waitFor(() -> SPHelper.getInstance().getUID() != null);
        assertEquals(1, server.uids.size());
        assertEquals(server.uids.values().iterator().next(), SPHelper.getInstance().getUID());
    }

    @Test
    public void decliningExits() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Declining finishes the activity without ever requesting permissions.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_disagree).performClick();
        assertTrue(main.isFinishing());
        assertNull(shadowOf(main).getLastRequestedPermission());
    }

    @Test
    public void enterDeviceFollowsTypeAndReportsMissingUsbHost() throws Exception {
        MainActivity main = grantedStart();
        // The report built below carries the UID, so the test waits until the UID is stored.
        waitFor(() -> SPHelper.getInstance().getUID() != null);
        // Type 1 is the connect type that beansNameTheConnectType maps to "USB", matching
        // dev_class below.
        SPHelper.getInstance().setConnectType(1);
        // Without the USB host feature, entering the device shows the OkDialog with the OTG title
        // and starts no activity.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, false);
        main.findViewById(R.id.btn_enter_device).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof OkDialog && dialog.isShowing());
        assertEquals(main.getString(R.string.txt_otg_not_open_title), ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
        assertNull(shadowOf(main).getNextStartedActivity());
        // The problem report is posted asynchronously, so the test waits for exactly one before
        // reading its fields.
        waitFor(() -> server.reports.size() == 1);
        JSONObject r = server.reports.get(0);
        assertEquals(SPHelper.getInstance().getUID(), r.getString("uid"));
        assertEquals(1, r.getIntValue("brandcode"));
        assertEquals("USB", r.getString("dev_class"));
        assertEquals(Build.BRAND + "--" + Build.MODEL, r.getString("brand"));
        assertEquals("Android " + Build.VERSION.RELEASE, r.getString("devicever"));
        assertEquals(GlobalState.appName, r.getString("appname"));
        assertEquals(GlobalState.appVersion, r.getString("appver"));
        // This report uses comment_type 2; the no-preview report checked later uses 1.
        assertEquals(2, r.getIntValue("comment_type"));
        assertEquals("phone does not support OTG(null)", r.getString("comment"));
    }

    @Test
    public void crashFilesUploadedOnNextStartDeletedOnceAccepted() throws Exception {
        File crash = crash(new IllegalStateException("boom"));
        byte[] content = Files.readAllBytes(crash.toPath());
        // A refusing server answers with CODE_REFUSED, and the app must then keep the crash file.
        server.refuseUploads = true;
        grantedStart();
        waitFor(() -> server.uploads.size() == 1);
        // Waits until the refused call has been handled, so the file check cannot pass before any
        // deletion could have happened.
        settle();
        assertEquals(AppServer.CODE_REFUSED, server.uploads.get(0).code);
        assertTrue("kept when refused", crash.exists());

        server.refuseUploads = false;
        // A second start with uploads accepted resends the same file and deletes it once CODE_OK
        // comes back.
        grantedStart();
        waitFor(() -> !crash.exists());
        AppServer.Upload u = server.uploads.get(1);
        assertEquals(AppServer.CODE_OK, u.code);
        assertEquals("dumplog", u.fileKey);
        assertEquals(crash.getName(), u.fileName);
        assertArrayEquals(content, u.data);
        // The logclass carries the connect-type name; "UnKnown" is the name
        // beansNameTheConnectType expects for type -1.
        assertEquals("SampleView UnKnown", u.fields.get("logclass"));
        assertEquals(GlobalState.appName, u.fields.get("appname"));
        // Only two uploads: after deletion nothing is left to resend.
        assertEquals(2, server.uploads.size());
    }

    @Test
    public void noPreviewReportLogFilesAndToasts() throws Exception {
        WifiTests.freshNetwork();
        // The finally block below always closes the screen, leaves the network and stops the
        // camera, even when the wait fails, so later tests start unjoined.
        WifiCameraStandIn cam = WifiTests.joinCamera("WF060Three", false);
        org.robolectric.android.controller.ActivityController<CameraWifiActivity> screen = null;
        try {
            screen = Robolectric.buildActivity(CameraWifiActivity.class).setup();
            waitFor(() -> !server.reports.isEmpty());
        } finally {
            if (screen != null) screen.pause().stop().destroy();
            WifiNetworkStandIn.leave();
            cam.stop();
        }
        // Opening the camera screen without a preview sends one report with comment_type 1 and
        // dev_class "WiFi".
        assertEquals(1, server.reports.get(0).getIntValue("comment_type"));
        assertEquals("WiFi", server.reports.get(0).getString("dev_class"));

        // init starts LogSaveManager, and DDLog output only reaches a file once the saver is
        // running.
        FileManager.getInstance().init();
        waitFor(LogSaveManager.getInstance()::isRunning);
        // The saver is a process singleton that an earlier run in this JVM may have started elsewhere.
        LogSaveManager.getInstance().setLogPath(FileManager.getInstance().getLOG_DIR());
        DDLog.e("no-preview marker");
        // The marker must show up in an hourly log file that get12HoursLogs lists.
        waitFor(() -> logsContain("no-preview marker"));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Reset after setup so that toasts raised while the activity starts are not counted.
        ShadowToast.reset();
        // shown[i] and silent[i] form pairs that differ only in their code or in
        // RequestException's second argument, e.g. (1003, 0) toasts while (1003, 2) does not.
        Exception[] shown = {new DefaultException(-10), new RequestException(1003, 0), new RequestException(1005, 0),
                new RequestException(1006, 2), new RequestException(1007, 2)};
        Exception[] silent = {new DefaultException(-1), new RequestException(1003, 2), new RequestException(1006, 0),
                new RequestException(1004, 0), new RuntimeException()};
        for (int i = 0; i < shown.length; i++) {
            // The silent exception goes first; the count rising by exactly one per pass proves it
            // raised no toast. On pass 0, DefaultException(-1) adds nothing and
            // DefaultException(-10) gives the network-error toast, so the count is 1.
            ExceptionUI.showException(main, silent[i]);
            ExceptionUI.showException(main, shown[i]);
            // Toasts may be posted to the main looper, so it is idled before counting.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(i + 1, ShadowToast.shownToastCount());
            assertEquals(main.getString(i == 0 ? R.string.txt_network_error : R.string.txt_invalid_login_info),
                    ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void storedUidIsReusedAndFailedUploadKeepsFile() throws Exception {
        // With a UID already stored, no start should ask the server for one.
        SPHelper.getInstance().setUID("0007-0007-0007");
        File crash = crash(new RuntimeException("x"));
        // With no server listening, the upload call fails; settle waits until that failure has
        // been handled, and the file must still exist.
        server.stop();
        grantedStart();
        settle();
        assertTrue("kept when the server is unreachable", crash.exists());
        // A new server object on the same port, so its uids map only records requests made from
        // here on.
        server = new AppServer().start(18090);
        grantedStart();
        waitFor(() -> !crash.exists());
        // The second start reached this server only for the upload, never for a UID.
        assertTrue("no UID asked for", server.uids.isEmpty());
        assertEquals("0007-0007-0007", SPHelper.getInstance().getUID());
    }

    @Test
    public void crashFileNamedInLogFolderAndHandedOn() throws Exception {
        // CrashHandler is already the default handler before crash() runs, so it was installed
        // when the app started.
        assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
        File dir = new File(FileManager.getInstance().getLOG_DIR());
        dir.mkdirs();
        // An ordinary hourly log in the same folder that getCrashFiles must leave out.
        File log = new File(dir, "log_20240101_10.txt");
        Files.write(log.toPath(), "E/main: x\n".getBytes());
        File crash = crash(new IllegalStateException("boom"));
        assertEquals(dir, crash.getParentFile());
        // Crash files are named "crashLog-" plus 8 and 6 digits and end in ".log".
        assertTrue(crash.getName(), crash.getName().matches("crashLog-\\d{8}-\\d{6}\\.log"));
        String text = new String(Files.readAllBytes(crash.toPath()));
        // The file records the thread's name and the exception's class and message.
        assertTrue(text, text.contains("thread worker") && text.contains("IllegalStateException: boom"));
        // Only the crash file is listed, although the folder holds two files.
        assertEquals(1, FileManager.getInstance().getCrashFiles().size());
        assertEquals(crash.getPath(), FileManager.getInstance().getCrashFiles().get(0));
    }

    @Test
    public void beansNameTheConnectType() throws Exception {
        File file = new File(app.getCacheDir(), "f");
        Files.write(file.toPath(), new byte[]{1});
        String[] dev = {"UnKnown", "WiFi", "USB"};
        // The name is dev[type + 1]: -1 gives "UnKnown", 0 gives "WiFi" and 1 gives "USB", both
        // for BadStateBean's dev_class and inside DumpLogBean's logclass.
        for (int type = -1; type <= 1; type++) {
            SPHelper.getInstance().setConnectType(type);
            assertEquals(dev[type + 1], new BadStateBean(app, ErrorCode.ERROR_CODE_PLUGIN_NO_PREVIEW, "").getDev_class());
            assertEquals("SampleView " + dev[type + 1], new DumpLogBean(app, file.getPath()).getMap().get("logclass"));
        }
    }

    /** A start with the storage permissions already granted. */
    private MainActivity grantedStart() {
        // Granting before the build means the activity never shows the PermissionDialog and goes
        // straight on to set up and call the server.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** An uncaught exception on a worker thread, with the handler set up as the app's start does. */
    private File crash(Throwable t) throws Exception {
        List<Throwable> handedOn = new ArrayList<>();
        // The recording handler must be the default before CrashHandler.init, so that it is the
        // handler CrashHandler passes the throwable on to after writing its file.
        Thread.setDefaultUncaughtExceptionHandler((th, e) -> handedOn.add(e));
        CrashHandler.getInstance().init(app);
        Thread worker = new Thread(() -> {
            // A Runnable can only throw unchecked exceptions; callers pass RuntimeExceptions, so
            // the same object reaches the handler, as asserted below.
            throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
        }, "worker");
        worker.start();
        // join returns once the handler has run on the worker thread, so the crash file is already
        // written.
        worker.join();
        assertEquals(1, handedOn.size());
        assertSame(t, handedOn.get(0));
        List<String> files = FileManager.getInstance().getCrashFiles();
        // Exactly one crash file is expected, which holds because each test starts with fresh
        // storage.
        assertEquals(1, files.size());
        return new File(files.get(0));
    }

    private boolean logsContain(String text) {
        try {
            for (String path : FileManager.getInstance().get12HoursLogs()) {
                // Only hourly log files named "log_" plus 8 and 2 digits and ending in ".txt" are
                // searched.
                if (new File(path).getName().matches("log_\\d{8}_\\d{2}\\.txt")
                        && new String(Files.readAllBytes(new File(path).toPath())).contains(text)) return true;
            }
        } catch (Exception e) {
            // A read that fails while the saver is writing counts as not found yet, so waitFor
            // simply tries again.
            return false;
        }
        return false;
    }

    /** Until the app's calls to the server have all been answered and handled. */
    private static void settle() throws InterruptedException {
        Dispatcher d = ClientManager.getInstance().getClient().dispatcher();
        // The app's calls go through this shared client, so a dispatcher with nothing running and
        // nothing queued means no call is still in flight.
        waitFor(() -> d.runningCallsCount() + d.queuedCallsCount() == 0);
    }
}
