/*
 * Holds what the camera and gallery helpers found out about one image: a fixed Uri, plus a file
 * path, an orientation in degrees and a pixel size that are set afterwards.
 */
package com.talbevan;

import android.net.Uri;

public class ImageInfo {
    private final Uri uri;
    private String path = null;
    private int orientation = 0;
    /**
     * Width and height stay -1 until a setter runs; CameraCapturer may set them to 0 when the size
     * is unknown.
     */
    private int width = -1;
    private int height = -1;

    public ImageInfo(Uri uri) {
        this.uri = uri;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public Uri getUri() {
        return uri;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getPath() {
        return path;
    }

    public void setWidth(int width) {
        this.width = width;
    }

}
