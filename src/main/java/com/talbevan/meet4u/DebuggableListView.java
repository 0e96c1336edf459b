/*
 * ListView that measures the thread CPU time of each draw, layout and measure pass and logs it
 * under the tag "ListView". Each override takes a reading before and after calling the superclass,
 * so only the list's own work for that pass is counted. Time spent by other threads is not
 * included.
 */
package com.talbevan.meet4u;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Debug;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ListView;

public class DebuggableListView extends ListView {

  public DebuggableListView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public DebuggableListView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void dispatchDraw(Canvas canvas) {
    long start = Debug.threadCpuTimeNanos();
    super.dispatchDraw(canvas);
    long stop = Debug.threadCpuTimeNanos();
    // Integer division turns nanoseconds into microseconds: a 2,500,000 ns pass is logged as 2500.
    Log.d("ListView", "dispatchDraw time: " + (stop - start) / 1000);
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    long start = Debug.threadCpuTimeNanos();
    super.onLayout(changed, l, t, r, b);
    long stop = Debug.threadCpuTimeNanos();
    Log.d("ListView", "onLayout time: " + (stop - start) / 1000);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    long start = Debug.threadCpuTimeNanos();
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    long stop = Debug.threadCpuTimeNanos();
    Log.d("ListView", "onMeasure time: " + (stop - start) / 1000);
  }
}
