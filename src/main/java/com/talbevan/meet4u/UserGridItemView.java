/*
 * A grid cell built entirely in code, as a ViewGroup with six child views it measures and places
 * by hand over a square avatar. The constructor creates the children and initViews styles them and
 * adds them in drawing order. onMeasure makes the avatar square from the width and sizes the cell
 * from it, and onLayout pins the rating top-left, the name top-right, the caption across the
 * bottom, the badge bottom-left and the spinner in the centre. The badge and the spinner start
 * GONE and are measured and placed only while visible, and callers reach the avatar and spinner
 * through the getters.
 */
package com.talbevan.meet4u;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talbevan.meet4u.server.Profile;

public class UserGridItemView extends ViewGroup {

    private boolean showRating;
    private final ImageView avatarView;
    private final ImageView ratingView;
    private final TextView nameView;
    private final TextView captionView;
    private final ProgressBar waitView;
    private final ImageView badgeView;
    private Profile user;

    public UserGridItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UserGridItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        avatarView = new ImageView(context);
        ratingView = new ImageView(context);
        nameView = new TextView(context);
        captionView = new TextView(context);
        waitView = new ProgressBar(context);
        badgeView = new ImageView(context);
        initViews();
    }

    /**
     * Rounds by adding 0.5 before the int cast; at density 1.5, 3dp gives 4.5 + 0.5 = 5px, and at
     * density 2.0, -1dp gives -1.5, which the cast truncates to -1px.
     */
    private int dpToPx(int dp) {
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5);

    }

    /**
     * The addView order sets the drawing order: avatar at the bottom, then rating, name, badge,
     * caption, and the spinner on top.
     */
    private void initViews() {
        final int space = dpToPx(3);
        final int nameSpace = dpToPx(3);
        // This padding insets the avatar on every side; measureChildWithMargins subtracts it from
        // the avatar's size.
        setPadding(space, space, space, space);

        avatarView.setScaleType(ScaleType.CENTER_CROP);
        MarginLayoutParams avatarLayout = new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(avatarView, avatarLayout);

        ratingView.setScaleType(ScaleType.CENTER);
        MarginLayoutParams ratingLayout = new MarginLayoutParams(LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ratingLayout.setMargins(nameSpace, nameSpace, nameSpace, nameSpace);
        addView(ratingView, ratingLayout);

        nameView.setGravity(Gravity.CENTER);
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        nameView.setTextColor(Color.WHITE);
        nameView.setShadowLayer(2, 1, 1, Color.BLACK);
        nameView.setSingleLine();
        nameView.setEllipsize(TextUtils.TruncateAt.END);
        MarginLayoutParams nameLayout = new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        nameLayout.setMargins(nameSpace, nameSpace, nameSpace, nameSpace);
        addView(nameView, nameLayout);

        badgeView.setImageResource(R.drawable.look_at_me_badge);
        badgeView.setScaleType(ScaleType.CENTER);
        MarginLayoutParams badgeLayout = new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        badgeView.setVisibility(View.GONE);
        // Only the left margin is negative, and onLayout reads only the left and bottom margins,
        // so the badge sits slightly left of the padding with its bottom on the bottom padding.
        final int badgeMargin = dpToPx(-1);
        badgeLayout.setMargins(badgeMargin, badgeMargin, 0, 0);
        addView(badgeView, badgeLayout);

        captionView.setGravity(Gravity.CENTER);
        captionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        captionView.setTextColor(Color.WHITE);
        captionView.setShadowLayer(2, 1, 1, Color.BLACK);
        captionView.setSingleLine();
        captionView.setEllipsize(TextUtils.TruncateAt.END);
        // Translucent black strip behind the white caption text.
        captionView.setBackgroundColor(0x88000000);
        captionView.setPadding(0, 0, 0, space);
        MarginLayoutParams captionLayout = new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        addView(captionView, captionLayout);

        waitView.setIndeterminate(true);
        Drawable drawable = getResources().getDrawable(R.drawable.indeterminate);
        waitView.setIndeterminateDrawable(drawable);
        waitView.setVisibility(GONE);
        MarginLayoutParams waitLayout = new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        addView(waitView, waitLayout);

    }

    public ImageView getAvatarView() {
        return avatarView;
    }

    public Profile getUser() {
        return user;
    }

    public ProgressBar getWaitView() {
        return waitView;
    }

    /**
     * Each child is placed from its measured size, so this relies on onMeasure having measured the
     * same views.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = r - l;
        int h = b - t;
        // The avatar fills the padded area from the top-left corner.
        avatarView.layout(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + avatarView.getMeasuredWidth(), getPaddingTop() + avatarView.getMeasuredHeight());

        int ratingLeft = getPaddingLeft() + ((ViewGroup.MarginLayoutParams) ratingView.getLayoutParams()).leftMargin;
        int ratingTop = getPaddingTop() + ((ViewGroup.MarginLayoutParams) ratingView.getLayoutParams()).topMargin;
        ratingView.layout(ratingLeft, ratingTop, ratingLeft + ratingView.getMeasuredWidth(), ratingTop + ratingView.getMeasuredHeight());

        // The name is right-aligned inside the padding and its right margin.
        int nameRight = w - getPaddingRight() - ((ViewGroup.MarginLayoutParams) nameView.getLayoutParams()).rightMargin;
        int nameLeft = nameRight - nameView.getMeasuredWidth();
        int nameTop = getPaddingTop() + ((ViewGroup.MarginLayoutParams) nameView.getLayoutParams()).topMargin;
        nameView.layout(nameLeft, nameTop, nameLeft + nameView.getMeasuredWidth(), nameTop + nameView.getMeasuredHeight());

        // The caption is measured to the full cell width, so this left edge is normally 0 and the
        // caption spans the padding too; its bottom margin is 0, so it rests on the bottom
        // padding.
        int captionLeft = (w - captionView.getMeasuredWidth()) / 2;
        int captionBottom = h - getPaddingBottom() - ((MarginLayoutParams) captionView.getLayoutParams()).bottomMargin;
        captionView.layout(captionLeft, captionBottom - captionView.getMeasuredHeight(), captionLeft + captionView.getMeasuredWidth(), captionBottom);

        if (badgeView.getVisibility() != GONE) {
            int badgeLeft = getPaddingLeft() + ((ViewGroup.MarginLayoutParams) badgeView.getLayoutParams()).leftMargin;
            int badgeBottom = h - getPaddingBottom() - ((ViewGroup.MarginLayoutParams) badgeView.getLayoutParams()).bottomMargin;
            badgeView.layout(badgeLeft, badgeBottom - badgeView.getMeasuredHeight(), badgeLeft + badgeView.getMeasuredWidth(), badgeBottom);
        }

        if (waitView.getVisibility() != GONE) {
            // The spinner is centred on the whole cell, padding included.
            int waitLeft = (w - waitView.getMeasuredWidth()) / 2;
            int waitTop = (h - waitView.getMeasuredHeight()) / 2;
            waitView.layout(waitLeft, waitTop, waitLeft + waitView.getMeasuredWidth(), waitTop + waitView.getMeasuredHeight());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Passing the width spec as the height spec makes the avatar square; with an exact width
        // of 100px and 6px padding per side, the avatar is 88x88.
        measureChildWithMargins(avatarView, widthMeasureSpec, 0, widthMeasureSpec, 0);
        measureChildWithMargins(ratingView, widthMeasureSpec, 0, heightMeasureSpec, 0);
        measureChildWithMargins(nameView, widthMeasureSpec, 0, heightMeasureSpec, 0);
        // Caption width is forced to the avatar width plus horizontal padding, which is the cell's
        // own width.
        int captionWidthSpec = MeasureSpec.makeMeasureSpec(avatarView.getMeasuredWidth() + getPaddingLeft() + getPaddingRight(), MeasureSpec.EXACTLY);
        measureChildWithMargins(captionView, captionWidthSpec, 0, heightMeasureSpec, 0);
        if (waitView.getVisibility() != GONE) {
            measureChildWithMargins(waitView, widthMeasureSpec, 0, heightMeasureSpec, 0);
        }
        if (badgeView.getVisibility() != GONE) {
            measureChildWithMargins(badgeView, widthMeasureSpec, 0, heightMeasureSpec, 0);
        }
        // The cell's size comes only from the avatar plus padding, so in the example above it is
        // 100x100 whatever heightMeasureSpec asked for.
        setMeasuredDimension(avatarView.getMeasuredWidth() + getPaddingLeft() + getPaddingRight(),
                avatarView.getMeasuredHeight() + getPaddingTop() + getPaddingBottom());
    }

    public void setShowRating(boolean showRating) {
        this.showRating = showRating;
    }
}
