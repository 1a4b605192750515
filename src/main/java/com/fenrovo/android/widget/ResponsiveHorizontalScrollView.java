/*
 * Horizontal scroll view that tells a listener whether the scroll position is at the start and
 * whether it is at the end. After fling has been called once, each scroll change reports one of
 * start or not-start and one of end or not-end. The end check compares the offset with the first
 * child's measured width.
 */
package com.fenrovo.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class ResponsiveHorizontalScrollView extends HorizontalScrollView {
    private boolean mIsFling;

    private OnScrollActions listener;

    public ResponsiveHorizontalScrollView(Context context) {
        this(context, null);
    }

    public ResponsiveHorizontalScrollView(Context context,
                                          AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ResponsiveHorizontalScrollView(Context context,
                                          AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Despite its name, velocityY is the horizontal fling velocity handed to HorizontalScrollView.
     */
    @Override
    public void fling(int velocityY) {
        super.fling(velocityY); // a fling was started
        mIsFling = true;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {

        super.onScrollChanged(l, t, oldl, oldt);

        // This is the largest possible scroll offset. For example, a 1000px child in a 400px view
        // gives 600, so l of 600 or more reports the end.
        int right = this.getChildAt(0).getMeasuredWidth() - getMeasuredWidth();

        // A child at index 0 and a listener set before the first fling are both needed, since
        // neither is checked here.
        if (mIsFling) {
            if (l >= right) {
                listener.onEndScroll();
            } else {
                listener.onNotEndScroll();
            }

            if (l == 0) {
                listener.onStartScroll();
            } else {
                listener.onNotStartScroll();
            }
        }
    }

    public interface OnScrollActions {
        void onStartScroll();
        void onNotStartScroll();
        void onEndScroll();
        void onNotEndScroll();
    }

    public OnScrollActions getOnScrollActionsListener() {
        return listener;
    }

    public void setOnScrollActionsListener(OnScrollActions listener) {
        this.listener = listener;
    }
}
