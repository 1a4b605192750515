package com.fenrovo.android.fragments;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

/**
 * Base of the app's fragments. Subclasses narrow getHomeActivity to their host's type.
 */
public class BaseFragment extends Fragment {

    protected FragmentActivity getHomeActivity() {
        return getActivity();
    }

    /**
     * Pops this fragment's own back stack when it holds more than the entry that added the screen.
     * Inside a container fragment the container pops instead. False means nothing was popped.
     */
    public boolean popFragment() {
        if (getParentFragment() instanceof BaseContainerFragment) {
            return ((BaseContainerFragment) getParentFragment()).popFragment();
        }
        FragmentManager fm = getFragmentManager();
        if (fm != null && fm.getBackStackEntryCount() > 1) {
            fm.popBackStackImmediate();
            return true;
        }
        return false;
    }
}
