/*
 * Shows and edits the diary for the day held in FenrovoApplication, which all code here reads and
 * writes as shared state through getCurDay/setCurDay and getDiary. Reloads follow one path:
 * loadDiary stamps lastRefresh and shows progress on the UI thread, then either hands off to
 * GoogleFitManager or calls updateUIWithLoadDiary, which queries the server on a worker thread and
 * passes the result to updateUI; updateUI copies it into the shared diary and redraws the list and
 * summary pager through refreshEntries. Edits start from taps, swipes, drag-and-drop, the popup
 * menu, the multi-select gear or the date controls, and most end with another loadDiary. A single
 * progress dialog field is shared by all of these operations. A timer started in onResume and
 * cancelled in onPause polls every 15 seconds and reloads when a data-changed flag in shared
 * preferences reads "true".
 */
package com.fenrovo.android.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenrovo.android.Crondroid;
import com.fenrovo.android.FenrovoApplication;
import com.fenrovo.android.R;
import com.fenrovo.android.activities.ActivitiesActivity;
import com.fenrovo.android.activities.AddBiometricActivity;
import com.fenrovo.android.activities.AddNoteActivity;
import com.fenrovo.android.activities.MainActivity;
import com.fenrovo.android.activities.ServingsActivity;
import com.fenrovo.android.controller.CustomDragSortController;
import com.fenrovo.android.dialogs.DiaryItemDialog;
import com.fenrovo.android.exceptions.QueryException;
import com.fenrovo.android.googlefit.GoogleFitManager;
import com.fenrovo.android.helpers.ListViewSwipeGesture;
import com.fenrovo.android.helpers.MessageTimer;
import com.fenrovo.android.helpers.UIHelper;
import com.fenrovo.android.model.Biometric;
import com.fenrovo.android.model.Day;
import com.fenrovo.android.model.Diary;
import com.fenrovo.android.model.DiaryEntry;
import com.fenrovo.android.model.DiaryGroup;
import com.fenrovo.android.model.ExActivity;
import com.fenrovo.android.model.Exercise;
import com.fenrovo.android.model.Food;
import com.fenrovo.android.model.Message;
import com.fenrovo.android.model.Note;
import com.fenrovo.android.model.NutrientInfo;
import com.fenrovo.android.model.Serving;
import com.fenrovo.android.model.uimodel.DiarySummaryPagerAdapter;
import com.fenrovo.android.ui.adapters.DiaryEntryArrayAdapter;
import com.fenrovo.android.ui.adapters.DiaryEntrySwipeListener;
import com.fenrovo.android.utils.FenrovoQuery;
import com.fenrovo.android.utils.PollingService;
import com.fenrovo.android.utils.SharePref;
import com.fenrovo.android.utils.Utils;
import com.google.android.gms.ads.AdView;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimerTask;

import org.json.JSONObject;

public class DiaryFragmentV2 extends BaseFragment implements View.OnClickListener {

    /**
     * Built in buildLayout over the shared FenrovoApplication diary, so each change to that
     * diary's entry lists must be followed by notifyDataSetChanged before the list shows it.
     */
    private DiaryEntryArrayAdapter adapter;

    /**
     * Drag-sortable list of diary entries; MoveEntryTask and DeleteEntryTask disable it while they
     * run and enable it again when they finish.
     */
    private DragSortListView listBox;
    private LinearLayout diaryListContainer;
    private LinearLayout widgetHolder;
    private ListViewSwipeGesture swipeGesture;

    private TextView dateLabel;
    private ImageView ivCalNext;
    private ImageView ivCalPrev;

    private LinearLayout moreButtonLayout;
    private ImageView moreButtonImage;

    /**
     * One progress dialog shared by load, move, delete, paste, delete-all and mark-completed. Most
     * paths dismiss the current one or use Crondroid.dismissAndShow before showing a new one, so
     * the field holds whichever dialog was shown last.
     */
    private ProgressDialog dialog;

    private RelativeLayout lrtCalendar;
    private LinearLayout calendarLayout;

    /**
     * Container layout (lrtListView2) that setMultiselect hides in multi-select mode; the AdView
     * itself is ad_main, initialised in onCreateView.
     */
    private LinearLayout adView;

    private CirclePageIndicator diarySummaryPagerIndicator;
    private ViewPager diarySummaryPager;
    private DiarySummaryPagerAdapter diarySummaryPagerAdapter;
    private ImageView multiSelectGear;
    private LinearLayout multiSelectDiaryLayout;

    /**
     * Created in onResume by startMessageTimer and cancelled in onPause, so polling runs only
     * while the fragment is resumed.
     */
    private MessageTimer messageTimer;

    /**
     * Mirrors the indeterminate progress state last passed to setRefreshActionButtonState.
     */
    private volatile boolean loading = true;
    /**
     * Stamped by each loadDiary, saved in onSaveInstanceState and read by onResume to decide
     * whether the shown data is over three minutes old.
     */
    private long lastRefresh = System.currentTimeMillis();

    /**
     * While true, item clicks are ignored and the multi-select layout is shown; set through
     * setMultiselect, and cleared directly by the DiaryItemDialog callback when exitMultiSelect is
     * true.
     */
    private volatile boolean multiselect = false;
    /**
     * Set to true when a dialog opened from multi-select finishes and to false otherwise; the
     * paste action passes its negation to Utils.pasteEntries.
     */
    private volatile boolean multiSelectAction = false;
    /**
     * Entries waiting to be pasted. The "copy current day" menu item refills it, and the same list
     * is handed to DiaryItemDialog.
     */
    private List<DiaryEntry> copyBuffer = new ArrayList<DiaryEntry>();

    /**
     * Page of the summary pager that onResume selects after reattaching the pager's adapter.
     */
    private int curPageNum = 0;

    /**
     * Called from onViewCreated, after buildLayout has created listBox and adapter; shows the
     * list, redraws it, then reloads the current day and sets the date label.
     */
    private void refreshLayout() {
        setDiaryPane();
        adapter.notifyDataSetChanged();
        displayDiaryForDay();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the polling timer so no background poll or reload runs while the fragment is
        // paused; onResume starts a new one.
        MessageTimer.cancelMessageTimer(messageTimer);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The pager adapter is attached on each resume, and the indicator is bound only after
        // that, since it follows the pager's adapter.
        diarySummaryPager.setAdapter(diarySummaryPagerAdapter);
        diarySummaryPagerIndicator.setViewPager(diarySummaryPager);
        diarySummaryPagerIndicator.setFillColor(Color.parseColor("#FEF7F5"));
        diarySummaryPagerIndicator.setPageColor(Color.parseColor("#FB8254"));
        diarySummaryPagerIndicator.setStrokeWidth(0.f);
        diarySummaryPagerIndicator.setRadius(getHomeActivity().getResources().getDimensionPixelSize(R.dimen.diary_indicator_radius));
        // Restores the selected summary page after the adapter is reattached.
        diarySummaryPager.setCurrentItem(curPageNum);

        // 3 * 60 * 1000 is 180000 ms. If the last load was 200000 ms ago, the current day is reset
        // to today and the diary reloaded; if it was 100000 ms ago, only the views are redrawn
        // from the data already held.
        if (lastRefresh + (3 * 60 * 1000) < System.currentTimeMillis()) {
            // force refresh
            Day day = new Day(System.currentTimeMillis());
            FenrovoApplication.setCurDay(day);
            displayDiaryForDay();
        } else {
            // With a null diary, updateUI copies no data and only redraws the list, summary and
            // button state from the shared diary.
            updateUI(null);
        }
        startMessageTimer();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Relies on onCreateView having run buildLayout, since refreshLayout uses listBox and
        // adapter directly.
        refreshLayout();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so the three-minute staleness check in onResume still works after the fragment is
        // recreated.
        outState.putLong("lastRefresh", lastRefresh);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_diary_v2, container, false);
        Utils.initAd((AdView) rootView.findViewById(R.id.ad_main));

        // Creates and wires every view, so every later lifecycle method that touches views depends
        // on this having run first.
        buildLayout(rootView);

        // restore the time of the last refresh
        if (savedInstanceState != null) {
            // A missing key falls back to the current time, so a restored fragment without a saved
            // value counts as freshly loaded.
            lastRefresh = savedInstanceState.getLong("lastRefresh", System.currentTimeMillis());
        }
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results are handled, and only while attached to an activity; cancelled
        // results fall straight through to super.
        if (resultCode == Activity.RESULT_OK && getHomeActivity() != null) {
            // For the add request codes the diary is reloaded, except an ADD_SERVING result with
            // returned_from 21 whose "type" is not "delete", which reloads nothing. For example,
            // returned_from 0 reloads, while returned_from 21 with a type other than "delete" does
            // not.
            if (requestCode == Crondroid.ADD_SERVING || requestCode == Crondroid.ADD_EXERCISE || requestCode == Crondroid.ADD_BIOMETRIC || requestCode == Crondroid.ADD_NOTE) {
                Bundle bundle = data.getExtras();
                if (requestCode == Crondroid.ADD_SERVING) {

                    // Bundle.getInt returns 0 when the key is absent, so a result without
                    // returned_from takes the reload branch.
                    int returned_from = bundle.getInt("returned_from");
                    if (returned_from == 21) {
                        // This branch expects a non-null "type" string in the extras whenever
                        // returned_from is 21.
                        if (bundle.getString("type").equals("delete")) {
                            loadDiary();
                        }
                    } else {
                        loadDiary();
                    }
                } else {
                    loadDiary();
                }

            } else if (requestCode == Crondroid.EDIT_SERVING || requestCode == Crondroid.EDIT_EXERCISE || requestCode == Crondroid.EDIT_BIOMETRIC || requestCode == Crondroid.EDIT_NOTE) {
                Bundle bundle = data.getExtras();
                // EDIT_SERVING reloads in every case; when returned_from is not 21, the returned
                // entry is first written into the shared diary.
                if (requestCode == Crondroid.EDIT_SERVING) {
                    int returned_from = bundle.getInt("returned_from");
                    if (returned_from == 21) {
                        if (bundle.getString("type").equals("delete")) {
                            loadDiary();
                        } else {
                            loadDiary();
                        }
                    } else {
                        // setEntry returning false means the entry could not be placed in the
                        // shared diary; the error is shown, but the diary is reloaded from the
                        // server anyway.
                        DiaryEntry entry = (DiaryEntry) data.getExtras().get("entry");
                        if (!FenrovoApplication.getDiary().setEntry(entry)) {
                            Crondroid.handleError(getHomeActivity(), "", "Invalid index error");
                        }
                        loadDiary();
                    }
                } else {
                    // For edited exercises, biometrics and notes, the returned "entry" extra
                    // replaces the in-memory entry without a reload, so only the adapter refresh
                    // below shows the change.
                    DiaryEntry entry = (DiaryEntry) data.getExtras().get("entry");
                    if (!FenrovoApplication.getDiary().setEntry(entry))
                        Crondroid.handleError(getHomeActivity(), "", "Invalid index error");
                }

            }
            // Redraws for every OK result, including request codes neither branch above handles,
            // such as VIEW_NOTE.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    void setDiaryPane() {
        // Skips the visibility change when the fragment has no host activity.
        if (getHomeActivity() != null) {
            listBox.setVisibility(View.VISIBLE);
        }
    }

    void buildLayout(View v) {

        // Created here but attached to the pager only in onResume.
        diarySummaryPagerAdapter = new DiarySummaryPagerAdapter(this);
        diarySummaryPagerIndicator = (CirclePageIndicator) v.findViewById(R.id.diary_summary_pager_indicator);

        multiSelectDiaryLayout = (LinearLayout) v.findViewById(R.id.multi_mode_layout);
        lrtCalendar = (RelativeLayout) v.findViewById(R.id.lrtCalendar);
        calendarLayout = (LinearLayout) v.findViewById(R.id.calendarLayout);
        diaryListContainer = (LinearLayout) v.findViewById(R.id.lrtListView);
        adView = (LinearLayout) v.findViewById(R.id.lrtListView2);

        // setup listeners.

        adapter = new DiaryEntryArrayAdapter(getHomeActivity(), R.layout.diary_list_item, FenrovoApplication.getDiary());
        // The list reads entries straight from the shared diary through the adapter, and its
        // positions are indexes into that diary's entry list.
        listBox = (DragSortListView) v.findViewById(R.id.lv_diary_entries);
        listBox.setAdapter(adapter);
        listBox.setOnItemClickListener(diaryEntryClickListener);

        widgetHolder = (LinearLayout) v.findViewById(R.id.bottomBarHolder);
        // The bottom bar follows the nutrient-info setting; setMultiselect checks the same setting
        // again when leaving multi-select mode.
        if (FenrovoQuery.isNutrientInformationHidden()) {
            widgetHolder.setVisibility(View.GONE);
        } else {
            widgetHolder.setVisibility(View.VISIBLE);
        }

        moreButtonLayout = (LinearLayout) v.findViewById(R.id.more_button);
        moreButtonLayout.setOnClickListener(this);
        moreButtonImage = (ImageView) v.findViewById(R.id.more_button_image);

        // A half swipe reveals either the options or the delete background; the id of the revealed
        // view picks the action, and the position is used as an index into the shared diary's
        // entries.
        ListViewSwipeGesture.TouchCallbacks listSwipeListener = new DiaryEntrySwipeListener(getHomeActivity(), new DiaryEntrySwipeListener.OnHalfSwipeListener() {
            @Override
            public void onSwipe(int position, int viewId) {
                switch (viewId) {
                    case R.id.blue_bg_options:
                        optionEntry(position);
                        break;
                    case R.id.red_bg_delete:
                        deleteEntry(position);
                        break;
                    default:
                        break;
                }
            }
        }, null);

        // Single swipe mode, with one row revealed at a time.
        swipeGesture = new ListViewSwipeGesture(listBox, listSwipeListener, getHomeActivity());
        swipeGesture.SwipeType = ListViewSwipeGesture.Single;

        // Moves the entry within the shared entry list in place, redraws, then MoveEntryTask
        // renumbers orders and saves them. For example, dragging from 1 to 3 in [G0, A, B, G1, C]
        // removes A to give [G0, B, G1, C] and inserts it at 3 to give [G0, B, G1, A, C].
        listBox.setDropListener(new DragSortListView.DropListener() {
            @Override
            public void drop(int from, int to) {
                // The drop is ignored if the host activity is gone, finishing or destroyed, so the
                // shared list is not changed behind a closing screen.
                if (getHomeActivity() != null && !getHomeActivity().isFinishing() && !getHomeActivity().isDestroyed()) {
                    List<DiaryEntry> entries = FenrovoApplication.getDiary().getEntries();
                    DiaryEntry movedItem = entries.get(from);
                    entries.remove(from);

                    if (from > to) {
                        --from;
                    }
                    entries.add(to, movedItem);
                    adapter.notifyDataSetChanged();

                    new MoveEntryTask().execute();
                }
            }
        });

        // Drag starts only on a long press of the row's drag handle.
        CustomDragSortController controller = new CustomDragSortController(listBox);
        controller.setDragHandleId(R.id.drag_handle);
        controller.setDragInitMode(DragSortController.ON_LONG_PRESS);

        listBox.setFloatViewManager(controller);
        // Touch events go to the drag controller first; the swipe gesture sees them only when the
        // controller did not consume them and no drag is running, so one gesture cannot both drag
        // and swipe a row.
        listBox.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                boolean retVal = controller.onTouch(v, event);
                if (!retVal) {
                    // If the controller didn't handle this, we'll use swipe.
                    if (!controller.isDragging()) {
                        retVal = swipeGesture.onTouch(v, event);
                    }
                }
                return retVal;
            }
        });
        listBox.setDragEnabled(true);

        dateLabel = (TextView) v.findViewById(R.id.tvDate);
        ivCalNext = (ImageView) v.findViewById(R.id.ivCalNext);
        ivCalPrev = (ImageView) v.findViewById(R.id.ivCalPrev);
        multiSelectGear = (ImageView) v.findViewById(R.id.multiSelectGear);

        diarySummaryPager = (ViewPager) v.findViewById(R.id.diary_summary_pager);
        // Keeps three pages on each side of the current summary page alive, so switching pages
        // does not rebuild them.
        diarySummaryPager.setOffscreenPageLimit(3);

        dateLabel.setOnClickListener(this);
        multiSelectGear.setOnClickListener(this);

        ivCalNext.setOnClickListener(this);
        ivCalPrev.setOnClickListener(this);
        v.findViewById(R.id.cancelMultiSelect).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Runs before the id dispatch, so the activity is asked to show an interstitial ad on
        // every click this listener receives while the activity is valid.
        if (Utils.isValidActivity(getHomeActivity()))
            getHomeActivity().showInterstitialAd();

        if (v.getId() == R.id.ivCalPrev) {
            viewPrevDay();
        } else if (v.getId() == R.id.ivCalNext) {
            viewNextDay();
        } else if (v.getId() == R.id.tvDate) {
            changeDate();
        } else if (v.getId() == R.id.cancelMultiSelect) {
            setMultiselect(false);
        } else if (v.getId() == R.id.multiSelectGear) {
            // The MULTI dialog opens only when at least one entry is selected; exitMultiSelect is
            // true, so finishing it leaves multi-select mode.
            List<DiaryEntry> multiSelectedEntries = adapter.getMultiSelectedEntries();
            if (!multiSelectedEntries.isEmpty()) {
                showDiaryItemDialog(DiaryItemDialog.DiaryItemType.MULTI, adapter.getMultiSelectedEntries(), null, true);
            }
        } else if (v.getId() == R.id.more_button) {
            onClickMoreTab(v);
        }

    }

    public void onClickMoreTab(View v) {
        PopupMenu popup = new PopupMenu(getContext(), v);
        int menuResId;
        // A completed day gets diary_custom_menu2, any other day diary_custom_menu1; only menu1
        // receives the paste and Delete All adjustments below.
        if (FenrovoApplication.getDiary().getCompleted()) {
            menuResId = R.menu.diary_custom_menu2;
        } else {
            menuResId = R.menu.diary_custom_menu1;
        }

        // In multi-select mode with the diary tab selected, the popup holds only an "Exit Multi
        // Select Mode" item, and no menu resource is inflated.
        if (getHomeActivity().getBottomNavigationViewController().getSelectedMenuItem() == R.id.menu_diary && inMultiSelectMode()) {
            popup.getMenu().add("Exit Multi Select Mode").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    DiaryFragmentV2.this.setMultiselect(false);
                    return true;
                }
            });
        } else {
            popup.getMenuInflater().inflate(menuResId, popup.getMenu());

            if (menuResId == R.menu.diary_custom_menu1) {
                // Paste is shown only when the copy buffer holds entries.
                if (!getCopyBuffer().isEmpty()) {
                    popup.getMenu().findItem(R.id.morePaste).setVisible(true);
                }

                SpannableString s = new SpannableString("Delete All");
                // Colours the whole "Delete All" title red by spanning from 0 to its full length.
                s.setSpan(new ForegroundColorSpan(Color.RED), 0, s.length(), 0);
                popup.getMenu().findItem(R.id.deleteAllMore).setTitle(s);
            }
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            public boolean onMenuItemClick(MenuItem item) {
                // Reported as unhandled only when an action threw an exception; every other branch
                // returns true, including ids that match no case.
                boolean processed = true;
                // Clears any progress dialog still showing before the chosen action shows its own.
                Crondroid.dismiss(dialog);
                switch (item.getItemId()) {
                    case R.id.incompletedButton:
                        try {
                            // An empty willAddItem matches none of the follow-up strings in
                            // markDayCompleted, so nothing further happens after the flag changes.
                            markDayCompleted(false, "");
                        } catch (Exception e) {
                            Log.e("Diary", e.getMessage() == null ? "R.id.incompletedButton - error" : e.getMessage());
                            processed = false;
                        }
                        break;
                    case R.id.completedButton:
                        try {
                            markDayCompleted(true, "");
                        } catch (Exception e) {
                            Log.e("Diary", e.getMessage() == null ? "R.id.completedButton - error" : e.getMessage());
                            processed = false;
                        }
                        break;
                    case R.id.copyPrevDayButton:
                        try {
                            // copyPreviousDay does its work on its own thread and reports its own
                            // errors there; this catch only covers starting that thread.
                            copyPreviousDay();
                        } catch (Exception e) {
                            Log.e("Diary", e.getMessage() == null ? "R.id.copyPrevDayButton - error" : e.getMessage());
                            processed = false;
                        }
                        break;
                    case R.id.deleteAllMore:
                        popup.dismiss();
                        // Nothing is deleted until the user confirms; then every entry of the
                        // current diary is deleted through Utils.deleteEntries, and the progress
                        // is cleared and the diary reloaded on the UI thread.
                        UIHelper.showMessageDialogWithCallback(getHomeActivity(), "Are you sure you want to delete all entries for current day?", "Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int which) {
                                dialog = ProgressDialog.show(getHomeActivity(), "", "Deleting...");
                                Utils.deleteEntries(FenrovoApplication.getDiary().getDiaryEntries(), getHomeActivity(), new Utils.GeneralCallback() {
                                    @Override
                                    public void onFinished() {
                                        Utils.safeRunOnUIThread(getHomeActivity(), new Runnable() {
                                            @Override
                                            public void run() {
                                                Crondroid.dismiss(dialog);
                                                loadDiary();
                                            }
                                        });
                                    }
                                });
                            }
                        });

                        break;
                    case R.id.logoutButton:
                        getHomeActivity().logout();
                        break;
                    case R.id.moreCopyCurrentDay:
                        // Refills the buffer from a copy of the current entries, with Google Fit
                        // entries removed from the copy so the shared diary list itself is not
                        // changed. No server call happens until paste.
                        getCopyBuffer().clear();
                        List<DiaryEntry> entries = new ArrayList<>(FenrovoApplication.getDiary().getDiaryEntries());
                        GoogleFitManager.removeGoogleFitEntries(entries);
                        getCopyBuffer().addAll(entries);
                        break;
                    case R.id.morePaste:
                        popup.dismiss();
                        // Pastes the buffer into the current day under the active group id, which
                        // a tap on a group row sets; the last argument is true unless the last
                        // dialog finished from multi-select.
                        dialog = ProgressDialog.show(getHomeActivity(), "", "Loading...");
                        Utils.pasteEntries(getCopyBuffer(), FenrovoApplication.getCurDay(), FenrovoApplication.getDiary().getActiveGroupId(), new Utils.GeneralCallback() {
                            @Override
                            public void onFinished() {
                                getHomeActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Crondroid.dismiss(dialog);
                                        loadDiary();
                                    }
                                });
                            }
                        }, null, !isMultiSelectAction());
                        break;
                    case R.id.multiselectMode:
                        setMultiselect(true);
                        break;
                }

                return processed;
            }
        });

        popup.show();
    }

    /**
     * Opens the item dialog on the shared diary and copy buffer. When it finishes, the flags are
     * updated before loadDiary so the following updateUI reapplies setMultiselect with the new
     * value and the layout leaves multi-select mode.
     */
    private void showDiaryItemDialog(final DiaryItemDialog.DiaryItemType type, List<DiaryEntry> selectedEntries, final DiaryEntry selectedEntry, final boolean exitMultiSelect) {
        DiaryItemDialog dialog = new DiaryItemDialog(getHomeActivity(), type, FenrovoApplication.getDiary(), copyBuffer, selectedEntries, new Utils.GeneralCallback() {
            @Override
            public void onFinished() {
                if (getHomeActivity() != null) {
                    if (exitMultiSelect) {
                        multiSelectAction = true;
                        multiselect = false;
                    } else {
                        multiSelectAction = false;
                    }
                    loadDiary();
                }
            }
        }, selectedEntry);
        dialog.show();
    }

    /**
     * On a worker thread, finds the day before the current day with Calendar, which rolls across
     * month and year ends (day 1 of a month becomes the last day of the previous month), asks the
     * server to copy that day's entries into the current day, then reloads.
     */
    public void copyPreviousDay() {
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    Calendar c = Calendar.getInstance();
                    c.setTime(FenrovoApplication.getCurDay().toDate());
                    c.add(Calendar.DAY_OF_MONTH, -1);
                    Day yesterday = new Day(c.getTime());
                    FenrovoQuery.copyFrom(yesterday, FenrovoApplication.getCurDay());
                    loadDiary();
                } catch (Exception e) {
                    Crondroid.handleError(getHomeActivity(), "", e);
                }
            }
        });
        t.start();

    }

    /**
     * Asks Utils for the current order value of the shared diary's group.
     */
    private int getOrder() {
        return Utils.getCurrentOrderForGroup(FenrovoApplication.getDiary());
    }

    /**
     * Shows progress on the UI thread, sends the completed flag to the server on a worker thread,
     * then on the UI thread sets the same flag on the shared diary, redraws and switches the
     * more-button icon. On failure the local flag is not changed; the dialog is dismissed and the
     * error shown.
     */
    public void markDayCompleted(final boolean completed, final String willAddItem) {
        getHomeActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog = Crondroid.dismissAndShow(dialog, getHomeActivity(), "", "Loading...", true);
            }
        });
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    Day fetchDay = FenrovoApplication.getCurDay();
                    // Uses the current day read when the thread runs, not when the menu item was
                    // chosen.
                    FenrovoQuery.markDayCompleted(fetchDay, completed);
                    getHomeActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Crondroid.dismiss(dialog);
                            Diary d = FenrovoApplication.getDiary();
                            d.setCompleted(completed);
                            adapter.notifyDataSetChanged();
                            setActionButtonState();
                            if (!completed) {
                                if (willAddItem.equals("gotoAddDiaryItemsScreen")) {
                                } else if (willAddItem.equals("addServing")) {
                                } else if (willAddItem.equals("addExercise")) {
                                }
                            }
                        }
                    });
                } catch (Exception e) {
                    Crondroid.dismissProgressAndHandleError(dialog, getHomeActivity(), "", e);
                }
            }
        });
        t.start();

    }

    /**
     * The picker opens on today's date, not on the diary's current day. The calendar keeps the
     * current time of day, and only the picked year, month and day change before the Day is built.
     */
    private void changeDate() {
        final Calendar c = Calendar.getInstance();
        DatePickerDialog dialog = new DatePickerDialog(getHomeActivity(), new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                c.set(Calendar.YEAR, year);
                c.set(Calendar.MONTH, monthOfYear);
                c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                Day day = new Day(c.getTime());
                // Reloads only when no day is set yet or the picked day differs from the current
                // one, so picking the day already shown does nothing.
                if (FenrovoApplication.getCurDay() == null || !FenrovoApplication.getCurDay().equals(day)) {
                    FenrovoApplication.setCurDay(day);
                    displayDiaryForDay();
                }
            }
        },
                c.get(Calendar.YEAR),
                c.get(Calendar.MONTH),
                c.get(Calendar.DAY_OF_MONTH));

        dialog.show();
    }

    /**
     * Starts an asynchronous reload, then sets the label at once from the current day: long date
     * format on tablets, medium otherwise. The current day must be set, or formatting its time
     * fails.
     */
    private synchronized void displayDiaryForDay() {
        loadDiary();

        // set the label.
        if (Utils.isValidActivity(getHomeActivity()) && Crondroid.isTablet(getHomeActivity())) {
            dateLabel.setText(DateFormat.getLongDateFormat(getHomeActivity()).format(FenrovoApplication.getCurDay().getTime()));
        } else {
            dateLabel.setText(DateFormat.getMediumDateFormat(getHomeActivity()).format(FenrovoApplication.getCurDay().getTime()));
        }
    }

    /**
     * Calendar.add rolls over month and year ends, so the last day of a month moves to the first
     * day of the next; the result becomes the shared current day before reloading.
     */
    private void viewNextDay() {
        Calendar c = Calendar.getInstance();
        c.setTime(FenrovoApplication.getCurDay().toDate());
        c.add(Calendar.DAY_OF_MONTH, 1);
        FenrovoApplication.setCurDay(new Day(c.getTime()));

        displayDiaryForDay();
    }

    /**
     * Same as viewNextDay but one day back, with the same rollover at month and year starts.
     */
    private void viewPrevDay() {
        Calendar c = Calendar.getInstance();
        c.setTime(FenrovoApplication.getCurDay().toDate());
        c.add(Calendar.DAY_OF_MONTH, -1);
        FenrovoApplication.setCurDay(new Day(c.getTime()));

        displayDiaryForDay();
    }

    /**
     * Opens the exercise editor with the day, the entry's order, the entry and its activity; the
     * result returns under EDIT_EXERCISE, whose entry is written back in onActivityResult without
     * a reload.
     */
    private void startAddExerciseActivity(Exercise exercise, ExActivity act) {
        if (Utils.isValidActivity(getHomeActivity())) {
            Intent myIntent = new Intent(getHomeActivity(), ActivitiesActivity.class);
            myIntent.putExtra("day", FenrovoApplication.getCurDay());
            myIntent.putExtra("order", exercise.getOrder());
            myIntent.putExtra("exercise", exercise);
            myIntent.putExtra("activity", act);
            myIntent.putExtra("FromWhere", Crondroid.EDIT_EXERCISE);
            startActivityForResult(myIntent, Crondroid.EDIT_EXERCISE);
        }
    }

    /**
     * Opens the serving editor with the day, order, food and serving; the result returns under
     * EDIT_SERVING, which always reloads the diary.
     */
    private void gotoServingsActivity(Food food, Serving serving) {
        if (Utils.isValidActivity(getHomeActivity())) {
            Intent myIntent = new Intent(getHomeActivity(), ServingsActivity.class);
            myIntent.putExtra("day", FenrovoApplication.getCurDay());
            myIntent.putExtra("order", serving.getOrder());
            myIntent.putExtra("food", food);
            myIntent.putExtra("serving", serving);
            myIntent.putExtra("FromWhere", Crondroid.EDIT_SERVING);
            startActivityForResult(myIntent, Crondroid.EDIT_SERVING);
        }
    }

    /**
     * Unlike the exercise and serving editors, this opens without checking that the activity is
     * valid.
     */
    private void editBiometric(Biometric biometric) {
        Intent myIntent = new Intent(getHomeActivity(), AddBiometricActivity.class);
        myIntent.putExtra("day", FenrovoApplication.getCurDay());
        myIntent.putExtra("order", biometric.getOrder());
        myIntent.putExtra("FromWhere", Crondroid.EDIT_BIOMETRIC);
        myIntent.putExtra("biometric", biometric);
        startActivityForResult(myIntent, Crondroid.EDIT_BIOMETRIC);
    }

    /**
     * Passes one of two fixed FromWhere values and uses EDIT_NOTE or VIEW_NOTE as the request
     * code; a VIEW_NOTE result matches neither branch in onActivityResult, so it only triggers an
     * adapter refresh.
     */
    private void editOrViewNote(Note note, boolean editable) {
        Intent myIntent = new Intent(getHomeActivity(), AddNoteActivity.class);
        myIntent.putExtra("day", FenrovoApplication.getCurDay());
        myIntent.putExtra("order", note.getOrder());
        myIntent.putExtra("FromWhere", editable ? 37 : 81);
        myIntent.putExtra("note", note);
        startActivityForResult(myIntent, editable ? Crondroid.EDIT_NOTE : Crondroid.VIEW_NOTE);
    }

    public void deleteEntry(final int index) {
        (new DeleteEntryTask()).execute(index);
    }

    /**
     * For a group row, selects the group plus every following non-group entry up to the next group
     * or the list end; with [G0, A, B, G1, C], index 0 selects [G0, A, B] as GROUP. A serving
     * whose food is a recipe opens as ITEM_RECIPE; any other single entry opens as ITEM.
     */
    public void optionEntry(int index) {
        DiaryEntry selectedItem = FenrovoApplication.getDiary().getEntries().get(index);
        DiaryItemDialog.DiaryItemType type;
        List<DiaryEntry> selectedEntries = new ArrayList<>();
        if (selectedItem instanceof DiaryGroup) {
            selectedEntries.add(selectedItem);
            type = DiaryItemDialog.DiaryItemType.GROUP;
            for (int x = index + 1; x < FenrovoApplication.getDiary().getEntries().size(); x++) {
                if (!(FenrovoApplication.getDiary().getEntries().get(x) instanceof DiaryGroup)) {
                    selectedEntries.add(FenrovoApplication.getDiary().getEntries().get(x));
                } else {
                    break;
                }
            }
        } else {
            if (selectedItem instanceof Serving) {
                if (((Serving) selectedItem).getFood() != null && ((Serving) selectedItem).getFood().isRecipe()) {
                    type = DiaryItemDialog.DiaryItemType.ITEM_RECIPE;
                } else {
                    type = DiaryItemDialog.DiaryItemType.ITEM;
                }
            } else {
                type = DiaryItemDialog.DiaryItemType.ITEM;
            }
            selectedEntries.add(selectedItem);
        }
        showDiaryItemDialog(type, selectedEntries, selectedItem, false);
    }

    /**
     * Renumbers orders on the UI thread before the request, sends only the changed entries in the
     * background, then recalculates the group totals and redraws.
     */
    class MoveEntryTask extends AsyncTask<Void, Void, Void> {

        /**
         * Entries whose order changed during renumbering; only these are sent to the server.
         */
        final List<DiaryEntry> diryList = new ArrayList<DiaryEntry>();

        @Override
        protected void onPreExecute() {
            listBox.setEnabled(false);
            dialog = Crondroid.dismissAndShow(dialog, getHomeActivity(), "", "Moving Entry...", true);

            // update the number.
            int curGroup = 0;
            // seq counts entries within the current group and restarts at 0 at each group row;
            // entries before the first group row count as group 0.
            int seq = 0;
            // Rebuilds both shared lists from a snapshot: group rows go back only into getEntries,
            // and the other entries go back through addEntry. With [G0, A, B, G1, C], A gets
            // toOrder(0, 1), B gets toOrder(0, 2) and C gets toOrder of G1's group and 1.
            List<DiaryEntry> list = new ArrayList<DiaryEntry>(FenrovoApplication.getDiary().getEntries());
            FenrovoApplication.getDiary().getEntries().clear();
            FenrovoApplication.getDiary().getDiaryEntries().clear();

            for (DiaryEntry item : list) {
                if (item instanceof DiaryGroup) {
                    curGroup = DiaryGroup.getGroup(item);
                    seq = 0;
                    FenrovoApplication.getDiary().getEntries().add(item);
                } else {
                    seq++;
                    int newNum = DiaryGroup.toOrder(curGroup, seq);
                    if (item.getOrder() != newNum) {
                        item.setOrder(newNum);
                        diryList.add(item);
                    }
                    FenrovoApplication.getDiary().addEntry(item);
                }
            }

            // Redraws and refreshes the summary with the new order before the server call starts.
            refreshEntries();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // save the new order.
            try {
                // On failure the error is reported, but the local order set in onPreExecute stays
                // as it is.
                FenrovoQuery.apiV2("update_order", new JSONObject().put("diaryEntries", FenrovoQuery.diaryEntriesToJSONArray(diryList)));
            } catch (Exception ex) {
                Crondroid.handleError(getHomeActivity(), "", ex);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            Crondroid.dismiss(dialog);

            // Recomputes the group totals from the reordered entries, since entries may now be in
            // a different group.
            if (getHomeActivity() != null)
                updateDiaryGroupCalories(FenrovoApplication.getDiary());

            adapter.notifyDataSetChanged();
            listBox.setEnabled(true);
        }
    }

    /**
     * Deletes on the server first and removes the local entry only after that succeeds; -1 marks a
     * failure, which leaves the shared diary unchanged.
     */
    class DeleteEntryTask extends AsyncTask<Integer, Void, Integer> {

        @Override
        protected void onPreExecute() {
            listBox.setEnabled(false);
            dialog = Crondroid.dismissAndShow(dialog, getHomeActivity(), "", "Deleting Entry...", true);
        }

        @Override
        protected Integer doInBackground(Integer... indices) {
            Integer index = -1;
            try {
                index = indices[0];
                // Looks the entry up by index on the background thread, from the shared list as it
                // is at that moment.
                DiaryEntry selectedItem = FenrovoApplication.getDiary().getEntries().get(index);
                FenrovoQuery.deleteEntry(selectedItem);

                // Called with the deleted entry after the server delete succeeds; an exception
                // here also sets the result to -1, so the local entry is kept.
                AddBiometricActivity.getNewUpdatedWeightIfApplicable(selectedItem);
            } catch (Exception ex) {
                Crondroid.handleError(getHomeActivity(), "", ex);
                index = -1;
            }
            return index;
        }

        @Override
        protected void onPostExecute(Integer index) {
            super.onPostExecute(index);
            Crondroid.dismiss(dialog);
            try {
                Diary todaysDiary = FenrovoApplication.getDiary();
                // Removes the entry at the same index from the shared diary, then reloads from the
                // server.
                if (index != null && index != -1) {
                    todaysDiary.deleteEntry(index);
                    loadDiary();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            listBox.setEnabled(true);
        }
    }

    /**
     * Ignored in multi-select mode and for Google Fit entries. On a completed day, servings,
     * exercises and biometrics do not open; notes still open, read-only; a group row becomes the
     * active group that paste uses.
     */
    AdapterView.OnItemClickListener diaryEntryClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
            Diary todaysDiary = FenrovoApplication.getDiary();
            if (!DiaryFragmentV2.this.multiselect) {
                final DiaryEntry entry = (DiaryEntry) listBox.getItemAtPosition(index);
                if (!Utils.isGoogleFitEntry(entry)) {
                    if (entry instanceof Serving && !todaysDiary.getCompleted()) {
                        // The selected index is recorded before the editor opens.
                        todaysDiary.setSelectedDiaryEntryIndex(index);
                        // The food is fetched on a worker thread before ServingsActivity opens. A
                        // failed fetch is reported as an error and nothing opens.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    final Food food = FenrovoQuery.getFood(((Serving) entry).getFoodId());
                                    getHomeActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            gotoServingsActivity(food, (Serving) entry);
                                        }
                                    });
                                } catch (Exception ex) {
                                    Crondroid.handleError(getHomeActivity(), "", ex);
                                }
                            }
                        }).start();
                    } else if (entry instanceof Exercise && !todaysDiary.getCompleted()) {

                        // The activity id is read on the UI thread, and the activity is fetched on
                        // a worker thread before the editor opens; a failed fetch shows an error
                        // and opens nothing.
                        final int actId = ((Exercise) entry).getActivityId();
                        todaysDiary.setSelectedDiaryEntryIndex(index);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    final ExActivity act = FenrovoQuery.getActivity(actId);
                                    getHomeActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            startAddExerciseActivity((Exercise) entry, act);
                                        }
                                    });
                                } catch (Exception ex) {
                                    Crondroid.handleError(getHomeActivity(), "", ex);
                                }
                            }
                        }).start();
                    } else if (entry instanceof Biometric && !todaysDiary.getCompleted()) {
                        todaysDiary.setSelectedDiaryEntryIndex(index);
                        editBiometric((Biometric) entry);
                    } else if (entry instanceof Note) {
                        todaysDiary.setSelectedDiaryEntryIndex(index);
                        // The note opens editable only while the day is not completed.
                        editOrViewNote((Note) entry, !todaysDiary.getCompleted());
                    } else if (entry instanceof DiaryGroup) {
                        todaysDiary.setActiveGroupId(DiaryGroup.getGroup(entry));
                    }
                    // Redraws after any click on a non-Google-Fit entry, so the active group
                    // change made above shows at once.
                    adapter.notifyDataSetChanged();
                }
            }
        }
    };

    /**
     * Sets a total per group only when the "gold", "DG_ON" and "DG_KCAL" preferences all hold; the
     * nutrient id comes from "DN", default 208. For group g, servings add their amount of that
     * nutrient, and other entries add their calories only when the id is 208. With a serving of
     * 150 and an exercise of 200 calories, id 208 gives 350 and any other id gives 150.
     */
    private void updateDiaryGroupCalories(Diary d) {

        if (d != null) {
            DiaryGroup[] diaryGroup = d.getDiaryGroups();
            if (FenrovoQuery.getBooleanPref("gold", false)) {

                // check to see if we need to update 'group' calorie values.
                // that is if nutrient value is calorie.
                boolean isNutrientCalorie = false;
                NutrientInfo selectedNutrient = null;
                if (FenrovoQuery.getBooleanPref("DG_ON", false)) {
                    if (FenrovoQuery.getBooleanPref("DG_KCAL", true)) {
                        selectedNutrient = NutrientInfo.get(FenrovoQuery.getIntPref("DN", 208));
                        isNutrientCalorie = true;
                    }
                }

                if (isNutrientCalorie && selectedNutrient != null) {
                    // Each group index g is matched against DiaryGroup.getGroup of each entry, so
                    // the groups array index has to equal the group number.
                    for (int g = 0; g < diaryGroup.length; g++) {
                        double amt = 0;

                        ArrayList<DiaryEntry> entries = d.getDiaryEntries();
                        for (DiaryEntry entry2 : entries) {
                            int entryGrp = DiaryGroup.getGroup(entry2);
                            if (entryGrp == g) {
                                if (entry2 instanceof Serving) {
                                    amt += ((Serving) entry2).getNutrientAmount(selectedNutrient.getId());
                                } else {
                                    if (entry2.hasCalories() && selectedNutrient.getId() == 208) {
                                        amt += entry2.getCalories();
                                    }
                                }

                            }
                        }
                        diaryGroup[g].setNutrientAmount(amt);
                    }
                }
            }
        }
    }

    /**
     * Refreshes the summary pages for the current day, then the group totals; does nothing when
     * there is no shared diary.
     */
    private void updateSummary() {
        Diary todaysDiary = FenrovoApplication.getDiary();
        if (todaysDiary != null) {
            diarySummaryPagerAdapter.updateSummary(todaysDiary, FenrovoApplication.getCurDay());
            updateDiaryGroupCalories(todaysDiary);

        }
    }

    /**
     * Redraws the list, makes it visible, updates the summary and group totals, then redraws again
     * so the new totals show.
     */
    private void refreshEntries() {
        adapter.notifyDataSetChanged();
        setDiaryPane();
        updateSummary();
        adapter.notifyDataSetChanged();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @SuppressWarnings("deprecation")
    public void setRefreshActionButtonState(final boolean refreshing) {
        loading = refreshing;
        getHomeActivity().setProgressBarIndeterminate(loading);
    }

    /**
     * The more button shows a check icon for a completed day and vertical dots otherwise, matching
     * the menu onClickMoreTab picks.
     */
    void setActionButtonState() {
        Diary todaysDiary = FenrovoApplication.getDiary();
        if (todaysDiary.getCompleted()) {

            moreButtonImage.setImageResource(R.drawable.diary_check_done);
        } else {

            moreButtonImage.setImageResource(R.drawable.more_dots_vertical);
        }
    }

    /**
     * Stamps lastRefresh even if the load then fails; the rest runs on the UI thread, which shows
     * progress and starts either the Google Fit path or a plain server load.
     */
    public void loadDiary() {
        lastRefresh = System.currentTimeMillis();

        Utils.safeRunOnUIThread(getHomeActivity(), new Runnable() {
            @Override
            public void run() {
                setRefreshActionButtonState(true);
                Crondroid.dismiss(dialog);
                if (Utils.isValidActivity(getHomeActivity())) {
                    dialog = ProgressDialog.show(getHomeActivity(), "", "Loading...", true);
                }
                try {
                    // With Google Fit connected, the load is handed to GoogleFitManager together
                    // with this fragment and the current dialog instead of calling
                    // updateUIWithLoadDiary here.
                    if (FenrovoApplication.get().getUser_2().isConnectedToGoogleFit()) {
                        GoogleFitManager.runGoogleFit((MainActivity) getActivity(), DiaryFragmentV2.this, dialog);
                    } else {
                        updateUIWithLoadDiary();
                    }
                } catch (Exception e) {
                    Crondroid.dismissProgressAndHandleError(dialog, getHomeActivity(), "", e);
                }
            }
        });
    }

    /**
     * Runs on the UI thread only while the activity is valid, and checks again inside the runnable
     * because it may have gone away meanwhile. Fields are copied into the existing shared diary
     * object rather than replacing it, so the adapter built on that object keeps showing it.
     */
    public void updateUI(final Diary diary) {
        if (Utils.isValidActivity(getHomeActivity())) {
            getHomeActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (Utils.isValidActivity(getHomeActivity())) {
                        if (adapter != null) {
                            // Reapplies the layout for the current multi-select flag, which picks
                            // up a flag that the item dialog callback changed without touching the
                            // views.
                            setMultiselect(multiselect);
                        }
                        if (diary != null && FenrovoApplication.getDiary() != null) {
                            FenrovoApplication.getDiary().setSummary(diary.getSummary());
                            FenrovoApplication.getDiary().setCompleted(diary.getCompleted());
                            FenrovoApplication.getDiary().setDiaryEntries(diary.getDiaryEntries());
                            FenrovoApplication.getDiary().getEntries().clear();
                            FenrovoApplication.getDiary().getEntries().addAll(diary.getEntries());
                            FenrovoApplication.getDiary().getDiaryEntries().clear();
                            FenrovoApplication.getDiary().getDiaryEntries().addAll(diary.getDiaryEntries());
                            FenrovoApplication.getDiary().setCompleted(diary.getCompleted());
                            FenrovoApplication.getDiary().setDayInfoMeta(diary.getDayInfoMeta());
                        }
                        // Clears the progress state, updates the more-button icon and redraws
                        // entries and summary; this is where each load driven by
                        // updateUIWithLoadDiary ends.
                        setRefreshActionButtonState(false);
                        setActionButtonState();
                        refreshEntries();
                        Crondroid.dismiss(dialog);
                    }
                }
            });
        } else
            Crondroid.dismiss(dialog);
    }

    @Override
    public void onDestroy() {
        // Dismisses the shared dialog so it is not left showing after the fragment is destroyed.
        Crondroid.dismiss(dialog);
        super.onDestroy();
    }

    public void notifyAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

    }

    /**
     * Hides the bottom bar, more button, calendar bar and ad container in multi-select mode and
     * shows the multi-select bar. addRule replaces the BELOW anchor, lrtCalendar in this mode and
     * bottomBarHolder otherwise. On leaving, the bottom bar returns only if nutrient info is not
     * hidden.
     */
    public void setMultiselect(boolean multi) {
        multiselect = multi;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) diaryListContainer.getLayoutParams();
        if (multi) {
            widgetHolder.setVisibility(View.GONE);
            moreButtonLayout.setVisibility(View.GONE);
            calendarLayout.setVisibility(View.GONE);
            multiSelectDiaryLayout.setVisibility(View.VISIBLE);
            adView.setVisibility(View.GONE);
            params.addRule(RelativeLayout.BELOW, R.id.lrtCalendar);
        } else {
            if (!FenrovoQuery.isNutrientInformationHidden()) {
                widgetHolder.setVisibility(View.VISIBLE);
            }
            moreButtonLayout.setVisibility(View.VISIBLE);
            calendarLayout.setVisibility(View.VISIBLE);
            multiSelectDiaryLayout.setVisibility(View.GONE);
            adView.setVisibility(View.VISIBLE);
            params.addRule(RelativeLayout.BELOW, R.id.bottomBarHolder);
        }
        adapter.setMultiSelect(multi);
        notifyAdapter();
    }

    public boolean inMultiSelectMode() {
        return multiselect;
    }

    public boolean isMultiSelectAction() {
        return multiSelectAction;
    }

    public void setMultiSelectAction(boolean multiSelectAction) {
        this.multiSelectAction = multiSelectAction;
    }

    /**
     * Returns the live buffer, not a copy, so callers that clear or fill it change what paste
     * uses.
     */
    public List<DiaryEntry> getCopyBuffer() {
        return copyBuffer;
    }

    @Override
    protected MainActivity getHomeActivity() {
        return (MainActivity) super.getHomeActivity();
    }

    /**
     * Every 15000 ms, after a first 15000 ms delay, starts a poll on a new thread while the user
     * is logged in and the fragment is added. If the DATA_CHANGED preference then reads "true", it
     * is reset to "false" on the UI thread before reloading, so the next tick does not reload
     * again for the same change.
     */
    private void startMessageTimer() {
        messageTimer = MessageTimer.createMessageTimer(messageTimer, new TimerTask() {
            @Override
            public void run() {
                if (FenrovoApplication.get().getUser_2().isLoggedIn()) {

                    if (Utils.isValidActivity(getHomeActivity()) && DiaryFragmentV2.this.isAdded()) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                PollingService.poll();
                                if (SharePref.getString(FenrovoApplication.get(), Message.Type.DATA_CHANGED.name(), "false").equals("true") && Utils.isValidActivity(getHomeActivity())) {
                                    getHomeActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            SharePref.putString(FenrovoApplication.get(), Message.Type.DATA_CHANGED.name(), "false");
                                            displayDiaryForDay();
                                        }
                                    });
                                }
                            }
                        }).start();
                    }
                }
            }
        }, 15000, 15000);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Starts a server load as soon as the fragment is attached, before onCreateView has built
        // the views; updateUI applies the result later on the UI thread.
        updateUIWithLoadDiary();
    }

    /**
     * Loads the current day's diary on a worker thread and passes it to updateUI. With no current
     * day set it only dismisses the progress dialog; a QueryException dismisses it and shows the
     * error.
     */
    public void updateUIWithLoadDiary() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (FenrovoApplication.getCurDay() != null) {
                        Diary result = FenrovoQuery.loadDiary(FenrovoApplication.getCurDay());
                        updateUI(result);
                    } else {
                        Crondroid.dismiss(dialog);
                    }
                } catch (QueryException e) {
                    Crondroid.dismissProgressAndHandleError(dialog, getHomeActivity(), "", e);
                }
            }
        }).start();
    }

}
