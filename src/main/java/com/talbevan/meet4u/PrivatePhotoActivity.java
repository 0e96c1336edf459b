/*
 * Shows a single photo passed serialized in the intent, preferring a local copy and falling back
 * to the remote image.
 */
package com.talbevan.meet4u;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.talbevan.RecyclingBitmapDrawable;
import com.talbevan.meet4u.server.Image;
import com.talbevan.util.ViewFinder;
import com.talbevan.util.extras.SerializableExtra;

public class PrivatePhotoActivity extends MeetActivity {
    private static final SerializableExtra<Image> photoExtra = new SerializableExtra<Image>("photo");

    public static void start(Context from, Image photo) {
        Intent intent = new Intent(from, PrivatePhotoActivity.class);
        photoExtra.put(intent, photo);
        from.startActivity(intent);
    }
    private Image photo;
    private ImageView photoView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.private_photo_activity);
        photo = photoExtra.get(getIntent());
        photoView = (ImageView) ViewFinder.find(this, R.id.photo);
        boolean bitmapLoaded = false;
        // A local file is decoded with sampling bounded by the screen's pixel size; if decoding
        // returns null, the remote path is tried instead.
        if (photo.getLocalPath() != null) {
            DisplayMetrics metrics = UiUtils.getDisplayMetrics(this);
            Bitmap bitmap = UiUtils.decodeSampledBitmap(this, photo.getLocalUri(), metrics.widthPixels, metrics.heightPixels);
            if (bitmap != null) {
                photoView.setImageBitmap(bitmap);
                bitmapLoaded = true;
            }
        }
        if (!bitmapLoaded) {

            // When there is no remote URL either, nothing is set on the view.
            String remote = photo.getUrl();
            if (remote != null) {
                // A drawable already in the shared image cache for this URL is shown at once, and
                // then loadImage is called with the photo's placeholder.
                RecyclingBitmapDrawable drawable = MeetApp.getImageCache().get(remote);
                if (drawable != null) {
                    UiUtils.setDrawable(photoView, drawable);
                }
                UiUtils.loadImage(photoView, photo.getPlaceholder());
            }
        }
    }
}
