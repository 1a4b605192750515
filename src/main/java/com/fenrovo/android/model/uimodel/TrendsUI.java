/*
 * Holds a selected tab id and a page number, which start at R.id.rb_charts and 0. It can write
 * both into a Parcel and rebuild itself from one through CREATOR.
 */
package com.fenrovo.android.model.uimodel;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenrovo.android.R;

public class TrendsUI implements Parcelable {

    public int selectedTabId = R.id.rb_charts;
    public int curPageNum = 0 ;

    public TrendsUI(){
        this.selectedTabId = R.id.rb_charts;
        this.curPageNum = 0 ;
    }

    protected TrendsUI(Parcel in) {
        // Reads in the same order writeToParcel writes, so changing one order means changing the
        // other.
        selectedTabId = in.readInt();
        curPageNum = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(selectedTabId);
        dest.writeInt(curPageNum);
    }

    public static final Parcelable.Creator<TrendsUI> CREATOR = new Parcelable.Creator<TrendsUI>() {
        @Override
        public TrendsUI createFromParcel(Parcel in) {
            return new TrendsUI(in);
        }

        @Override
        public TrendsUI[] newArray(int size) {
            return new TrendsUI[size];
        }
    };
}
