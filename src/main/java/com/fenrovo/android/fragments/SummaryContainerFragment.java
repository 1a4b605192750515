/*
 * Hosts a single SummaryFragment inside container_framelayout and routes activity results to
 * whatever child sits there. On the first onActivityCreated it reuses a child the fragment manager
 * restored. If there is none, it builds a new SummaryFragment from this fragment's own arguments.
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

public class SummaryContainerFragment extends BaseContainerFragment {
    public SummaryFragment summaryFragment;
    private boolean mIsViewInited;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_container, null);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.d("SummaryContainerFragment onActivityCreated");
        // The flag limits setup to the first onActivityCreated for this instance, so later calls
        // do not add another child.
        if (!mIsViewInited) {
            mIsViewInited = true;
            BaseFragment restoredChild = getCurrentChildFragment();
            // After recreation the manager may already hold the child. Adopting it keeps
            // summaryFragment pointing at the visible instance instead of stacking a duplicate. A
            // child of any other type leaves summaryFragment null.
            if (restoredChild instanceof SummaryFragment) {
                summaryFragment = (SummaryFragment) restoredChild;
            } else if (restoredChild == null) {
                initView(getArguments());
            }
        }
    }

    public BaseFragment getCurrentChildFragment() {
        return (BaseFragment) getChildFragmentManager().findFragmentById(R.id.container_framelayout);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The child receives the result before super handles it.
        BaseFragment childs = (BaseFragment) getChildFragmentManager().findFragmentById(R.id.container_framelayout);
        if (childs != null) {
            childs.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void initView(Bundle bundle) {
        summaryFragment = new SummaryFragment();
        // The container's arguments pass straight through to the child.
        summaryFragment.setArguments(bundle);
        replaceFragment(summaryFragment, false);
    }
}
