/*
 * Gets the bytes of one image, first from the file cache and otherwise by download, and stores
 * newly fetched bytes in the cache. For a task built with a queue, it decodes the bytes in
 * doInBackground. onPostExecute then passes the raw bytes to onDownloaded and the drawable,
 * possibly null, to the queue's finish.
 */
package com.talbevan.net;

import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.DisplayMetrics;

import com.talbevan.RecyclingBitmapDrawable;
import com.talbevan.meet4u.ImageCache;
import com.talbevan.meet4u.MeetApp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches one image by its link: from the file cache when present, otherwise over HTTP with the
 * session's cookies (or, for a local Uri, from the device), storing the bytes in the file cache.
 * Queued downloads are decoded in the background and handed back to their ImageDownloadQueue on the main
 * thread.
 */
public class ImageDownloadTask extends AsyncTask<Void, Void, RecyclingBitmapDrawable> {

    private static final int IO_BUFFER_SIZE = 8 * 1024;

    private final ImageDownloadQueue queue;
    private final String url;
    private boolean animate;
    /**
     * Set in doInBackground and read later in onPostExecute, so subclasses get the bytes even when
     * decoding is skipped.
     */
    private byte[] bytes;

    public ImageDownloadTask(ImageDownloadQueue queue, String url) {
        this.queue = queue;
        this.url = url;
    }

    /**
     * Whether the image should fade in when it is shown.
     */
    public void setAnimate(boolean animate) {
        this.animate = animate;
    }

    public String getKey() {
        return url;
    }

    public boolean isAnimate() {
        return animate;
    }

    @Override
    protected RecyclingBitmapDrawable doInBackground(Void... params) {
        ImageCache cache = MeetApp.getImageCache();
        // A cache hit skips the network completely; download runs only when readBytes gives null.
        bytes = cache.readBytes(url);
        if (bytes == null) {
            bytes = download();
            if (bytes != null) {
                // Stored under the url, the same key getKey returns and the queue passes to the
                // cache in finish.
                cache.put(url, bytes);
            }
        }
        // A task without a queue still fills the cache and reaches onDownloaded, but nothing is
        // decoded for it.
        if (bytes == null || queue == null) {
            return null;
        }
        Resources resources = MeetApp.getAppResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // The screen's width times its height is computed as a long and passed to load along with
        // the bytes.
        return RecyclingBitmapDrawable.load(resources, bytes,
                (long) metrics.widthPixels * metrics.heightPixels);
    }

    /**
     * Returns null when the request fails or the server answers anything but 200.
     */
    private byte[] download() {
        HttpURLConnection connection = null;
        try {
            InputStream in;
            // "https" links also take this branch. Any other string is parsed as a Uri and opened
            // through the app's content resolver.
            if (url.startsWith("http")) {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestProperty("User-Agent", MeetApp.getUserAgent());
                // Each cookie string from the app's HTTP session is added as its own Cookie
                // header, so images behind the session load like API calls.
                for (String cookie : MeetApp.getHttpSession().getCookieStrings()) {
                    connection.addRequestProperty("Cookie", cookie);
                }
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                in = connection.getInputStream();
            } else {
                in = MeetApp.getInstance().getContentResolver().openInputStream(Uri.parse(url));
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[IO_BUFFER_SIZE];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            in.close();
            // An empty stream counts as a failure, so zero-length bytes are never cached or
            // decoded.
            return out.size() > 0 ? out.toByteArray() : null;
        } catch (IOException e) {
            // Any I/O failure, including an unreachable host or a missing local file, ends as
            // null, just like a non-200 answer.
            return null;
        } finally {
            // Runs on every path, including the early return for a non-200 status.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Called on the main thread with the image bytes, or null when none could be had.
     */
    protected void onDownloaded(byte[] bytes) {
    }

    /**
     * A failed download is not queued again.
     */
    @Override
    protected void onPostExecute(RecyclingBitmapDrawable drawable) {
        // onDownloaded runs before the queue is told, and finish is called even when drawable is
        // null, so the slot is always freed.
        onDownloaded(bytes);
        if (queue != null) {
            queue.finish(this, drawable, false);
        }
    }
}
