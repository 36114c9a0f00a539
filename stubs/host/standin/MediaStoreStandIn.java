/*
 * Holds rows only in memory for this provider instance and answers a query only for a selection of
 * one column=? term or none, unlike Android's media store, which keeps a database and takes full
 * SQL selections.
 */
package standin;

import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Host stand-in for the phone's media store provider (authority "media"), which Robolectric lacks.
 * A row is a file under external storage: insert places it at RELATIVE_PATH/DISPLAY_NAME (or _data),
 * openFile opens that file, a query by _data finds a file the app wrote itself (as the phone's
 * scanner would), delete removes row and file. A delete request waits for consent (Phone).
 */
public class MediaStoreStandIn extends ContentProvider {
    private final Map<Long, ContentValues> rows = new LinkedHashMap<>();
    private long nextId = 1;
    final List<Uri> askedToDelete = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        File file = new File(values.containsKey(MediaStore.MediaColumns.DATA) ? values.getAsString(MediaStore.MediaColumns.DATA)
                : new File(Environment.getExternalStorageDirectory(), values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
                + File.separator + values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        try {
            file.getParentFile().mkdirs();
            file.createNewFile();
        } catch (IOException e) {
            return null;
        }
        row.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        row.put(MediaStore.MediaColumns._ID, nextId);
        rows.put(nextId, row);
        return ContentUris.withAppendedId(uri, nextId++);
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        ContentValues row = rows.get(ContentUris.parseId(uri));
        if (row == null) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(new File(row.getAsString(MediaStore.MediaColumns.DATA)), ParcelFileDescriptor.parseMode(mode));
    }

    /** Selection "column=?" with one argument, or none. */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        String column = selection == null ? null : selection.replace("=?", "").trim();
        if (MediaStore.MediaColumns.DATA.equals(column) && new File(args[0]).isFile() && find(column, args[0]) == null) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, args[0]);
            insert(uri, values);
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        for (ContentValues row : rows.values()) {
            if (column == null || args[0].equals(row.getAsString(column))) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) values[i] = row.get(projection[i]);
                cursor.addRow(values);
            }
        }
        return cursor;
    }

    private ContentValues find(String column, String value) {
        for (ContentValues row : rows.values()) {
            if (value.equals(row.getAsString(column))) return row;
        }
        return null;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] args) {
        ContentValues row = rows.remove(ContentUris.parseId(uri));
        if (row == null) return 0;
        new File(row.getAsString(MediaStore.MediaColumns.DATA)).delete();
        return 1;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Only create_delete_request is answered; any other method gives null here, unlike
        // Android's media provider.
        if (!"create_delete_request".equals(method)) return null;
        ClipData clip = extras.getParcelable("clip_data");
        askedToDelete.clear();
        for (int i = 0; i < clip.getItemCount(); i++) askedToDelete.add(clip.getItemAt(i).getUri());
        Bundle result = new Bundle();
        result.putParcelable("result", PendingIntent.getActivity(getContext(), 0,
                new Intent("standin.MEDIA_DELETE_REQUEST"), PendingIntent.FLAG_IMMUTABLE));
        return result;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // Update changes nothing and reports 0 rows, unlike Android's media store, which updates
        // the matching rows.
        return 0;
    }
}
