/*
 * Both public methods map file paths to media store uris in one collection and ask the system to
 * delete them. Each path is looked up by its DATA column; only the first matching row counts, and
 * paths with no row are skipped without notice. The listener is called here only on failure; once
 * the request is launched, the outcome arrives through the caller's launcher.
 */
package com.torrelin.baselib.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;

import java.util.ArrayList;

/**
 * Deletes media files on Android 11+ through the media store's delete request, which the user
 * confirms; the launcher's result reaches the listener the caller keeps.
 */
public class MediaFileUtils {

    public static void deleteImageForAndroid11(Activity activity, ActivityResultLauncher<IntentSenderRequest> launcher,
                                               ArrayList<String> paths, OnDeleteResultListener listener) {
        // Queries only the images collection, so a video path given here finds no row and is
        // dropped.
        delete(activity, launcher, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, paths, listener);
    }

    public static void deleteVideoForAndroid11(Activity activity, ActivityResultLauncher<IntentSenderRequest> launcher,
                                               ArrayList<String> paths, OnDeleteResultListener listener) {
        delete(activity, launcher, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, paths, listener);
    }

    private static void delete(Activity activity, ActivityResultLauncher<IntentSenderRequest> launcher, Uri collection,
                               ArrayList<String> paths, OnDeleteResultListener listener) {
        try {
            ContentResolver resolver = activity.getContentResolver();
            ArrayList<Uri> uris = new ArrayList<>();
            for (String path : paths) {
                Cursor cursor = resolver.query(collection, new String[]{MediaStore.MediaColumns._ID},
                        MediaStore.MediaColumns.DATA + "=?", new String[]{path}, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        // Appending the row id to the collection uri gives that item's own uri.
                        uris.add(ContentUris.withAppendedId(collection, cursor.getLong(0)));
                    }
                    // Closed inside the loop, so no cursor stays open from one path to the next.
                    cursor.close();
                }
            }
            // When no path matched, the user is never asked and false is reported at once.
            if (uris.isEmpty()) {
                listener.onResult(false);
                return;
            }
            // createDeleteRequest exists only from Android 11 on; the user confirms in a system
            // dialog before anything is deleted.
            PendingIntent pendingIntent = MediaStore.createDeleteRequest(resolver, uris);
            launcher.launch(new IntentSenderRequest.Builder(pendingIntent.getIntentSender()).build());
        } catch (Exception e) {
            DDLog.e("delete request failed:" + e.getMessage());
            listener.onResult(false);
        }
    }

    public interface OnDeleteResultListener {
        void onResult(boolean success);
    }
}
