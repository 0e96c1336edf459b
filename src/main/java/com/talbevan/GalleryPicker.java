/*
 * Starts a system image picker under a request code and turns the chosen item's Uri into an
 * ImageInfo. It does this by querying the media store for the file path and orientation, and for
 * the size on Jelly Bean and later. startPicker launches the picker from an activity or a
 * fragment. isPickResult picks out the matching successful result, and getImageInfo then reads the
 * returned intent.
 */
package com.talbevan;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;

public class GalleryPicker {
    private final int requestCode;

    public GalleryPicker(int requestCode) {
        this.requestCode = requestCode;
    }

    /**
     * EXTRA_LOCAL_ONLY is added only above Gingerbread MR1, so on older versions
     * limitToOnlyFromThisDevice has no effect.
     */
    @SuppressLint("InlinedApi")
    private Intent createIntent(boolean limitToOnlyFromThisDevice) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        int version = Build.VERSION.SDK_INT;
        if (version > Build.VERSION_CODES.GINGERBREAD_MR1)
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, limitToOnlyFromThisDevice);
        return intent;
    }

    /**
     * Returns null when there is no intent or no data Uri. If the query yields no row, the
     * ImageInfo still carries the Uri but keeps path null, orientation 0, and width and height -1.
     */
    public ImageInfo getImageInfo(Activity activity, Intent intent) {
        Log.d("ImageInfo", "getImageInfo: " + intent);
        if (intent != null && intent.getData() != null) {
            ImageInfo imageInfo = new ImageInfo(intent.getData());
            String picturePath = null;
            int orientation;
            final String[] columns;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                columns = new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media.ORIENTATION, MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT};
            else
                columns = new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media.ORIENTATION};

            Cursor cursor = activity.getContentResolver().query(imageInfo.getUri(), columns, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    // Reads by position, so indexes 0 to 3 must follow the order of the columns
                    // array above.
                    picturePath = cursor.getString(0);
                    orientation = cursor.getInt(1);
                    imageInfo.setPath(picturePath);
                    imageInfo.setOrientation(orientation);
                    // Only Jelly Bean and later requested columns 2 and 3; on older versions width
                    // and height stay at -1.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        int width = cursor.getInt(2);
                        int height = cursor.getInt(3);
                        imageInfo.setWidth(width);
                        imageInfo.setHeight(height);
                    }
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }
            return imageInfo;
        }

        return null;
    }

    public void startPicker(Activity activity, boolean limitToOnlyFromThisDevice) {
        final Intent intent = createIntent(limitToOnlyFromThisDevice);
        activity.startActivityForResult(intent, requestCode);
    }

    public void startPicker(Fragment fragment, boolean limitToOnlyFromThisDevice) {
        final Intent intent = createIntent(limitToOnlyFromThisDevice);
        fragment.startActivityForResult(intent, requestCode);
    }

    public boolean isPickResult(int requestCode, int resultCode) {
        return this.requestCode == requestCode && resultCode == Activity.RESULT_OK;
    }
}
