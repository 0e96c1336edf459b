/*
 * Starts camera capture or gallery picking and turns the returned activity result into an
 * ImageInfo, writing a rotated copy of the image when its orientation is non-zero. A source is
 * started through showSourceDialog plus onPickerChoice, or directly with startCamera or
 * startGallery; the caller then passes its onActivityResult arguments to onActivityResult here.
 * The camera's output path is the state kept across recreation: saveState and restoreState carry
 * it in the Bundle under one key, so it should be restored before a camera result is handled.
 */
package com.talbevan.meet4u;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.talbevan.CameraCapturer;
import com.talbevan.GalleryPicker;
import com.talbevan.ImageInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PhotoCapturer {

    private CameraCapturer cameraCapturer;
    private GalleryPicker galleryPicker;

    public PhotoCapturer(String filesPath) {
        // 3 and 4 are passed as they stand. onActivityResult lets each helper's result check decide
        // which result belongs to it.
        cameraCapturer = new CameraCapturer(3, filesPath);
        galleryPicker = new GalleryPicker(4);
    }

    /**
     * Reads only the bounds first, then decodes with a power-of-two sample size that keeps the
     * pixel count at or below MeetApp.getCacheSize() / resultSizeDivider.
     */
    private Bitmap decodeSampled(String filepath, int resultSizeDivider) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filepath, options);
        int width = options.outWidth;
        int height = options.outHeight;

        int scaleRatio = 1;
        int scaledWidth = width;
        int scaledHeight = height;

        // Each pass quarters the pixel count. Example: a 4000x3000 image against a limit of
        // 3,000,000 pixels goes from 12,000,000 to 2000x1500 = 3,000,000 in one pass, so
        // scaleRatio ends at 2.
        while (scaledWidth * scaledHeight > MeetApp.getCacheSize() / resultSizeDivider) {
            scaledWidth = scaledWidth / 2;
            scaledHeight = scaledHeight / 2;
            scaleRatio = scaleRatio * 2;
        }

        options.inJustDecodeBounds = false;
        // A ratio of 1 decodes at full size; 2 gives half the width and half the height.
        options.inSampleSize = scaleRatio;
        return BitmapFactory.decodeFile(filepath, options);
    }

    private ImageInfo rotateIfNeeded(ImageInfo avatarInfo) {
        int rotationDegrees = avatarInfo.getOrientation();
        if (rotationDegrees != 0) {
            // Divider 2 caps the decoded pixel count at half of getCacheSize(). If decoding
            // returns null, the original ImageInfo is returned unchanged.
            Bitmap original = decodeSampled(avatarInfo.getPath(), 2);
            if (original != null){

                Matrix m = new Matrix();
                m.preRotate(avatarInfo.getOrientation());
                // With a filtered rotation matrix, createBitmap builds a new bitmap, swapping
                // width and height for 90 or 270 degrees; the source is recycled right after
                // because nothing reads it again.
                Bitmap rotated = Bitmap.createBitmap(original, 0, 0,
                        original.getWidth(), original.getHeight(),
                        m, true);
                original.recycle();

                // A trailing ".jpg" becomes ".rot.jpg"; any other path gets ".rot.jpg" appended, so
                // the save never writes over the source file.
                String s = avatarInfo.getPath().replaceAll("\\.jpg$", "") + ".rot.jpg";
                saveBitmap(rotated, s);

                // The new ImageInfo points at the rotated file and takes its size from the rotated
                // bitmap, which is recycled only after those dimensions are read.
                Uri newUri = Uri.fromFile(new File(s));
                ImageInfo newAvatarInfo = new ImageInfo(newUri);
                newAvatarInfo.setPath(s);
                newAvatarInfo.setWidth(rotated.getWidth());
                newAvatarInfo.setHeight(rotated.getHeight());
                rotated.recycle();
                avatarInfo = newAvatarInfo;
            }
        }

        return avatarInfo;
    }

    /**
     * Writes the bitmap as JPEG at quality 100. An IOException from opening the file is printed
     * and the method returns normally, and the stream is closed in finally when it was opened.
     */
    public static void saveBitmap(Bitmap bitmap, String avatarPath) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(avatarPath);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null)
                    out.close();
            } catch (IOException e) {
            }
        }
    }

    public ImageInfo onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        ImageInfo ii = null;
        // The gallery check runs first; a result that matches neither helper gives null. A camera
        // result is also passed to scanFile with the image's Uri before any rotation.
        if (galleryPicker != null && galleryPicker.isPickResult(requestCode, resultCode)) {
            ii = galleryPicker.getImageInfo(activity, data);
        } else if (cameraCapturer != null && cameraCapturer.isCaptureResult(requestCode, resultCode)) {
            ii = cameraCapturer.getImageInfo(activity, data);
            if (ii != null) {
                cameraCapturer.scanFile(activity, ii.getUri());
            }
        }
        // Null stays null; otherwise rotateIfNeeded may swap in an ImageInfo for a rotated copy.
        return ii != null ? rotateIfNeeded(ii) : ii;
    }

    public void startCamera(Activity activity) {
        try {
            cameraCapturer.startCapture(activity);
        } catch (ActivityNotFoundException e) {
            // If startCapture throws ActivityNotFoundException, the user sees a long toast and the
            // method returns normally.
            Toast.makeText(activity, R.string.camera_not_supported, Toast.LENGTH_LONG).show();
        }
    }

    public void startCamera(Fragment fragment) {
        try {
            cameraCapturer.startCapture(fragment);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(fragment.getActivity(), R.string.camera_not_supported, Toast.LENGTH_LONG).show();
        }
    }

    public void startGallery(Activity activity) {
        try {
            galleryPicker.startPicker(activity, true);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, R.string.no_gallery, Toast.LENGTH_LONG).show();
        }
    }

    public void startGallery(Fragment fragment) {
        try {
            galleryPicker.startPicker(fragment, true);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(fragment.getActivity(), R.string.no_gallery, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The positive and negative buttons are the camera and gallery buttons set in
     * showSourceDialog.
     */
    public void onPickerChoice(Activity activity, int which) {
        // Any other which value is ignored.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            startCamera(activity);
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            startGallery(activity);
        }
    }

    /**
     * Both buttons share one listener, which can pass its which argument on to onPickerChoice.
     */
    public void showSourceDialog(Context context, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(R.string.cps_title);
        alert.setIcon(R.drawable.photo_small_icon);
        alert.setPositiveButton(R.string.cps_camera, listener);
        alert.setNegativeButton(R.string.cps_gallery, listener);
        alert.show();
    }

    public void saveState(Bundle outState) {
        // Saves the camera's pending output path so restoreState can set it again on a recreated
        // instance before the capture result is read.
        String photoPath = cameraCapturer.getOutputPath();
        outState.putString("photoCapturerPath", photoPath);
    }

    public void restoreState(Bundle inState) {
        // getString gives null when the key is absent, and that null is passed on to
        // setOutputPath.
        String photoPath = inState.getString("photoCapturerPath");
        cameraCapturer.setOutputPath(photoPath);
    }
}
