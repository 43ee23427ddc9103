/*
 * Two independent helpers for picked files: resolveFile maps a Uri to a readable local file, and
 * computeHash reduces a file's bytes to a SHA-1 hex string. Both return null when they fail,
 * logging under "[SNAP]".
 */
package io.pristine.eyesight.api.device;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

import io.pristine.eyesight.api.logging.FileLogger;

public class FileHasher {
    /**
     * SHA-1 of the file's content as lower-case hex, or null when the file cannot be read.
     */
    public static String computeHash(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, which ends the loop, and each pass feeds
            // only the n bytes actually read.
            for (int n; (n = in.read(buffer)) > 0; ) {
                digest.update(buffer, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // Each digest byte becomes two hex digits with any leading zero kept, so the
                // 20-byte SHA-1 always gives 40 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            FileLogger.error("[SNAP]", "Failed to hash " + file, e);
            return null;
        }
    }

    /**
     * The readable local file behind a picked file:// Uri or media document, or null when there
     * is none (the caller then queries the content Uri itself).
     */
    public static File resolveFile(Context context, Uri uri) {
        String path = "file".equals(uri.getScheme()) ? uri.getPath() : null;
        if ("content".equals(uri.getScheme()) && DocumentsContract.isDocumentUri(context, uri)
                && "com.android.providers.media.documents".equals(uri.getAuthority())) {
            // A media document id has the form "type:number". The part after the colon is the row
            // id looked up in the external images table, whose DATA column holds the file path.
            String[] args = new String[]{DocumentsContract.getDocumentId(uri).split(":")[1]};
            try (Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.MediaColumns.DATA}, MediaStore.MediaColumns._ID + "=?", args, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    path = cursor.getString(0);
                }
            } catch (RuntimeException e) {
                FileLogger.warning("[SNAP]", "No file for " + uri, e);
            }
        }
        File file = path == null ? null : new File(path);
        // A path that names a missing or unreadable file also gives null.
        return file != null && file.canRead() ? file : null;
    }
}
