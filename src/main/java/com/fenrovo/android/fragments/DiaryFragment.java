/*
 * Runs the diary screen for one day. It shows the day's entries in a list that can be reordered by
 * dragging and acted on by swiping, totals consumed and burned calories and macro values into two
 * pie charts, and opens add and edit screens whose results are merged back in onActivityResult.
 * All state lives in the host activity's Diary object, which every method reaches through
 * getHomeActivity(). loadDiary fetches a new Diary on a background thread, can reconcile it with
 * Google Fit, and passes it to updateUI, which copies it into the shared Diary on the UI thread
 * and then calls refreshEntries to redraw the list, the empty pane and the totals. A single
 * ProgressDialog field is dismissed and replaced by each long operation, and a timer started in
 * onResume and cancelled in onPause reloads the day every five minutes.
 */
package com.fenrovo.android.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenrovo.android.Crondroid;
import com.fenrovo.android.R;
import com.fenrovo.android.activities.ActivitiesActivity;
import com.fenrovo.android.activities.AddBiometricActivity;
import com.fenrovo.android.activities.AddNoteActivity;
import com.fenrovo.android.activities.AddOptionsActivity;
import com.fenrovo.android.activities.MainActivity;
import com.fenrovo.android.activities.ServingsActivity;
import com.fenrovo.android.activities.SummaryActivity;
import com.fenrovo.android.controller.CustomDragSortController;
import com.fenrovo.android.dialogs.DiaryItemDialog;
import com.fenrovo.android.googlefit.GoogleFitManager;
import com.fenrovo.android.helpers.ListViewSwipeGesture;
import com.fenrovo.android.helpers.UIHelper;
import com.fenrovo.android.model.Biometric;
import com.fenrovo.android.model.Day;
import com.fenrovo.android.model.Diary;
import com.fenrovo.android.model.DiaryEntry;
import com.fenrovo.android.model.DiaryGroup;
import com.fenrovo.android.model.ExActivity;
import com.fenrovo.android.model.Exercise;
import com.fenrovo.android.model.Food;
import com.fenrovo.android.model.Note;
import com.fenrovo.android.model.NutrientInfo;
import com.fenrovo.android.model.Serving;
import com.fenrovo.android.model.Summary;
import com.fenrovo.android.model.Target;
import com.fenrovo.android.ui.adapters.DiaryEntryArrayAdapter;
import com.fenrovo.android.ui.adapters.DiaryEntrySwipeListener;
import com.fenrovo.android.utils.FenrovoQuery;
import com.fenrovo.android.utils.SharePref;
import com.fenrovo.android.utils.Utils;
import com.fenrovo.android.widget.TargetPieChart;
import com.fenrovo.android.widget.TotalMacroPieChart;
import com.google.android.gms.ads.AdView;
import com.michael.easydialog.EasyDialog;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class DiaryFragment extends BaseFragment implements View.OnClickListener {


	/**
	 * Reordered by the drop listener in buildLayout, and its touches are split between the drag
	 * controller and the swipe gesture.
	 */
	private DragSortListView       		listBox;
	/**
	 * Built around the host's Diary object. Every change to that Diary's lists must be followed by
	 * notifyDataSetChanged for the list to show it.
	 */
	private DiaryEntryArrayAdapter 		adapter;

	private LinearLayout               	weightGoalLayout;
	private TextView					  	tvTodayCaloryGoal;
	private TextView                      	burnedTotalLabel;
	private TextView                      	consumedTotalLabel;
	private TextView                      	dateLabel;
	private TotalMacroPieChart            	macroPieChart;
	private TargetPieChart                targetPieChart;
	/**
	 * This is the list container, not an ad. setMultiselect anchors it below whichever top bar is
	 * visible.
	 */
	private RelativeLayout					adView;
	private View                          	fltBottomBar;

	private LinearLayout lrtCalendar;
	private LinearLayout multiSelectDiaryLayout;

	private LinearLayout              llAddDiaryItemsPane;
	private ImageView    					ivCalNext;
	private ImageView     					ivCalPrev;
	private ImageView     					ivCalSel;
	private View                         	vwMacroChart;
	private ListViewSwipeGesture       		swipeGesture;
	private int                           	dragState;

	private LinearLayout llAddServing;
	private LinearLayout llAddExercise;
	private LinearLayout llAddBiometric;
	private LinearLayout llAddNotes;
	private ImageView multiSelectGear;
	private ImageView    ivAddServing;
	private ImageView    ivAddExercise;
	private ImageView    ivAddButton;

	/**
	 * Shared by every operation that shows progress. Each one dismisses the current dialog before
	 * it shows its own, so at most one is tracked at a time.
	 */
	ProgressDialog dialog;

	/**
	 * Starts true and is cleared by setRefreshActionButtonState(false) in updateUI.
	 * showNutritionSummary does nothing while it is true.
	 */
	private volatile boolean loading = true;
	/**
	 * While true, item taps are ignored by diaryEntryClickListener. updateUI reapplies the layout
	 * for this value on every refresh.
	 */
	private volatile boolean multiselect = false;
	/**
	 * Set by the DiaryItemDialog callback to record whether the finished action was a multiselect
	 * one. It is read through isMultiSelectAction.
	 */
	private volatile boolean multiSelectAction = false;
	/**
	 * Integer truncation of the overall target percent. It is reset to 0 at the start of each
	 * loadDiary and sent to the summary screen.
	 */
	private int targetPercent;

	/**
	 * The same list is passed to every DiaryItemDialog, so entries copied in one dialog are still
	 * available in the next one.
	 */
	private List<DiaryEntry> copyBuffer = new ArrayList<DiaryEntry>();

	/**
	 * Non-null only between onResume and onPause.
	 */
	private Timer refreshTimer;

	/**
	 * Routes a tap by entry type. Servings and exercises need a server lookup first, so the lookup
	 * runs on a new thread and the editor opens on the UI thread afterwards. On a completed day no
	 * item editor opens, but tapping a group header still changes the active group.
	 */
	AdapterView.OnItemClickListener diaryEntryClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
			final Diary d = getHomeActivity().getDiary();
			// Taps are ignored before a diary exists and while multiselect mode is active.
			if(d == null || multiselect)
				return;

			final DiaryEntry entry = (DiaryEntry)listBox.getItemAtPosition(position);

			if (entry instanceof Serving && !d.getCompleted())
			{
				// The tapped position is stored on the shared Diary before the editor opens.
				d.setSelectedDiaryEntryIndex(position);
				// fetch food for this serving
				new Thread(new Runnable() {
					@Override
					public void run()
					{
						final Food f;
						try
						{
							// Food and activity lookups run off the UI thread. A failed lookup
							// is reported as an error and opens nothing.
							f = FenrovoQuery.getFood(((Serving)entry).getFoodId());
							getHomeActivity().runOnUiThread(new Runnable() {
								@Override
								public void run()
								{
									gotoServingsActivity(f, (Serving)entry);
								}
							});
						}
						catch (Exception e)
						{
							Crondroid.handleError(getHomeActivity(), "", e);
						}
					}
				}).start();
			}
			else if (entry instanceof Exercise && !d.getCompleted())
			{
				// Read on the UI thread so the worker only needs the id.
				final int actId = ((Exercise)entry).getActivityId();
				d.setSelectedDiaryEntryIndex(position);
				// fetch activity for this exercise
				new Thread(new Runnable() {
					@Override
					public void run()
					{
						final ExActivity a;
						try
						{
							a = FenrovoQuery.getActivity(actId);
							getHomeActivity().runOnUiThread(new Runnable() {
								@Override
								public void run()
								{
									startAddExerciseActivity((Exercise)entry, a);
								}
							});
						}
						catch (Exception e)
						{
							Crondroid.handleError(getHomeActivity(), "", e);
						}
					}
				}).start();
			}
			else if (entry instanceof Biometric && !d.getCompleted())
			{
				d.setSelectedDiaryEntryIndex(position);
				editBiometric((Biometric)entry);
			}
			else if (entry instanceof Note && !d.getCompleted())
			{
				d.setSelectedDiaryEntryIndex(position);
				editNote((Note)entry);
			}
			else if( entry instanceof DiaryGroup )
				d.setActiveGroupId( DiaryGroup.getGroup(entry) );

			// Runs for every branch, before any background lookup has finished.
			adapter.notifyDataSetChanged();
		}
	};

	@Override
	public void onDetach()
	{
		super.onDetach();
	}

	@Override
	public void onPause()
	{
		// Cancelling stops background reloads while the fragment is not visible. Clearing the
		// field lets onResume start a new timer.
		super.onPause();
		if( refreshTimer != null )
		{
			Log.i("CRONODROID", "Cancel Refresh Timer");
			refreshTimer.cancel();
			refreshTimer = null;
		}
	}

	@Override
	public void onResume()
	{
		// The task runs on the Timer's own thread. loadDiary posts its UI work itself, so it can
		// be called from here.
		super.onResume();

		Log.i("CRONODROID", "Starting Refresh Timer");
		// Captured once at resume time, so each timed reload fetches this day even if the user
		// moves to another day later.
		final Day curDay = getHomeActivity().getCurrentDay();
		refreshTimer = new Timer();
		refreshTimer.scheduleAtFixedRate(
			new TimerTask()
			{
				@Override
				public void run()
				{
					// When the session has ended, the user is logged out instead of reloading.
					if( FenrovoQuery.isLoggedIn() )
						loadDiary(curDay);
					else
						getHomeActivity().logoutWithoutCondition();

				}
			},
			5 * 60 * 1000,
			5 * 60 * 1000
		);

		// With null arguments updateUI skips the diary copy. It only reapplies the multiselect
		// layout, the button states and the totals from the current Diary.
		updateUI( null, null );
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The adapter built in onCreateView wraps this Diary, so it has to exist before the view
		// is created.
		if( getHomeActivity().getDiary() == null )
			getHomeActivity().createDiary();
	}

	/**
	 * The pane is set from whatever the Diary holds now. displayDiaryForDay then starts a fresh
	 * load, and its result redraws the pane again.
	 */
	private void refreshLayout() {
		Day curDay = getHomeActivity().getCurrentDay();
		setDiaryPane();
		adapter.notifyDataSetChanged();
		displayDiaryForDay(curDay);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_diary, container, false);

		AdView ad = (AdView) rootView.findViewById(R.id.ad_main);
		Utils.initAd(ad);

		buildLayout(rootView);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		refreshLayout();
	}

	/**
	 * Added and edited entries are merged into the shared Diary locally, without a reload. The
	 * exception is a serving result whose returned_from extra is 21, which reloads the day from
	 * the server instead.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		if (resultCode == Activity.RESULT_OK && getHomeActivity() != null)
		{
			// 10-13: new serving, exercise, biometric, note
			if( requestCode == Crondroid.ADD_SERVING || requestCode == Crondroid.ADD_EXERCISE ||
				requestCode == Crondroid.ADD_BIOMETRIC || requestCode == Crondroid.ADD_NOTE )
			{
				Bundle b = intent.getExtras();
				if( requestCode == Crondroid.ADD_SERVING )
				{
					int returned_from = b.getInt("returned_from");
					// For an added serving with returned_from 21 and a type other than "delete",
					// nothing changes here.
					if( returned_from == 21)
					{
						if(b.getString("type").equals("delete"))
							loadDiary(getHomeActivity().getCurrentDay());
					}
					else
					{
						Diary d = getHomeActivity().getDiary();
						// The entry from the result is added to the local Diary only. No server
						// call is made here.
						d.addEntry((DiaryEntry) intent.getExtras().get("entry"));
					}
				}
				else
				{
					Diary d = getHomeActivity().getDiary();
					d.addEntry((DiaryEntry) intent.getExtras().get("entry"));
				}
			}
			// 34-37: edited serving, exercise, biometric, note
			else if( requestCode == Crondroid.EDIT_SERVING || requestCode == Crondroid.EDIT_EXERCISE ||
					 requestCode == Crondroid.EDIT_BIOMETRIC || requestCode == Crondroid.EDIT_NOTE )
			{
				if (requestCode == Crondroid.EDIT_SERVING) {
					Bundle b = intent.getExtras();
					int returned_from = b.getInt("returned_from");
					if (returned_from == 21) {
						if (b.getString("type").equals("delete"))
							loadDiary(getHomeActivity().getCurrentDay());
						else
							loadDiary(getHomeActivity().getCurrentDay());
					} else {
						DiaryEntry entry = (DiaryEntry) intent.getExtras().get("entry");
						Diary d = getHomeActivity().getDiary();
						// When setEntry returns false the list stays unchanged and an error is
						// reported.
						if (!d.setEntry(entry))
							Crondroid.handleError(getHomeActivity(), "", "Invalid index error");
					}
				} else {
					DiaryEntry entry = (DiaryEntry)intent.getExtras().get("entry");
					Diary d = getHomeActivity().getDiary();
					if( !d.setEntry(entry) )
						Crondroid.handleError(getHomeActivity(), "", "Invalid index error");
				}
			}
			// 40: choice made on the add options screen
			else if (requestCode == Crondroid.ADD_DIARY_ITEMS)
			{
				Bundle b = intent.getExtras();
				// Values 10 to 13 open the matching add screen. Any other value does nothing.
				int returned_for = b.getInt("returned_for");
				if (returned_for == 10) {
					addServing();
				} else if (returned_for == 11) {
					addExercise();
				} else if (returned_for == 12) {
					addBiometric();
				}else if (returned_for == 13) {
					addNote();
				}
			}

			// The adapter is null if a result arrives before the view is built.
			if( adapter != null )
				adapter.notifyDataSetChanged();

		}
		// Called for every result, including cancelled ones.
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Reads the stored uid, defaulting to 0. With a uid, the flag is stored under that uid's
	 * decimal string, so uid 42 uses key "42" and defaults to true. With no uid stored, the result
	 * is always true.
	 */
	boolean isFirstSession() {
		int userid = SharePref.getInt(getHomeActivity(), "uid", 0);
		if (userid != 0) {
			return SharePref.getBoolean(getHomeActivity(), String.valueOf(userid), true);
		}
		return true;
	}

	/**
	 * Shows the empty-diary pane instead of the list only when the diary has no entries besides
	 * group headers and isFirstSession is true. INVISIBLE hides the list but keeps its space in
	 * the layout.
	 */
	void setDiaryPane() {
		if( getHomeActivity() == null )
			return;
		Diary d = getHomeActivity().getDiary();
		// No entries
		if( d != null && isEmptyDiary(d) && isFirstSession()) {
			llAddDiaryItemsPane.setVisibility(LinearLayout.VISIBLE);

			listBox.setVisibility(LinearLayout.INVISIBLE);
			ivAddButton.setEnabled(false);

			try {
				// When the goal preference is on, the rounded weight goal is shown, so 1849.6
				// becomes "1850 kcal". Any exception, such as a missing summary, hides the goal
				// row instead.
				if (FenrovoQuery.getBooleanPref("calories.goal", true)) {
					weightGoalLayout.setVisibility(LinearLayout.VISIBLE);
					tvTodayCaloryGoal.setText(String.valueOf(Math.round(d.getSummary().getWeight_goal())) + " kcal");
				}
				else
					weightGoalLayout.setVisibility(LinearLayout.GONE);
			}
			catch(Exception e) {
				weightGoalLayout.setVisibility(LinearLayout.GONE);
				tvTodayCaloryGoal.setText("0 kcal");
				e.printStackTrace();
			}
		}
		else
		{
			llAddDiaryItemsPane.setVisibility(LinearLayout.INVISIBLE);
			listBox.setVisibility(LinearLayout.VISIBLE);
			ivAddButton.setEnabled(true);
		}
	}

	/**
	 * Must run before any method that touches the view fields. onCreateView calls it once per
	 * created view.
	 */
	void buildLayout(View view)
	{
		lrtCalendar = (LinearLayout)view.findViewById(R.id.lrtCalendar);
		multiSelectDiaryLayout = (LinearLayout)view.findViewById(R.id.multiSelectDiaryLayout);
		llAddDiaryItemsPane = (LinearLayout)view.findViewById(R.id.ll_add_diary_entries);
		ivAddButton = (ImageView)view.findViewById(R.id.iv_add_button);
		tvTodayCaloryGoal = (TextView)view.findViewById(R.id.tv_today_goal_calory);
		adView = (RelativeLayout)view.findViewById(R.id.lrtListView2);

		// ListView setup
		adapter = new DiaryEntryArrayAdapter(getHomeActivity(), R.layout.diary_list_item, getHomeActivity().getDiary());
		listBox = (DragSortListView)view.findViewById(R.id.lv_diary_entries);
		listBox.setAdapter(adapter);
		listBox.setOnItemClickListener(diaryEntryClickListener);

		// A half swipe reveals either the options background or the delete background. The
		// position reported by the gesture is used as an index into getEntries.
		ListViewSwipeGesture.TouchCallbacks listSwipeListener = new DiaryEntrySwipeListener(getHomeActivity(), new DiaryEntrySwipeListener.OnHalfSwipeListener() {
			@Override
			public void onSwipe(int position, int viewID) {
				Diary d = getHomeActivity().getDiary();
				if(d == null)
					return;

				switch ( viewID ) {
					case R.id.blue_bg_options:
						optionEntry( position );
						break;

					case R.id.red_bg_delete:
						deleteEntry( position );
						break;
				}
			}
		}, null);

		swipeGesture = new ListViewSwipeGesture(listBox, listSwipeListener, getHomeActivity());
		swipeGesture.SwipeType = ListViewSwipeGesture.Single;

		// The in-memory list is reordered first so the list updates at once. MoveEntryTask then
		// renumbers every entry and uploads only those whose order changed. With from=2 and to=0,
		// the item at 2 moves to the front and the items at 0 and 1 shift down by one.
		listBox.setDropListener(new DragSortListView.DropListener() {
			@Override
			public void drop(int from, int to) {
				List<DiaryEntry> entries = getHomeActivity().getDiary().getEntries();
				DiaryEntry item = entries.get(from);
				entries.remove(from);
				entries.add(to, item);
				adapter.notifyDataSetChanged();

				new MoveEntryTask().execute();
			}
		});

		// Dragging starts on a long press of the drag handle.
		final CustomDragSortController controller = new CustomDragSortController(listBox);
		controller.setDragHandleId(R.id.drag_handle);
		controller.setDragInitMode(DragSortController.ON_LONG_PRESS);
		listBox.setFloatViewManager(controller);
		// The drag controller sees each touch first. While a drag is in progress the swipe gesture
		// gets nothing, and otherwise the swipe gesture decides.
		listBox.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(controller.onTouch(v, event))
					return true;
				if(controller.isDragging())
					return false;
				return swipeGesture.onTouch(v, event);
			}
		});
		listBox.setDragEnabled(true);

		burnedTotalLabel = (TextView)view.findViewById(R.id.tvBurnedTotal);
		consumedTotalLabel = (TextView)view.findViewById(R.id.tvConsumedTotal);
		macroPieChart = (TotalMacroPieChart) view.findViewById(R.id.macroPieChart);
		targetPieChart = (TargetPieChart) view.findViewById(R.id.targetPieChart);
		dateLabel = (TextView)view.findViewById(R.id.tvDate);
		fltBottomBar = view.findViewById(R.id.fltBottomBar);
		ivCalNext = (ImageView)view.findViewById(R.id.ivCalNext);
		ivCalPrev = (ImageView)view.findViewById(R.id.ivCalPrev);
		ivCalSel = (ImageView)view.findViewById(R.id.iv_cal_sel);
		vwMacroChart = view.findViewById(R.id.vwMacroChart);

		ivAddServing = (ImageView)view.findViewById(R.id.iv_add_serving);
		ivAddExercise = (ImageView)view.findViewById(R.id.iv_add_exercise);
		multiSelectGear = (ImageView)view.findViewById(R.id.multiSelectGear);
		llAddServing = (LinearLayout)view.findViewById(R.id.ll_add_serving);
		llAddExercise = (LinearLayout)view.findViewById(R.id.ll_add_exercise);
		llAddBiometric = (LinearLayout)view.findViewById(R.id.ll_add_biometric);
		llAddNotes = (LinearLayout)view.findViewById(R.id.ll_add_note);
		weightGoalLayout = (LinearLayout) view.findViewById(R.id.weightGoalLayout);
		targetPieChart.setTarget_percent(0);

		llAddServing.setOnClickListener(this);
		llAddExercise.setOnClickListener(this);
		llAddBiometric.setOnClickListener(this);
		llAddNotes.setOnClickListener(this);

		ivAddServing.setOnClickListener(this);
		ivAddExercise.setOnClickListener(this);
		ivAddButton.setOnClickListener(this);
		multiSelectGear.setOnClickListener(this);
		ivCalSel.setOnClickListener(this);
		ivCalNext.setOnClickListener(this);
		ivCalPrev.setOnClickListener(this);

		vwMacroChart.setOnClickListener(this);
		fltBottomBar.setOnClickListener(this);
		// Both charts are redrawn on every touch. Returning false lets the click still reach
		// onClick.
		fltBottomBar.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				macroPieChart.postInvalidate();
				targetPieChart.postInvalidate();
				return false;
			}
		});

		// Hide Nutritional Information settings
		if( FenrovoQuery.isNutrientInformationHidden() )
			fltBottomBar.setVisibility(View.GONE);

		view.findViewById(R.id.cancelMultiSelect).setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		// Runs before every click is handled, including cancel and navigation clicks.
		Utils.showInterstitialAd();

		if( v.getId() == R.id.fltBottomBar )
			showNutritionSummary();
		else if( v.getId() == R.id.ivCalPrev )
			viewPrevDay();
		else if( v.getId() == R.id.ivCalNext )
			viewNextDay();
		else if( v.getId() == R.id.vwMacroChart ) {
			EasyDialog dialog = MainActivity.createEasyPopup(getHomeActivity(), macroPieChart);
			if (dialog != null)
				dialog.show();
		} else if( v.getId() == R.id.iv_cal_sel )
			changeDate();
		else if( v.getId() == R.id.iv_add_button )
			onClickAdd(v);
		else if( v.getId() == R.id.iv_add_serving || v.getId() == R.id.ll_add_serving )
			onClickAddFood(v);
		else if( v.getId() == R.id.iv_add_exercise || v.getId() == R.id.ll_add_exercise )
			onClickAddExercise(v);
		else if( v.getId() == R.id.ll_add_biometric )
			addBiometric();
		else if( v.getId() == R.id.ll_add_note )
			addNote();
		else if( v.getId() == R.id.cancelMultiSelect )
			setMultiselect(false);
		else if( v.getId() == R.id.multiSelectGear ) {
			// The dialog opens only when something is selected. Passing true makes its callback
			// leave multiselect mode.
			final List<DiaryEntry> selectedEntries = adapter.getMultiSelectedEntries();
			if (!selectedEntries.isEmpty())
				showDiaryItemDialog(DiaryItemDialog.DiaryItemType.MULTI, adapter.getMultiSelectedEntries(), null, true);
		}
	}

	/**
	 * When the dialog finishes and the host is still attached, the callback sets the multiselect
	 * flags and reloads the day. The reload's updateUI calls setMultiselect, so leaving
	 * multiselect mode takes effect on screen only then.
	 */
	private void showDiaryItemDialog(DiaryItemDialog.DiaryItemType type, List<DiaryEntry> selectedEntries, DiaryEntry selectedEntry, final boolean exitMultiSelect)
	{
		DiaryItemDialog dialog = new DiaryItemDialog(getHomeActivity(), type, getHomeActivity().getDiary(), copyBuffer, selectedEntries, new Utils.GeneralCallback() {
			@Override
			public void onFinished() {
				if (getHomeActivity() != null) {
					if( exitMultiSelect ) {
						multiSelectAction = true;
						multiselect = false;
					} else {
						multiSelectAction = false;
					}
					loadDiary( getHomeActivity().getCurrentDay() );
				}
			}
		}, selectedEntry );
		dialog.show();
	}

	/**
	 * Computes yesterday with Calendar, so month and year boundaries roll over; March 1 gives the
	 * last day of February. The server copy runs on a new thread and is followed by a full reload,
	 * and any failure is reported.
	 */
	public void copyPreviousDay()
	{
		Thread t = new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					// copy the previous day's entries into the current day
					Calendar c = Calendar.getInstance();
					c.setTime(getHomeActivity().getCurrentDay().toDate());
					c.add(Calendar.DATE, -1);
					Day yesterday = new Day(c.getTime());
					FenrovoQuery.copyFrom(yesterday, getHomeActivity().getCurrentDay());
					loadDiary(getHomeActivity().getCurrentDay());
				}
				catch (Exception e)
				{
					Crondroid.handleError(getHomeActivity(), "", e);
				}
			}
		});
		t.start();
	}

	/**
	 * On a completed day the user is asked to confirm. On OK, markDayCompleted(false,
	 * "addExercise") reopens the day and then opens the exercise screen. Cancel does nothing.
	 */
	public void onClickAddExercise(View v)
	{
		final Diary d = getHomeActivity().getDiary();

		if (d != null && d.getCompleted())
		{
			UIHelper.showMessageDialogWithPositiveButtonCallback(getHomeActivity(), 
					getString(R.string.app_name), 
					"This day is marked as Complete.\nAdding an entry will revert it to incomplete.", 
					"OK", 
					"Cancel",
					R.mipmap.ic_launcher, 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							markDayCompleted(false, "addExercise");
						}				
					});
		}
		else
			addExercise();		
	}

	/**
	 * Same pattern as onClickAddExercise, with the "addServing" tag.
	 */
	public void onClickAddFood(View v)
	{
		final Diary d = getHomeActivity().getDiary();

		if (d != null && d.getCompleted())
		{
			UIHelper.showMessageDialogWithPositiveButtonCallback(getHomeActivity(), 
					getString(R.string.app_name), 
					"This day is marked as Complete.\nAdding an entry will revert it to incomplete.", 
					"OK", 
					"Cancel",
					R.mipmap.ic_launcher, 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							markDayCompleted(false, "addServing");
						}				
					});
		}
		else
			addServing();		
	}

	/**
	 * Same pattern as onClickAddExercise, opening the add options screen after the day is
	 * reopened.
	 */
	public void onClickAdd(View v)
	{
		final Diary d = getHomeActivity().getDiary();

		if (d != null && d.getCompleted())
		{
			UIHelper.showMessageDialogWithPositiveButtonCallback(getHomeActivity(), 
					getString(R.string.app_name), 
					"This day is marked as Complete.\nAdding an entry will revert it to incomplete.", 
					"OK", 
					"Cancel",
					R.mipmap.ic_launcher, 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							markDayCompleted(false, "gotoAddDiaryItemsScreen");
						}				
					});
		}
		else
			gotoAddDiaryItemsScreen();	
	}

	/**
	 * The order passed comes from getOrder. The result comes back under the same request code and
	 * is merged in onActivityResult.
	 */
	private void addBiometric()
	{
		Intent myIntent = new Intent(getHomeActivity(), AddBiometricActivity.class);
		myIntent.putExtra("day", getHomeActivity().getCurrentDay());
		myIntent.putExtra("order", getOrder());			
		myIntent.putExtra("FromWhere", Crondroid.ADD_BIOMETRIC);			
		startActivityForResult(myIntent, Crondroid.ADD_BIOMETRIC);
	}

	private void addNote()
	{
		Intent myIntent = new Intent(getHomeActivity(), AddNoteActivity.class);
		myIntent.putExtra("day", getHomeActivity().getCurrentDay());
		myIntent.putExtra("order", getOrder());			
		myIntent.putExtra("FromWhere", Crondroid.ADD_NOTE);			
		startActivityForResult(myIntent, Crondroid.ADD_NOTE);
	}

	private void addExercise()
	{
		Intent myIntent = new Intent(getHomeActivity(), ActivitiesActivity.class);
		myIntent.putExtra("day", getHomeActivity().getCurrentDay());
		myIntent.putExtra("order", getOrder());			
		myIntent.putExtra("FromWhere", Crondroid.ADD_EXERCISE);			
		startActivityForResult(myIntent, Crondroid.ADD_EXERCISE);
	}

	/**
	 * Unlike the other add methods, this one sends no FromWhere extra.
	 */
	private void addServing()
	{
		Intent myIntent = new Intent(getHomeActivity(), ServingsActivity.class);
		myIntent.putExtra("day", getHomeActivity().getCurrentDay());
		myIntent.putExtra("order", getOrder());			
		startActivityForResult(myIntent, Crondroid.ADD_SERVING);
	}

	/**
	 * Order value for a new entry, as computed by Utils.getCurrentOrderForGroup from the current
	 * Diary.
	 */
	private int getOrder()
	{
		return Utils.getCurrentOrderForGroup(getHomeActivity().getDiary());
	}

	/**
	 * The progress dialog is shown on the UI thread and the server call runs on a new thread. On
	 * success the UI thread updates the Diary's completed flag and the add-button icon. When the
	 * day is being reopened, it then runs the action named by willAddItem, which must be one of
	 * the three tags used by the onClick handlers. Any other tag opens nothing.
	 */
	public void markDayCompleted(final boolean completed, final String willAddItem)
	{
		getHomeActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Crondroid.dismiss(dialog);
				dialog = ProgressDialog.show(getHomeActivity(), "", 
						"Loading...", true);
			}
		});
		Thread t = new Thread(new Runnable() {
			public void run()
			{
				try
				{
					Day fetchDay = getHomeActivity().getCurrentDay();
					FenrovoQuery.markDayCompleted(fetchDay, completed);
					getHomeActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Crondroid.dismiss(dialog);
							Diary d = getHomeActivity().getDiary();
							d.setCompleted(completed);
							adapter.notifyDataSetChanged();
							setActionButtonState();
							if (!completed) {
								if (willAddItem.equals("gotoAddDiaryItemsScreen"))
									gotoAddDiaryItemsScreen();
								else if (willAddItem.equals("addServing"))
									addServing();
								else if (willAddItem.equals("addExercise"))
									addExercise();  
							}
						}
					});						
				}
				catch (Exception e)
				{
					// On failure the dialog is dismissed and the error reported. The Diary's
					// completed flag is left unchanged.
					Crondroid.dismiss(dialog);
					Crondroid.handleError(getHomeActivity(), "", e);
				}
			}
		});
		t.start();		
	}

	public void gotoAddDiaryItemsScreen()
	{
		Intent myIntent = new Intent(getHomeActivity(), AddOptionsActivity.class);
		startActivityForResult(myIntent, Crondroid.ADD_DIARY_ITEMS);				
		// Called right after starting the activity so the custom enter and exit animations are
		// used.
		getHomeActivity().overridePendingTransition(R.anim.move_in_up, R.anim.move_out_fade);
	}

	private void changeDate()
	{
		// The picker starts on today's date, not on the diary's current day. The chosen date keeps
		// the current time of day.
		final Calendar c = Calendar.getInstance();

		DatePickerDialog dialog = new DatePickerDialog(getHomeActivity(), 
				new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear,
										  int dayOfMonth) {
						c.set(Calendar.YEAR, year);
						c.set(Calendar.MONTH, monthOfYear);
						c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
						Day day = new Day(c.getTime());
						// The diary is reloaded only when the chosen day differs from the current
						// one or there is no current day.
						if (getHomeActivity().getCurrentDay() == null || !getHomeActivity().getCurrentDay().equals(day)) {
							getHomeActivity().setCurrentDay(day);
							displayDiaryForDay(day);
						}
					}				
				}, 
				c.get(Calendar.YEAR), 
				c.get(Calendar.MONTH), 
				c.get(Calendar.DAY_OF_MONTH));
		
		dialog.show();

	}
	/**
	 * The load runs asynchronously, so the date label changes before the entries arrive. Tablets
	 * get the long date format and phones the medium one.
	 */
	private void displayDiaryForDay(Day day)
	{
		loadDiary(day);
		if(Crondroid.isTablet(getHomeActivity()))
			dateLabel.setText(android.text.format.DateFormat.
						getLongDateFormat(getHomeActivity()).format(day.getTime()));
		else
			dateLabel.setText(android.text.format.DateFormat.
						getMediumDateFormat(getHomeActivity()).format(day.getTime()));		
	}

	private void viewNextDay()
	{
		 // Calendar handles rollover, so December 31 advances to January 1 of the next year.
		 Calendar c = Calendar.getInstance();
		 c.setTime(getHomeActivity().getCurrentDay().toDate());
		 c.add(Calendar.DATE, 1);
		 getHomeActivity().setCurrentDay(new Day(c.getTime()));
		 displayDiaryForDay( getHomeActivity().getCurrentDay() );
	}

	private void viewPrevDay()
	{
		 Calendar c = Calendar.getInstance();
		 c.setTime(getHomeActivity().getCurrentDay().toDate());
		 c.add(Calendar.DATE, -1);
		 getHomeActivity().setCurrentDay(new Day(c.getTime()));
		 displayDiaryForDay( getHomeActivity().getCurrentDay() );
	}

	/**
	 * Collects only Serving instances from getDiaryEntries. A null diary gives an empty array.
	 */
	protected Serving[] getServings()
	{
		List<Serving> list = new ArrayList<Serving>();
		Diary d = getHomeActivity().getDiary();
		if(d != null) {
			for (DiaryEntry e : d.getDiaryEntries()) {
				if (e instanceof Serving)
					list.add((Serving) e);
			}
		}
		return list.toArray(new Serving[list.size()]);
	}

	/**
	 * Unlike addExercise, the edited entry keeps its own order.
	 */
	private void startAddExerciseActivity(Exercise e, ExActivity a)
	{
		Intent myIntent = new Intent(getHomeActivity(), ActivitiesActivity.class);
		myIntent.putExtra("day", getHomeActivity().getCurrentDay());
		myIntent.putExtra("order", e.getOrder());			
		myIntent.putExtra("exercise", e);
		myIntent.putExtra("activity", a);			
		myIntent.putExtra("FromWhere", Crondroid.EDIT_EXERCISE);			
		startActivityForResult(myIntent, Crondroid.EDIT_EXERCISE);
	}
	
	private void gotoServingsActivity(Food f, Serving s)
	{
		Intent myIntent = new Intent(getHomeActivity(), ServingsActivity.class);
		myIntent.putExtra("day", getHomeActivity().getCurrentDay());
		myIntent.putExtra("order", s.getOrder());			
		myIntent.putExtra("food", f);
		myIntent.putExtra("serving", s);			
		myIntent.putExtra("FromWhere", Crondroid.EDIT_SERVING);			
		startActivityForResult(myIntent, Crondroid.EDIT_SERVING);
	}

	private void editBiometric(Biometric b)
	{
		Intent myIntent = new Intent(getHomeActivity(), AddBiometricActivity.class);
		myIntent.putExtra("day", getHomeActivity().getCurrentDay());
		myIntent.putExtra("order", b.getOrder());			
		myIntent.putExtra("FromWhere", Crondroid.EDIT_BIOMETRIC);			
		myIntent.putExtra("biometric", b);			
		startActivityForResult(myIntent, Crondroid.EDIT_BIOMETRIC);
	}

	private void editNote(Note n)
	{
		Intent myIntent = new Intent(getHomeActivity(), AddNoteActivity.class);
		myIntent.putExtra("day", getHomeActivity().getCurrentDay());
		myIntent.putExtra("order", n.getOrder());
		myIntent.putExtra("FromWhere", Crondroid.EDIT_NOTE);
		myIntent.putExtra("note", n);
		startActivityForResult(myIntent, Crondroid.EDIT_NOTE);
	}

	public void deleteEntry(int index)
	{
		// The index refers to getEntries as it was at swipe time. The entry is looked up in the
		// task's background step.
		new DeleteEntryTask().execute(index);
	}

	/**
	 * For a group header, the selection is the header plus every following entry up to the next
	 * header or the end. With entries [G0, A, B, G1, C] and index 0, the selection is [G0, A, B].
	 * A serving whose food is a recipe gets the ITEM_RECIPE type, and every other entry gets ITEM.
	 */
	public void optionEntry(int index) {
		final DiaryEntry entry = getHomeActivity().getDiary().getEntries().get(index);
		final List<DiaryEntry> selectedEntries = new ArrayList<DiaryEntry>();
		DiaryItemDialog.DiaryItemType type;

		if (entry instanceof DiaryGroup) {
			selectedEntries.add(entry);
			type = DiaryItemDialog.DiaryItemType.GROUP;
			for (int x = index + 1; x < getHomeActivity().getDiary().getEntries().size(); x++) {
				if (getHomeActivity().getDiary().getEntries().get(x) instanceof DiaryGroup) {
					break;
				} else {
					selectedEntries.add(getHomeActivity().getDiary().getEntries().get(x));
				}
			}
		} else {
			if (entry instanceof Serving) {
				if (((Serving) entry).getFood()!= null && ((Serving) entry).getFood().isRecipe()) {
					type = DiaryItemDialog.DiaryItemType.ITEM_RECIPE;
					selectedEntries.add(entry);
				} else {
					type = DiaryItemDialog.DiaryItemType.ITEM;
					selectedEntries.add(entry);
				}
			} else  {
				type = DiaryItemDialog.DiaryItemType.ITEM;
				selectedEntries.add(entry);
			}
		}

		showDiaryItemDialog(type, selectedEntries, entry, false);
	}
	
	/**
	 * The chart receives the double and the field keeps the truncated integer, so 73.8 gives 73.
	 */
	private void updateNutritionalScore(Diary d)
	{
		if(d != null) {
			double res = MainActivity.computeOverallTargetPercent(getServings());
			targetPercent = (int) res;
			targetPieChart.setTarget_percent(res);
		}
	}

	/**
	 * Runs only when the "gold" and "DG_ON" preferences are on (both default off) and "DG_KCAL" is
	 * on (default on). For each group index g, it sums the entries whose group equals g. A serving
	 * adds its amount of the chosen nutrient. Any other entry adds its calories only when the
	 * nutrient id is 208.
	 */
	private void updateDiaryGroupCalories(Diary d)
	{
		if( d != null )
		{
			DiaryGroup[] diaryGroups = d.getDiaryGroups();
			if( FenrovoQuery.getBooleanPref("gold", false) &&
				FenrovoQuery.getBooleanPref("DG_ON", false) &&
				FenrovoQuery.getBooleanPref("DG_KCAL", true )
			)
			{
				NutrientInfo selectedNutrient = NutrientInfo.get(FenrovoQuery.getIntPref("DN", 208));
				if (selectedNutrient != null)
				{
					for (int g=0; g<diaryGroups.length; g++)
					{
						double nutrientAmount = 0;
						ArrayList<DiaryEntry> entries = d.getDiaryEntries();
						for (DiaryEntry e : entries)
						{
							if (DiaryGroup.getGroup(e) == g)
							{
								if(e instanceof Serving){
									nutrientAmount += ((Serving)e).getNutrientAmount(selectedNutrient.getId());
									continue;
								}
								if(e.hasCalories() && (selectedNutrient.getId() == 208))
									nutrientAmount += e.getCalories();
							}
						}
						// Assumes a group's index in the array equals its group number.
						diaryGroups[g].setNutrientAmount(nutrientAmount);
					}
				}
			}
		}
	}

	/**
	 * Totals are taken from getEntries with headers skipped. A serving with positive calories
	 * counts as consumed, and every other entry, including servings with zero or negative
	 * calories, adds to burned. Exercise amounts add up to minutesOfExercise.
	 */
	private void updateSummary()
	{
		Diary diary = getHomeActivity().getDiary();
		if (diary != null)
		{
			ArrayList<DiaryEntry> entries = diary.getEntries();
			double burned = 0;
			double consumed = 0;
	        double p = 0;
	        double c = 0;
	        double f = 0;
	        double a = 0;
	        double proteinGrams = 0;
	        double carbGrams = 0;
	        double lipidGrams = 0;
	        double alcoholGrams = 0;
			double minutesOfExercise = 0;
			for (DiaryEntry e : entries)
			{
				if (e instanceof DiaryGroup)
					continue;
				double kcal = e.getCalories();
				if( (kcal > 0) && (e instanceof Serving) )
					consumed += kcal;
				else
					burned += kcal;
				if (e instanceof Exercise)
				{
					Exercise ex = (Exercise)e;
					minutesOfExercise += ex.getAmount();
				}
				if (e instanceof Serving)
				{
					Serving s = (Serving)e;
					// Each macro is read twice. The negative of the nutrient id feeds the first
					// set of chart values and the positive id feeds the gram totals.
					p += s.getNutrientAmount(-203);
					proteinGrams += s.getNutrientAmount(203);
					c += s.getNutrientAmount(-205);
					// Net carb display support
					if( FenrovoQuery.getBooleanPref("targets.macros.netcarbs", false) )
						carbGrams += s.getNutrientAmount(-1205);
					else
						carbGrams += s.getNutrientAmount(205);
					f += s.getNutrientAmount(-204);
					lipidGrams += s.getNutrientAmount(204);
					a += s.getNutrientAmount(-221);
					alcoholGrams += s.getNutrientAmount(221);
				}
			}
	        // Subtract baseline metabolic rate and activity metabolism
			if (diary.getSummary() != null)
			{
				// If the non-serving entries sum to -300, the BMR is 1600 and the estimate is 200,
				// burned ends at -2100. The label shows its absolute value, "2100".
				burned -= diary.getSummary().getBurned().getBmr_kcal();
				burned -= Utils.getActivityEstimate(getHomeActivity().getCurrentDay(), entries, diary.getSummary().getBurned().getBmr_kcal(), minutesOfExercise);
			}

	        // Consumed is rounded the same way but shown with its sign.
	        macroPieChart.setValues(p, c, f, a, proteinGrams, carbGrams, lipidGrams, alcoholGrams);
	        burnedTotalLabel.setText(String.format("%d", Math.abs(Math.round(burned))));
	        consumedTotalLabel.setText(String.format("%d", Math.round(consumed)));
			updateNutritionalScore(diary);
			updateDiaryGroupCalories(diary);
		}
	}

	/**
	 * Counts group headers. The diary is empty when it has no more entries than headers, so four
	 * headers alone give 4 <= 4, which is true. A null diary counts as not empty.
	 */
	public boolean isEmptyDiary(Diary diary) {
		int session = 0;
		boolean empty = false;

		if( diary != null ) {
			ArrayList<DiaryEntry> entries = diary.getEntries();
			for( DiaryEntry e : entries ) {
				if ( e instanceof DiaryGroup )
					session++;
			}

			if( entries.size() <= session ) {
				empty = true;
			}
		}
		return empty;
	}
	/**
	 * All local work happens in onPreExecute on the UI thread. It disables the list, shows
	 * progress and rebuilds both entry lists from a snapshot. Each non-header entry is renumbered
	 * from its group and its 1-based position within that group, and only entries whose order
	 * changed are uploaded in the background. The list is re-enabled in onPostExecute even when
	 * the upload fails.
	 */
	class MoveEntryTask extends AsyncTask<Void, Void, Void>
	{

		/**
		 * Holds only the entries whose order value changed, so unchanged entries are not sent.
		 */
		final List<DiaryEntry> diryList = new ArrayList<DiaryEntry>();

		@Override
		protected void onPreExecute()
		{
			listBox.setEnabled(false);
			Crondroid.dismiss(dialog);
			dialog = ProgressDialog.show(getHomeActivity(), "",
					"Moving Entry...", true);

			// A copy is needed because both source lists are cleared next.
			List<DiaryEntry> list = new ArrayList<DiaryEntry>(getHomeActivity().getDiary().getEntries());
			int seq = 0;
			int group = 0;
			getHomeActivity().getDiary().getEntries().clear();
			getHomeActivity().getDiary().getDiaryEntries().clear();

			for (DiaryEntry e : list)
			{
				if (e instanceof DiaryGroup)
				{
					group = DiaryGroup.getGroup(e);
					// The position restarts at each header. Entries before the first header use
					// group 0, and a header for group 1 followed by A and B gives them positions 1
					// and 2.
					seq = 0;
					// Headers go straight into getEntries. Other entries go through addEntry.
					getHomeActivity().getDiary().getEntries().add(e);
					continue;
				}

				++seq;
				int order = DiaryGroup.toOrder(group, seq);
				if( e.getOrder() != order ) {
					e.setOrder(order);
					diryList.add(e);
				}
				getHomeActivity().getDiary().addEntry(e);
			}

			refreshEntries();
		}

		@Override
		protected Void doInBackground(Void... nothing)
		{
			try
			{
				FenrovoQuery.apiV2("update_order",
						new JSONObject().put("diaryEntries", FenrovoQuery.diaryEntriesToJSONArray(diryList))
				);
			}
			catch (Exception e)
			{
				Crondroid.handleError(getHomeActivity(), "", e);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void nothing)
		{
			super.onPostExecute(nothing);
			Crondroid.dismiss(dialog);
			listBox.setEnabled(true);
		}
	}

	/**
	 * The server delete runs first. The local entry is removed by index only after it succeeds,
	 * and a failure returns -1, which leaves the Diary unchanged.
	 */
	class DeleteEntryTask extends AsyncTask<Integer, Void, Integer>
	{
		@Override
		protected void onPreExecute()
		{
			listBox.setEnabled(false);
			Crondroid.dismiss(dialog);
			dialog = ProgressDialog.show(getHomeActivity(), "", 
					"Deleting Entry...", true);
		}

		@Override
		protected Integer doInBackground(Integer... indices)
		{
			try
			{
				int index = indices[0];
				DiaryEntry entry = getHomeActivity().getDiary().getEntries().get(index);
				FenrovoQuery.deleteEntry(entry);
				return index;						
			}
			catch (Exception e)
			{
				Crondroid.handleError(getHomeActivity(), "", e);					
				return -1;
			}
		}

		@Override		
		protected void onPostExecute(Integer index)
		{
			super.onPostExecute(index);
			Crondroid.dismiss(dialog);
			try
			{
				Diary d = getHomeActivity().getDiary();
				if (index != null && index != -1)
				{
					d.deleteEntry(index);
					adapter.notifyDataSetChanged();
					updateSummary();
					// Shows the empty-diary pane when only headers remain and isFirstSession is
					// true. The goal text is set without checking the calories.goal preference.
					if(isEmptyDiary(d) && isFirstSession()) {
						llAddDiaryItemsPane.setVisibility(LinearLayout.VISIBLE);

						try {
							tvTodayCaloryGoal.setText(String.valueOf(Math.round(d.getSummary().getWeight_goal())) + " kcal");
						}
						catch(Exception e) {
							e.printStackTrace();
						}

						listBox.setVisibility(LinearLayout.INVISIBLE);
						ivAddButton.setEnabled(false);
					}
					else
					{
						llAddDiaryItemsPane.setVisibility(LinearLayout.INVISIBLE);
						listBox.setVisibility(LinearLayout.VISIBLE);
						ivAddButton.setEnabled(true);
					}
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			// Runs even when the delete failed or the local update threw.
			listBox.setEnabled(true);
		}
	}

	/**
	 * The icon shows whether the day is completed. With no Diary, the icon stays as it is.
	 */
	void setActionButtonState() {
		Diary d = getHomeActivity().getDiary();
		if (d != null)
		{
			if (d.getCompleted())
				ivAddButton.setImageResource(R.drawable.ic_checkmark_button);
			else
				ivAddButton.setImageResource(R.drawable.ic_add_button);
		}	
	}

	/**
	 * The pane must be set before updateSummary so the view state matches the data. The adapter is
	 * notified again after the totals change.
	 */
	private void refreshEntries() {
		adapter.notifyDataSetChanged();
		setDiaryPane();
		updateSummary();
		adapter.notifyDataSetChanged();
	}

    /**
     * Also clears or sets the loading flag that gates showNutritionSummary.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void setRefreshActionButtonState(boolean refreshing) {
        loading = refreshing;
        getHomeActivity().setProgressBarIndeterminate(loading);
    }

	/**
	 * Can be called from any thread, because the progress UI is posted with runOnUiThread and the
	 * fetch runs on a new thread. The progress dialog is shown only while the activity is alive.
	 * With Google Fit connected, the day's Google Fit entries on the server are deleted, then the
	 * fetched entries are exported and the day's Google Fit data is imported before the UI is
	 * updated. Otherwise the fetched diary goes straight to updateUI.
	 */
	public void loadDiary(final Day fetchDay)
	{
		getHomeActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setRefreshActionButtonState(true);
				Crondroid.dismiss(dialog);
				if(getHomeActivity() != null && !getHomeActivity().isFinishing() && !getHomeActivity().isDestroyed())
					dialog = ProgressDialog.show(getHomeActivity(), "",
							"Loading...", true);
			}
		});

		Thread t = new Thread(new Runnable() {
			public void run()
			{
				try
				{
					// Reset so a stale percent from another day is not sent before updateSummary
					// recomputes it.
					targetPercent = 0;

					// Load Diary
					final Diary diary = FenrovoQuery.loadDiary(fetchDay);
					if(Crondroid.connectedToGoogleFit) {
						FenrovoQuery.deleteSourceDiaryEntriesForDay(fetchDay.toString(), "Google Fit");
						ProfileFragment.buildFitnessClient(getActivity(), new GoogleFitManager.GoogleFitConnectCallback() {
							@Override
							public void onConnect() {
								final ArrayList<DiaryEntry> diaryEntries = diary.getEntries();
								new GoogleFitManager(fetchDay, diaryEntries, new GoogleFitManager.onExportGoogleFitManagerListener() {
									@Override
									public void onGoogleFitManager(boolean b, ArrayList<DiaryEntry> syncGoogleFitEntries) {
										Log.d("DiaryFragment", "Export successed");
									}
								}).execute();

								new GoogleFitManager(fetchDay, new GoogleFitManager.onImportGoogleFitManagerListener() {
									@Override
									public void onGoogleFitManager(boolean success, ArrayList<DiaryEntry> entries) {
										// With nothing imported, Google Fit is disconnected and
										// the fetched diary is shown as it is.
										if (entries == null || entries.size() == 0) {
											Utils.disconnectGoogleFit(getActivity());
											Crondroid.dismiss(dialog);
											updateUI(fetchDay, diary);
											return;
										}
										final ArrayList<DiaryEntry> GFEntries = entries;
										new Thread(new Runnable() {
											@Override
											public void run() {
												try {
													ArrayList<DiaryEntry> diaryEntries = diary.getEntries();
													// The loop runs backwards so removing an entry does
													// not shift any entry that has not been checked yet.
													for (int x = diaryEntries.size() - 1; x >= 0; x--) {
														DiaryEntry entry = diaryEntries.get(x);
														if (entry instanceof Biometric) {
															String str = ((Biometric) entry).getSource();
															if (str != null && str.compareTo("Google Fit") == 0) {
																diary.deleteEntry(entry);
															}
														} else if (entry instanceof Exercise) {
															String str = ((Exercise) entry).getSource();
															if (str != null && str.compareTo("Google Fit") == 0) {
																diary.deleteEntry(entry);
															}
														}
													}

													if (GFEntries != null && GFEntries.size() > 0) {
														JSONObject json = FenrovoQuery.addOrReplaceDiaryEntries(GFEntries);
														if (json != null) {
															JSONArray exerciseUpdates = json.optJSONArray("exercisesUpdated");
															JSONArray biometricsUpdates = json.optJSONArray("biometricsUpdated");

															// give each new entry the next id returned for its type
															if (exerciseUpdates != null) {
																// Each returned id goes, in order, to the first
																// imported entry of that type whose id is still 0,
																// and the break gives each id to a single entry. Two
																// new exercises with returned ids [501, 502] get 501
																// and 502 in list order.
																for (int x = 0; x < exerciseUpdates.length(); x++) {
																	for (DiaryEntry entry : GFEntries) {
																		if (entry.getId() == 0 && entry instanceof Exercise) {
																			entry.setId(exerciseUpdates.getLong(x));
																			break;
																		}
																	}
																}
															}
															if (biometricsUpdates != null) {
																for (int x = 0; x < biometricsUpdates.length(); x++) {
																	for (DiaryEntry entry : GFEntries) {
																		if (entry.getId() == 0 && entry instanceof Biometric) {
																			entry.setId(biometricsUpdates.getLong(x));
																			break;
																		}
																	}
																}
															}

															// Every imported entry is added, whether or not it
															// received an id.
															for (DiaryEntry entry : GFEntries) {
																diary.addEntry(entry);
															}
														}
													}
													// Disconnects on both success and failure paths.
													Utils.disconnectGoogleFit(getActivity());
													Crondroid.dismiss(dialog);
													updateUI(fetchDay, diary);
												}
												catch (Exception e)
												{
													Utils.disconnectGoogleFit(getActivity());
													Crondroid.dismiss(dialog);
													Crondroid.handleError(getHomeActivity(), "", e);
												}
											}
										}).start();
									}
								}, diaryEntries).execute();
							}
						});
					}
					else {
						Crondroid.dismiss(dialog);
						updateUI(fetchDay, diary);
					}
				}
				catch (Exception e)
				{
					Crondroid.dismiss(dialog);
					Crondroid.handleError(getHomeActivity(), "", e);
				}
			}
		});
		t.start();
	}

	/**
	 * Can be called from any thread. It copies the summary, completion flag, entry lists and day
	 * metadata into the existing Diary object rather than replacing it, because the adapter holds
	 * that object. With a null diary, only the screen is refreshed.
	 */
	private void updateUI(final Day fetchDay, final Diary diary) {
		if(getHomeActivity() != null) {
			getHomeActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (getHomeActivity() == null)
						return;
					if (adapter != null) {
						// Reapplies the layout for the current flag, so a flag changed by the
						// dialog callback takes effect here.
						setMultiselect(multiselect);
					}
					if (diary != null && getHomeActivity().getDiary() != null) {
						getHomeActivity().getDiary().setSummary(diary.getSummary());
						getHomeActivity().getDiary().setCompleted(diary.getCompleted());
						getHomeActivity().getDiary().setDiaryEntries(diary.getDiaryEntries());
						getHomeActivity().getDiary().getEntries().clear();
						getHomeActivity().getDiary().getEntries().addAll(diary.getEntries());
						getHomeActivity().getDiary().getDiaryEntries().clear();
						getHomeActivity().getDiary().getDiaryEntries().addAll(diary.getDiaryEntries());
						getHomeActivity().getDiary().setCompleted(diary.getCompleted());
						getHomeActivity().getDiary().setDayInfoMeta(diary.getDayInfoMeta());
					}
					setRefreshActionButtonState(false);
					setActionButtonState();
					refreshEntries();
				}
			});
		}
	}

	private void showNutritionSummary()
	{
		Target[] targets = Target.getTargets();
		// Does nothing when no targets exist or while a load is in progress.
		if(targets == null || targets.length <= 0 || loading)
			return;

		getHomeActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Crondroid.dismiss(dialog);
				dialog = ProgressDialog.show(getHomeActivity(), "",
						"Loading...", true);
			}
		});

		Thread t = new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					// The summary is fetched on a new thread and stored on the Diary before the
					// intent is built.
					Summary summary = FenrovoQuery.getSummary(getHomeActivity().getCurrentDay());
					if (summary != null)
					{
						Diary d = getHomeActivity().getDiary();
						d.setSummary(summary);
						FenrovoQuery.getNutrients();
						final Intent myIntent = new Intent(getHomeActivity(), SummaryActivity.class);
						myIntent.putExtra("day", getHomeActivity().getCurrentDay());
						myIntent.putExtra("servings", getServings());
						myIntent.putExtra("summary", summary);
						// Sends the truncated percent from the last updateSummary.
						myIntent.putExtra("target", targetPercent);

						getHomeActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Crondroid.dismiss(dialog);
								adapter.notifyDataSetChanged();
								// The screen starts only if the fragment is still attached when
								// the fetch completes.
								if(isAdded())
									startActivityForResult(myIntent, Crondroid.VIEW_NUTRITION_SUMMARY);
							}
						});
					}

				}
				catch (Exception e)
				{
					Crondroid.dismiss(dialog);
					Crondroid.handleError(getHomeActivity(), "", e);			
				}	
			}
		});
		t.start();
	}

	@Override
	public void onDestroy()
	{
		try {
			// Dismissing here keeps the dialog from outliving the fragment's window. Any exception
			// is only logged.
			if(dialog !=null && dialog.isShowing())
				dialog.dismiss();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	/**
	 * The host activity must be a MainActivity, or this cast fails.
	 */
	@Override
	protected MainActivity getHomeActivity() {
		return (MainActivity)super.getHomeActivity();
	}

	public void notifyAdapter() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * The flag is stored before the null check, so it is kept even when no Diary exists yet. The
	 * calendar bar and the multiselect bar swap visibility, and the list container is anchored
	 * below whichever is shown. A BELOW rule replaces the previous one.
	 */
	public void setMultiselect(boolean multiselect) {
		this.multiselect = multiselect;
		final Diary d = getHomeActivity().getDiary();
		if (d == null)
			return;

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) adView.getLayoutParams();
		if (this.multiselect) {
			multiSelectDiaryLayout.setVisibility(LinearLayout.VISIBLE);
			lrtCalendar.setVisibility(LinearLayout.GONE);
			params.addRule(RelativeLayout.BELOW, R.id.multiSelectDiaryLayout);
		} else {
			lrtCalendar.setVisibility(LinearLayout.VISIBLE);
			multiSelectDiaryLayout.setVisibility(LinearLayout.GONE);
			params.addRule(RelativeLayout.BELOW, R.id.lrtCalendar);
		}
		adapter.setMultiSelect(this.multiselect);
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
	 * Returns the live list that the dialogs share, not a copy.
	 */
	public List<DiaryEntry> getCopyBuffer() {
		return copyBuffer;
	}
}
