/*
 * Produces the camera and gallery intents for a page's file input and maps their result to a file
 * path. The caller keeps the intent it started and passes it, with the result intent, to
 * retrievePath. That method looks first at the camera output named in the kept intent, then at the
 * returned data.
 */
package me.solrelor.util.webphoto;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;

/**
 * Intents for getting a picture for a web page's file input, and the path of what came back.
 */
public class ImageUtil {

    /** Folder the camera writes its pictures to. */
    public static String getDirPath() {
        // Only the path is built; nothing here creates the folder.
        return Environment.getExternalStorageDirectory().getPath() + "/jiayu/webphoto";
    }

    /** Camera intent whose picture is written to a new file in getDirPath(). */
    public static Intent takeBigPicture() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The name is the current time in milliseconds, so each call names a new file.
        File file = new File(getDirPath(), System.currentTimeMillis() + ".jpg");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        return intent;
    }

    /** Gallery intent for one image. */
    public static Intent choosePicture() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        return intent;
    }

    /**
     * Path of the picture: the camera's output named in sourceIntent (the host may have turned its
     * file address into a media one), otherwise what the gallery returned in data. A file address
     * is a path as it is; any other is looked up as a media row.
     */
    public static String retrievePath(Context context, Intent sourceIntent, Intent data) {
        // Only the camera intent carries EXTRA_OUTPUT; for the gallery this is null and the
        // result's data is used, so data must then be non-null.
        Uri uri = sourceIntent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        if (uri == null) {
            uri = data.getData();
        }
        // A file: address already holds the path.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        // Any other address is queried for the image's DATA column. No cursor or no row gives
        // null.
        Cursor cursor = context.getContentResolver().query(uri,
                new String[] { MediaStore.Images.Media.DATA }, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
            // Closed in both cases, whether or not a row was read.
            cursor.close();
        }
        return path;
    }
}
