/*
 * An ImageView drawn as a rounded rectangle, with an optional stroked border. The normal ImageView
 * drawing is rendered once into an offscreen bitmap the size of the view. That bitmap becomes a
 * clamped BitmapShader on imagePaint, and each draw fills the rounded border rectangle with it.
 * imagePaint is dropped when the drawable or the bounds change, so the next draw renders again.
 * Styled attributes give the radii, border and sizing mode; onMeasure uses the mode to keep the
 * drawable's aspect ratio or make the view square.
 */
package com.talbevan.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.talbevan.meet4u.R;

public class RoundedImageView extends ImageView {
	private int radiusX, radiusY;
	/**
	 * Null means the cached rendering is stale and onDraw must render again.
	 */
	private Paint imagePaint;
	private Paint borderPaint;
	/**
	 * Starts as borderWidth > 0; setDrawBorder overrides it.
	 */
	private boolean drawBorder;
	private int borderWidth;
	private int sizingMode;
	/**
	 * Inset by the padding and half the stroke width, so the whole stroke stays inside the padded
	 * area. Example: border 4 in a 100x100 view without padding gives 2, 2, 98, 98.
	 */
	private RectF borderRect;
	
	public RoundedImageView(Context context) {
        super(context);
        init(null);
    }
	
	public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        init(attrs);
    }

	public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        init(attrs);
        
    }
	
	private void init(AttributeSet attrs) {
		int borderColor = Color.BLACK;
		
		if (attrs != null) {
			// Values are read by position in the styleable array: 0 and 1 are the radii, 2 the
			// border colour, 3 the border width and 4 the sizing mode.
			TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.RoundedImageView);
	        radiusX = a.getDimensionPixelSize(0, 0);
	        radiusY = a.getDimensionPixelSize(1, 0);
	        
	        borderColor = a.getColor(2, Color.BLACK);
	        // getDimensionPixelOffset truncates to whole pixels, while the radii use
	        // getDimensionPixelSize, which rounds.
	        borderWidth = a.getDimensionPixelOffset(3, 0);
	        sizingMode = a.getInt(4, 0);
	        // The TypedArray goes back to its pool and must not be used after this.
	        a.recycle();
		}
		else {
			// Without attributes there are 5 px radii, no border and no sizing mode.
			radiusX = radiusY = 5;
			borderWidth = 0;
			sizingMode = 0;
		}
		
		drawBorder = borderWidth > 0;
        
        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(borderWidth);
        borderPaint.setColor(borderColor);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if (imagePaint == null) {
			// The bitmap covers the whole view, padding included, and ARGB_8888 keeps transparent
			// areas transparent.
			Bitmap b = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
			Canvas imageCanvas = new Canvas(b);
			
			super.onDraw(imageCanvas);
			
			BitmapShader shader = new BitmapShader(b, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			imagePaint = new Paint();
			imagePaint.setAntiAlias(true);
			imagePaint.setShader(shader);
		}
		
		// The bitmap matches the view size, so the shader lines up with view coordinates and the
		// round rect cuts out the matching part.
		canvas.drawRoundRect(borderRect, radiusX, radiusY, imagePaint);
		if (drawBorder)
			canvas.drawRoundRect(borderRect, radiusX, radiusY, borderPaint);
	}
	
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		
		// Only a real change of bounds rebuilds the rectangle; borderWidth / 2 uses integer
		// division, so a width of 5 insets 2.
		if (changed) {
			borderRect = new RectF(
					getPaddingLeft() + borderWidth / 2,
					getPaddingTop() + borderWidth / 2,
					getWidth() - getPaddingRight() - borderWidth / 2,
					getHeight() -getPaddingBottom() - borderWidth / 2);
			
			// The size is already the new one here, so any change of bounds renders the content
			// again.
			imagePaint = null;
		}
	}

	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // sizing mode 1 keeps the drawable's aspect ratio, 2 makes the view square
        if(sizingMode == 1) {
            Drawable d = getDrawable();
            
            if (d != null) {
                // A size counts as known only for EXACTLY or AT_MOST; when neither is known, the
                // specs are passed on unchanged.
                int sizeW = MeasureSpec.getSize(widthMeasureSpec);
                int specModeW = MeasureSpec.getMode(widthMeasureSpec);
                int sizeH = MeasureSpec.getSize(heightMeasureSpec);
                int specModeH = MeasureSpec.getMode(heightMeasureSpec);
                boolean knownW = sizeW >= 0 && (specModeW == MeasureSpec.EXACTLY || specModeW == MeasureSpec.AT_MOST);
                boolean knownH = sizeH >= 0 && (specModeH == MeasureSpec.EXACTLY || specModeH == MeasureSpec.AT_MOST);
                
                int dW = d.getIntrinsicWidth();
                int dH = d.getIntrinsicHeight();
                
                if (knownW && knownH) {
                    // Example: 300x300 bounds and a 200x100 drawable give scale min(1.5, 3) = 1.5,
                    // so the view is exactly 300x150.
                    float scale = Math.min((float) sizeW / dW, (float) sizeH / dH);
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec((int)(dW * scale), MeasureSpec.EXACTLY); 
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec((int)(dH * scale), MeasureSpec.EXACTLY); 
                }
                else if (knownW && !knownH) {
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(sizeW, MeasureSpec.EXACTLY);
                    // Height follows the width's ratio; width 300 with a 200x100 drawable gives
                    // 150.
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec((int)((float) sizeW / dW * dH), MeasureSpec.EXACTLY);
                }
                else if (!knownW && knownH) {
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec((int)((float) sizeH / dH * dW), MeasureSpec.EXACTLY);
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(sizeH, MeasureSpec.EXACTLY);
                }
            }
        } 
        else if (sizingMode == 2) {
            // Copying the whole spec gives the height the same size and mode as the width.
            heightMeasureSpec = widthMeasureSpec;
        }
        
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
	
	/**
	 * Does not call invalidate, so the change shows at the next draw.
	 */
	public void setDrawBorder(boolean drawBorder) {
		this.drawBorder = drawBorder;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		
		// Drops the cached rendering so the next draw shows the new drawable.
		imagePaint = null;
	}
}
