/*
 * Downloads one URL to a file path on an IntentService worker thread. Each stage is reported with
 * a broadcast built by broadcast(), so each one carries FROM_URI. The request is skipped when the
 * target exists and OVERWRITE is not set. Responses with status 400 or above, and MIME types
 * listed in UNACCEPTABLE_MIME_TYPES, are refused. Otherwise the body is streamed to disk. Every
 * failure falls through to the code after the try, which deletes the target and sends ERROR with a
 * message built from the URL and the failure text.
 */
package com.garvolia.lgunhabndlnkp;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI into TO_PATH and broadcasts DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR.
 * A failed download leaves no file behind.
 */
public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String from = intent.getStringExtra("com.garvolia.lgunhabndlnkp.extra.FROM_URI");
        final String toPath = intent.getStringExtra("com.garvolia.lgunhabndlnkp.extra.TO_PATH");
        final String accept = intent.getStringExtra("com.garvolia.lgunhabndlnkp.extra.ACCEPT_HEADER");
        final boolean autoplay = intent.getBooleanExtra("com.garvolia.lgunhabndlnkp.extra.AUTOPLAY", false);
        final boolean overwrite = intent.getBooleanExtra("com.garvolia.lgunhabndlnkp.extra.OVERWRITE", false);
        final ArrayList<String> badTypes = intent.getStringArrayListExtra("com.garvolia.lgunhabndlnkp.extra.UNACCEPTABLE_MIME_TYPES");
        final File file = new File(toPath);
        // An existing target counts as done: CANCELLED is sent without contacting the server.
        if (!overwrite && file.exists()) {
            sendBroadcast(broadcast("CANCELLED", from));
            return;
        }
        // DOWNLOADING goes out before the connection opens, so a receiver learns the target path
        // even when the request then fails.
        final Intent downloading = broadcast("DOWNLOADING", from);
        downloading.putExtra("com.garvolia.lgunhabndlnkp.extra.TO_PATH", toPath);
        sendBroadcast(downloading);
        String failure;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            if (accept != null) connection.setRequestProperty("Accept", accept);
            final int code = connection.getResponseCode();
            final String type = connection.getContentType();
            // The MIME type without parameters such as "; charset=utf-8".
            final String mimeType = type != null ? type.split(";")[0].trim() : "";
            // The status code is checked before the type. A 404 whose type is also listed
            // therefore reports "HTTP 404", not the type.
            if (code >= 400) {
                failure = "HTTP " + code;
            } else if (badTypes != null && badTypes.contains(mimeType)) {
                failure = mimeType;
            } else {
                // The output file is created only here. If the copy throws midway, the partial
                // file is removed by the delete after the try.
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    final byte[] buffer = new byte[8192];
                    for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
                        out.write(buffer, 0, read);
                    }
                }
                final Intent downloaded = broadcast("DOWNLOADED", from);
                downloaded.putExtra("com.garvolia.lgunhabndlnkp.extra.TO_PATH", toPath);
                downloaded.putExtra("com.garvolia.lgunhabndlnkp.extra.AUTOPLAY", autoplay);
                sendBroadcast(downloaded);
                // Returning skips the failure handling below, while finally still disconnects.
                return;
            }
        } catch (IOException | RuntimeException e) {
            // Also covers a malformed URL, which is an IOException, and a non-HTTP URL whose
            // connection fails the cast with ClassCastException.
            failure = e.toString();
        } finally {
            if (connection != null) connection.disconnect();
        }
        // Reached only on failure. With OVERWRITE set, this also removes a file that existed
        // before the request. For an absent file, delete just returns false.
        file.delete();
        final Intent error = broadcast("ERROR", from);
        // The message comes from the unable_to_download_file resource, filled with the URL and
        // either the status, the refused type or the exception text.
        error.putExtra("com.garvolia.lgunhabndlnkp.extra.ERROR_MESSAGE", getString(R.string.unable_to_download_file, from, failure));
        sendBroadcast(error);
    }

    private static Intent broadcast(String name, String from) {
        final Intent intent = new Intent();
        intent.setAction("com.garvolia.lgunhabndlnkp.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvolia.lgunhabndlnkp.extra.FROM_URI", from);
        return intent;
    }
}
