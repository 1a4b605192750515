/*
 * A two-row nutrient-target panel for a host fragment that fills itself from a diary and opens a
 * nutrition summary screen when either row is tapped. updateHighlights stores the diary and day
 * and redraws both rows. A tap shows a loading dialog, fetches the day's summary on a background
 * thread and posts back to the UI thread to start the summary activity or report an error. The
 * dialog field is only touched inside posted runnables, so it stays on the UI thread.
 */
package com.fenrovo.android.widget;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.fenrovo.android.Crondroid;
import com.fenrovo.android.R;
import com.fenrovo.android.activities.MainActivity;
import com.fenrovo.android.activities.SummaryActivity;
import com.fenrovo.android.model.Day;
import com.fenrovo.android.model.Diary;
import com.fenrovo.android.model.Summary;
import com.fenrovo.android.model.Target;
import com.fenrovo.android.utils.FenrovoQuery;
import com.fenrovo.android.utils.Utils;

public class HighlightedTargetSummaryDisplay extends LinearLayout {

	private LinearLayout lrtTargets1;
	private LinearLayout lrtTargets2;
	private ProgressDialog dialog;
	private Fragment containerFragment;
	
	private Day currentDay;
	private Diary diary;
	
	public HighlightedTargetSummaryDisplay(Fragment container) {
		super(container.getContext());
		this.containerFragment = container;
		init();
	}

    /**
     * Both fields are replaced even when d is null; only the redraw is skipped, so a later tap
     * still uses the new day.
     */
    public void updateHighlights(Diary d, Day day){
    	diary = d;
    	currentDay = day;
    	if(diary != null){
			setNutrientTargets(MainActivity.getNutrientAmounts(Utils.getServings(diary)));
			invalidate();
		}
    }
    
    private void init() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.highlighted_nutrients_summary_display, this, true);
		
		lrtTargets1 = (LinearLayout)v.findViewById(R.id.lrtTargets1);
		lrtTargets2 = (LinearLayout)v.findViewById(R.id.lrtTargets2);
		
		// Both rows share one handler, so tapping either opens the same summary.
		lrtTargets1.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				showNutritionSummary();
			}
		});
		
		lrtTargets2.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View view) {
						showNutritionSummary();
					}
				});
	}

	private void setNutrientTargets(SparseArray<Double> amounts) {
    	// The overall percent is cut toward zero by the int cast, so 87.9 shows as 87.
    	Utils.setNurientTargetsDisplay(containerFragment.getContext(), lrtTargets1, lrtTargets2, amounts,
				(int)(MainActivity.computeOverallTargetPercent(amounts)), NutrientTargetChart.SIZE.SMALL, true);
    }
	
	private void showNutritionSummary() {
		Target[] targets = Target.getTargets();
		
		// With no targets defined, a tap does nothing and no dialog appears.
		if(targets != null && targets.length > 0) {

			post(new Runnable() {
			      public void run() {
			    	  // Any earlier dialog is dismissed first so repeated taps do not stack
			    	  // dialogs.
			    	  Crondroid.dismiss(dialog);
			    	  dialog = ProgressDialog.show(getContext(), "", "Loading...", true);

			      }});	
			
			// Summary and nutrients are loaded off the UI thread
			Thread t = new Thread(new Runnable(){
			  	
			    public void run(){
			    	try{
						final Summary summary = FenrovoQuery.getSummary(currentDay);
						
						if(summary != null){
							Diary diary = HighlightedTargetSummaryDisplay.this.diary;
							diary.setSummary(summary);
							FenrovoQuery.getNutrients();
							
							final Intent myIntent = new Intent(getContext(), SummaryActivity.class);
							myIntent.putExtra("day", currentDay);
							myIntent.putExtra("servings", Utils.getServings(diary));
							myIntent.putExtra("summary", summary);
							myIntent.putExtra("target", (int)(MainActivity.computeOverallTargetPercent(Utils.getServings(diary))));
							
							// Starting the activity must happen on the UI thread, hence the post
							// back from the worker thread.
							post(new Runnable() {
							      public void run() {
							    	  Crondroid.dismiss(dialog);
							    	  // The host may have finished while the query ran; this cast
							    	  // assumes the view's context is an Activity.
							    	  if(getContext() != null && !((Activity) getContext()).isDestroyed())
							    		  ((Activity)getContext()).startActivityForResult(myIntent, Crondroid.VIEW_NUTRITION_SUMMARY);
							    
							      	}
							    });				
						}	
					}catch(final Exception e){
						// Any failure in the query or intent building closes the dialog and is
						// reported on the UI thread.
						post(new Runnable() {
						      public void run() {
						    	  Crondroid.dismiss(dialog);
						    	  Crondroid.handleError((Activity) getContext(), "", e);
						      }
						    });
					}
			    }
			});
		
			t.start();
		}
	}
	
}
