package com.fenrovo.android.controller;

import android.view.View;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

/**
 * A DragSortController that tells whether a row drag is in progress, so the swipe gesture can
 * keep out of it.
 */
public class CustomDragSortController extends DragSortController {

    private boolean dragging;

    public CustomDragSortController(DragSortListView dslv) {
        super(dslv);
    }

    @Override
    public boolean startDrag(int position, int deltaX, int deltaY) {
        boolean started = super.startDrag(position, deltaX, deltaY);
        if (started) {
            dragging = true;
        }
        return started;
    }

    @Override
    public void onDestroyFloatView(View floatView) {
        super.onDestroyFloatView(floatView);
        dragging = false;
    }

    /** True from a started drag until its float view is gone. */
    public boolean isDragging() {
        return dragging;
    }
}
