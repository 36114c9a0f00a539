/*
 * Turns a file into a content uri under the FileProvider authority stored in GlobalState.
 */
package com.torrelin.baselib.share2;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.torrelin.baselib.config.GlobalState;

import java.io.File;

public class FileUtil {

    /**
     * A content uri for the file from the app's FileProvider, readable by the app it is shared with.
     */
    public static Uri getFileUri(Context context, String contentType, File file) {
        // FileProvider throws IllegalArgumentException when the file lies outside the paths its
        // configuration allows.
        return FileProvider.getUriForFile(context, GlobalState.fileProviderAuthority, file);
    }
}
