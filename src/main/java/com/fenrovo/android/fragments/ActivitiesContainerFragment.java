/*
 * Hosts a single child fragment in its frame layout. It picks the first child once, from the
 * "FromWhere" argument, and passes activity results down to whichever child is in the container at
 * the time.
 */
package com.fenrovo.android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenrovo.android.R;
import com.fenrovo.android.utils.Logger;

public class ActivitiesContainerFragment extends BaseContainerFragment {
    private boolean mIsViewInited;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_container, null);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.d("ActivitiesContainerFragment onActivityCreated");
        // The flag lasts as long as this instance, so a repeated onActivityCreated does not
        // replace the child already shown.
        if (!mIsViewInited) {
            mIsViewInited = true;
            initView();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        //传下去
        BaseFragment childs = (BaseFragment) getChildFragmentManager().findFragmentById(R.id.container_framelayout);
        if (childs != null)
            childs.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void initView() {
        Bundle bundle = getArguments();
        if (bundle != null){
            int from_where = bundle.getInt("FromWhere");
            // Only 35 and 11 pick a child, which gets the whole bundle. Any other value, including
            // the 0 that getInt returns for a missing key, leaves the container empty, while
            // having no bundle opens search.
            if (from_where == 35) {
                AddExerciseFragment addExerciseFragment = new AddExerciseFragment();
                addExerciseFragment.setArguments(bundle);
                replaceFragment(addExerciseFragment, false);
            } else if (from_where == 11) {
                ActivitySearchFragment activitySearchFragment = new ActivitySearchFragment();
                activitySearchFragment.setArguments(bundle);
                replaceFragment(activitySearchFragment, false);
            }
        } else {
            replaceFragment(new ActivitySearchFragment(), false);
        }
    }
}
