/*
 * An ImageView that fits its drawable into the padded view area through a matrix. One finger pans,
 * two fingers pinch-zoom, and a double tap toggles between showing the whole image and filling the
 * view. fitImage sets the base scale and centering and resets both matrices; it runs on every
 * drawable change and layout. Each gesture starts from a snapshot in savedMatrix and rebuilds the
 * live matrix from it plus the gesture's total move, and pixel widths stop zooming below the
 * fitted size.
 */
package com.talbevan.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;

public class ResizableImageView extends ImageView {
	@SuppressWarnings("unused")
	private static final String TAG = ResizableImageView.class.getSimpleName();
	
	private static final int TOUCH_NONE = 0;
	private static final int TOUCH_DRAG = 1;
	private static final int TOUCH_PINCH = 2;
	private int touchMode = TOUCH_NONE;
	
	private Matrix savedMatrix;
	private PointF downPoint = new PointF();
	private PointF midPoint = new PointF();
	/**
	 * Finger distance when the pinch began; the current distance divided by it gives the scale.
	 */
	private float startSpacing = 1f;
	
	/**
	 * Time of the last down that started a drag; set to 0 after a double tap, so a third tap does
	 * not toggle again.
	 */
	private long lastTapTime;
	private int touchSlop;
	private int doubleTapSlop;
	private int doubleTapTimeout;

	/**
	 * minWidth is the image width at fit scale, currentWidth the width when the pinch began, and
	 * scaledWidth the width after the last accepted pinch step.
	 */
	private int minWidth, scaledWidth, currentWidth;
	private int viewWidth = 1, viewHeight = 1;
	// No initializer: one would run after the superclass constructor and undo the size that an
	// image set from the layout gave through setImageDrawable.
	private int imageWidth, imageHeight;
	
	private RectF imageBounds;
	private boolean fitMode;
    private Matrix matrix;

	public ResizableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ResizableImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	/**
	 * Example: a 200x100 image in a 400x400 view gives initialScale min(2, 4) = 2. Fit mode uses
	 * scale 2 with dy = 100. Otherwise 200*400 > 400*100, so scale = 4 and dx = -200, cropping the
	 * sides.
	 */
	private void fitImage() {
		final float initialScale = Math.min((float) viewWidth / imageWidth, (float) viewHeight / imageHeight);
		
		float dx = 0, dy = 0, scale;
		
		if (fitMode) {
			scale = initialScale; 
			dx = (viewWidth - imageWidth * scale) * 0.5f;
			dy = (viewHeight - imageHeight * scale) * 0.5f;
		}
		else {
			if (imageWidth * viewHeight > viewWidth * imageHeight) {
				scale = (float) viewHeight / imageHeight;
				dx = (viewWidth - imageWidth * scale) * 0.5f;
			} else {
				scale = (float) viewWidth / imageWidth;
				dy = (viewHeight - imageHeight * scale) * 0.5f;
			}
		}
		
		applyMatrix(scale, dx, dy);
		
		minWidth = (int) (imageWidth * initialScale);
		// Resetting currentWidth makes the next pinch start from the new base scale.
		currentWidth = scaledWidth = (int) (imageWidth * scale);
	}

	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	private void applyMatrix(float scale, float dx, float dy) {
		// Fresh matrices replace the old ones, so any pan or zoom is dropped.
		matrix = new Matrix();
		matrix.setScale(scale, scale);
		matrix.postTranslate(dx, dy);

		savedMatrix = new Matrix();
		savedMatrix.set(matrix);

		// MATRIX scale type makes ImageView draw through this matrix instead of its own fitting.
		setScaleType(ScaleType.MATRIX);
		setImageMatrix(matrix);
		
		imageBounds = new RectF();
	}

	private void calculateMidPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	private void toggleFitMode() {
		fitMode = !fitMode;
		fitImage();
	}

	private void init() {
		ViewConfiguration conf = ViewConfiguration.get(getContext());
		touchSlop = conf.getScaledTouchSlop();
		doubleTapSlop = conf.getScaledDoubleTapSlop();
		doubleTapTimeout = ViewConfiguration.getDoubleTapTimeout();
		
		// The drawable may already have been fitted during the superclass constructor; the first
		// layout fits it again in this mode.
		fitToScreen();
	}
	
	/**
	 * Only sets the flag; the image is refitted at the next layout or drawable change.
	 */
	public void fitToScreen() {
		fitMode = true;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		
		viewWidth = right - left - getPaddingLeft() - getPaddingRight();
		viewHeight = bottom - top - getPaddingTop() - getPaddingBottom();
		
		// Every layout refits, which also discards the user's pan and zoom.
		fitImage();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			long now = System.currentTimeMillis();
			// A second down within the double-tap timeout and slop of the previous down point
			// toggles the mode instead of starting a drag.
			if (now - lastTapTime <= doubleTapTimeout
					&& Math.abs(event.getX() - downPoint.x) < doubleTapSlop
					&& Math.abs(event.getY() - downPoint.y) < doubleTapSlop) {
				toggleFitMode();
				lastTapTime = 0;
				touchMode = TOUCH_NONE;
			} else {
				lastTapTime = now;
				savedMatrix.set(matrix);
				downPoint.set(event.getX(), event.getY());
				touchMode = TOUCH_DRAG;
			}
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			startSpacing = spacing(event);
			// The distance must exceed the touch slop before a pinch begins, which also keeps the
			// later divisor away from zero.
			if (startSpacing > touchSlop) {
				savedMatrix.set(matrix);
				calculateMidPoint(midPoint, event);
				touchMode = TOUCH_PINCH;
				((ViewGroup)getParent()).requestDisallowInterceptTouchEvent(true);
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// Commits the last accepted width as the base for the next pinch.
			currentWidth = scaledWidth;
			touchMode = TOUCH_NONE;
			break;
		case MotionEvent.ACTION_MOVE:
			if (touchMode == TOUCH_DRAG) {
				imageBounds.set(0, 0, imageWidth, imageHeight);
				// Bounds come from the saved matrix, so they show where the image was when the
				// drag began.
				savedMatrix.mapRect(imageBounds);
				
				float dx = event.getX() - downPoint.x;
				float dy = event.getY() - downPoint.y;
				
				float centerX = imageBounds.left + imageBounds.width() / 2;
				float centerY = imageBounds.top + imageBounds.height() / 2;
				
				// keep the image center inside the view
				if (dx < 0 && centerX + dx < 0) dx = -centerX;
				else if (dx > 0 && centerX + dx > viewWidth) dx = viewWidth - centerX; 
				
				if (dy < 0 && centerY + dy < 0) dy = -centerY;
				else if (dy > 0 && centerY + dy > viewHeight) dy = viewHeight - centerY;
				
				// The translation is the total distance since the down event, applied to the
				// snapshot, not added step by step. Example: a centre at x 50 dragged by -80 is
				// clamped to -50.
				matrix.set(savedMatrix);
				matrix.postTranslate(dx, dy);
			}
			else if (touchMode == TOUCH_PINCH) {
				float newSpacing = spacing(event);
				float scale;
				if (newSpacing > touchSlop) {
					// Example: spacing 100 growing to 150 gives scale 1.5, so a currentWidth of
					// 400 gives newWidth 600. A step below minWidth is ignored, and the matrix
					// keeps its last allowed state.
					scale = newSpacing / startSpacing;
					int newWidth = (int)(currentWidth * scale);
					if (newWidth >= minWidth) {
                        matrix.set(savedMatrix);
                        matrix.postScale(scale, scale, midPoint.x, midPoint.y);
                        scaledWidth = newWidth;
                    }
				}
			}
			break;
		}
		
		// Applied after every event, and each event is consumed.
		setImageMatrix(matrix);
		return true;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		
		// A null drawable keeps the previous image size.
		if (drawable != null) {
			imageWidth = drawable.getIntrinsicWidth();
			imageHeight = drawable.getIntrinsicHeight();
			
			fitImage();
		}
	}

	@Override
	public void setImageResource(int resId) {
		// Routed through setImageDrawable so the size and fit are updated.
		setImageDrawable(getResources().getDrawable(resId));
	}
}
