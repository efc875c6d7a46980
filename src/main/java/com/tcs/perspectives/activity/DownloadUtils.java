package com.tcs.perspectives.activity;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Downloads a document (the article PDFs) to a local file.
 */
public class DownloadUtils {

    /**
     * Percent-encodes one path segment, e.g. "my file.pdf" gives "my%20file.pdf".
     */
    public static String encodeUrl(String segment) {
        try {
            return URLEncoder.encode(segment, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            Log.e("DownloadUtils", "UTF-8 not supported");
            return segment;
        }
    }

    public static void downloadFile(URI uri, File file) throws IOException {
        downloadFile(uri.toASCIIString(), file);
    }

    /**
     * Writes the body of a GET to url into file, replacing its contents. An HTTP error status
     * throws IOException and leaves the file as it was.
     */
    public static void downloadFile(String url, File file) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            connection.disconnect();
        }
    }
}
