/*
 * Keeps an image's compressed bytes and decode options so its bitmap can be freed and rebuilt on
 * demand. The load methods pick an inSampleSize from the image bounds, and the constructor then
 * decodes into an inner BitmapDrawable that most calls forward to. recycle frees the bitmap and
 * saves its bounds; the next draw decodes again and restores those bounds.
 */
package com.talbevan;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.talbevan.meet4u.MeetApp;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class RecyclingBitmapDrawable extends Drawable {
    private final Resources resources;
    /**
     * Compressed image bytes, kept for the object's whole lifetime so the bitmap can be decoded
     * again after recycle.
     */
    private final byte[] data;
    private final BitmapFactory.Options options;

    private BitmapDrawable bitmapDrawable;
    /**
     * Bounds captured by recycle; null until the first recycle, then reapplied to the bitmap
     * decoded afterwards.
     */
    private Rect bounds;

    private RecyclingBitmapDrawable(Resources resources, byte[] data, BitmapFactory.Options options) {
        this.resources = resources;
        this.data = data;
        this.options = options;

        decodeBitmap();
    }

    /**
     * Also runs when an earlier decode returned null, so an image that cannot be decoded is tried
     * again on every draw.
     */
    private void reloadIfRecycled() {
        if (bitmapDrawable == null || bitmapDrawable.getBitmap() == null || bitmapDrawable.getBitmap().isRecycled()) {
            decodeBitmap();
            if (bounds != null) {
                bitmapDrawable.setBounds(bounds);
            }
        }
    }

    private void decodeBitmap() {
        // decodeByteArray returns null for data it cannot decode; the BitmapDrawable is still
        // created, and hasBitmap then reports false.
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        bitmapDrawable = new BitmapDrawable(resources, bitmap);
    }

    /**
     * Rounds the ratio down to an integer, then to the largest power of two not above it, with 1
     * as the floor. For example, 5.7 gives 5 and then 4, and anything below 1 gives 0 and then 1.
     */
    private static int sampleSizeFor(double requiredRatio) {
        int sourceRatioFloor = (int) Math.floor(requiredRatio);
        int sampleSize = Integer.highestOneBit(sourceRatioFloor);
        return sampleSize == 0 ? 1 : sampleSize;
    }

    /**
     * Reads the content twice: once through a stream for the bounds only, then in full through a
     * file descriptor for the bytes that are kept. An outViewSize of 0 throws ArithmeticException
     * in the division below.
     */
    public static RecyclingBitmapDrawable load(Context context, Uri uri, int outViewSize)
            throws IOException {
        ContentResolver contentResolver = context.getContentResolver();
        InputStream inputStream = contentResolver.openInputStream(uri);

        BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
        boundsOptions.inJustDecodeBounds = true;

        BitmapFactory.decodeStream(inputStream, null, boundsOptions);
        // Discard value as this contains no meaningful data
        inputStream.close();

        // The integer division happens before widening to double, so 3000 / 700 gives 4, and
        // sampleSizeFor then returns 4.
        double ratio = boundsOptions.outHeight / outViewSize;

        BitmapFactory.Options imageOptions = new BitmapFactory.Options();
        imageOptions.inPurgeable = true;
        imageOptions.inInputShareable = true;
        imageOptions.inSampleSize = sampleSizeFor(ratio);

        byte[] data = readBytes(contentResolver.openFileDescriptor(uri, "r"));
        return new RecyclingBitmapDrawable(context.getResources(), data, imageOptions);
    }

    /**
     * Halves both sides until the pixel count fits maxPixels. For example, 4000x3000 with maxPixels
     * 2,000,000 goes to 2000x1500, then 1000x750, so the sample size is 4. A maxPixels of zero or
     * less keeps full size.
     */
    public static RecyclingBitmapDrawable load(Resources resources, byte[] data, long maxPixels) {
        BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
        boundsOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, boundsOptions);

        int width = boundsOptions.outWidth;
        int height = boundsOptions.outHeight;

        BitmapFactory.Options imageOptions = new BitmapFactory.Options();
        imageOptions.inPurgeable = true;
        imageOptions.inInputShareable = true;
        int sampleSize = 1;
        if (maxPixels > 0) {
            while (width * height > maxPixels) {
                width /= 2;
                height /= 2;
                sampleSize *= 2;
            }
        }
        imageOptions.inSampleSize = sampleSize;

        return new RecyclingBitmapDrawable(resources, data, imageOptions);
    }


    /**
     * Sizes the buffer from the descriptor's stat size. If the stream ends early, or an
     * IOException is thrown and logged, the rest of the array stays zero and the array is still
     * returned.
     */
    private static byte[] readBytes(ParcelFileDescriptor pfd) {
        byte[] result = new byte[(int) pfd.getStatSize()];
        InputStream inputStream = null;

        try {
            inputStream = new FileInputStream(pfd.getFileDescriptor());

            int totalRead = 0;
            while (totalRead < result.length) {
                int remaining = result.length - totalRead;
                // InputStream.read is not guaranteed to fully read the
                // contents at once. So we must loop and read a block at
                // a time.
                int read = inputStream.read(result, totalRead, remaining);
                if (read == -1) {
                    break;
                }
                totalRead += read;
            }
        } catch (IOException e) {
            Log.e(MeetApp.TAG, e.getMessage(), e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                    pfd.close();
                } catch (IOException ignored) {
                }
            }
        }

        return result;
    }

    /**
     * Rebuilds the bitmap first if recycle freed it, so a drawable evicted from BitmapLruCache can
     * still be drawn.
     */
    @Override
    public void draw(Canvas canvas) {
        reloadIfRecycled();
        bitmapDrawable.draw(canvas);
    }

    @Override
    public int getIntrinsicHeight() {
        return bitmapDrawable != null ? bitmapDrawable.getIntrinsicHeight() : -1;
    }

    @Override
    public int getIntrinsicWidth() {
        return bitmapDrawable != null ? bitmapDrawable.getIntrinsicWidth() : -1;
    }

    @Override
    public int getOpacity() {
        // Transparent while no bitmap is held.
        return bitmapDrawable != null ? bitmapDrawable.getOpacity() : PixelFormat.TRANSPARENT;
    }

    public void setBitmapCallback(Drawable.Callback callback) {
        if (bitmapDrawable != null) {
            bitmapDrawable.setCallback(callback);
        }
    }

    /**
     * False after recycle until the next draw decodes again, and also when decoding returned null.
     */
    public boolean hasBitmap() {
        return bitmapDrawable != null && bitmapDrawable.getBitmap() != null;
    }

    /**
     * Saves the bounds before dropping the inner drawable so reloadIfRecycled can restore the
     * layout; calling it again while recycled does nothing.
     */
    public void recycle() {
        if (bitmapDrawable != null) {
            bounds = bitmapDrawable.getBounds();
            Bitmap bitmap = bitmapDrawable.getBitmap();
            if (bitmap != null) {
                bitmap.recycle();
            }
            bitmapDrawable = null;
        }
    }

    @Override
    public void setAlpha(int alpha) {
        if (bitmapDrawable != null) {
            bitmapDrawable.setAlpha(alpha);
        }
    }

    /**
     * Bounds set while recycled are dropped; the reloaded bitmap gets the bounds saved at recycle
     * instead.
     */
    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        if (bitmapDrawable != null) {
            bitmapDrawable.setBounds(left, top, right, bottom);
        }
    }

    @Override
    public void setBounds(Rect bounds) {
        if (bitmapDrawable != null) {
            bitmapDrawable.setBounds(bounds);
        }
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        if (bitmapDrawable != null) {
            bitmapDrawable.setColorFilter(cf);
        }
    }

    /**
     * Counts four bytes per decoded pixel plus the compressed bytes: a 1000x750 bitmap with
     * 200,000 bytes of data gives 3,200,000. After recycle only data.length is left.
     */
    public int sizeInBytes() {
        int imageSize = 0;
        if (bitmapDrawable != null) {
            Bitmap bitmap = bitmapDrawable.getBitmap();
            if (bitmap != null) {
                imageSize = bitmap.getWidth() * bitmap.getHeight() * 4;
            }
        }
        return imageSize + data.length;
    }
}
