/*
 * Builds paths inside the AmaCP folder under the app's files dir, where downloaded media is kept.
 * Each file is named after the last path segment of its URL, so the same link always maps to the
 * same cached file.
 */
package com.welvolia.inhouseads2;

import android.content.Context;

import java.io.File;

// The media cache: the app's files dir, folder AmaCP/
public class FileUtilities {
    public static final String CACHE_FOLDER = "AmaCP";

    /**
     * mkdirs creates any missing parents. It quietly returns false when the folder already exists,
     * and that result is ignored.
     */
    public static void MakeSureDirectoryExists(Context context) {
        new File(context.getFilesDir(), CACHE_FOLDER).mkdirs();
    }

    public static boolean CheckFileExist(Context context, String fileName) {
        return new File(GetFullLocalPathLink(context, fileName)).isFile();
    }

    public static String GetFullLocalPathLink(Context context, String fileName) {
        return context.getFilesDir().getPath() + "/" + CACHE_FOLDER + "/" + fileName;
    }

    public static String GetFileNameFromURL(String url) {
        return url.substring(url.lastIndexOf('/') + 1);
    }

    public static String GetVideoCacheFile(String url) {
        return GetFileNameFromURL(url);
    }
}
