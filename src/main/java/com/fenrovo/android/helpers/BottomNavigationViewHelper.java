/*
 * Drives a left and a right bottom navigation bar as one tab bar of four items. The constructor
 * loads a tint list from a color resource, turns off shift mode on both bars and registers itself
 * as the selection listener of each. A tap reaches onNavigationItemSelected and then checkItem,
 * which restores the default tint on the tapped bar, paints the other bar in a fixed color so it
 * looks inactive, and tells the callback which tab was chosen. Calling checkItem with fireAction
 * true instead selects the item on its bar, and the listener then re-enters checkItem with
 * fireAction false.
 */
package com.fenrovo.android.helpers;

import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.design.internal.BottomNavigationItemView;
import android.support.design.internal.BottomNavigationMenuView;
import android.support.design.widget.BottomNavigationView;
import android.util.Log;
import android.view.MenuItem;

import com.fenrovo.android.R;
import com.fenrovo.android.callbacks.TabSelectionCallback;

import java.lang.reflect.Field;

public class BottomNavigationViewHelper implements BottomNavigationView.OnNavigationItemSelectedListener {
    private BottomNavigationView leftMenu;
    private BottomNavigationView rightMenu;

    private TabSelectionCallback callback;

    /**
     * Set before any other work in checkItem, so it holds the last requested id even when the work
     * is handed off to the bar's listener.
     */
    private int selectedMenuItem;

    /**
     * Stays null if parsing the color resource fails, and setMenuItemColorDefault then applies
     * that null.
     */
    private ColorStateList colorStateList;

    public BottomNavigationViewHelper(BottomNavigationView leftMenu, BottomNavigationView rightMenu, Resources resources, TabSelectionCallback callback) {
        this.leftMenu = leftMenu;

        this.rightMenu = rightMenu;

        // The parser is closed in finally whether or not parsing succeeds; a parse failure is only
        // printed.
        XmlResourceParser xmlParser = resources.getXml(R.color.nav_menu_item_tint);

        try {
            colorStateList = ColorStateList.createFromXml(resources, xmlParser);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            xmlParser.close();
        }

        disableShiftMode(leftMenu);

        disableShiftMode(rightMenu);

        leftMenu.setOnNavigationItemSelectedListener(this);

        rightMenu.setOnNavigationItemSelectedListener(this);

        this.callback = callback;
    }

    @SuppressLint("RestrictedApi")
    public static void disableShiftMode(BottomNavigationView view) {
        // Assumes the bar's first child is its menu view and clears the private mShiftingMode
        // field by reflection so the items don't shift; if the field is missing, the error is
        // logged and the items are left as they were.
        BottomNavigationMenuView menuView = (BottomNavigationMenuView) view.getChildAt(0);
        try {
            Field shiftingMode = menuView.getClass().getDeclaredField("mShiftingMode");
            shiftingMode.setAccessible(true);
            shiftingMode.setBoolean(menuView, false);
            shiftingMode.setAccessible(false);
            for (int i = 0; i < menuView.getChildCount(); i++) {
                BottomNavigationItemView item = (BottomNavigationItemView) menuView.getChildAt(i);
                //noinspection RestrictedApi
                item.setShiftingMode(false);
                // set once again checked value, so view will be updated

                //noinspection RestrictedApi
                item.setChecked(item.getItemData().isChecked());
            }
        } catch (NoSuchFieldException e) {
            Log.e("BNVHelper", "Unable to get shift mode field", e);
        } catch (IllegalAccessException e) {
            Log.e("BNVHelper", "Unable to change value of shift mode", e);
        }
    }

    /**
     * Each bar keeps its own checked item, so the tint, not the checked state, shows which bar
     * holds the active tab; an id outside the four cases only updates selectedMenuItem.
     */
    public void checkItem(int menuItem, boolean fireAction) {
        selectedMenuItem = menuItem;

        switch (menuItem) {
            case R.id.menu_diary:
                // With fireAction the bar selects the item and this call stops, and the listener
                // call that follows does the coloring and the callback.
                if (onManualFire(fireAction, leftMenu, menuItem)) break;

                setMenuItemColorDefault(leftMenu);

                // The inactive bar gets one flat color for both text and icons, so it ignores its
                // checked state.
                setMenuItemColor(rightMenu, Color.parseColor("#929292"));

                callback.onDiarySelected();

                break;
            case R.id.menu_myfoods:
                if (onManualFire(fireAction, leftMenu, menuItem)) break;

                setMenuItemColorDefault(leftMenu);

                setMenuItemColor(rightMenu, Color.parseColor("#929292"));

                callback.onMyFoodsSelected();

                break;
            case R.id.menu_profile:
                if (onManualFire(fireAction, rightMenu, menuItem)) break;

                setMenuItemColorDefault(rightMenu);

                setMenuItemColor(leftMenu, Color.parseColor("#929292"));

                callback.onProfileSelected();

                break;
            case R.id.menu_trends:
                if (onManualFire(fireAction, rightMenu, menuItem)) break;

                setMenuItemColorDefault(rightMenu);

                setMenuItemColor(leftMenu, Color.parseColor("#929292"));

                callback.onTrendsSelected();

                break;
        }
    }

    /**
     * Returns fireAction so callers can break right after asking the bar to select the item.
     */
    private boolean onManualFire(boolean fireAction, BottomNavigationView mNavigationView, int menuItem) {
        if (fireAction) {
            mNavigationView.setSelectedItemId(menuItem);
        }
        return fireAction;
    }

    public int getSelectedMenuItem() {
        return selectedMenuItem;
    }

    /**
     * Stores the id only and touches neither bar nor the callback.
     */
    public void setSelectedMenuItem(int menuItem) {
        selectedMenuItem = menuItem;
    }

    private void setMenuItemColor(BottomNavigationView mNavigationView, int color) {
        mNavigationView.setItemTextColor(ColorStateList.valueOf(color));

        mNavigationView.setItemIconTintList(ColorStateList.valueOf(color));
    }

    private void setMenuItemColorDefault(BottomNavigationView mNavigationView) {
        mNavigationView.setItemTextColor(colorStateList);

        mNavigationView.setItemIconTintList(colorStateList);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Returning true lets the bar show the tapped item as selected.
        checkItem(item.getItemId(), false);

        return true;
    }
}
