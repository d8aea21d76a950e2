/*
 * Maps a file name's extension to a MIME type through the platform's MimeTypeMap.
 */
package com.bravimex.apps.library;

import android.webkit.MimeTypeMap;

import java.util.Locale;

public class MimeHelper {

    /** The MIME type for the file name's extension, "application/octet-stream" when unknown. */
    public static String getMime(String fileName) {
        // A name without a dot is looked up whole, because lastIndexOf gives -1 and substring then
        // starts at 0.
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.US));
        return mime == null ? "application/octet-stream" : mime;
    }
}
