/*
 * A row with a clickable header and a value view that is shown or hidden, with an arrow icon
 * tracking the state: left when collapsed, down when expanded. setup does nothing, so findViews
 * must run before anything else, as it alone sets the header, name and icon fields. setValueView
 * must then run before isExpanded, expand or collapse, since they use valueView.
 */
package com.talbevan.meet4u;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talbevan.util.ViewFinder;

public class ExpandableDetailView extends LinearLayout
  {
    private TextView nameView;
    private View valueView;
    private ImageView pinIcon;
    private View headerView;

    public ExpandableDetailView(Context context)
    {
      super(context);
      setup();
    }

    public ExpandableDetailView(Context context, AttributeSet attrs)
    {
      super(context, attrs);
      setup();
    }

    public ExpandableDetailView(Context context, AttributeSet attrs, int defStyle)
    {
      super(context, attrs, defStyle);
      setup();
    }

    public boolean isExpanded()
    {
      // A value view set to INVISIBLE also counts as collapsed here.
      return this.valueView.getVisibility() == View.VISIBLE;
    }

    public void collapse()
    {
      // GONE, so a collapsed value takes no space.
      this.valueView.setVisibility(View.GONE);
      this.pinIcon.setImageResource(R.drawable.ng_edit_arrow_left);
    }

    public void setup()
    {
    }

    public void expand()
    {
      this.valueView.setVisibility(View.VISIBLE);
      this.pinIcon.setImageResource(R.drawable.ng_edit_arrow_down);
    }

    public void setCaption(String caption)
    {
      this.nameView.setText(caption);
    }

    public void setHeaderClickListener(View.OnClickListener listener)
    {
      this.headerView.setOnClickListener(listener);
    }

    public void setHeaderTag(Object tag)
    {
      this.headerView.setTag(tag);
    }

    /**
     * Appends the view after the existing children and starts it collapsed; a second call adds
     * another child and only the newest is tracked.
     */
    public void setValueView(View view)
    {
      this.valueView = view;
      addView(view);
      collapse();
    }

    public void findViews()
    {
      this.headerView = ViewFinder.find(this, R.id.header);
      this.nameView = ((TextView)ViewFinder.find(this, R.id.name));
      this.pinIcon = ((ImageView)ViewFinder.find(this, R.id.pin));
      this.pinIcon.setImageResource(R.drawable.ng_edit_arrow_left);
    }
  }
