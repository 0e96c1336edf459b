package com.talbevan.meet4u;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Display;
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
  private DropDownPopup popup;
  private View brushButton;
  private View sendButton;
  ImageView colorButton;
  private BrushTemplateClickListener brushPicker;
  DrawPictureActivity$CanvasView canvas;

  public static void startForResult(Fragment fragment, int requestCode)
  {
    Intent intent = new Intent(fragment.getActivity(), DrawPictureActivity.class);
    fragment.startActivityForResult(intent, requestCode);
  }

  /**
   * Closes any open popup first, so at most one picker is on screen. The new popup spans the whole
   * canvas and is placed at the left edge of the button that opened it.
   */
  private void showPopup(DropDownPopup newPopup, View anchor)
  {
    if (this.popup != null)
      this.popup.dismiss();
    this.popup = newPopup;
    this.popup.showAt(this.canvas, this.canvas.getWidth(), this.canvas.getHeight(), 83, anchor.getLeft(), 0);
  }

  /**
   * Dismisses and forgets the current popup. Callers must first check that popup is non-null.
   */
  final void requestBalance()
  {
    this.popup.dismiss();
    this.popup = null;
  }

  /**
   * Returns the screen size in pixels as {width, height}. Display.getRectSize exists only from API
   * 13, so older devices use the deprecated getters.
   */
  private int[] deviceId()
  {
    Display display = getWindowManager().getDefaultDisplay();
    if (Build.VERSION.SDK_INT < 13)
      return new int[] { display.getWidth(), display.getHeight() };
    Rect rect = new Rect();
    display.getRectSize(rect);
    return new int[] { rect.width(), rect.height() };
  }

  /**
   * Back first closes an open picker popup. Only a back press with no popup leaves the activity.
   */
  @Override
  public void onBackAction()
  {
    if (this.popup != null)
    {
      requestBalance();
      return;
    }
    super.onBackAction();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // -1 is RESULT_OK. A cancelled pick leaves the current background unchanged.
    if (resultCode == -1)
    {
      Uri uri = null;
      ImageInfo imageInfo = MeetApp.getPhotoCapturer().onActivityResult(this, requestCode, resultCode, data);
      if (imageInfo != null)
        uri = imageInfo.getUri();
      if (uri != null)
      {
        // The picked image is decoded scaled to the screen size, which keeps the background bitmap
        // bounded whatever the source resolution.
        int[] screenSize = deviceId();
        Bitmap bitmap = UiUtils.decodeSampledBitmap(this, uri, screenSize[0], screenSize[1]);
        BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
        this.canvas.setBackground(drawable);
      }
    }
  }

  /**
   * The index of the tapped dialog item is passed on as the chosen image source.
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
      // Flattens the background and the strokes into one bitmap, saves it to a new file, returns
      // its file URI as RESULT_OK and closes.
      Bitmap bitmap = this.canvas.getPictureBitmap();
      File file = UiUtils.createImageFile(getResources().getString(R.string.app_name));
      UiUtils.saveBitmap(bitmap, file.getPath());
      Intent intent = new Intent();
      intent.setData(Uri.fromFile(file));
      setResult(-1, intent);
      finish();
    }
    else if (view == this.bgButton)
    {
      MeetApp.getPhotoCapturer().showSourceDialog(this, this);
    }
    else if (view == this.clearButton)
    {
      // Later strokes erase pixels of the painting layer only. The background image is a separate
      // layer and stays.
      this.canvas.setClearMode(true);
    }
    else if (view == this.brushButton)
    {
      // The picker view is inflated and bound again on every click, because each popup is dropped
      // when it is dismissed.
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
    this.canvas = ((DrawPictureActivity$CanvasView)ViewFinder.findView(this, R.id.canvas));
    this.canvas.setOnClickListener(this);
    this.brushButton = ViewFinder.findView(this, R.id.brush_btn);
    this.brushButton.setOnClickListener(this);
    this.colorButton = ((ImageView)ViewFinder.findView(this, R.id.color_btn));
    this.colorButton.setOnClickListener(this);
    this.sizeButton = ViewFinder.findView(this, R.id.size_btn);
    this.sizeButton.setOnClickListener(this);
    this.clearButton = ViewFinder.findView(this, R.id.clear_btn);
    this.clearButton.setOnClickListener(this);
    this.bgButton = ViewFinder.findView(this, R.id.bg_btn);
    this.bgButton.setOnClickListener(this);
    this.sendButton = ViewFinder.findView(this, R.id.send_btn);
    this.sendButton.setOnClickListener(this);
    this.brushPicker = new BrushTemplateClickListener(this);
    this.colorPicker = new ColorClickListener(this);
    this.sizePicker = new BrushSizeClickListener(this);
    // Starting brush: the draw_1 colour at size 1.0, which is a 15 px stroke.
    this.canvas.setBrushColor(getResources().getColor(R.color.draw_1));
    this.canvas.setBrushSize(1.0F);
  }

  @Override
  protected void onStop()
  {
    // Dismisses the popup before the activity stops, so the popup window does not outlive the
    // visible activity.
    if (this.popup != null)
      requestBalance();
    super.onStop();
  }
}
