/*
 * Keeps the app's media, thumbnail, header and log folders, holds in-memory lists of its videos
 * and pictures, and saves, lists and deletes those files. One shared instance fixes every folder
 * path in its constructor, moving the root and its subfolders into the app cache directory from
 * Android 11 on. init must run first to create the folders; a background thread then fills the
 * picture and video lists from the DCIM media folder and starts log saving. Scans rebuild each
 * list newest first, while addPicture and addVideo put single new files at the front. Scans and
 * additions are synchronized on the instance, and the getters return the live lists themselves.
 */
package com.drasano.idepstech.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.Formatter;

import com.torrelin.baselib.LogSaveManager;
import com.torrelin.baselib.utils.DDLog;
import com.torrelin.baselib.utils.FileUtil;
import com.torrelin.baselib.utils.MediaFileUtils;
import com.drasano.idepstech.BaseForResultActivity;
import com.drasano.idepstech.BuildConfig;
import com.drasano.idepstech.MyApplication;
import com.drasano.idepstech.bean.BaseFile;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicBoolean;

public class FileManager {

    /**
     * Set once by getInstance; volatile so the double-checked lock there never hands out a partly
     * built object.
     */
    private static volatile FileManager instance;

    public static String picturePath;
    public static String videoPath;

    private final String ROOT_DIR = BuildConfig.MediaDir;
    /**
     * Default root under external storage. The constructor replaces this root and the folders
     * built from it on Android 11 and later, but MEDIA_PATH is not replaced, so the media folder
     * stays under external DCIM on every version.
     */
    private String ROOT_PATH_DIR = Environment.getExternalStorageDirectory() + File.separator + ROOT_DIR;
    private String THUMBNAIL_DIR = ROOT_PATH_DIR + File.separator + "Thumbnail";
    private String LOG_DIR = ROOT_PATH_DIR + File.separator + "Logs";

    private String HEADER_DIR = ROOT_PATH_DIR + File.separator + "Header";
    private String HEADER_IMAGE_PATH = HEADER_DIR + File.separator + "Header.jpg";

    /**
     * DCIM-relative gallery folder; MEDIA_PATH is its absolute form, and both scans read that
     * folder only.
     */
    private final String RELATIVE_MEDIA_PATH = Environment.DIRECTORY_DCIM + File.separator + ROOT_DIR;
    private final String MEDIA_PATH = Environment.getExternalStorageDirectory() + File.separator + RELATIVE_MEDIA_PATH;

    /**
     * getCrashFiles keeps only log files whose names start with this prefix.
     */
    private final String CRASH_LOG_NAME_PREFIX = "crashLog-";

    /**
     * The lists are created before any path is set, so a scan or add never finds them null.
     */
    private FileManager() {
        videoList = new ArrayList<>();
        pictureList = new ArrayList<>();

        // From Android 11 on, the root, thumbnail, log and header folders move into the cache
        // directory; MyApplication.globalContext must already be set when the first getInstance
        // call runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            ROOT_PATH_DIR = MyApplication.globalContext.getCacheDir().toString();
            THUMBNAIL_DIR = ROOT_PATH_DIR + File.separator + "Thumbnail";
            LOG_DIR = ROOT_PATH_DIR + File.separator + "Logs";

            HEADER_DIR = ROOT_PATH_DIR + File.separator + "Header";
            HEADER_IMAGE_PATH = HEADER_DIR + File.separator + "Header.jpg";
        }
    }

    /**
     * The outer check skips the lock once the instance exists; the inner check stops two threads
     * that both saw null from each building one.
     */
    public static FileManager getInstance() {
        if (instance == null) {
            synchronized (FileManager.class) {
                if (instance == null) {
                    instance = new FileManager();
                }
            }
        }
        return instance;
    }

    /**
     * mkdir creates only one level, so the order matters: DCIM is made before the media folder
     * inside it, and the root before its thumbnail, header and log subfolders.
     */
    public void init() {
        DDLog.e("初始化文件夹");
        File rootDir = new File(ROOT_PATH_DIR);
        if (!rootDir.exists()) {
            rootDir.mkdir();
        }

        File pub = new File(Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_DCIM);
        if (!pub.exists()) {
            pub.mkdir();
        }

        File mediaDir = new File(MEDIA_PATH);
        if (!mediaDir.exists()) {
            mediaDir.mkdir();
        }

        File thumbnailDir = new File(THUMBNAIL_DIR);
        if (!thumbnailDir.exists()) {
            thumbnailDir.mkdir();
        }

        File headerDir = new File(HEADER_DIR);
        if (!headerDir.exists()) {
            headerDir.mkdir();
        }

        File logDir = new File(LOG_DIR);
        if (!logDir.exists()) {
            logDir.mkdir();
        }
        // Scanning runs off the calling thread, pictures first and then videos, whose scan opens
        // each file to read metadata. Log saving starts only if it is not already running, so a
        // second init does not start it twice.
        new Thread(new Runnable() {
            @Override
            public void run() {
                scanPictures();
                scanVideos();

                if (!LogSaveManager.getInstance().isRunning()) {
                    LogSaveManager.getInstance().setLogPath(LOG_DIR);
                    LogSaveManager.getInstance().start();
                }
            }
        }).start();
    }

    public String getLOG_DIR() {
        return LOG_DIR;
    }

    public String getRELATIVE_MEDIA_PATH() {
        return RELATIVE_MEDIA_PATH;
    }

    public String getMEDIA_PATH() {
        return MEDIA_PATH;
    }

    /**
     * Both lists are created once and never replaced; scans clear and refill these same objects.
     */
    private volatile ArrayList<BaseFile> videoList, pictureList;

    public ArrayList<BaseFile> getVideoList() {
        return videoList;
    }

    public ArrayList<BaseFile> getPictureList() {
        return pictureList;
    }

    /**
     * Returns null when LOG_DIR is not a directory or is empty, but an empty list when it holds
     * files and none starts with the crash prefix.
     */
    public ArrayList<String> getCrashFiles() {
        File dir = new File(LOG_DIR);
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files == null || files.length <= 0) {
                return null;
            }
            ArrayList<String> mFiles = new ArrayList<>();
            for (File file : files) {
                if (file.getName().startsWith(CRASH_LOG_NAME_PREFIX)) {
                    mFiles.add(file.getAbsolutePath());
                }
            }
            return mFiles;
        }
        return null;
    }

    /**
     * The cutoff is now minus 43,200,000 ms (12 × 60 × 60 × 1000). A file modified exactly at the
     * cutoff is left out because the test is strictly greater, and subfolders are skipped.
     */
    public ArrayList<String> get12HoursLogs() {
        long time = System.currentTimeMillis() - 12 * 60 * 60 * 1000;
        File dir = new File(LOG_DIR);
        if (dir.exists()) {
            File[] files = dir.listFiles();
            if (files == null || files.length <= 0) {
                return null;
            }
            ArrayList<String> mFiles = new ArrayList<>();
            for (File file : files) {
                if (file.isFile() && file.lastModified() > time) {
                    mFiles.add(file.getAbsolutePath());
                }
            }
            return mFiles;
        }
        return null;
    }

    /**
     * Lists names ending in .mp4 in any letter case and stores the name without its extension, so
     * clip.MP4 is stored as clip. A video whose duration, width or height cannot be read is
     * deleted from disk and left out.
     */
    public synchronized void scanVideos() {
        File pub = new File(MEDIA_PATH);
        if (pub.exists() && pub.isDirectory()) {
            File[] files = pub.listFiles();
            // The list is cleared before the null check, so a folder that cannot be listed leaves
            // it empty; if the media folder is missing altogether, the old list is kept.
            videoList.clear();
            if (files == null) {
                return;
            }
            for (File file : files) {
                String filename = file.getName();
                if (filename.toLowerCase().endsWith(".mp4")) {
                    filename = filename.substring(0, filename.lastIndexOf("."));
                    BaseFile baseFile = new BaseFile();
                    try {
                        baseFile.setMediaType(1);
                        baseFile.setCreateTime(file.lastModified());
                        baseFile.setFilePath(file.getAbsolutePath());
                        baseFile.setSize(FileUtil.getFileOrFilesSize(file.getAbsolutePath(), 3));
                        baseFile.setFileName(filename);
                    } catch (Exception e) {

                    }
                    // getVideoDuration also fills in duration, width and height, so the entry is
                    // complete by the time it is added.
                    if (!getVideoDuration(file.getAbsolutePath(), baseFile)) {
                        DDLog.e("删除:" + file.getAbsolutePath());
                        file.delete();
                        continue;
                    } else {
                        DDLog.e("add video:" + baseFile.getFilePath());
                        videoList.add(baseFile);
                    }
                }
            }
            // Sorts by last-modified time, newest first: a time of 200 comes before 100, and equal
            // times compare as 0. Comparing directly instead of subtracting keeps large time gaps
            // from overflowing an int result.
            Collections.sort(videoList, new Comparator<BaseFile>() {
                @Override
                public int compare(BaseFile o1, BaseFile o2) {
                    return o1.getCreateTime() == o2.getCreateTime() ? 0 : (o1.getCreateTime() > o2.getCreateTime() ? -1 : 1);
                }
            });
        }
    }

    /**
     * Same folder, order and clearing rules as scanVideos, but for names ending in .jpg in any
     * case (.jpeg is not matched). No metadata is read, so no picture is deleted here.
     */
    public synchronized void scanPictures() {
        File pub = new File(MEDIA_PATH);
        if (pub.exists() && pub.isDirectory()) {
            File[] files = pub.listFiles();
            pictureList.clear();
            if (files == null) {
                return;
            }

            for (File file : files) {
                String filename = file.getName();
                if (filename.toLowerCase().endsWith(".jpg")) {
                    filename = filename.substring(0, filename.lastIndexOf("."));
                    BaseFile baseFile = new BaseFile();
                    baseFile.setMediaType(2);
                    baseFile.setCreateTime(file.lastModified());
                    baseFile.setFileName(filename);
                    baseFile.setFilePath(file.getAbsolutePath());
                    baseFile.setSize(FileUtil.getFileOrFilesSize(file.getAbsolutePath(), 3));
                    pictureList.add(baseFile);
                }
            }
            Collections.sort(pictureList, new Comparator<BaseFile>() {
                @Override
                public int compare(BaseFile o1, BaseFile o2) {
                    return o1.getCreateTime() == o2.getCreateTime() ? 0 : (o1.getCreateTime() > o2.getCreateTime() ? -1 : 1);
                }
            });
        }
    }

    /**
     * Puts the picture at the front, matching the newest-first order a scan gives, without
     * re-sorting. A null path, a missing file or a name not ending in .jpg is ignored. No
     * duplicate check is made, so adding one path twice lists it twice.
     */
    public synchronized void addPicture(String path) {
        if (path == null) {
            return;
        }
        File pic = new File(path);
        if (!pic.exists()) {
            return;
        }
        String filename = pic.getName();
        if (filename.toLowerCase().endsWith(".jpg")) {
            filename = filename.substring(0, filename.lastIndexOf("."));
            BaseFile baseFile = new BaseFile();

            baseFile.setMediaType(2);
            baseFile.setCreateTime(pic.lastModified());
            baseFile.setFileName(filename);
            baseFile.setFilePath(pic.getAbsolutePath());
            baseFile.setSize(FileUtil.getFileOrFilesSize(pic.getAbsolutePath(), 3));
            pictureList.add(0, baseFile);
            DDLog.i("添加图片：" + path);
        }
    }

    /**
     * Reached through saveVideoToGallery. A file whose metadata check fails is left on disk and
     * not listed, unlike in scanVideos.
     */
    private synchronized void addVideo(String path) {
        if (path == null) {
            return;
        }
        File video = new File(path);
        if (video.exists()) {
            String filename = video.getName();
            if (filename.toLowerCase().endsWith(".mp4")) {
                filename = filename.substring(0, filename.lastIndexOf("."));
                BaseFile baseFile = new BaseFile();
                baseFile.setMediaType(1);
                baseFile.setCreateTime(video.lastModified());
                baseFile.setFilePath(video.getAbsolutePath());
                baseFile.setSize(FileUtil.getFileOrFilesSize(video.getAbsolutePath(), 3));
                baseFile.setFileName(filename);
                if (!getVideoDuration(video.getAbsolutePath(), baseFile)) {
                    DDLog.e("删除:" + video.getAbsolutePath());
                    return;
                }
                videoList.add(0, baseFile);
                DDLog.i("添加视频：" + path);
            }
        }
    }

    /**
     * Thresholds are decimal bytes: 100,000,000 to record, and 10,000,000 for a picture.
     */
    public boolean isMemoryEnoughToRecording(Context context) {
        return getAvailableSize(context) >= 100 * 1000 * 1000;
    }

    public boolean isMemoryEnoughToTakePicture(Context context) {
        return getAvailableSize(context) >= 10 * 1000 * 1000;
    }

    /**
     * Free space is available blocks times block size on the external storage volume, not the app
     * folder. For example, 25,000 blocks of 4,096 bytes give 102,400,000 bytes, just enough to
     * record. The context is used only to format the log line.
     */
    public long getAvailableSize(Context context) {
        File file = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(file.toString());
        // The Long getters exist from API 17; older versions fall back to the int getters.
        long blockSize = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? stat.getBlockSizeLong() : stat.getBlockSize();
        long totalBlocks = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? stat.getBlockCountLong() : stat.getBlockCount();
        long availableBlocks = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? stat.getAvailableBlocksLong() : stat.getAvailableBlocks();
        long availableSize = availableBlocks * blockSize;//可用的内存
        DDLog.i("可用的内存: " + Formatter.formatFileSize(context, availableSize));
        return availableSize;
    }


    /**
     * Returns true without touching the thumbnail if the file is already gone. Otherwise it
     * returns the main file's delete result only, and the thumbnail result is ignored. Neither
     * list is updated.
     */
    public boolean deleteFile(BaseFile baseFile) {
        File file = new File(baseFile.getFilePath());
        if (!file.exists()) {
            return true;
        }
        boolean ret = file.delete();
        if (baseFile.getThumbPath() != null) {
            File thumb = new File(baseFile.getThumbPath());
            if (thumb.exists()) {
                thumb.delete();
            }
        }
        return ret;
    }

    /**
     * Acts only on Android 11 and later; on older versions it does nothing and never calls the
     * listener. Paths of files already gone are left out. The media type of the last file picks
     * the image or video request, and it starts at 2, so an empty list takes the image request.
     */
    public void deleteFiles(BaseForResultActivity resultActivity, ArrayList<BaseFile> baseFiles, MediaFileUtils.OnDeleteResultListener deleteResultListener) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            ArrayList<String> filePaths = new ArrayList<>();
            int type = 2;
            for (BaseFile baseFile : baseFiles) {
                type = baseFile.getMediaType();
                File file = new File(baseFile.getFilePath());
                if (file.exists()) {
                    filePaths.add(baseFile.getFilePath());
                }
            }
            // A landscape activity is forced to portrait while the system delete request shows.
            // The flag records that, so the result can switch back; an AtomicBoolean lets the
            // anonymous listener read a value set in this method.
            AtomicBoolean isOrientationChanged = new AtomicBoolean(false);
            switch (resultActivity.getResources().getConfiguration().orientation) {
                case Configuration.ORIENTATION_LANDSCAPE:
                    resultActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    isOrientationChanged.set(true);
                    break;
                default:
                    break;
            }
            MediaFileUtils.OnDeleteResultListener listener = new MediaFileUtils.OnDeleteResultListener() {
                @Override
                public void onResult(boolean success) {
                    // Switches back to landscape only if this call forced portrait and the
                    // activity is still portrait, then passes the result on.
                    if (isOrientationChanged.get()) {
                        switch (resultActivity.getResources().getConfiguration().orientation) {
                            case Configuration.ORIENTATION_PORTRAIT:
                                resultActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                                break;
                            default:
                                break;
                        }
                    }
                    deleteResultListener.onResult(success);
                }
            };
            // The listener is also stored on the activity before the request goes out through its
            // launcher. A type other than 1 or 2 sends no request, so the caller's listener is
            // never called.
            if (type == 2) {
                resultActivity.deleteResultListener = listener;
                MediaFileUtils.deleteImageForAndroid11(resultActivity, resultActivity.launcher, filePaths, listener);
            } else if (type == 1) {
                resultActivity.deleteResultListener = listener;
                MediaFileUtils.deleteVideoForAndroid11(resultActivity, resultActivity.launcher, filePaths, listener);

            }
        }
    }

    public boolean saveBmp2Gallery(final Context context, final Bitmap bmp, String picPath) {
        // The write runs on a new thread, so this returns true before the file is written. The
        // picture is added and announced only once the file is written.
        new Thread(new Runnable() {
            @Override
            public void run() {
                File picFile = null;
                try {
                    picFile = new File(picPath);
                    // The try-with-resources closes the stream after the flush. Any failure logs
                    // and returns before the picture is listed or announced.
                    try (FileOutputStream fos = new FileOutputStream(picFile)) {
                        DDLog.e("add file");
                        bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        DDLog.e("add file1");
                        fos.flush();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    DDLog.e("存储图片错误:" + e.getMessage());
                    return;
                }
                addPicture(picPath);
                notifySystemImageUpdate(context, picFile); // 更新到相册
            }
        }).start();
        return true;
    }


    /**
     * Overwrites the one header image each time and returns its absolute path, or null if writing
     * fails. The folder is re-created here in case it is missing.
     */
    public String saveHeaderBitmap(Bitmap bitmap) {
        try {
            File dir = new File(HEADER_DIR);
            if (!dir.exists()) dir.mkdir();
            File img = new File(HEADER_IMAGE_PATH);
            try (FileOutputStream fos = new FileOutputStream(img)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
            }
            return img.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns null when no header image is saved or it has been cleared; decodeFile also returns
     * null for a file it cannot decode.
     */
    public Bitmap getHeaderBitmap() {
        File file = new File(HEADER_IMAGE_PATH);
        if (!file.exists()) return null;
        return BitmapFactory.decodeFile(HEADER_IMAGE_PATH);
    }

    public void clearHeadImage() {
        File file = new File(HEADER_IMAGE_PATH);
        if (file.exists()) file.delete();
    }

    /**
     * 保存图片到系统相册
     */
    public boolean save2Gallery(Context context, String picPath) {
        // Lists a picture already on disk and registers it with the media store. It returns false
        // only when the file is missing; a name not ending in .jpg still returns true but is not
        // listed.
        File imgFile = new File(picPath);
        if (!imgFile.exists()) return false;
        Bitmap bmp = BitmapFactory.decodeFile(picPath);
        addPicture(picPath);
        notifySystemImageUpdate(context, imgFile); // 更新到相册
        return true;
    }

    public void saveVideoToGallery(Context context, String videoPath) {
        File file = new File(videoPath);
        if (file.exists()) {
            addVideo(videoPath);
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + file)));
        }
    }

    public void notifySystemImageUpdate(Context context, File picFile) {
        MediaStoreUtil.insertImageToMediaStore(context, picFile.getName(), picFile.getAbsolutePath());
    }

    /**
     * Returns true only if duration, width and height are all readable and width and height are
     * positive. Fields set before a failure stay set: a clip with a duration but zero width keeps
     * its duration and returns false.
     */
    public boolean getVideoDuration(String filePath, BaseFile baseFile) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(filePath);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (duration == null) {
                return false;
            }
            baseFile.setDuration(duration);
            // A missing width or height comes back null, which parseInt rejects with an exception,
            // so the catch returns false.
            int w = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            if (w <= 0) {
                return false;
            }
            baseFile.setWidth(w);
            int h = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            if (h <= 0) {
                return false;
            }
            baseFile.setHeight(h);
        } catch (Exception e) {
            DDLog.e("获取视频信息出错：" + e.getMessage());
            return false;
        } finally {
            // Released on every path, including the early false returns. Newer SDKs declare
            // IOException on release, which is ignored.
            try {
                retriever.release();
            } catch (Exception e) {
            }
        }
        return true;
    }

    public String getCRASH_LOG_NAME_PREFIX() {
        return CRASH_LOG_NAME_PREFIX;
    }
}
