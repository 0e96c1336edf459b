package com.talbevan.meet4u;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * The view has two layers: an optional background ImageView drawn underneath, and an ARGB bitmap
 * that holds the strokes. Touches paint only into the bitmap.
 */
public class DrawPictureActivity$CanvasView extends View
    implements View.OnTouchListener
  {
    private Bitmap bitmap;
    private Paint paint;
    private float lastX;
    private float lastY;
    private Canvas drawCanvas;
    /**
     * Opaque black, 0xFF000000.
     */
    private int brushColor = -16777216;
    private boolean clearMode;
    private float brushSize = 1.0F;
    private ImageView backgroundView;
    private Bitmap brushTemplate;
    private Bitmap scaledTemplate;

    public DrawPictureActivity$CanvasView(Context context)
    {
      super(context);
      init();
    }

    public DrawPictureActivity$CanvasView(Context context, AttributeSet attrs)
    {
      super(context, attrs);
      init();
    }

    public DrawPictureActivity$CanvasView(Context context, AttributeSet attrs, int defStyle)
    {
      super(context, attrs, defStyle);
      init();
    }

    private void init()
    {
      setOnTouchListener(this);
      rebuildPaint();
    }

    private void drawLineTo(float x, float y)
    {
      drawSegment(this.lastX, this.lastY, x, y);
      this.lastX = x;
      this.lastY = y;
    }

    private void drawSegment(float startX, float startY, float endX, float endY)
    {
      // With a brush template, only the two endpoints are stamped. Nothing is drawn between them.
      if (this.scaledTemplate != null)
      {
        drawDot(startX, startY);
        drawDot(endX, endY);
        return;
      }
      this.drawCanvas.drawLine(startX, startY, endX, endY, this.paint);
    }

    /**
     * Called after every brush setting change. The stroke width is 15 × brushSize, so size 2.0
     * gives 30 px. Clear mode uses a CLEAR transfer mode in place of the SRC_IN colour filter, so
     * erasing ignores the brush colour.
     */
    private void rebuildPaint()
    {
      this.paint = new Paint();
      this.paint.setStrokeWidth(15.0F * this.brushSize);
      this.paint.setStrokeCap(Paint.Cap.ROUND);
      this.paint.setStrokeJoin(Paint.Join.ROUND);
      if (this.clearMode)
        this.paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
      else
        this.paint.setColorFilter(new PorterDuffColorFilter(this.brushColor, PorterDuff.Mode.SRC_IN));
      // The template is rescaled only when the size is not 1.0. For example, a 40×40 template at
      // 1.5 becomes 60×60; fractions are truncated by the int cast.
      if ((this.brushTemplate != null) && (this.brushSize != 1.0F))
      {
        int i = (int)(this.brushTemplate.getWidth() * this.brushSize);
        int j = (int)(this.brushTemplate.getHeight() * this.brushSize);
        this.scaledTemplate = Bitmap.createScaledBitmap(this.brushTemplate, i, j, true);
      }
      else
      {
        this.scaledTemplate = this.brushTemplate;
      }
    }

    private void drawDot(float x, float y)
    {
      if (this.scaledTemplate != null)
      {
        // Centres the template on the point. Integer division rounds odd sizes down: width 15
        // gives an offset of 7.
        float f1 = x - this.scaledTemplate.getWidth() / 2;
        float f2 = y - this.scaledTemplate.getHeight() / 2;
        this.drawCanvas.drawBitmap(this.scaledTemplate, f1, f2, this.paint);
        return;
      }
      this.drawCanvas.drawPoint(x, y, this.paint);
    }

    public Bitmap getPictureBitmap()
    {
      // Captures what is on screen at the current view size. Bitmap.createBitmap throws if the
      // width or height is 0, that is, before layout.
      Bitmap pictureBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
      Canvas pictureCanvas = new Canvas(pictureBitmap);
      draw(pictureCanvas);
      return pictureBitmap;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
      if (this.backgroundView != null)
        this.backgroundView.draw(canvas);
      else
        canvas.drawColor(-1);
      // The stroke bitmap is created in onLayout, so drawing relies on layout having run first.
      canvas.drawBitmap(this.bitmap, 0.0F, 0.0F, null);
    }

    @Override
    @SuppressLint({"DrawAllocation"})
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
      // The background ImageView is not a child view, so it is laid out by hand to fill this view.
      if (this.backgroundView != null)
        this.backgroundView.layout(0, 0, right - left, bottom - top);
      super.onLayout(changed, left, top, right, bottom);
      // The stroke bitmap is replaced only on a size change. The new bitmap is blank, so earlier
      // strokes are lost.
      if ((this.bitmap == null) || (this.bitmap.getWidth() != getWidth()) || (this.bitmap.getHeight() != getHeight()))
      {
        this.bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        this.drawCanvas = new Canvas(this.bitmap);
      }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
      // The background is measured by hand; this view takes the full size offered by the specs.
      if (this.backgroundView != null)
        this.backgroundView.measure(widthMeasureSpec, heightMeasureSpec);
      setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    public boolean onTouch(View view, MotionEvent event)
    {
      int i = 0;
      // MotionEvent actions: 0 DOWN, 2 MOVE, 1 UP, 3 CANCEL.
      int j = event.getAction();
      if (j == 0)
      {
        drawDot(event.getX(), event.getY());
        this.lastX = event.getX();
        this.lastY = event.getY();
        invalidate();
        i = 1;
      }
      else if (j == 2)
      {
        // Batched samples are drawn in order before the current point, so fast strokes keep their
        // shape.
        for (int k = 0; k < event.getHistorySize(); k++)
          drawLineTo(event.getHistoricalX(k), event.getHistoricalY(k));
        drawLineTo(event.getX(), event.getY());
        invalidate();
        i = 1;
      }
      else if ((j == 1) || (j == 3))
      {
        drawLineTo(event.getX(), event.getY());
        invalidate();
        i = 1;
      }
      // Other actions are not consumed.
      return i != 0;
    }

    @Override
    public void setBackground(Drawable drawable)
    {
      // The ImageView is created once and reused. requestLayout gets it measured and laid out
      // before the next draw.
      if (this.backgroundView == null)
      {
        this.backgroundView = new ImageView(getContext());
        this.backgroundView.setScaleType(ImageView.ScaleType.CENTER_CROP);
      }
      this.backgroundView.setImageDrawable(drawable);
      requestLayout();
    }

    public void setBrushColor(int color)
    {
      this.brushColor = color;
      rebuildPaint();
    }

    public void setBrushSize(float size)
    {
      this.brushSize = size;
      rebuildPaint();
    }

    public void setBrushTemplate(Bitmap template)
    {
      this.brushTemplate = template;
      rebuildPaint();
    }

    public void setClearMode(boolean clear)
    {
      this.clearMode = clear;
      rebuildPaint();
    }
  }
