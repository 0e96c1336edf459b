/*
 * Lets the user paint over a white or picked background and hands the result back as an image
 * file. The activity routes all toolbar clicks through one onClick, which opens picker popups,
 * switches the canvas to erasing, starts the photo source dialog, or saves and finishes. Picked
 * photos return through onActivityResult, are decoded within the screen size and become the canvas
 * background. CanvasView paints strokes into an offscreen bitmap sized in onLayout, and each brush
 * setter rebuilds its Paint so later strokes use the new colour, size, template or erase mode. At
 * most one popup is tracked at a time, and back presses and onStop close it.
 */
package com.talbevan.meet4u;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.talbevan.ImageInfo;
import com.talbevan.util.ViewFinder;
import com.talbevan.widget.DropDownPopup;

import java.io.File;

/**
 * Activity to draw a picture and return it as a file.
 * The canvas view holds an optional background image and a separate bitmap with the painting.
 */
public class DrawPictureActivity extends MeetActivity
    implements DialogInterface.OnClickListener, View.OnClickListener
{
  private View sizeButton;
  private ColorClickListener colorPicker;
  private View clearButton;
  private BrushSizeClickListener sizePicker;
  private View bgButton;
  /**
   * The one open picker popup, or null; showPopup replaces it and dismissPopup clears it.
   */
  private DropDownPopup popup;
  private View brushButton;
  private View sendButton;
  ImageView colorButton;
  private BrushTemplateClickListener brushPicker;
  CanvasView canvas;

  public static void startForResult(Fragment fragment, int requestCode)
  {
    Intent intent = new Intent(fragment.getActivity(), DrawPictureActivity.class);
    fragment.startActivityForResult(intent, requestCode);
  }

  private void showPopup(DropDownPopup newPopup, View anchor)
  {
    if (this.popup != null)
      this.popup.dismiss();
    this.popup = newPopup;
    // The popup gets the canvas size as its area and the pressed button's left edge as its
    // horizontal offset, aligned to the bottom-left.
    this.popup.showAt(this.canvas, this.canvas.getWidth(), this.canvas.getHeight(), Gravity.BOTTOM | Gravity.LEFT, anchor.getLeft(), 0);
  }

  /**
   * Dereferences popup without a check, so it must only run while a popup is open; onBackAction
   * and onStop test for null first.
   */
  final void dismissPopup()
  {
    this.popup.dismiss();
    this.popup = null;
  }

  /**
   * Returns {width, height} in pixels; Display.getRectSize only exists from API 13, so older
   * devices use the deprecated getWidth and getHeight.
   */
  private int[] getScreenSize()
  {
    Display display = getWindowManager().getDefaultDisplay();
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2)
      return new int[] { display.getWidth(), display.getHeight() };
    Rect rect = new Rect();
    display.getRectSize(rect);
    return new int[] { rect.width(), rect.height() };
  }

  @Override
  public void onBackAction()
  {
    // A back press first closes an open picker, and only with no popup open does it fall through
    // to the default back handling.
    if (this.popup != null)
    {
      dismissPopup();
      return;
    }
    super.onBackAction();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // A cancelled pick leaves the current background unchanged.
    if (resultCode == RESULT_OK)
    {
      Uri uri = null;
      // The photo capturer turns the result into an ImageInfo; a null info or a null URI leaves
      // the background as it is.
      ImageInfo imageInfo = MeetApp.getPhotoCapturer().onActivityResult(this, requestCode, resultCode, data);
      if (imageInfo != null)
        uri = imageInfo.getUri();
      if (uri != null)
      {
        int[] screenSize = getScreenSize();
        // The screen width and height are passed as the decode bounds for the picked image.
        Bitmap bitmap = UiUtils.decodeSampledBitmap(this, uri, screenSize[0], screenSize[1]);
        BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
        this.canvas.setBackground(drawable);
      }
    }
  }

  /**
   * Receives the choice from the source dialog that the bgButton branch opens, since this activity
   * is passed as that dialog's listener.
   */
  @Override
  public void onClick(DialogInterface dialog, int which)
  {
    MeetApp.getPhotoCapturer().onPickerChoice(this, which);
  }

  @Override
  public void onClick(View view)
  {
    if (view == this.sendButton)
    {
      // Renders background and painting into one bitmap, saves it to a new file and returns the
      // file URI as result data before finishing.
      Bitmap bitmap = this.canvas.getPictureBitmap();
      File file = UiUtils.createImageFile(getResources().getString(R.string.app_name));
      UiUtils.saveBitmap(bitmap, file.getPath());
      Intent intent = new Intent();
      intent.setData(Uri.fromFile(file));
      setResult(RESULT_OK, intent);
      finish();
    }
    else if (view == this.bgButton)
    {
      MeetApp.getPhotoCapturer().showSourceDialog(this, this);
    }
    else if (view == this.clearButton)
    {
      // From here on strokes turn painting pixels transparent, letting the background show
      // through; the background image itself is never altered.
      this.canvas.setClearMode(true);
    }
    else if (view == this.brushButton)
    {
      // Each picker click inflates a fresh layout, lets its picker listener bind to it, and shows
      // it through showPopup, which closes any popup already open.
      View brushesView = getLayoutInflater().inflate(R.layout.draw_brushes, null, false);
      this.brushPicker.bind(brushesView);
      DropDownPopup brushesPopup = new DropDownPopup(brushesView);
      brushesPopup.setAnimationStyle(R.style.clickable_toast);
      showPopup(brushesPopup, this.brushButton);
    }
    else if (view == this.colorButton)
    {
      View colorsView = getLayoutInflater().inflate(R.layout.draw_colors, null, false);
      this.colorPicker.bind(colorsView);
      DropDownPopup colorsPopup = new DropDownPopup(colorsView);
      colorsPopup.setAnimationStyle(R.style.clickable_toast);
      showPopup(colorsPopup, this.colorButton);
    }
    else if (view == this.sizeButton)
    {
      View sizesView = getLayoutInflater().inflate(R.layout.draw_sizes, null, false);
      this.sizePicker.bind(sizesView);
      DropDownPopup sizesPopup = new DropDownPopup(sizesView);
      sizesPopup.setAnimationStyle(R.style.clickable_toast);
      showPopup(sizesPopup, this.sizeButton);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.draw_picture_activity);
    this.canvas = ((CanvasView)ViewFinder.find(this, R.id.canvas));
    // The canvas also reports clicks here, but it matches no branch of onClick, so such clicks do
    // nothing.
    this.canvas.setOnClickListener(this);
    this.brushButton = ViewFinder.find(this, R.id.brush_btn);
    this.brushButton.setOnClickListener(this);
    this.colorButton = ((ImageView)ViewFinder.find(this, R.id.color_btn));
    this.colorButton.setOnClickListener(this);
    this.sizeButton = ViewFinder.find(this, R.id.size_btn);
    this.sizeButton.setOnClickListener(this);
    this.clearButton = ViewFinder.find(this, R.id.clear_btn);
    this.clearButton.setOnClickListener(this);
    this.bgButton = ViewFinder.find(this, R.id.bg_btn);
    this.bgButton.setOnClickListener(this);
    this.sendButton = ViewFinder.find(this, R.id.send_btn);
    this.sendButton.setOnClickListener(this);
    this.brushPicker = new BrushTemplateClickListener(this);
    this.colorPicker = new ColorClickListener(this);
    this.sizePicker = new BrushSizeClickListener(this);
    // Initial brush is the first palette colour at size 1.0, giving a 15 px stroke and an unscaled
    // template.
    this.canvas.setBrushColor(getResources().getColor(R.color.draw_1));
    this.canvas.setBrushSize(1.0F);
  }

  @Override
  protected void onStop()
  {
    if (this.popup != null)
      dismissPopup();
    super.onStop();
  }

  public static class CanvasView extends View
      implements View.OnTouchListener
  {
    /**
     * Offscreen painting in ARGB, so erased pixels stay transparent; onLayout replaces it whenever
     * the view size changes.
     */
    private Bitmap bitmap;
    private Paint paint;
    /**
     * End point of the previous segment; set on ACTION_DOWN and advanced by drawLineTo.
     */
    private float lastX;
    private float lastY;
    private Canvas drawCanvas;
    private int brushColor = Color.BLACK;
    private boolean clearMode;
    private float brushSize = 1.0F;
    /**
     * An ImageView with no parent; this view measures, lays out and draws it by hand.
     */
    private ImageView backgroundView;
    private Bitmap brushTemplate;
    /**
     * brushTemplate scaled by brushSize, or the same bitmap at size 1.0 or when null; being
     * non-null switches drawing from lines to stamped bitmaps.
     */
    private Bitmap scaledTemplate;

    public CanvasView(Context context)
    {
      super(context);
      init();
    }

    public CanvasView(Context context, AttributeSet attrs)
    {
      super(context, attrs);
      init();
    }

    public CanvasView(Context context, AttributeSet attrs, int defStyle)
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

    /**
     * With a template only the two endpoints are stamped, so stamp spacing follows the spacing of
     * touch samples; without one a round-capped line joins them.
     */
    private void drawSegment(float startX, float startY, float endX, float endY)
    {
      if (this.scaledTemplate != null)
      {
        drawDot(startX, startY);
        drawDot(endX, endY);
        return;
      }
      this.drawCanvas.drawLine(startX, startY, endX, endY, this.paint);
    }

    private void rebuildPaint()
    {
      this.paint = new Paint();
      // Stroke width is 15 px per size unit, e.g. size 2.0 gives 30 px.
      this.paint.setStrokeWidth(15.0F * this.brushSize);
      this.paint.setStrokeCap(Paint.Cap.ROUND);
      this.paint.setStrokeJoin(Paint.Join.ROUND);
      // CLEAR makes drawn pixels fully transparent; otherwise the SRC_IN colour filter recolours
      // whatever is drawn, line or template, to brushColor while keeping its alpha.
      if (this.clearMode)
        this.paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
      else
        this.paint.setColorFilter(new PorterDuffColorFilter(this.brushColor, PorterDuff.Mode.SRC_IN));
      if ((this.brushTemplate != null) && (this.brushSize != 1.0F))
      {
        // Example: a 40x40 template at size 1.5 becomes 60x60; at size 1.0 the original bitmap is
        // used without scaling.
        int width = (int)(this.brushTemplate.getWidth() * this.brushSize);
        int height = (int)(this.brushTemplate.getHeight() * this.brushSize);
        this.scaledTemplate = Bitmap.createScaledBitmap(this.brushTemplate, width, height, true);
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
        // Centres the template on the touch point; integer halving rounds down, so width 25 puts
        // left at x - 12.
        float left = x - this.scaledTemplate.getWidth() / 2;
        float top = y - this.scaledTemplate.getHeight() / 2;
        this.drawCanvas.drawBitmap(this.scaledTemplate, left, top, this.paint);
        return;
      }
      this.drawCanvas.drawPoint(x, y, this.paint);
    }

    public Bitmap getPictureBitmap()
    {
      // Needs a laid-out view, as createBitmap rejects a zero width or height; draw() runs onDraw,
      // so the result holds background or white under the painting.
      Bitmap pictureBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
      Canvas pictureCanvas = new Canvas(pictureBitmap);
      draw(pictureCanvas);
      return pictureBitmap;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
      // White is filled only when no background picture has been set.
      if (this.backgroundView != null)
        this.backgroundView.draw(canvas);
      else
        canvas.drawColor(Color.WHITE);
      canvas.drawBitmap(this.bitmap, 0.0F, 0.0F, null);
    }

    @Override
    @SuppressLint({"DrawAllocation"})
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
      if (this.backgroundView != null)
        this.backgroundView.layout(0, 0, right - left, bottom - top);
      super.onLayout(changed, left, top, right, bottom);
      // A new bitmap starts empty, so any painting made before a size change is lost.
      if ((this.bitmap == null) || (this.bitmap.getWidth() != getWidth()) || (this.bitmap.getHeight() != getHeight()))
      {
        this.bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        this.drawCanvas = new Canvas(this.bitmap);
      }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
      if (this.backgroundView != null)
        this.backgroundView.measure(widthMeasureSpec, heightMeasureSpec);
      // Takes the full size offered by the parent, whatever the measure mode.
      setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    public boolean onTouch(View view, MotionEvent event)
    {
      // DOWN stamps a dot and sets the start point; MOVE replays the batched historical points in
      // order before the current one so quick strokes follow the finger; UP and CANCEL add a final
      // segment. Any other action returns false.
      boolean handled = false;
      int action = event.getAction();
      if (action == MotionEvent.ACTION_DOWN)
      {
        drawDot(event.getX(), event.getY());
        this.lastX = event.getX();
        this.lastY = event.getY();
        invalidate();
        handled = true;
      }
      else if (action == MotionEvent.ACTION_MOVE)
      {
        for (int k = 0; k < event.getHistorySize(); k++)
          drawLineTo(event.getHistoricalX(k), event.getHistoricalY(k));
        drawLineTo(event.getX(), event.getY());
        invalidate();
        handled = true;
      }
      else if ((action == MotionEvent.ACTION_UP) || (action == MotionEvent.ACTION_CANCEL))
      {
        drawLineTo(event.getX(), event.getY());
        invalidate();
        handled = true;
      }
      return handled;
    }

    /**
     * Overrides View.setBackground so the drawable goes into the private ImageView, not the view's
     * own background; requestLayout makes onMeasure and onLayout size it.
     */
    @Override
    public void setBackground(Drawable drawable)
    {
      if (this.backgroundView == null)
      {
        this.backgroundView = new ImageView(getContext());
        this.backgroundView.setScaleType(ImageView.ScaleType.CENTER_CROP);
      }
      this.backgroundView.setImageDrawable(drawable);
      requestLayout();
    }

    /**
     * Each brush setter rebuilds the Paint, so the change affects later strokes only; pixels
     * already painted keep their look.
     */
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
}
