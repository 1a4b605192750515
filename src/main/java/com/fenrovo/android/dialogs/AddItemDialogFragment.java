/*
 * A full-screen, transparent, title-less menu for adding diary entries. Each button either starts
 * an activity for a result through the host activity or swaps a fragment into the tab container,
 * and then closes the menu. The tab id given to newInstance is stored in the arguments and read
 * back in onCreateDialog. getTagForFragment turns that id into the name used for the back-stack
 * entry and the fragment tag. When nutrient information is hidden, the suggest button becomes a
 * help button; this flag is checked both when the view is built and when the button is clicked.
 */
package com.fenrovo.android.dialogs;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenrovo.android.FenrovoApplication;
import com.fenrovo.android.R;
import com.fenrovo.android.activities.ActivitiesActivity;
import com.fenrovo.android.activities.AddBiometricActivity;
import com.fenrovo.android.activities.AddNoteActivity;
import com.fenrovo.android.activities.ServingsActivity;
import com.fenrovo.android.fragments.GoldGateFragment;
import com.fenrovo.android.fragments.HelpFragment;
import com.fenrovo.android.fragments.SuggestFoodsFragment;
import com.fenrovo.android.utils.FenrovoQuery;
import com.fenrovo.android.utils.Utils;
import com.fenrovo.android.Crondroid;

public class AddItemDialogFragment extends DialogFragment implements
		View.OnClickListener {

	/**
	 * Menu item id of the bottom tab that was active when the menu opened; it is filled from the
	 * arguments in onCreateDialog and read only by getTagForFragment.
	 */
	private int diaryTabSelected;

	/**
	 * The id is kept under "tab_selected" in the arguments bundle, so it survives when the
	 * fragment is re-created; onCreateDialog reads it back from there.
	 */
	public static AddItemDialogFragment newInstance(int selectedMenuItem) {

		AddItemDialogFragment frag = new AddItemDialogFragment();
		Bundle args = new Bundle();
		args.putInt("tab_selected", selectedMenuItem);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Adds the fragment in its own transaction, committed with commitAllowingStateLoss, so showing
	 * the menu after the host has saved its state does not throw; super.show is not called.
	 */
	@Override
	public void show(FragmentManager manager, String tag) {
		FragmentTransaction ft = manager.beginTransaction();
		ft.add(this, tag);
		ft.commitAllowingStateLoss();
	}

	@Override
	public void onStart() {
		super.onStart();

		// The window is stretched to fill the screen in onStart, once the dialog from
		// onCreateDialog exists.
		getDialog().getWindow().setLayout(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);

	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// requestFeature must run before the window's content is set, which is why it happens
		// while the dialog is being created.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().getAttributes().windowAnimations = R.style.AddItemDialogAnimation;
		diaryTabSelected = getArguments().getInt("tab_selected");
		return dialog;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		super.onViewCreated(view, savedInstanceState);
		// The transparent window background leaves only the inflated layout visible; a tap on
		// addItemBackground closes the menu through onClick.
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		this.setStyle(STYLE_NO_FRAME, android.R.style.Theme);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.add_item_layout, container, false);
		ImageView suggestImage = (ImageView) v.findViewById(R.id.menu_suggest);

		// When nutrient information is hidden, the suggest button becomes a help button
		if (FenrovoQuery.isNutrientInformationHidden()) {
			suggestImage.setImageResource(R.drawable.menu_help);
			((TextView) v.findViewById(R.id.menu_suggest_text)).setText("GET HELP");
		}

		// Every button shares this fragment as its listener, and onClick tells them apart by view
		// id.
		v.findViewById(R.id.menu_done).setOnClickListener(this);
		suggestImage.setOnClickListener(this);
		v.findViewById(R.id.menu_add_food).setOnClickListener(this);
		v.findViewById(R.id.menu_add_exercise).setOnClickListener(this);
		v.findViewById(R.id.menu_add_note).setOnClickListener(this);
		v.findViewById(R.id.menu_add_biometric).setOnClickListener(this);
		v.findViewById(R.id.menu_scan_food).setOnClickListener(this);
		v.findViewById(R.id.addItemBackground).setOnClickListener(this);

		return v;
	}

	@Override
	public void onClick(View view) {

		// The close actions use dismissAllowingStateLoss. Every other branch runs its action first
		// and only then calls dismiss(), so getActivity() and getFragmentManager() are still
		// available while the action runs.
		switch (view.getId()) {

			case R.id.menu_done:
			case R.id.addItemBackground:
				dismissAllowingStateLoss();
				break;

			case R.id.menu_suggest:

				// The flag is checked again at click time, matching the icon swap in onCreateView:
				// hidden nutrient information means the help screen instead of suggestions.
				if (!FenrovoQuery.isNutrientInformationHidden()) {
					getSuggest(getTagForFragment());
				} else {
					getHelp(getTagForFragment());
				}
				dismiss();

				break;

			case R.id.menu_add_food:
				addServing();
				dismiss();
				break;

			case R.id.menu_add_exercise:
				addExercise();
				dismiss();
				break;

			case R.id.menu_add_note:
				addNote();
				dismiss();
				break;

			case R.id.menu_add_biometric:
				addBiometric();
				dismiss();
				break;

			case R.id.menu_scan_food:
				scanFood();
				dismiss();
				break;
		}
	}

	private void scanFood() {

		Utils.onClickBarcode(getActivity());
	}

	/**
	 * Users without gold status get GoldGateFragment instead of suggestions. Either fragment
	 * replaces the content of realtabcontent, and the back-stack entry is named after the current
	 * tab, so Back returns to that tab.
	 */
	private void getSuggest(String currentTabTag) {

		Fragment fragment;
		if (FenrovoQuery.isGold()) {
			Bundle bundle = new Bundle();
			bundle.putParcelable("day", FenrovoApplication.getCurDay());
			bundle.putString("currentTabTag", currentTabTag);

			fragment = new SuggestFoodsFragment();
			fragment.setArguments(bundle);

		} else {
			fragment = new GoldGateFragment();
		}
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.addToBackStack(currentTabTag);
		transaction.replace(R.id.realtabcontent, fragment, currentTabTag);
		transaction.commit();
		// executePendingTransactions runs the replacement at once, before onClick goes on to
		// dismiss this menu.
		getFragmentManager().executePendingTransactions();
	}

	private void getHelp(String currentTabTag) {

		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.addToBackStack(currentTabTag);
		transaction.replace(R.id.realtabcontent, new HelpFragment(), currentTabTag);
		transaction.commit();
		getFragmentManager().executePendingTransactions();

	}

	private void addServing() {

		// startActivityForResult is called on the host activity, not on this fragment, so the
		// result arrives in the activity's onActivityResult with request code
		// Crondroid.ADD_SERVING.
		Intent myIntent = new Intent(getContext(), ServingsActivity.class);
		myIntent.putExtra("day", FenrovoApplication.getCurDay());
		myIntent.putExtra("order", Utils.getCurrentOrderForGroup(FenrovoApplication.getDiary()));
		getActivity().startActivityForResult(myIntent, Crondroid.ADD_SERVING);
	}

	private void addExercise() {

		// Works like addServing, and also passes the request code as the "FromWhere" extra so the
		// opened screen knows where it was started from.
		Intent myIntent = new Intent(getContext(), ActivitiesActivity.class);
		myIntent.putExtra("day", FenrovoApplication.getCurDay());
		myIntent.putExtra("order", Utils.getCurrentOrderForGroup(FenrovoApplication.getDiary()));
		myIntent.putExtra("FromWhere", Crondroid.ADD_EXERCISE);
		getActivity().startActivityForResult(myIntent, Crondroid.ADD_EXERCISE);
	}

	private void addNote() {
		Intent myIntent = new Intent(getContext(), AddNoteActivity.class);
		myIntent.putExtra("day", FenrovoApplication.getCurDay());
		myIntent.putExtra("order", Utils.getCurrentOrderForGroup(FenrovoApplication.getDiary()));
		myIntent.putExtra("FromWhere", Crondroid.ADD_NOTE);
		getActivity().startActivityForResult(myIntent, Crondroid.ADD_NOTE);
	}

	private void addBiometric() {
		Intent myIntent = new Intent(getContext(), AddBiometricActivity.class);
		myIntent.putExtra("day", FenrovoApplication.getCurDay());
		myIntent.putExtra("order", Utils.getCurrentOrderForGroup(FenrovoApplication.getDiary()));
		myIntent.putExtra("FromWhere", Crondroid.ADD_BIOMETRIC);
		getActivity().startActivityForResult(myIntent, Crondroid.ADD_BIOMETRIC);
	}

	// Maps the selected bottom menu item to the fragment tag used for the back stack
	private String getTagForFragment() {
		String s;
		// For example, if diaryTabSelected is R.id.menu_trends, the tag is "Trends". Any id not
		// listed here gives null, which getSuggest and getHelp then use as both the back-stack
		// name and the fragment tag.
		switch (diaryTabSelected) {
			case R.id.menu_diary:
				s = "Diary";
				break;

			case R.id.menu_myfoods:
				s = "My Foods";
				break;

			case R.id.menu_trends:
				s = "Trends";
				break;

			case R.id.menu_profile:
				s = "Profile";
				break;

			default:
				s = null;
		}
		return s;
	}
}
