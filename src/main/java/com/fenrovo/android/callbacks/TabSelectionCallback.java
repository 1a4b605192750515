package com.fenrovo.android.callbacks;

/**
 * Told which bottom-navigation tab the user picked.
 */
public interface TabSelectionCallback {
    void onDiarySelected();

    void onMyFoodsSelected();

    void onTrendsSelected();

    void onProfileSelected();
}
