/*
 * Sorts diary entries by ascending order value; for example, orders 3 and 1 compare as 1, so the
 * entry with order 1 comes first.
 */
package com.fenrovo.android.utils;

import com.fenrovo.android.model.DiaryEntry;

import java.util.Comparator;

public class DiaryEntryOrderComparator implements Comparator<DiaryEntry> {

	public DiaryEntryOrderComparator() {
	}

	@Override
	public int compare(DiaryEntry d1, DiaryEntry d2) {
		return (d1.getOrder() > d2.getOrder()) ? 1 : (d1.getOrder() < d2
				.getOrder()) ? -1 : 0;
	}

}
