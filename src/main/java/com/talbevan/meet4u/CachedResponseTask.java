/*
 * In doInBackground, the task first asks the file string cache whether name and key match. If they
 * do and the named file exists under the permanent dir, the file is parsed in place of a network
 * call. In every other case the normal network request runs, and parse saves the response body
 * under name before parsing it as JSON or XML. Both paths read name and key, so setCacheFileName
 * and setCacheKey have to be called before the task runs.
 */
package com.talbevan.meet4u;

import android.util.Log;

import com.talbevan.meet4u.server.ApiResponse;
import com.talbevan.net.ApiListener;
import com.talbevan.net.ApiTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Caches a response body in a file named by name under the storage dir and records it in the
 * file string cache with key. A later run with the same name and key reads that file instead of the
 * network.
 */
public class CachedResponseTask extends ApiTask {

    private static final String TAG = CachedResponseTask.class.getSimpleName();
    private String key;
    private String name;

    public CachedResponseTask(ApiListener apiListener, ApiResponse response) {
        super(apiListener, response);
    }

    @Override
    protected void parse(InputStream is) {
        // The whole stream is read into one string, so the same text can be saved to the file and
        // then parsed.
        String response = readStream(is);
        final MeetApp app = MeetApp.getInstance();
        File f = app.getPermanentDir();
        if (f != null) {
            // The key is stored only after a successful write. A failed write therefore never
            // records the new key against a missing or partial file.
            boolean success = writeToFile(response, new File(f, name));
            if (success) {
                MeetApp.getFileStringCache().put(name, key);
            }
        }
        // Only the JSON and XML accept types are parsed here. Any other accept type leaves the
        // saved text unparsed by this override.
        if ("application/json".equals(acceptType)) {
            parseJson(response);
        } else if ("application/xml".equals(acceptType)) {
            parseXml(response);
        }
    }

    /**
     * Returns true once the writer is opened and the whole string is appended without an
     * IOException. An exception on close is ignored and does not change the result.
     */
    private boolean writeToFile(String data, File file) {
        boolean result = false;
        FileWriter writer = null;
        try {
            writer = new FileWriter(file);
            writer.append(data);
            result = true;
        } catch (IOException e) {
            Log.e(TAG, "", e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ignore) {
                }
            }
        }
        return result;
    }

    @Override
    protected Void doInBackground(final String... urls) {
        //Try to load cached response for specified name and key
        boolean hasEntry = MeetApp.getFileStringCache().matches(name, key);
        boolean read = false;
        if (hasEntry) {
            File f = MeetApp.getInstance().getPermanentDir();
            if (f != null) {
                File src = new File(f, name);
                if (src.exists()) {
                    InputStream is = null;
                    try {
                        is = new FileInputStream(src);
                        // This calls ApiTask.parse, not the override above, so the cached text is
                        // parsed without being written back to the file.
                        super.parse(is);
                        // The status is set as if HTTP had answered 200, so a load from the cache
                        // looks like a successful response.
                        statusCode = HttpURLConnection.HTTP_OK;
                        read = true;
                    } catch (IOException e) {
                        // After an IOException, read stays false, so the method falls back to the
                        // network request.
                        onError(e);
                    } finally {
                        if (is != null) {
                            try {
                                is.close();
                            } catch (IOException ignore) {
                            }
                        }
                    }
                }
            }
        }
        // Returns null when the cache served the response. Otherwise the network path runs, which
        // also covers a missing entry, a null dir, a missing file and a failed read.
        return !read ? super.doInBackground(urls) : null;
    }

    public void setCacheFileName(String name) {
        this.name = name;
    }

    public void setCacheKey(String key) {
        this.key = key;
    }
}
