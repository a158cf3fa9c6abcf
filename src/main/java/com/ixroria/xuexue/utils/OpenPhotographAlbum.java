/*
 * Reads the file path of every image in the device's external media store and returns the paths as
 * strings, newest first by the date each picture was taken.
 */
package com.ixroria.xuexue.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;

public class OpenPhotographAlbum {

    public static ArrayList<String> getAllPics(Context context) {
        ContentResolver contentResolver = context.getContentResolver();
        ArrayList<String> pics_path = new ArrayList<String>();

        String[] proj = {MediaStore.Images.Media.DATA};
        String path;
        // No selection is given, so every image row comes back, and the sort clause puts the most
        // recently taken picture at index 0.
        Cursor cursor = contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                proj,
                null,
                null,
                MediaStore.Images.Media.DATE_TAKEN + " desc");
        int pIndex = 0;
        // A null cursor skips the loop, and the empty list is returned.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                {
                    pIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    path = cursor.getString(pIndex);
                    pics_path.add(path);
                }
            }
            cursor.close();
            return pics_path;
        }
        return pics_path;
    }
}
