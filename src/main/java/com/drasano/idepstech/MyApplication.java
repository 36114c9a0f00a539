/*
 * Sets up process-wide state when the app starts. It fills GlobalState with the context, device
 * and version data, then starts crash reporting, activity tracking, the video player config, YUV
 * format support and the network and USB receivers. attachBaseContext runs before onCreate: it
 * installs MultiDex and initializes SPHelper, so SPHelper is ready when InitializeThread later
 * reads the saved token on a worker thread. getResources pins the font scale at 1.0 for every
 * caller of this application's resources.
 */
package com.drasano.idepstech;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.torrelin.baselib.SPHelper;
import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.utils.CommonUtil;
import com.torrelin.baselib.utils.DDLog;
import com.torrelin.baselib.utils.PhoneUtils;
import com.drasano.idepstech.broadcast.NetworkStateReceiver;
import com.drasano.idepstech.broadcast.UsbCameraReceiver;
import com.drasano.idepstech.utils.ActivityController;
import com.drasano.idepstech.utils.CrashHandler;
import com.drasano.idepstech.utils.MultiLanguageUtil;
import com.drasano.idepstech.wifi.recorders.YuvFormatUtil;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.List;

import xyz.doikki.videoplayer.exo.ExoMediaPlayerFactory;
import xyz.doikki.videoplayer.player.VideoViewConfig;
import xyz.doikki.videoplayer.player.VideoViewManager;

public class MyApplication extends MultiDexApplication {
    /**
     * Set to this instance at the start of onCreate and read by InitializeThread; it stays null
     * until onCreate runs.
     */
    public static Context globalContext;

    @Override
    public void onCreate() {
        super.onCreate();
        globalContext = this;
        GlobalState.appContext = globalContext;

        DDLog.e("手机型号:" + Build.MODEL);
        // Crash reporting starts right after the context is published; the third argument turns on
        // the reporter's debug mode.
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", true);
        GlobalState.appName = "DEPSTECH";
        GlobalState.appVersion = BuildConfig.VERSION_NAME;
        // For manufacturer M and model N this stores "M/N".
        GlobalState.systemModel = Build.MANUFACTURER + "/" + Build.MODEL;
        GlobalState.systemVersion = "Android " + Build.VERSION.RELEASE;

        GlobalState.systemLanguage = PhoneUtils.getCountryZipCode(this);
        DDLog.e("appName:" + GlobalState.appName);

        // Version, FileProvider authority and token setup run on a worker thread, so those
        // GlobalState fields may still hold earlier values while the rest of onCreate and the
        // first activities run.
        new InitializeThread().start();

        // From here on ActivityController receives every activity lifecycle callback, so each
        // activity created later passes through it.
        registerActivityLifecycleCallbacks(ActivityController.getInstance());
        initPlayer();
        //加载yuv相关
        GlobalState.supportFormat = YuvFormatUtil.init();
        GlobalState.isYingYongBao = false;
        //网络变化监听
        NetworkStateReceiver.getInstance().register(this);
        //usb广播
        UsbCameraReceiver.getInstance().initUsb(this);
        DDLog.w("target sdk version ： "+getApplicationInfo().targetSdkVersion);
        DDLog.w("target build sdk ： "+Build.VERSION.SDK_INT);
        // True only when the target SDK is 28 or higher and the device runs API 29. Example:
        // target 30 on API 29 gives true; target 30 on API 30 gives false.
        GlobalState.isAndroid10TargetOver28 = getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.P && Build.VERSION.SDK_INT == Build.VERSION_CODES.Q;
        DDLog.w("isAndroid10TargetOver28 ： "+GlobalState.isAndroid10TargetOver28);
        // CrashHandler is installed only when the current process name equals the package name,
        // that is, in the main process. If getProcessName returns null, equals throws, the catch
        // swallows it and no handler is installed.
        try {
            if(getProcessName(this).equals(getPackageName(this))) {
                CrashHandler.getInstance().init(this);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Sets the global player config used by video views: ExoPlayer-backed players, player logging
     * off and automatic orientation handling off.
     */
    private void initPlayer() {
        VideoViewConfig config = VideoViewConfig.newBuilder()
                .setLogEnabled(false)
                .setPlayerFactory(ExoMediaPlayerFactory.create())
                .setEnableOrientation(false)
                .build();
        VideoViewManager.setConfig(config);
    }

    /**
     * Runs once from onCreate; it writes its results into GlobalState and returns nothing to the
     * caller.
     */
    private class InitializeThread extends Thread {
        @Override
        public void run() {
            // Replaces the BuildConfig version name that onCreate stored with the value CommonUtil
            // reads from the context.
            GlobalState.appVersion = CommonUtil.getAppVersionName(globalContext);
            //获取FileProvider的authority
            String authority = CommonUtil.getFileProviderAuthority(globalContext);
            //配置authority
            GlobalState.fileProviderAuthority = authority == null ? "com.tony.molink.tonseecamview.fileprovider" : authority;
            //关闭一些 Android P的弹窗，
            CommonUtil.closeAndroidPDialog();

            // A null token means none is stored and nothing more happens; otherwise its validity
            // is only logged here.
            GlobalState.token = SPHelper.getInstance().getToken();
            if (GlobalState.token != null) {

                DDLog.i("isTokenValid:" + GlobalState.token.isTokenValid());

            }
        }
    }

    @Override
    public void onTerminate() {
        // Android does not call onTerminate on production devices, so this unregister only runs in
        // emulated processes.
        NetworkStateReceiver.getInstance().unRegister(this);
        super.onTerminate();
    }

    @Override
    protected void attachBaseContext(Context base) {
        // MultiDex is installed before any other call in the app, and SPHelper is bound to the raw
        // base context before super receives the context that MultiLanguageUtil returns for it.
        MultiDex.install(this);
        SPHelper.getInstance().init(base);
        super.attachBaseContext(MultiLanguageUtil.attachBaseContext(base));
    }

    /**
     * 获取当前进程名
     *
     * @param context
     * @return 进程名
     */
    private String getProcessName(Context context) {
        // Finds the entry whose pid matches this process. Returns null when the system gives no
        // process list, when no entry matches, or when the matching entry has no name.
        List<ActivityManager.RunningAppProcessInfo> runningApps = ((ActivityManager) context
                .getSystemService(ACTIVITY_SERVICE)).getRunningAppProcesses();
        if (runningApps == null) {
            return null;
        }
        for (ActivityManager.RunningAppProcessInfo proInfo : runningApps) {
            if (proInfo.pid == android.os.Process.myPid()) {
                if (proInfo.processName != null) {
                    return proInfo.processName;
                }
            }
        }
        return null;
    }
    private String getPackage(Context context, String apkPath) {

        PackageManager pm = context.getPackageManager();

        PackageInfo info = pm.getPackageArchiveInfo(apkPath,

                PackageManager.GET_ACTIVITIES);

        String packageName = "";

        if (info != null) {

            packageName = info.packageName;

        }

        return packageName;

    }


    /**
     * Reads the package name back through PackageManager; any lookup failure is printed and gives
     * null.
     */
    private String getPackageName(Context context) {
        try {

            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.packageName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static boolean isDebug(Context context) {
        try {
            ApplicationInfo info = context.getApplicationInfo();
            // True when the FLAG_DEBUGGABLE bit is set in the application flags, i.e. the build is
            // debuggable.
            return (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public Resources getResources() {
        Resources resources = super.getResources();
        // Any font scale other than 1.0 is reset to 1.0 in place, so text sized from these
        // resources ignores the system font-size setting. Example: a user scale of 1.3 becomes 1.0
        // before the resources are returned.
        if (resources != null && resources.getConfiguration().fontScale != 1.0f) {
            Configuration configuration = resources.getConfiguration();
            configuration.fontScale = 1.0f;
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
        return resources;
    }
}
