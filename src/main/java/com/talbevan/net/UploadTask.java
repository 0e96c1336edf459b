/*
 * Posts one file to a URL as a multipart/form-data request, writing each form field from getParams
 * as its own part before the file part and the closing delimiter. start stores the accept type,
 * notifies the listener and runs the task with the URL, file path and MIME type, and
 * doInBackground hands these to upload. Progress travels as {current, total} pairs through
 * publishProgress, onProgressUpdate and reportProgress to the listener. IO failures go to onError.
 */
package com.talbevan.net;

import android.os.Build;

import com.talbevan.meet4u.MeetApp;
import com.talbevan.meet4u.UiUtils;
import com.talbevan.meet4u.server.ApiResponse;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;

/**
 * Sends one file as a multipart/form-data POST. Form fields from getParams go first, then the
 * file part. Progress is reported in bytes of the file only.
 */
public class UploadTask extends ApiTask {

    private static final String TAG = UploadTask.class.getSimpleName();

    /**
     * Line terminator that multipart syntax requires after delimiter lines, after headers and
     * after each part's content.
     */
    private static final byte[] CRLF = "\r\n".getBytes();

    /**
     * Prefix of every delimiter line; the closing delimiter carries it on both sides of the
     * boundary.
     */
    private static final byte DASHES[] = "--".getBytes();

    /**
     * Form-field name given to the file part; setFileType must change it before start to take
     * effect.
     */
    private String fileType = "image";

    public UploadTask(ApiListener listener, ApiResponse response) {
        super(listener, response);
    }

    @Override
    protected Void doInBackground(String... params) {
        return upload(params);
    }

    protected Void upload(String... params) {

        // The order is fixed by start: URL, file path, MIME type.
        final String url = params[0];
        final String filePath = params[1];
        final String mimeType = params[2];

        // The fixed text is followed by the current time in hex, so a time of 255 ms appends "ff".
        final String boundary =
                "Asrf456BGe4h" + Long.toHexString(System.currentTimeMillis());
        InputStream in = null;
        OutputStream out = null;
        HttpURLConnection urlConnection = null;

        try {
            File file = new File(filePath);
            URL url2 = new URL(url);
            urlConnection = (HttpURLConnection) url2.openConnection();
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            // A chunk length of 0 selects the default, so the body streams out without a
            // Content-Length known in advance.
            urlConnection.setChunkedStreamingMode(0);
            urlConnection.setUseCaches(false);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Accept", acceptType);
            urlConnection.setRequestProperty("Content-Type",
                    "multipart/form-data;boundary=" + boundary);
            // Each session cookie string becomes its own Cookie header, so the upload carries the
            // same cookies as the shared session.
            for (String cookie : MeetApp.getHttpSession().getCookieStrings()) {
                urlConnection.addRequestProperty("Cookie", cookie);
            }

            if (Build.VERSION.SDK_INT > 13) {
                urlConnection.setRequestProperty("Connection", "close");
            }

            out = new BufferedOutputStream(urlConnection.getOutputStream());
            byte boundaryBytes[] = boundary.getBytes();

            List<NameValuePair> formParams = getParams();
            if (params.length > 0) {
                for (NameValuePair nvp : formParams) {
                    String key = nvp.getName();
                    String value = nvp.getValue();

                    // Each field part is a delimiter line, a Content-Disposition header naming the
                    // field, a blank line, the value and a CRLF.
                    out.write(DASHES);
                    out.write(boundaryBytes);
                    out.write(CRLF);
                    out.write("Content-Disposition: form-data; name=\"".getBytes());
                    out.write(key.getBytes());
                    out.write('\"');
                    out.write(CRLF);
                    out.write(CRLF);
                    out.write(value.getBytes());
                    out.write(CRLF);
                }
            }

            out.write(DASHES);
            out.write(boundaryBytes);
            out.write(CRLF);

            // File part header: the field name comes from fileType, the filename is the file's
            // base name, and the blank line after Content-Type ends the headers.
            out.write("Content-Disposition: form-data; name=\"".getBytes());
            out.write(fileType.getBytes());
            out.write("\"; filename=\"".getBytes());
            out.write(file.getName().getBytes());
            out.write('\"');
            out.write(CRLF);
            out.write("Content-Type: ".getBytes());
            out.write(mimeType.getBytes());
            out.write(CRLF);
            out.write(CRLF);

            in = new FileInputStream(file);
            byte[] buff = new byte[8 * 1024];
            // Progress counts only file bytes, not multipart headers or form fields.
            int total = (int) file.length();

            // progress values are passed as Integer[] so onProgressUpdate can cast them back
            publishProgress(new Integer[]{0, total});
            int count = 0;
            // Copies the file in 8 KB chunks and reports after each one, so a 20000-byte file
            // reports 8192, 16384 and then 20000.
            while (count < total) {
                int read = in.read(buff, 0, buff.length);
                count += read;
                out.write(buff, 0, read);
                publishProgress(new Integer[]{count, total});
            }

            // The CRLF ends the file data, then "--boundary--" closes the multipart body.
            out.write(CRLF);
            out.write(DASHES);
            out.write(boundaryBytes);
            out.write(DASHES);
            out.write(CRLF);
            out.write(CRLF);
            out.flush();

            // Reading the status finishes sending the request. Only a 200 response body is handed
            // to parse. Any other status leaves just statusCode and message.
            statusCode = urlConnection.getResponseCode();
            message = urlConnection.getResponseMessage();

            if (statusCode == HttpStatus.SC_OK) {
                parse(urlConnection.getInputStream());
            }

            // Full progress is reported for any status code, but not when an IOException skips
            // here.
            publishProgress(new Integer[]{total, total});
        } catch (IOException e) {
            onError(e);
        } finally {

            // The file stream, output stream and connection are each released on their own, and
            // close failures also reach onError.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    onError(e);
                }
            }

            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    onError(e);
                }
            }

            if (urlConnection != null) {
                urlConnection.disconnect();
            }

        }

        // Results travel through statusCode, message and parse, never through the
        // return value.
        return null;
    }

    public void start(String url, String filePath, String mimeType, String acceptType) {
        // upload reads acceptType for the Accept header, so it must be set before the task runs.
        this.acceptType = acceptType;
        // The listener hears onStart on the caller's thread before the task is handed to
        // executeTask.
        listener.onStart(this);
        UiUtils.executeTask(this, new String[]{url, filePath, mimeType});
    }

    protected void reportProgress(Integer... values) {
        int current = values[0];
        int total = values[1];
        listener.onProgress(this, current, total);
    }


    @Override
    protected void onProgressUpdate(Integer... values) {
        reportProgress(values);
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }
}
