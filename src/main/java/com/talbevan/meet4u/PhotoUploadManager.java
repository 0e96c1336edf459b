/*
 * Starts photo uploads through ServerApi with itself as the listener, and tracks each running
 * task's source Uri and latest progress. Progress and results go to an attached
 * EditPhotosFragment, which may be null. When the response is not an error, the photo is added to
 * the user's profile as a local Image and the session's login timestamp is updated; whatever the
 * response, the task is then forgotten.
 */
package com.talbevan.meet4u;

import android.net.Uri;
import android.util.Log;
import android.util.Pair;

import com.talbevan.meet4u.server.ApiResponse;
import com.talbevan.meet4u.server.Image;
import com.talbevan.meet4u.server.Profile;
import com.talbevan.meet4u.server.ServerApi;
import com.talbevan.net.ApiListener;
import com.talbevan.net.ApiTask;
import com.talbevan.net.UploadTask;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Tracks the image uploading process,
 * shows progress of every upload task.
 */
public class PhotoUploadManager implements ApiListener {

    /**
     * Insertion-ordered map from task to the Uri it uploads; an entry lives from startUpload until
     * onSuccess or clearUploads.
     */
    private final Map<ApiTask, Uri> uris = new LinkedHashMap<ApiTask, Uri>(1);
    /**
     * Latest (current, total) pair for each task, replaced on every onProgress call.
     */
    private final Map<ApiTask, Pair<Integer, Integer>> progress = new LinkedHashMap<ApiTask, Pair<Integer, Integer>>(1);

    private EditPhotosFragment editPhotosFragment;

    public Collection<Uri> getUris() {
        return uris.values();
    }

    @Override
    public void onStart(ApiTask task) {}

    @Override
    public void onProgress(ApiTask task, int current, int total) {
        Pair<Integer, Integer> p = new Pair<Integer, Integer>(current, total);
        progress.put(task, p);

        if (editPhotosFragment != null) {
            editPhotosFragment.onPhotoProgress(uris.get(task), current, total);
        }
    }

    @Override
    public void onError(ApiTask task, int code, String message) {
    }

    @Override
    public void onSuccess(ApiTask task, ApiResponse response) {
        if (response.isError()) {
            // An error response still arrives through onSuccess; onUploadFailed is an empty hook
            // that subclasses can override.
            onUploadFailed(task, response);
        } else {
            MeetApp meetApp = MeetApp.getInstance();
            meetApp.getUserSession().setLoginTimestamp(System.currentTimeMillis());

            addUploadedPhoto(task, response);
        }
        // Entries are removed only after addUploadedPhoto, which still reads the task's Uri.
        uris.remove(task);
        progress.remove(task);
    }

    protected void onUploadFailed(ApiTask task, ApiResponse response) {}

    public void onCancelled(ApiTask task) {}

    @Override
    public void onError(ApiTask task, int code, int messageCode) {
    }

    @Override
    public void onFinished(ApiTask task) {}

    public void setEditPhotosFragment(EditPhotosFragment editPhotosFragment) {
        this.editPhotosFragment = editPhotosFragment;
    }

    public void startUpload(ServerApi api, Uri selectedImageUri) {
        try {
            UploadTask task = api.uploadPhoto(selectedImageUri, this);
            // The task is recorded only after uploadPhoto returns; an ImageLoadException leaves no
            // entry and is only logged.
            uris.put(task, selectedImageUri);
        } catch (ImageLoadException e) {
            Log.e(MeetApp.TAG, e.getMessage(), e);
        }
    }

    protected void addUploadedPhoto(ApiTask task, ApiResponse response) {
        Uri uri = uris.get(task);
        Profile profile = MeetApp.getInstance().getUserSession().getProfile();

        // With no profile in the session, no photo is added, but the fragment is still told about
        // the Uri.
        if (profile != null) {
            Image photo = new Image(uri);
            photo.setLocal(true);
            profile.addPhoto(photo);
        }

        if (editPhotosFragment != null) {
            editPhotosFragment.showModerationState(uri);
        }
    }

    public void clearUploads() {
        uris.clear();
        progress.clear();
    }
}
