// Stands in for the RenderScript support library's memory block (android.support.v8.renderscript.Allocation):
// a copy of a bitmap's pixel bytes, as the bitmap stores them, that scripts read and write.
package android.support.v8.renderscript;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public class Allocation {
    final int width;
    final int height;
    /** Bytes from one row's start to the next's. */
    final int stride;
    final int bytesPerCell;
    final byte[] data;

    private Allocation(int width, int height, int stride, int bytesPerCell, byte[] data) {
        this.width = width;
        this.height = height;
        this.stride = stride;
        this.bytesPerCell = bytesPerCell;
        this.data = data;
    }

    public static Allocation createFromBitmap(RenderScript rs, Bitmap bitmap) {
        int bytesPerCell;
        switch (bitmap.getConfig()) {
            case ARGB_8888:
                bytesPerCell = 4;
                break;
            case RGB_565:
            case ARGB_4444:
                bytesPerCell = 2;
                break;
            case ALPHA_8:
                bytesPerCell = 1;
                break;
            default:
                // An unsupported config throws IllegalArgumentException here, where the library
                // throws its own RSInvalidStateException.
                throw new IllegalArgumentException("Unsupported bitmap config " + bitmap.getConfig());
        }
        ByteBuffer buffer = ByteBuffer.allocate(bitmap.getRowBytes() * bitmap.getHeight());
        bitmap.copyPixelsToBuffer(buffer);
        return new Allocation(bitmap.getWidth(), bitmap.getHeight(), bitmap.getRowBytes(), bytesPerCell,
                buffer.array());
    }

    /** Writes this allocation's cells back into a bitmap of the same size and config. */
    public void copyTo(Bitmap bitmap) {
        if (bitmap.getWidth() != width || bitmap.getHeight() != height || bitmap.getRowBytes() != stride) {
            throw new IllegalArgumentException("Bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight()
                    + " does not match the allocation " + width + "x" + height);
        }
        bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(data));
    }
}
