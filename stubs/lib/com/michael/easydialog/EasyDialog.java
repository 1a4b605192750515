// Stand-in for the EasyDialog library (not served): a popup showing the given layout next to an attached view.
package com.michael.easydialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

public class EasyDialog {
    public static final int GRAVITY_TOP = 0;
    public static final int GRAVITY_BOTTOM = 1;
    public static final int GRAVITY_LEFT = 2;
    public static final int GRAVITY_RIGHT = 3;

    private final Context context;
    private View layout;
    private View attachedView;
    private int gravity = GRAVITY_BOTTOM;
    private boolean touchOutsideDismiss = true;
    private int marginLeft;
    private int marginRight;
    private int backgroundColor = Color.WHITE;
    private boolean matchParent = true;

    public EasyDialog(Context context) {
        this.context = context;
    }

    public EasyDialog setLayout(View layout) {
        this.layout = layout;
        return this;
    }

    public EasyDialog setLocationByAttachedView(View attachedView) {
        this.attachedView = attachedView;
        return this;
    }

    /** One of the GRAVITY_* sides of the attached view. */
    public EasyDialog setGravity(int gravity) {
        this.gravity = gravity;
        return this;
    }

    public EasyDialog setTouchOutsideDismiss(boolean touchOutsideDismiss) {
        this.touchOutsideDismiss = touchOutsideDismiss;
        return this;
    }

    public EasyDialog setMarginLeftAndRight(int left, int right) {
        marginLeft = left;
        marginRight = right;
        return this;
    }

    public EasyDialog setBackgroundColor(int color) {
        backgroundColor = color;
        return this;
    }

    /** true: as wide as the screen less the margins; false: as wide as the layout. */
    public EasyDialog setMatchParent(boolean matchParent) {
        this.matchParent = matchParent;
        return this;
    }

    /**
     * Shows a plain PopupWindow, unlike the library's dialog, which also draws a triangle pointing
     * at the attached view.
     */
    public EasyDialog show() {
        if (layout.getParent() instanceof ViewGroup) {
            ((ViewGroup) layout.getParent()).removeView(layout);
        }
        FrameLayout content = new FrameLayout(context);
        content.setBackgroundColor(backgroundColor);
        content.addView(layout);

        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        int width = matchParent ? screenWidth - marginLeft - marginRight : ViewGroup.LayoutParams.WRAP_CONTENT;
        PopupWindow popup = new PopupWindow(content, width, ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setOutsideTouchable(touchOutsideDismiss);
        popup.setFocusable(touchOutsideDismiss);
        // A background is needed for touches outside to dismiss the popup.
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        content.measure(View.MeasureSpec.makeMeasureSpec(matchParent ? width : screenWidth,
                        matchParent ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int popupWidth = content.getMeasuredWidth();
        int popupHeight = content.getMeasuredHeight();

        int[] location = new int[2];
        attachedView.getLocationOnScreen(location);
        int anchorCenterX = location[0] + attachedView.getWidth() / 2;
        int anchorCenterY = location[1] + attachedView.getHeight() / 2;
        int x;
        int y;
        switch (gravity) {
            case GRAVITY_TOP:
                x = anchorCenterX - popupWidth / 2;
                y = location[1] - popupHeight;
                break;
            case GRAVITY_LEFT:
                x = location[0] - popupWidth;
                y = anchorCenterY - popupHeight / 2;
                break;
            case GRAVITY_RIGHT:
                x = location[0] + attachedView.getWidth();
                y = anchorCenterY - popupHeight / 2;
                break;
            default:
                x = anchorCenterX - popupWidth / 2;
                y = location[1] + attachedView.getHeight();
                break;
        }
        if (matchParent) {
            x = marginLeft;
        } else {
            x = Math.max(marginLeft, Math.min(x, screenWidth - marginRight - popupWidth));
        }
        popup.showAtLocation(attachedView, Gravity.NO_GRAVITY, x, Math.max(0, y));
        return this;
    }
}
