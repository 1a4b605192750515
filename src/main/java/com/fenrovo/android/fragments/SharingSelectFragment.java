/*
 * Shows the three sharing choices, study, pro and friend, and passes a tap on each one to the
 * matching transaction method of the host SharingActivity, which must be that activity or the
 * casts throw.
 */
package com.fenrovo.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.fenrovo.android.R;
import com.fenrovo.android.activities.SharingActivity;

public class SharingSelectFragment extends BaseFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Views already in the container are removed first, and the inflated root is not attached
        // here, so the framework attaches it.
        if (container != null) {
            container.removeAllViews();
        }
        View rootView = inflater.inflate(
                R.layout.fragment_sharing_select, container, false);

        initValues(rootView);

        return rootView;
    }

    private void initValues(View rootView) {

        // The three ids must exist in fragment_sharing_select, or the setOnClickListener calls
        // below throw NullPointerException.
        LinearLayout studyLayout = (LinearLayout) rootView.findViewById(R.id.sharing_select_study_layout);
        LinearLayout proLayout = (LinearLayout) rootView.findViewById(R.id.sharing_select_pro_layout);
        LinearLayout friendLayout = (LinearLayout) rootView.findViewById(R.id.sharing_select_friend_layout);

        // Each listener only forwards the tap; the activity method performs the fragment change.
        studyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((SharingActivity) getHomeActivity()).studyFragmentTransaction();
            }
        });

        proLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((SharingActivity) getHomeActivity()).proSelectTransaction();
            }
        });

        friendLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((SharingActivity) getHomeActivity()).friendFragmentTransaction();
            }
        });

    }
}
