/*
 * Starts the system camera with a timestamped JPEG path in a public pictures subdirectory, then
 * turns the result into an ImageInfo. startCapture builds the intent and stores outputPath, and
 * getImageInfo later reads that field, so startCapture or setOutputPath must run before
 * getImageInfo. Orientation and size come from the file's EXIF data. The media store is queried
 * only when reading EXIF throws. isCaptureResult filters the activity result by request code and
 * RESULT_OK before it is handled.
 */
package com.talbevan;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CameraCapturer {
    private final int requestCode;
    private final String directoryName;
    /**
     * Absolute path of the last file handed to the camera; it is null until createCaptureIntent or
     * setOutputPath sets it.
     */
    private String outputPath;

    public CameraCapturer(int requestCode, String directoryName) {
        this.requestCode = requestCode;
        this.directoryName = directoryName;
    }

    /**
     * Uses the public Pictures directory on Froyo and later, or the external storage root plus
     * /Pictures/ on older versions, and tries to create the named subdirectory in both cases.
     */
    private static File picturesDirectory(String directoryName) {
        final File mediaStorageDir;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            File picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            mediaStorageDir = new File(picturesDir, directoryName);
            mediaStorageDir.mkdirs();
        } else {
            mediaStorageDir = new File(Environment.getExternalStorageDirectory() + "/Pictures/" + directoryName);
            mediaStorageDir.mkdirs();
        }
        return mediaStorageDir;
    }

    /**
     * Records outputPath before returning so getImageInfo can find the file once the camera
     * finishes; the EXTRA_OUTPUT file Uri tells the camera app where to write.
     */
    private Intent createCaptureIntent() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File photoFile;
        photoFile = createImageFile(directoryName);
        if (photoFile != null) {
            outputPath = photoFile.getAbsolutePath();
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
        }
        return intent;
    }

    /**
     * The name has second resolution (pattern yyyyMMdd_HHmmss), so two calls within the same
     * second give the same path. Only the directory is created here, not the file.
     */
    public static File createImageFile(String directoryName) {
        // Create an image file name

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPG_" + timeStamp + ".jpg";
        File image = new File(picturesDirectory(directoryName), imageFileName);
        return image;
    }

    /**
     * Builds the result from outputPath. Orientation ends as 90, 180 or 270 degrees, or stays
     * ORIENTATION_UNDEFINED for any other EXIF value.
     */
    public ImageInfo getImageInfo(Activity activity, Intent intent) {
        File imageFile = new File(outputPath);
        if (imageFile != null) {
            Uri uri = Uri.fromFile(imageFile);
            int orientation = ExifInterface.ORIENTATION_UNDEFINED;
            int width = 0;
            int height = 0;
            // Set once EXIF reading succeeds, even if the width or height tags are absent and read
            // as 0; only an IOException leads to the media store fallback.
            boolean gotSizeAndOrientation = false;
            try {
                ExifInterface exif = new ExifInterface(outputPath);
                int exifOrientation = exif
                        .getAttributeInt(
                                ExifInterface.TAG_ORIENTATION,
                                ExifInterface.ORIENTATION_UNDEFINED);
                // Maps the EXIF rotation codes to degrees; normal, mirrored or missing values keep
                // the default.
                switch (exifOrientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        orientation = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        orientation = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        orientation = 270;
                        break;
                }
                width = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0);
                height = exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0);
                gotSizeAndOrientation = true;
            } catch (IOException e) {
                Log.e("PhotoCapturer", e.getMessage(), e);
            }

            if (!gotSizeAndOrientation) {
                final String[] columns;
                // Width and height columns are requested only on Jelly Bean and later, which
                // matches the guarded reads below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    columns = new String[]{MediaStore.Images.Media.ORIENTATION, MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT};
                else
                    columns = new String[]{MediaStore.Images.Media.ORIENTATION};

                Cursor cursor = activity.getContentResolver().query(uri, columns, null, null, null);
                // The finally block closes the cursor even if a read throws.
                try {
                    if (cursor != null && cursor.moveToFirst()) {
                        orientation = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION));
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            int widthIndex = cursor.getColumnIndex(MediaStore.Images.Media.WIDTH);
                            int heightIndex = cursor.getColumnIndex(MediaStore.Images.Media.HEIGHT);
                            width = cursor.getInt(widthIndex);
                            height = cursor.getInt(heightIndex);
                        }
                    }
                } finally {
                    if (cursor != null)
                        cursor.close();
                }
            }

            // On the fallback path with no cursor row, width and height stay 0 and orientation
            // stays ORIENTATION_UNDEFINED.
            ImageInfo imageInfo = new ImageInfo(uri);
            imageInfo.setPath(outputPath);
            imageInfo.setOrientation(orientation);
            imageInfo.setWidth(width);
            imageInfo.setHeight(height);
            return imageInfo;
        }
        return null;
    }

    public String getOutputPath() {
        return outputPath;
    }

    public void startCapture(Activity activity) {
        Intent intent = createCaptureIntent();
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Asks the media scanner to index the given Uri, such as the file the camera wrote, by sending
     * a broadcast.
     */
    public void scanFile(Activity activity, Uri uri) {
        Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        scanFileIntent.setData(uri);
        activity.sendBroadcast(scanFileIntent);
    }

    public void startCapture(Fragment fragment) {
        Intent intent = createCaptureIntent();
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * Replaces the path that getImageInfo reads, for example with a value returned earlier by
     * getOutputPath.
     */
    public void setOutputPath(String outputPath) {
        this.outputPath = outputPath;
    }

    /**
     * True only when the code matches this capturer's requestCode and the result is RESULT_OK; a
     * cancelled capture gives false.
     */
    public boolean isCaptureResult(int requestCode, int resultCode) {
        return this.requestCode == requestCode && resultCode == Activity.RESULT_OK;
    }
}
