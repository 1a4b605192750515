/*
 * Wraps one TextView child that has a left drawable, and decides on each measure pass whether the
 * icon and text fit the width given. The first pass captures the child's original text, its
 * unconstrained width and its left drawable. Later passes can then clear the text and restore it
 * without losing it.
 */
package com.fenrovo.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class MacroTextView extends RelativeLayout {

    /**
     * Original child text, captured once; null means it has not been captured yet.
     */
    private String text = null;
    private TextView tvChild = null;
    private Drawable drawableLeft = null;
    /**
     * Child width measured with no constraint, the room the full text needs; it stays null if that
     * measures 0, which turns off the hide and show logic.
     */
    private Integer childFullWidth = null;

    public MacroTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
        if (isInEditMode()) return;
    }


    public void setText(String text) {
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec ) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (tvChild == null){
            tvChild = (TextView) getChildAt(0);
        }

        if (tvChild != null) {
            if (text == null){
                text = tvChild.getText().toString();

                // measure(0,0) passes UNSPECIFIED specs, so the result is the child's natural
                // width.
                tvChild.measure(0,0);
                int width0 = tvChild.getMeasuredWidth();

                 if (width0 > 0){
                      childFullWidth = width0;
                 }
            }
            if (drawableLeft == null){
                Drawable[] drawables = tvChild.getCompoundDrawables();
                drawableLeft = drawables[0];
            }
            // Example with width 40, a 24 px icon and full width 90: the icon is kept and the text
            // cleared. At width 120 the text is restored. At width 20 both icon and text are
            // removed.
            if (drawableLeft != null && text != null && childFullWidth != null) {

                Rect rect = drawableLeft.getBounds();

                if (rect.width() > width) {
                    tvChild.setCompoundDrawables(null, null, null, null);
                    tvChild.setText("");
                } else {
                    tvChild.setCompoundDrawables(drawableLeft , null, null, null);
                    if (childFullWidth >= width && childFullWidth >= rect.width()) {
                        tvChild.setText("");  // no room for text
                    } else {
                        tvChild.setText(text);
                    }
                }
            }
        }

        // The child is changed before super.onMeasure so the layout measures the updated child.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged (int w, int h, int  oldw, int oldh) {
        super.onSizeChanged (w, h, oldw, oldh);
    }


    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }



}
