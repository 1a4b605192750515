/*
 * Hosts a single AddFoodFragment as a child under the tag ADDFOOD, adds it only on first creation,
 * and forwards activity results to whichever child is in the container frame.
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

/**
 * Container Fragment for AddFoodFragment
 */
public class NewFoodContainerFragment extends BaseContainerFragment {
    /**
     * Keeps the child from being added twice if onActivityCreated runs again on the same instance.
     */
    private boolean mIsViewInited;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //inflate the main fragment layout
        return inflater.inflate(R.layout.fragment_container, null);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.d("NewFoodContainerFragment onActivityCreated");
        if (!mIsViewInited) {
            mIsViewInited = true;
            // After a restore, the child fragment manager brings back the child itself, so adding
            // another here would duplicate it.
            if (savedInstanceState == null) {
                initView();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The child must be a BaseFragment or the cast throws, and results are passed down first
        // so the child also sees results delivered to this container.
        BaseFragment childs = (BaseFragment) getChildFragmentManager().findFragmentById(
                R.id.container_framelayout);
        if (null != childs) {
            childs.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void initView() {
        AddFoodFragment child = new AddFoodFragment();
        replaceFragment(child, false, "ADDFOOD");
    }

    public AddFoodFragment getAddFoodFragment() {
        // Returns null until initView's child has been added under this tag.
        return (AddFoodFragment) getChildFragmentManager().findFragmentByTag("ADDFOOD");
    }
}
