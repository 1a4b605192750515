/*
 * Hosts a child fragment in container_framelayout and chooses the first child from its arguments.
 * onActivityCreated runs initView once per instance and only on a fresh start; initView picks the
 * child by the "FromWhere" flag. onActivityResult passes results on to whichever child is current.
 */
package com.fenrovo.android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenrovo.android.FenrovoApplication;
import com.fenrovo.android.R;
import com.fenrovo.android.utils.Logger;

public class ServingsContainerFragment extends BaseContainerFragment {

    private boolean mIsViewInited;

    public ServingsContainerFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_container, null);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.d("ServingsContainerFragment onActivityCreated");
        // mIsViewInited stops a second initView if this callback runs again for the same instance.
        // A non-null savedInstanceState is skipped because the child fragment manager restores the
        // earlier child itself.
        if (!mIsViewInited) {
            mIsViewInited = true;
            if (savedInstanceState == null) {
                initView();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result goes to the child first, then to the superclass; without a child, only the
        // superclass gets it.
        BaseFragment childFragment = (BaseFragment) getChildFragmentManager().findFragmentById(R.id.container_framelayout);
        if (childFragment != null) {
            childFragment.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public BaseFragment getCurrentChildFragment() {
        BaseFragment fragment = (BaseFragment) getChildFragmentManager().findFragmentById(R.id.container_framelayout);
        return fragment;
    }

    private void initView() {
        // The argument bundle is changed in place and handed to the child as its own arguments, so
        // the child sees every original key plus the one added here. Flags other than 34, 29 and
        // 22 add no child, and no arguments at all opens FoodSearchFragment.
        Bundle bundle = getArguments();
        if (bundle != null) {
            int flag = bundle.getInt("FromWhere");
            if (flag == 34 || flag == 29) {
                AddServingFragment addServingFragment = new AddServingFragment();
                // The application's diary is added for AddServingFragment.
                bundle.putParcelable("diary", FenrovoApplication.getDiary());
                addServingFragment.setArguments(bundle);
                replaceFragment(addServingFragment, false);
            } else if (flag == 22) {
                SummaryFragment summaryFragment = new SummaryFragment();
                bundle.putInt("summary_type", 1);
                summaryFragment.setArguments(bundle);
                replaceFragment(summaryFragment, false);
            }
        } else {
            replaceFragment(new FoodSearchFragment(), false);
        }
    }
}
