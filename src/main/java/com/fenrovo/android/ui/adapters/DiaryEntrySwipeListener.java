/*
 * Answers ListViewSwipeGesture's swipe checks and forwards finished swipes to the two listener
 * interfaces supplied at construction. canSwipe reads the application-wide diary and the
 * activity's diary fragment on every call, so it reflects the current mode and entries. Half
 * swipes pass the position and a view id to OnHalfSwipeListener. Full swipes show a toast and then
 * pass the position to OnFullSwipeListener. A null listener is skipped.
 */
package com.fenrovo.android.ui.adapters;

import android.widget.ListView;

import com.fenrovo.android.FenrovoApplication;
import com.fenrovo.android.activities.MainActivity;
import com.fenrovo.android.helpers.ListViewSwipeGesture;
import com.fenrovo.android.helpers.UIHelper;
import com.fenrovo.android.model.Diary;
import com.fenrovo.android.model.DiaryGroup;
import com.fenrovo.android.utils.Utils;

public class DiaryEntrySwipeListener implements ListViewSwipeGesture.TouchCallbacks {
    private MainActivity context;
    OnHalfSwipeListener halfListener;
    OnFullSwipeListener fullListener;

    public DiaryEntrySwipeListener(MainActivity context, OnHalfSwipeListener halfListener, OnFullSwipeListener fullListener) {
        this.context = context;
        this.halfListener = halfListener;
        this.fullListener = fullListener;
    }


    /**
     * Separate from canSwipe; returns true only while the application's diary is not completed.
     */
    public boolean CanSwipe(int position) {
        return !FenrovoApplication.getDiary().getCompleted();
    }

    @Override
    public boolean canSwipe(int position, boolean left) {
        //disabling swipe when multiselect view is on
        if (context.getDiaryFragment() != null && context.getDiaryFragment().inMultiSelectMode()) {
            return false;
        }
        Diary diary = FenrovoApplication.getDiary();
        // A stale position, a missing diary or a null entry returns false instead of throwing.
        if (diary != null && position>=0 && position < diary.getEntries().size() && diary.getEntries().get(position) != null) {
            // Don't allow left swipes on the diary group bars
            if (diary.getEntries().get(position) instanceof DiaryGroup && left) {
                return false;
            }
            // Google Fit entries can only be swiped left
            return left || !Utils.isGoogleFitEntry(diary.getEntries().get(position));
        }
        return false;
    }

    public void FullSwipeListView(int position) {
        UIHelper.showToast(context, "ACTION_2");
        if (fullListener != null) {
            fullListener.onSwipe(position);
        }
    }

    public void HalfSwipeListView(int position,int val) {
        if (halfListener != null) {
            halfListener.onSwipe(position,val);
        }
    }

    public void OnClickListView(int position) {
    }

    public void onDismiss(ListView listView, int[] reverseSortedPositions) {
        UIHelper.showToast(context, "DELETE");
    }

    public void LoadDataForScroll(int count) {
    }



    public interface OnHalfSwipeListener {
        public void onSwipe(int position,int viewId);
    }

    public interface OnFullSwipeListener {
        public void onSwipe(int hcPosition);
    }
}
