package com.garlera.jonon.aghanii;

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
 * Fetches FROM_URI over HTTP into TO_PATH, one request after another, and broadcasts DOWNLOADING,
 * then DOWNLOADED, ERROR or, when the service is stopped during the transfer, CANCELLED. A failed
 * or cancelled transfer leaves no file behind.
 */
public class FileDownloader extends IntentService {
    private volatile boolean stopped;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String fromUri = intent.getStringExtra("com.garlera.jonon.aghanii.extra.FROM_URI");
        final String toPath = intent.getStringExtra("com.garlera.jonon.aghanii.extra.TO_PATH");
        final File target = new File(toPath);
        if (target.exists() && !intent.getBooleanExtra("com.garlera.jonon.aghanii.extra.OVERWRITE", false)) {
            broadcastError(fromUri, "A file is already at " + toPath);
            return;
        }
        HttpURLConnection connection = null;
        boolean writing = false;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.garlera.jonon.aghanii.extra.ACCEPT_HEADER"));
            final int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                broadcastError(fromUri, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            final String contentType = connection.getContentType();
            final ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.garlera.jonon.aghanii.extra.UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptable != null
                && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase())) {
                broadcastError(fromUri, "Unacceptable content type " + contentType);
                return;
            }
            sendBroadcast(result("DOWNLOADING", fromUri).putExtra("com.garlera.jonon.aghanii.extra.TO_PATH", toPath));
            writing = true;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                final byte[] buffer = new byte[8192];
                for (int count = in.read(buffer); count != -1 && !stopped; count = in.read(buffer)) {
                    out.write(buffer, 0, count);
                }
            }
            if (stopped) {
                target.delete();
                sendBroadcast(result("CANCELLED", fromUri));
            } else {
                sendBroadcast(result("DOWNLOADED", fromUri)
                    .putExtra("com.garlera.jonon.aghanii.extra.TO_PATH", toPath)
                    .putExtra("com.garlera.jonon.aghanii.extra.AUTOPLAY",
                        intent.getBooleanExtra("com.garlera.jonon.aghanii.extra.AUTOPLAY", false)));
            }
        } catch (IOException e) {
            if (writing) {
                target.delete();
            }
            broadcastError(fromUri, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Intent result(final String name, final String fromUri) {
        final Intent intent = new Intent("com.garlera.jonon.aghanii.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garlera.jonon.aghanii.extra.FROM_URI", fromUri);
        return intent;
    }

    private void broadcastError(final String fromUri, final String errorMessage) {
        sendBroadcast(result("ERROR", fromUri).putExtra("com.garlera.jonon.aghanii.extra.ERROR_MESSAGE", errorMessage));
    }
}
