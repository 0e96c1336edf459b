/*
 * Lays out children in a grid with a fixed number of cells per line. In horizontal orientation the
 * lines are rows filled left to right; in vertical orientation they are columns filled top to
 * bottom. Measuring splits the available main-axis size evenly into cells, sizes each line to its
 * largest child across the other axis, and stores those line sizes and the in-line spacing in
 * fields. Layout reads those fields back, so it depends on a measure pass having run first.
 * Children marked GONE take no cell.
 */
package com.talbevan.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.talbevan.meet4u.R;

/**
 * Раскладывает дочерние View сеткой с заданным числом ячеек в ряду;
 * при вертикальной ориентации ряды идут столбцами.
 */
public class FlowGridLayout extends LinearLayout {
    private static final String TAG = FlowGridLayout.class.getSimpleName();

    private int columns;
    private int verticalSpacing;
    private int horizontalSpacing;
    /**
     * One entry per line holding the largest child extent plus margins across that line. This is a
     * column width in vertical mode and a row height in horizontal mode.
     */
    private int[] columnWidths;
    /**
     * The total of the gaps between cells inside one line, shared by measure and layout.
     */
    private int totalSpacing;
    private boolean vertical;

    public FlowGridLayout(Context context) {
        super(context);
        readAttrs(null);
    }

    public FlowGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttrs(attrs);
    }

    public FlowGridLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttrs(attrs);
    }

    private void measureVertical(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        if (heightMode == MeasureSpec.UNSPECIFIED) {
            heightSize = getSuggestedMinimumHeight();
        }

        // With 3 cells and 10 px spacing, the gaps inside a column take 20 px.
        totalSpacing = verticalSpacing * (columns - 1);

        int heightWoPadding = heightSize - getPaddingTop() - getPaddingBottom() - totalSpacing;
        int childHeightSize = heightWoPadding / columns;
        // The array length counts GONE children too, so trailing entries can stay 0; those entries
        // add nothing to the width sum.
        columnWidths = new int[(getChildCount() + columns - 1) / columns];

        for (int i = 0, columnNo = 0, n = getChildCount(); i < n; i++) {
            View child = getChildAt(i);
            if (child == null || child.getVisibility() == View.GONE) {
                continue;
            }

            LayoutParams lp = (LayoutParams) child.getLayoutParams();

            // First pass: the height fits the cell and the width is unconstrained, so each child
            // reports its natural width for the column maximum.
            child.measure(MeasureSpec.makeMeasureSpec(
                            0, MeasureSpec.UNSPECIFIED),
                    makeChildMeasureSpec(lp.height, childHeightSize - lp.topMargin - lp.bottomMargin));

            // columnNo counts only visible children, so with 3 cells per column the 4th visible
            // child goes to column 1.
            int column = columnNo / columns;
            columnWidths[column] = Math.max(columnWidths[column],
                    child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin);
            columnNo++;
        }

        int columnNo = 0;
        // Second pass: widths are re-measured against the column width, so a MATCH_PARENT child
        // stretches to the widest child in its column. The height from the first pass is kept
        // exactly.
        for (int i = 0, n = getChildCount(); i < n; i++) {
            View child = getChildAt(i);
            if (child == null || child.getVisibility() == View.GONE) {
                continue;
            }

            LayoutParams lp = (LayoutParams) child.getLayoutParams();

            int columnNoFirst = columnNo / columns;
            child.measure(makeChildMeasureSpec(lp.width, columnWidths[columnNoFirst] - lp.leftMargin - lp.rightMargin),
                    MeasureSpec.makeMeasureSpec(child.getMeasuredHeight(),
                            MeasureSpec.EXACTLY));

            columnNo++;
        }

        int requiredWidth = getPaddingLeft() + getPaddingRight();
        for (int columnWidth : columnWidths) {
            requiredWidth += columnWidth;
        }
        // This is the ceiling of visible children over cells per line. For example, 7 visible
        // children and 3 cells give (3 + 7 - 1) / 3 = 3 columns, and so two horizontal gaps.
        int rowCount = (columns + columnNo - 1) / columns;
        if (rowCount > 1) {
            requiredWidth += (rowCount - 1) * horizontalSpacing;
        }

        // The height is taken as offered, or as the suggested minimum when unspecified; only the
        // width is derived.
        setMeasuredDimension(requiredWidth, heightSize);
    }

    private void layoutVertical(int l, int t, int r, int b) {
        // The cell height is recomputed from the actual bounds, using the spacing stored by
        // measureVertical.
        int height = (b - t - getPaddingTop() - getPaddingBottom() - totalSpacing) / columns;

        int left = getPaddingLeft();
        int prevColumn = 0;

        for (int i = 0, columnNo = 0, n = getChildCount(); i < n; i++) {
            View child = getChildAt(i);
            if (child == null || child.getVisibility() == View.GONE) {
                continue;
            }

            int index = columnNo % columns;
            int jndex = columnNo / columns;
            int top = getPaddingTop() + index * height + verticalSpacing * index;

            // At the first cell of each column, left moves past the previous column and, from the
            // second column on, one horizontal gap. prevColumn then holds the current column width
            // for every cell in it. Example: column widths 50 and 70, spacing 8 and padding 4 give
            // column lefts of 4 and 62.
            if (index == 0) {
                left += prevColumn;
                prevColumn = columnWidths[jndex];
                if (jndex > 0) {
                    left += horizontalSpacing;
                }
            }

            layoutChild(child,
                    left,
                    top,
                    prevColumn,
                    height);

            columnNo++;
        }
    }

    /**
     * Indices 0, 1 and 2 of R.styleable.FlowGridLayout are the cell count, horizontal spacing and
     * vertical spacing.
     */
    private void readAttrs(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray ta = getContext().obtainStyledAttributes(attrs,
                    R.styleable.FlowGridLayout);
            columns = ta.getInteger(0, 1);
            // A value below 1 is raised to 1, since measure and layout divide by columns.
            if (columns < 1) {
                columns = 1;
            }
            horizontalSpacing = ta.getDimensionPixelSize(1, 0);
            verticalSpacing = ta.getDimensionPixelSize(2, 0);
        } else {
            columns = 1;
        }
        // The mode is sampled once here, from the orientation the superclass constructor applied.
        // It then drives both onMeasure and onLayout.
        vertical = getOrientation() == LinearLayout.VERTICAL;
    }

    /**
     * Places a child inside a cell, given the cell's origin and size, according to the child's
     * gravity.
     */
    private void layoutChild(View child, int x, int y, int width, int height) {
        LayoutParams lp = (LayoutParams) child.getLayoutParams();

        int gravity = lp.gravity;
        int hGravity = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
        int vGravity = gravity & Gravity.VERTICAL_GRAVITY_MASK;

        int child_left;
        int child_right;
        // Only an exact LEFT or RIGHT aligns the child to that edge with the matching margin. Any
        // other horizontal value centers the child and ignores margins: a cell 100 wide with a
        // child 60 wide gives left = x + 20.
        if (hGravity == Gravity.LEFT) {
            child_left = x + lp.leftMargin;
            child_right = child_left + child.getMeasuredWidth();
        } else if (hGravity == Gravity.RIGHT) {
            child_left = x + width - lp.rightMargin - child.getMeasuredWidth();
            child_right = child_left + child.getMeasuredWidth();
        } else {
            child_right = child.getMeasuredWidth();
            child_left = x + ((width - child_right) / 2);
            child_right += child_left;
        }

        int child_top;
        int child_bottom;
        // The same rule applies vertically: TOP or BOTTOM use the margins, anything else centers.
        if (vGravity == Gravity.TOP) {
            child_top = y + lp.topMargin;
            child_bottom = child_top + child.getMeasuredHeight();
        } else if (vGravity == Gravity.BOTTOM) {
            child_top = y + height - lp.bottomMargin - child.getMeasuredHeight();
            child_bottom = child_top + child.getMeasuredHeight();
        } else {
            child_bottom = child.getMeasuredHeight();
            child_top = y + ((height - child_bottom) / 2);
            child_bottom += child_top;
        }

        child.layout(child_left, child_top, child_right, child_bottom);
    }

    /**
     * Maps a layout dimension to a spec bounded by the cell. MATCH_PARENT fills the cell exactly,
     * WRAP_CONTENT may use up to it, and a fixed size is clamped, so 150 in a 100 px cell becomes
     * exactly 100.
     */
    private int makeChildMeasureSpec(int size, int specSize) {
        if (size == LayoutParams.MATCH_PARENT) {
            return MeasureSpec.makeMeasureSpec(specSize, MeasureSpec.EXACTLY);
        } else if (size == LayoutParams.WRAP_CONTENT) {
            return MeasureSpec.makeMeasureSpec(specSize, MeasureSpec.AT_MOST);
        } else {
            return MeasureSpec.makeMeasureSpec(Math.min(size, specSize), MeasureSpec.EXACTLY);
        }
    }

    private void measureHorizontal(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        // An unbounded width falls back to the suggested minimum, which then sets the cell width.
        if (widthMode == MeasureSpec.UNSPECIFIED) {
            widthSize = getSuggestedMinimumWidth();
        }

        totalSpacing = horizontalSpacing * (columns - 1);

        // Example: 330 px wide, no padding, 3 cells and 15 px spacing give a totalSpacing of 30
        // and cells of 100 px.
        int widthWoPadding = widthSize - getPaddingLeft() - getPaddingRight() - totalSpacing;
        int childWidthSize = widthWoPadding / columns;
        columnWidths = new int[(getChildCount() + columns - 1) / columns];

        for (int i = 0, columnNo = 0, n = getChildCount(); i < n; i++) {
            View child = getChildAt(i);
            if (child == null || child.getVisibility() == View.GONE) {
                continue;
            }

            LayoutParams lp = (LayoutParams) child.getLayoutParams();

            // First pass: the width fits the cell and the height is unconstrained, so each child
            // reports its natural height for the row maximum.
            child.measure(makeChildMeasureSpec(lp.width, childWidthSize - lp.leftMargin - lp.rightMargin),
                    MeasureSpec.makeMeasureSpec(0,
                            MeasureSpec.UNSPECIFIED));

            int row = columnNo / columns;
            columnWidths[row] = Math.max(columnWidths[row],
                    child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
            columnNo++;
        }

        int columnNo = 0;
        // Second pass: the measured width is kept exactly and the height is re-measured against
        // the row height, so MATCH_PARENT children fill the row.
        for (int i = 0, n = getChildCount(); i < n; i++) {
            View child = getChildAt(i);
            if (child == null || child.getVisibility() == View.GONE) {
                continue;
            }

            LayoutParams lp = (LayoutParams) child.getLayoutParams();

            int columnNoFirst = columnNo / columns;
            child.measure(MeasureSpec.makeMeasureSpec(child.getMeasuredWidth(),
                            MeasureSpec.EXACTLY),
                    makeChildMeasureSpec(lp.height, columnWidths[columnNoFirst] - lp.topMargin - lp.bottomMargin));

            columnNo++;
        }

        // The height is the padding, plus every row height, plus one vertical gap between each
        // pair of rows.
        int requiredHeight = getPaddingTop() + getPaddingBottom();
        for (int columnWidth : columnWidths) {
            requiredHeight += columnWidth;
        }
        int rowCount = (columns + columnNo - 1) / columns;
        if (rowCount > 1) {
            requiredHeight += (rowCount - 1) * verticalSpacing;
        }

        setMeasuredDimension(widthSize, requiredHeight);
    }

    private void layoutHorizontal(int l, int t, int r, int b) {
        int width = (r - l - getPaddingLeft() - getPaddingRight() - totalSpacing) / columns;

        int top = getPaddingTop();
        int prevRow = 0;

        for (int i = 0, rowNo = 0, n = getChildCount(); i < n; i++) {
            View child = getChildAt(i);
            if (child == null || child.getVisibility() == View.GONE) {
                continue;
            }

            int index = rowNo % columns;
            int jndex = rowNo / columns;
            int left = getPaddingLeft() + index * width + horizontalSpacing * index;

            // Row tops advance as the columns do in layoutVertical. Rows of 40 and 60 px, with 8
            // px spacing and 10 px top padding, start at 10 and 58.
            if (index == 0) {
                top += prevRow;
                prevRow = columnWidths[jndex];
                if (jndex > 0) {
                    top += verticalSpacing;
                }
            }

            layoutChild(child,
                    left,
                    top,
                    width,
                    prevRow);

            rowNo++;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // With no children the array is empty and nothing is laid out.
        if (columnWidths.length == 0) {
            return;
        }

        if (vertical) {
            layoutVertical(l, t, r, b);
        } else {
            layoutHorizontal(l, t, r, b);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (vertical) {
            measureVertical(widthMeasureSpec, heightMeasureSpec);
        } else {
            measureHorizontal(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
