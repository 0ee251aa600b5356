/*
 * Turns a Uri into a local File. A file-scheme Uri maps straight to its path, while any other Uri
 * is streamed through the ContentResolver into a new temp file in the app's cache directory.
 */
package com.talnetor.pixel.deepstyle;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * File helpers.
 */
public class FileUtils {

    /**
     * The file holding the content of the uri: a file uri's own file, else a copy in the cache
     * dir that keeps the name's extension.
     */
    public static File getFile(Context context, Uri uri) throws IOException {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return new File(uri.getPath());
        }
        String name = uri.getLastPathSegment();
        // The suffix keeps the dot: for the segment "photo.jpg", dot is 5 and the suffix is
        // ".jpg". With no dot or no last segment, createTempFile gets null and uses ".tmp".
        int dot = name == null ? -1 : name.lastIndexOf('.');
        File file = File.createTempFile("upload", dot < 0 ? null : name.substring(dot), context.getCacheDir());
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            // REPLACE_EXISTING is needed because createTempFile has already made the empty file;
            // without it Files.copy would fail.
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }
}
