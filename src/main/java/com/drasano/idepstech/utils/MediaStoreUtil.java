/*
 * Writes text, bitmaps, videos and existing files into the shared MediaStore collections through a
 * ContentResolver. Each save inserts a row describing the item (name, MIME type, and a relative
 * folder or absolute path) and, where bytes must be copied, opens an output stream or file
 * descriptor on the URI that insert returns. The insert*ToMediaStore methods branch on Android 10
 * (Q): from Q they copy the source file into a new entry under a relative path through write2File,
 * and below Q they record the absolute path and broadcast a scan. Several methods read
 * GlobalState.appContext and FileManager's relative media path, so both must be available before
 * those methods are called.
 */
package com.drasano.idepstech.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.utils.DDLog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.FileNameMap;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

public class MediaStoreUtil {

    /**
     * 保存字符串文件进 DOWNLOAD 文件夹
     */
    public static String saveFileByMediaStore(Context context, String fileToSaveName, String fileSaveContent) {
        // 获取内容解析器对象
        ContentResolver resolver = context.getContentResolver();
        // 设置文件参数到 ContentValues 中
        ContentValues values = new ContentValues();

        // 设置文件目录，需要加上生成的文件夹目录
        values.put(MediaStore.Downloads.RELATIVE_PATH, "Download/whooo/");
        // 设置文件名
        values.put(MediaStore.Downloads.DISPLAY_NAME, fileToSaveName);
        // 设置文件描述，这里以文本类型为例
        values.put(MediaStore.Downloads.MIME_TYPE, "text/plain");

        // 插入文件，会返回一个 uri
        Uri uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);

        // A null URI means the provider did not create the row; callers get an empty string rather
        // than null as the failure value, which both catch blocks below also return.
        if (uri == null){
            // 返回 null 表示创建失败
            return "";
        }

        OutputStream out = null;
        InputStream inputStream = null;

        try {
            out = resolver.openOutputStream(uri);

            // 将保存内容转换成 UTF-8 编码的 byte 数组，具体编码格式选择可以更加使用情况进行优化
            byte[] saveContentArray = fileSaveContent.getBytes(StandardCharsets.UTF_8);

            // 如果内容长度超过了 1024 个字节，就通过 InputStream 进行内容读取
            if (saveContentArray.length > 1024) {
                // Content longer than 1024 bytes is copied through a 1024-byte buffer, so 2500
                // bytes go out as writes of 1024, 1024 and 452; shorter content is written in one
                // call.
                inputStream = new ByteArrayInputStream(saveContentArray);
                byte[] buffer = new byte[1024];
                int bytesRead;

                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    out.write(buffer, 0, bytesRead);
                }
            } else {
                // 小于 1024 字节的情况直接通过 out (OutputStream) 写入即可
                out.write(saveContentArray);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return "";
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        } finally {
            // Closes the input first, then flushes and closes the output; a failure while closing
            // is only logged and does not change the value already chosen for return.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }

                if (out != null) {
                    out.flush();
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        //  该路径下 请根据使用情况灵活调整
        return Environment.getExternalStorageDirectory() + "/Download/whooo/" + fileToSaveName + ".txt";
    }

    /**
     * Saves the bitmap as a JPEG in the images collection under FileManager's relative media path
     * and records its width and height. Returns false when the insert gives no URI or when opening
     * the stream or compressing throws, and true once compress has run.
     */
    public static boolean saveBitmapByMediaStore(Bitmap bitmap, String fileName) {
        //获取内容解析者对象
        ContentResolver resolver = GlobalState.appContext.getContentResolver();
        //设置文件参数到ContentValues中
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, FileManager.getInstance().getRELATIVE_MEDIA_PATH());
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.MediaColumns.WIDTH, bitmap.getWidth());
        values.put(MediaStore.MediaColumns.HEIGHT, bitmap.getHeight());
        //插入文件 返回uri
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (null == uri) return false;
        OutputStream os = null;
        try {
            os = resolver.openOutputStream(uri);
            // Quality 100 is the highest JPEG setting; the finally block flushes and closes the
            // stream after the return value has been chosen.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (os != null) {
                try {
                    os.flush();
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Creates an mp4 entry and hands back a writable descriptor for the caller to fill and close.
     * Returns null when the entry cannot be created or the descriptor cannot be opened.
     */
    public static ParcelFileDescriptor getVideoDescriptor(String fileName) {

        ContentResolver resolver = GlobalState.appContext.getContentResolver();
        //设置文件参数到ContentValues中
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, FileManager.getInstance().getRELATIVE_MEDIA_PATH());
        values.put(MediaStore.Video.Media.TITLE, fileName);
        values.put(MediaStore.Video.Media.DISPLAY_NAME, fileName);
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        // DATE_ADDED is stored in seconds, so the millisecond clock is divided by 1000; for
        // example 1,700,000,000,000 ms becomes 1,700,000,000.
        values.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        // Targets the video collection on the primary external volume by name instead of the
        // generic EXTERNAL_CONTENT_URI.
        Uri uri = resolver.insert(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
        if (null == uri) return null;

        try {
            // Mode "w" opens the new entry for writing only; the caller owns the returned
            // descriptor and has to close it.
            return GlobalState.appContext.getContentResolver().openFileDescriptor(uri, "w");

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Registers an image file that already exists: from Android 10 it inserts a row whose DATA
     * column holds the absolute path, and below that it asks MediaScannerConnection to scan the
     * file. Missing paths and directories are ignored.
     */
    public static void imageInsertMediaStore(final Context context, final File file) {

        if (!file.exists() || !file.isFile()) return;
        final String mimeType = getMimeType(file);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
            values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());

            context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        } else {
            MediaScannerConnection.scanFile(context,
                    new String[]{file.getAbsolutePath()},
                    new String[]{mimeType}, new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {

                        }
                    });
        }

    }

    /**
     * Same flow as imageInsertMediaStore, but the row goes into the video collection; the
     * Images.Media DATA and MIME_TYPE constants are the shared MediaColumns names, so they apply
     * to videos too.
     */
    public static void videoInsertMediaStore(final Context context, final File file) {

        if (!file.exists() || !file.isFile()) return;
        final String mimeType = getMimeType(file);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
            values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);

            context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);

        } else {
            MediaScannerConnection.scanFile(context,
                    new String[]{file.getAbsolutePath()},
                    new String[]{mimeType}, new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {

                        }
                    });
        }

    }

    /**
     * Looks the MIME type up from the file name's extension in the JDK's built-in table; an
     * extension not in that table gives null.
     */
    private static String getMimeType(File file) {
        FileNameMap fileNameMap = URLConnection.getFileNameMap();
        return fileNameMap.getContentTypeFor(file.getName());
    }

    /**
     * 向媒体库插入照片
     */
    public static void insertImageToMediaStore(Context context, String displayName, String absolutePath) {
        // A null or empty name or path ends the call before anything is inserted.
        if (TextUtils.isEmpty(displayName) || TextUtils.isEmpty(absolutePath)) {
            return;
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, displayName);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Images.Media.MIME_TYPE, getPhotoMimeType(absolutePath));
            values.put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/Photos");
            // If the insert fails, the null URI is passed on and write2File returns at once, so no
            // bytes are copied.
            Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            DDLog.e("test uri:" + uri);
            // Copies the source file's bytes into the new entry, as for videos.
            write2File(uri, absolutePath, context);
        } else {
            // Below Android 10 the row points at the absolute path, and a scan broadcast for the
            // file refreshes the gallery.
            values.put(MediaStore.Images.Media.MIME_TYPE, getPhotoMimeType(absolutePath));
            values.put(MediaStore.Images.Media.DATA, absolutePath);
            context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

            // 通知系统相册更新
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(absolutePath))));
        }
    }

    /**
     * 向媒体库插入视频
     */
    public static void insertVideoToMediaStore(Context context, String displayName, String absolutePath) {
        // Mirrors insertImageToMediaStore for videos, using getVideoMimeType for the type and a
        // DCIM/Videos folder from Android 10 on.
        if (TextUtils.isEmpty(displayName) || TextUtils.isEmpty(absolutePath)) {
            return;
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DISPLAY_NAME, displayName);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Video.Media.MIME_TYPE, getVideoMimeType(absolutePath));
            // Environment.DIRECTORY_DCIM plus the separator and "Videos" builds the relative
            // folder "DCIM/Videos".
            values.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM + File.separator + "Videos");
            Uri uri = context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            write2File(uri, absolutePath, context);
        } else {
            values.put(MediaStore.Video.Media.MIME_TYPE, getVideoMimeType(absolutePath));
            values.put(MediaStore.Video.Media.DATA, absolutePath);
            context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);

            // 通知系统相册更新
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(absolutePath))));
        }
    }

    /**
     * Copies the file at absolutePath into the uri in 1024-byte chunks, flushing after each chunk.
     * Both streams are closed; any exception is logged and swallowed.
     */
    private static void write2File(Uri uri, String absolutePath, Context context) {
        // Nothing is written when the insert produced no URI or there is no source path.
        if (uri == null || absolutePath == null) {
            return;
        }

        // try-with-resources closes the output before the input, even when a read or write throws.
        try (FileInputStream inputStream = new FileInputStream(absolutePath);
             OutputStream stream = context.getContentResolver().openOutputStream(uri)) {
            int bytesRead;
            byte[] buffer = new byte[1024];
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                stream.write(buffer, 0, bytesRead);
                stream.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static long getTimeWrap(long time) {
        if (time <= 0) {
            time = System.currentTimeMillis();
        }
        return time;
    }

    /**
     * Matches on the lowercased path's ending without a dot, so "photo.PNG" gives image/png; jpg
     * and jpeg give image/jpeg, and anything unmatched also falls back to image/jpeg.
     */
    private static String getPhotoMimeType(String absolutePath) {
        absolutePath = absolutePath.toLowerCase();
        if (absolutePath.endsWith("jpg")) {
            return "image/jpeg";
        } else if (absolutePath.endsWith("jpeg")) {
            return "image/jpeg";
        } else if (absolutePath.endsWith("png")) {
            return "image/png";
        } else if (absolutePath.endsWith("gif")) {
            return "image/gif";
        }
        return "image/jpeg";
    }

    /**
     * Same suffix matching for video: "clip.3GP" gives video/3gp, while mp4, mpeg4 and any other
     * ending give video/mp4.
     */
    private static String getVideoMimeType(String absolutePath) {
        absolutePath = absolutePath.toLowerCase();
        if (absolutePath.endsWith("mp4")) {
            return "video/mp4";
        } else if (absolutePath.endsWith("mpeg4")) {
            return "video/mp4";
        } else if (absolutePath.endsWith("3gp")) {
            return "video/3gp";
        }
        return "video/mp4";
    }

}
