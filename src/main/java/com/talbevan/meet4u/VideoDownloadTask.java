/*
 * Downloads one video file over HTTP into app-private storage on a background thread, for
 * VideoPlayerDialog. The dialog starts the task with the URL and names the target file through its
 * localFileName. Each chunk written publishes the running byte count, which reaches the dialog's
 * updateProgress on the UI thread. A task that finishes passes the file to playLocalFile. On an IO
 * error the partial file is deleted and the task cancels itself, so nothing is opened.
 */
package com.talbevan.meet4u;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.talbevan.util.SkippingInputStream;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class VideoDownloadTask extends AsyncTask<String, Integer, Void> {
    private static final int IO_BUFFER_SIZE = 4096;

    final VideoPlayerDialog owner;

    VideoDownloadTask(VideoPlayerDialog owner) {
        this.owner = owner;
    }

    protected Void download(String... uris) {
        final String uriString = uris[0];
        FileOutputStream out = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uriString).openConnection();
            connection.setRequestProperty("User-Agent", MeetApp.getUserAgent());
            // Asks for the body without content encoding, so the bytes stored are the file itself
            // and can match the size check in the dialog.
            connection.setRequestProperty("Accept-Encoding", "identity");
            for (String cookie : MeetApp.getHttpSession().getCookieStrings())
                connection.addRequestProperty("Cookie", cookie);
            InputStream in = connection.getInputStream();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
                in = new BufferedInputStream(new SkippingInputStream(in), IO_BUFFER_SIZE);
            else
                in = new BufferedInputStream(in, IO_BUFFER_SIZE);

            // The dialog's localFileName is read here on the background thread; MODE_PRIVATE
            // replaces any earlier partial file with the same name.
            out = MeetApp.getInstance().openFileOutput(owner.localFileName, Context.MODE_PRIVATE);

            final byte[] buffer = new byte[IO_BUFFER_SIZE];
            int len, count = 0;

            // The loop does not check isCancelled, so a cancel from the dialog lets the copy run
            // to its end; a cancelled task then skips onPostExecute and no player is opened.
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
                count += len;
                // Publishes the total so far, e.g. 8192 after two full 4096-byte reads.
                publishProgress(count);
            }
            in.close();

            return null;
        } catch (IOException e) {
            // A broken download is neither played nor kept, so the next open loads it again.
            MeetApp.getInstance().deleteFile(owner.localFileName);
            cancel(false);
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    protected void onFinished(Void result) {
        owner.playLocalFile(owner.localFileName);
    }

    protected void onProgress(Integer... values) {
        owner.updateProgress(values[0]);
    }

    @Override
    protected Void doInBackground(String... uris) {
        return download(uris);
    }

    @Override
    protected void onPostExecute(Void result) {
        onFinished(result);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        onProgress(values);
    }
}
