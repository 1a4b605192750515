/*
 * Holds one day's food log as two lists: diaryEntries, the raw entries, and entries, the list
 * shown to the user, which setEntries rebuilds from the raw list. When the "gold" and "DG_ON"
 * preferences are both on, setEntries puts DiaryGroup headers into entries, sorts each entry under
 * the group packed into its order value, and totals one chosen nutrient per group. Otherwise
 * entries is a plain copy of the raw list. Edits by index go through entries and are mirrored into
 * diaryEntries by object lookup, and addEntry and setEntry keep entries sorted by order. The
 * Parcel constructor must read fields in the same sequence that writeToParcel writes them.
 */
package com.fenrovo.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenrovo.android.activities.MainActivity;
import com.fenrovo.android.utils.FenrovoQuery;
import com.fenrovo.android.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

/**
 * This class is used to store a food log for a particular day. It also
 * contains methods to manipulate the food log.
 */
public class Diary implements Parcelable {

	public static final Parcelable.Creator<Diary> CREATOR = new Parcelable.Creator<Diary>() {
		public Diary createFromParcel(Parcel source) {
			return new Diary(source);
		}

		public Diary[] newArray(int size) {
			return new Diary[size];
		}
	};
	public final static String[] GROUP_DEFAULTS = { "Uncategorized", "Breakfast", "Lunch", "Dinner",
			"Snacks", "Misc", "Misc2", "Misc3" };

	private Summary summary = new Summary();
	/**
	 * Every entry for the day, in the order added; setEntries and writeToParcel both work from
	 * this list.
	 */
	private volatile ArrayList<DiaryEntry> diaryEntries = new ArrayList<DiaryEntry>();
	private boolean completed = false;
	private String dayInfo = null;
	/**
	 * Index into diaryGroups; setEntries sets it to -1 when the header of that group is turned
	 * off.
	 */
	private int activeGroupId = 0;
	/**
	 * Index into entries, not diaryEntries, so with headers shown it counts header rows too; -1
	 * means nothing is selected.
	 */
	private int selectedDiaryEntryIndex = -1;
	private ArrayList<DiaryEntry> entries = new ArrayList<DiaryEntry>();
	/**
	 * One header per default group name, eight in all, with array index equal to group number, so
	 * setEntries can use a group number directly as an index.
	 */
	private DiaryGroup[] diaryGroups = new DiaryGroup[DiaryGroup.GROUP_DEFAULTS.length];

	/**
	 * Fills every group slot up front, so that setEntries never adds a null header to entries.
	 */
	public Diary() {
		for (int i = 0; i < diaryGroups.length; i++) {
			diaryGroups[i] = new DiaryGroup(i);
		}
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them. The groups must be built before
	 * setEntries runs, because setEntries may add diaryGroups[s] to entries.
	 */
	protected Diary(Parcel in) {
		this.summary = in.<Summary>readParcelable(Summary.class.getClassLoader());
		this.completed = in.readByte() != 0;
		this.activeGroupId = in.readInt();
		this.selectedDiaryEntryIndex = in.readInt();
		int length = in.readInt();
		this.diaryEntries = new ArrayList<DiaryEntry>();
		for (int i = 0; i < length; i++) {
			this.diaryEntries.add( in.<DiaryEntry>readParcelable( DiaryEntry.class.getClassLoader() ) );
		}
		for (int i = 0; i < diaryGroups.length; i++) {
			this.diaryGroups[i] = new DiaryGroup(i);
		}
		setEntries(diaryEntries);
	}

	public Summary getSummary() {
		return summary;
	}

	public boolean getCompleted() {
		return completed;
	}

	public void setCompleted(boolean v) {
		this.completed = v;
	}

	public void setSummary(Summary summary) {
		this.summary = summary;
	}

	public DiaryGroup[] getDiaryGroups() {
		return diaryGroups;
	}

	public ArrayList<DiaryEntry> getDiaryEntries() {
		return diaryEntries;
	}

	/**
	 * Set the diary entries and remove the current ones (Serving, Exercise, etc)
	 * 
	 * @param _entries
	 */
	public void setDiaryEntries(ArrayList<DiaryEntry> _entries) {
		// Copies first because the caller may pass diaryEntries itself; without the copy, clear()
		// would empty the argument and nothing would be added back.
		ArrayList<DiaryEntry> copy = new ArrayList<DiaryEntry>(_entries);
		diaryEntries.clear();
		diaryEntries.addAll(copy);
		setEntries(diaryEntries);
	}

	public void setActiveGroupId(int activeGroupId) {
		this.activeGroupId = activeGroupId;
	}

	public int getActiveGroupId() {
		return this.activeGroupId;
	}

	public void setSelectedDiaryEntryIndex(int index) {
		selectedDiaryEntryIndex = index;
	}

	public int getSelectedDiaryEntryIndex() {
		return selectedDiaryEntryIndex;
	}

	public ArrayList<DiaryEntry> getEntries() {
		return entries;
	}

	/**
	 * Replaces the selected row by finding the same object in diaryEntries with indexOf and
	 * swapping both lists. It returns false when nothing valid is selected or the old entry is
	 * missing from diaryEntries.
	 */
	public boolean setEntry(DiaryEntry e) {
		if (selectedDiaryEntryIndex == -1
				|| selectedDiaryEntryIndex >= entries.size()
				|| selectedDiaryEntryIndex < 0) { return false; }
		DiaryEntry old = entries.get(selectedDiaryEntryIndex);
		int i = diaryEntries.indexOf(old);
		if (i == -1) { return false; }
		diaryEntries.set(i, e);
		entries.set(selectedDiaryEntryIndex, e);
		// Re-sorts only when the replacement has a different order value, so that a change of
		// group or sequence moves the row to its new place.
		if (old.getOrder() != e.getOrder()) {
			sortEntries();
		}
		return true;
	}
	
	/**
	 * Removes the row at that index in entries, then the same object from diaryEntries, and
	 * returns it; an index out of range returns null and changes nothing.
	 */
	public DiaryEntry deleteEntry( int selectedEntryIndex ) {
		if (selectedEntryIndex < 0 || selectedEntryIndex >= entries.size()) { return null; }
		DiaryEntry old = entries.get(selectedEntryIndex);
		entries.remove(selectedEntryIndex);
		diaryEntries.remove(old);
		return old;
	}
	
	public void deleteEntry( DiaryEntry old ) {
		if (old == null) { return; }
		entries.remove(old);
		diaryEntries.remove(old);
	}

	/**
	 * Adds to both lists, then re-sorts entries so the new entry lands among its group by order
	 * value.
	 */
	public boolean addEntry(DiaryEntry e) {
		if (e == null) { return false; }
		diaryEntries.add(e);
		synchronized (entries) {
			entries.add(e);
		}
		sortEntries();
		return true;
	}

	/**
	 * Sorts by order ascending; on a tie a DiaryGroup header goes first. For example, header 1 has
	 * order 1<<16 = 65536, and a serving in group 1 with sequence 0 also has order 65536, so the
	 * header sorts above it.
	 */
	private void sortEntries() {
		Collections.sort(entries, new Comparator<DiaryEntry>() {
			public int compare(DiaryEntry lhs, DiaryEntry rhs) {
				if (lhs.getOrder() == rhs.getOrder()) {
					boolean lhsHeader = lhs instanceof DiaryGroup;
					boolean rhsHeader = rhs instanceof DiaryGroup;
					return lhsHeader == rhsHeader ? 0 : (lhsHeader ? -1 : 1);
				}
				return lhs.getOrder() > rhs.getOrder() ? 1 : -1;
			}
		});
	}

	/**
	 * Walks entries with an Iterator so that matching servings can be removed during traversal
	 * without a ConcurrentModificationException; entries that are not servings are skipped.
	 */
	public void deleteEntriesWithFood( int fid ) {
		if (entries == null) { return; }
		Iterator<DiaryEntry> iter = entries.iterator();
		while(iter.hasNext()) {
			DiaryEntry e = iter.next();
			if (! (e instanceof Serving)) { continue; }
			Serving s = (Serving)e;
			if (s.getFoodId() == fid) {
				iter.remove();
			}
		}
	}
	
	/**
	 * Rebuilds entries from _entries. In grouped mode it visits groups 0 to 7 in turn, adds the
	 * header when that group is turned on, adds that group's entries after it, and stores the
	 * group's nutrient total on the header.
	 */
	public void setEntries(ArrayList<DiaryEntry> _entries) {
		int activeGroupId = getActiveGroupId();
		synchronized (entries) {
			entries.clear();
			boolean personalSupport = FenrovoQuery.getBooleanPref("gold", false);
			if (personalSupport && FenrovoQuery.getBooleanPref("DG_ON", false)) {
				for (int s = 0; s < diaryGroups.length; s++) {
					double totalNutrientAmount = 0.0;
					// Preference "DN" picks the nutrient id to total, 208 by default; it is looked
					// up again for each group.
					NutrientInfo diaryNutrient = NutrientInfo.get(FenrovoQuery.getIntPref("DN", 208));
					// Preference group numbers start at 1 while array slots start at 0, so slot 0
					// is checked as group 1.
					int showGroup = s + 1;
					if (FenrovoQuery.isDiaryGroupOn(showGroup)) {
						entries.add(diaryGroups[s]);
					} else if (s == activeGroupId) {
						activeGroupId = -1;
					}
					for (int e = 0; e < _entries.size(); e++) {
						DiaryEntry entry = _entries.get(e);
						int groupNumber = DiaryGroup.getGroup(entry);
						// handle uncategorized items
						if ((groupNumber == s) || ((groupNumber == -1) && (s == 0))) {
							entries.add(entry);
							if (entry instanceof Serving) {
								// Falls back to id 208 when NutrientInfo.get finds nothing.
								// Entries that are not servings count only their calories, and
								// only when the chosen nutrient is 208.
								totalNutrientAmount += ((Serving) entry).getNutrientAmount(diaryNutrient == null ? 208
										: diaryNutrient.getId());
							} else if (entry.hasCalories() && diaryNutrient != null
									&& diaryNutrient.getId() == 208) {
								totalNutrientAmount += entry.getCalories();
							}
						}
					}
					diaryGroups[s].setNutrientAmount(totalNutrientAmount);
				}
			} else {
				// Grouped display is off, so entries keeps the raw order with no headers and no
				// totals.
				entries.addAll(_entries);
			}
		}
		// Writes back the local copy, which is -1 if the active group's header was turned off
		// above.
		setActiveGroupId(activeGroupId);
	}

	public String getDayInfoMeta() {
		return dayInfo;
	}

	public void setDayInfoMeta(String dayInfo) {
		this.dayInfo = dayInfo;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Order here is summary, completed as one byte, activeGroupId, selectedDiaryEntryIndex,
		// entry count, then each entry; the Parcel constructor depends on it.
		dest.writeParcelable(this.summary, flags);
		dest.writeByte(completed ? (byte) 1 : (byte) 0);
		dest.writeInt(this.activeGroupId);
		dest.writeInt(this.selectedDiaryEntryIndex);
		dest.writeInt(diaryEntries.size());
		for (DiaryEntry entry : diaryEntries) {
			dest.writeParcelable(entry, flags);
		}
		// Rebuilds entries from diaryEntries after writing, so headers and group totals follow the
		// current preferences.
		setEntries(diaryEntries);
	}

	@Deprecated
	private void updateSummary(Day day) {
		if (getSummary() == null) { return; }
		ArrayList<DiaryEntry> entries = getEntries();
		double burned_kcal = 0.0;
		double total_calories = 0.0;
		double protein_kcal = 0.0;
		double carbs_kcal = 0.0;
		double fat_kcal = 0.0;
		double alcohol_kcal = 0.0;
		double total_protein = 0.0;
		double total_carbs = 0.0;
		double total_fat = 0.0;
		double total_alcohol = 0.0;
		double total_exercise_minutes = 0.0;
		double bmr_kcal = 0.0;
		double total_exercise_kcal = 0.0;

		for (DiaryEntry entry : entries) {
			if (entry instanceof DiaryGroup) {
				continue;
			} else {
				double kcal = entry.getCalories();
				// A serving with positive calories counts as consumed; any other entry, including
				// exercise and servings at zero or below, is added to burned.
				if (kcal > 0.0 && entry instanceof Serving) {
					total_calories += kcal;
				} else {
					burned_kcal += kcal;
				}
				if (entry instanceof Exercise) {
					Exercise exercise = (Exercise) entry;
					total_exercise_minutes += exercise.getAmount();
					total_exercise_kcal += exercise.getCalories();
				}
				if (entry instanceof Serving) {
					Serving serving = (Serving) entry;
					protein_kcal += serving.getNutrientAmount(-203);
					total_protein += serving.getNutrientAmount(203);
					carbs_kcal += serving.getNutrientAmount(-205);
					// Preference "targets.macros.netcarbs" chooses which nutrient id feeds the
					// carb gram total.
					if (FenrovoQuery.getBooleanPref("targets.macros.netcarbs", false)) {
						total_carbs += serving.getNutrientAmount(-1205);
					} else {
						total_carbs += serving.getNutrientAmount(205);
					}
					fat_kcal += serving.getNutrientAmount(-204);
					total_fat += serving.getNutrientAmount(204);
					alcohol_kcal += serving.getNutrientAmount(-221);
					total_alcohol += serving.getNutrientAmount(221);
				}
			}
		}
		double activity_kcal = Utils.getActivityEstimate(day, entries, getSummary().getBurned().getBmr_kcal(),
				total_exercise_minutes);
		burned_kcal = burned_kcal - activity_kcal - bmr_kcal;

		getSummary().setTotal_percent(MainActivity.computeOverallTargetPercent(Utils.getServings(this)));
		getSummary().getBurned().setTotal(burned_kcal);
		// Surplus is consumed minus burned and deficit is the reverse; consumed 2000 and burned
		// 2300 give a surplus of -300 and a deficit of 300.
		getSummary().getBurned().setSurplus_kcal(total_calories - burned_kcal);
		getSummary().getConsumed().setDeficit_kcal(burned_kcal - total_calories);
		getSummary().getBurned().setExercise_kcal(total_exercise_kcal);
		getSummary().getBurned().setActivity_kcal(activity_kcal);
		getSummary().getConsumed().setTotal(total_calories);
		getSummary().getConsumed().setProtein_kcal(protein_kcal);
		getSummary().getConsumed().setFat_kcal(fat_kcal);
		getSummary().getConsumed().setAlcohol_kcal(alcohol_kcal);
		getSummary().getConsumed().setCarbs_kcal(carbs_kcal);
		getSummary().getConsumed().setCarbs_g(total_carbs);
		getSummary().getConsumed().setAlcohol_g(total_alcohol);
		getSummary().getConsumed().setFat_g(total_fat);
		getSummary().getConsumed().setProtein_g(total_protein);
	}

}
