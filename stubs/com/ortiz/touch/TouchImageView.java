// Stands in for the TouchImageView library (com.ortiz.touch.TouchImageView): an ImageView whose
// picture can be zoomed with two fingers or a double tap, and dragged while zoomed.
package com.ortiz.touch;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class TouchImageView extends ImageView {
    private static final float MAX_ZOOM = 4f;
    private static final float DOUBLE_TAP_ZOOM = 2f;

    /** The zoom and pan on top of the picture fitted to the view (made in init: ImageView's
     * constructor may already set a picture). */
    private Matrix zoomMatrix;
    private Matrix drawMatrix;
    private float zoom = 1f;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        zoomMatrix = new Matrix();
        drawMatrix = new Matrix();
        super.setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // A drag ends where the finger lifts; unlike the library, this stub has no fling.
                if (zoom > 1f) {
                    zoomMatrix.postTranslate(-distanceX, -distanceY);
                    applyMatrix();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // This jumps straight between the whole picture and 2x; the library animates its
                // double-tap zoom.
                zoomBy((zoom > 1f ? 1f : DOUBLE_TAP_ZOOM) / zoom, e.getX(), e.getY());
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        if (!scaleDetector.isInProgress()) {
            gestureDetector.onTouchEvent(event);
        }
        if (zoom > 1f && getParent() != null) {
            // Keep the parent (a pager) from taking a drag of the zoomed picture.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return true;
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        // The zoom limits are fixed at 1 and MAX_ZOOM here, where the library lets callers change
        // them.
        float target = Math.max(1f, Math.min(MAX_ZOOM, zoom * factor));
        factor = target / zoom;
        zoom = target;
        zoomMatrix.postScale(factor, factor, focusX, focusY);
        applyMatrix();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        resetZoom();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        resetZoom();
    }

    @Override
    public void setImageURI(android.net.Uri uri) {
        super.setImageURI(uri);
        resetZoom();
    }

    /** A new picture is shown whole. */
    private void resetZoom() {
        if (zoomMatrix == null) {
            return;
        }
        zoomMatrix.reset();
        zoom = 1f;
        applyMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetZoom();
    }

    /** Fits the picture to the view (centred, whole), then applies the zoom, kept inside the view. */
    private void applyMatrix() {
        Drawable d = getDrawable();
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0 || viewWidth <= 0 || viewHeight <= 0) {
            return;
        }
        RectF picture = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        RectF view = new RectF(0, 0, viewWidth, viewHeight);
        drawMatrix.setRectToRect(picture, view, Matrix.ScaleToFit.CENTER);

        // Keep the zoomed picture covering the view where it is larger than it, centred where smaller.
        RectF fitted = new RectF(picture);
        drawMatrix.mapRect(fitted);
        RectF shown = new RectF(fitted);
        zoomMatrix.mapRect(shown);
        float dx = shown.width() <= viewWidth ? (viewWidth - shown.width()) / 2 - shown.left
                : Math.min(0, -shown.left) + Math.max(0, viewWidth - shown.right);
        float dy = shown.height() <= viewHeight ? (viewHeight - shown.height()) / 2 - shown.top
                : Math.min(0, -shown.top) + Math.max(0, viewHeight - shown.bottom);
        zoomMatrix.postTranslate(dx, dy);

        drawMatrix.postConcat(zoomMatrix);
        setImageMatrix(drawMatrix);
    }
}
