package com.fenrovo.android.helpers;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import com.fenrovo.android.R;

/**
 * Horizontal swipe on the rows of a ListView. The row's front view (list_diary_entry_container)
 * slides by entry_action_width: a right swipe reveals the options view (blue_bg_options) on the
 * left, a left swipe the delete view (red_bg_delete) on the right. A tap on a revealed view calls
 * TouchCallbacks.HalfSwipeListView(position, viewId). Feed it the list's touch events.
 */
public class ListViewSwipeGesture implements View.OnTouchListener {

    /** Only one row open at a time (the only mode implemented). */
    public static final int Single = 1;

    public int SwipeType = Single;

    public interface TouchCallbacks {
        /** left: the swipe goes to the left (reveals delete). */
        boolean canSwipe(int position, boolean left);

        void HalfSwipeListView(int position, int viewId);
    }

    private final ListView list;
    private final TouchCallbacks callbacks;
    private final int slop;
    private final float actionWidth;

    private float downX, downY;
    private int downPosition = ListView.INVALID_POSITION;
    private View downRow;
    private View downFront;
    private boolean swiping;
    private boolean swipeLeft;
    private boolean tapOnOpen;

    // The row that is open now, if any.
    private View openRow;
    private View openFront;
    private int openPosition = ListView.INVALID_POSITION;
    private int openViewId;

    public ListViewSwipeGesture(ListView list, TouchCallbacks callbacks, Activity activity) {
        this.list = list;
        this.callbacks = callbacks;
        this.slop = ViewConfiguration.get(activity).getScaledTouchSlop();
        this.actionWidth = activity.getResources().getDimension(R.dimen.entry_action_width);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                downX = event.getX();
                downY = event.getY();
                swiping = false;
                tapOnOpen = false;
                downPosition = list.pointToPosition((int) downX, (int) downY);
                downRow = downPosition == ListView.INVALID_POSITION ? null
                        : list.getChildAt(downPosition - list.getFirstVisiblePosition());
                downFront = downRow == null ? null : downRow.findViewById(R.id.list_diary_entry_container);
                if (openFront != null) {
                    if (downFront == openFront) {
                        // Keep the list from treating a tap on the open row as an item click.
                        tapOnOpen = true;
                        return true;
                    }
                    close();
                }
                return false;
            }
            case MotionEvent.ACTION_MOVE: {
                float dx = event.getX() - downX;
                if (tapOnOpen) {
                    if (Math.abs(dx) > slop) {
                        tapOnOpen = false;
                        close();
                    }
                    return true;
                }
                if (!swiping && downFront != null && Math.abs(dx) > slop
                        && Math.abs(dx) > Math.abs(event.getY() - downY)
                        && callbacks.canSwipe(downPosition, dx < 0)) {
                    swiping = true;
                    swipeLeft = dx < 0;
                    showBackground(downRow, swipeLeft);
                    list.requestDisallowInterceptTouchEvent(true);
                    // The list must forget the press so it neither clicks nor scrolls.
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    list.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (swiping) {
                    float x = swipeLeft ? Math.max(-actionWidth, Math.min(0, dx)) : Math.min(actionWidth, Math.max(0, dx));
                    downFront.setTranslationX(x);
                    return true;
                }
                return false;
            }
            case MotionEvent.ACTION_UP: {
                if (tapOnOpen) {
                    tapOnOpen = false;
                    float x = event.getX() - openRow.getLeft();
                    boolean onAction = openViewId == R.id.blue_bg_options ? x < actionWidth : x > openRow.getWidth() - actionWidth;
                    int position = openPosition;
                    int viewId = openViewId;
                    close();
                    if (onAction) {
                        callbacks.HalfSwipeListView(position, viewId);
                    }
                    return true;
                }
                if (swiping) {
                    swiping = false;
                    if (Math.abs(downFront.getTranslationX()) > actionWidth / 2) {
                        openRow = downRow;
                        openFront = downFront;
                        openPosition = downPosition;
                        openViewId = swipeLeft ? R.id.red_bg_delete : R.id.blue_bg_options;
                        downFront.animate().translationX(swipeLeft ? -actionWidth : actionWidth);
                    } else {
                        downFront.animate().translationX(0);
                    }
                    return true;
                }
                return false;
            }
            case MotionEvent.ACTION_CANCEL: {
                tapOnOpen = false;
                if (swiping) {
                    swiping = false;
                    downFront.animate().translationX(0);
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    /** Slides the open row back, if any. */
    private void close() {
        if (openFront != null) {
            openFront.animate().translationX(0);
        }
        openRow = null;
        openFront = null;
        openPosition = ListView.INVALID_POSITION;
    }

    /** Shows the background view of the side being revealed and hides the other one. */
    private static void showBackground(View row, boolean left) {
        View options = row.findViewById(R.id.blue_bg_options);
        View delete = row.findViewById(R.id.red_bg_delete);
        if (options != null) {
            options.setVisibility(left ? View.INVISIBLE : View.VISIBLE);
        }
        if (delete != null) {
            delete.setVisibility(left ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
