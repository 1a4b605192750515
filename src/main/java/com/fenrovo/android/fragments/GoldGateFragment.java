/*
 * Inflates the gate layout and wires its subscribe button to start GoldActivity from the host
 * activity; nothing here reads or changes subscription state.
 */
package com.fenrovo.android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenrovo.android.R;
import com.fenrovo.android.activities.GoldActivity;

/**
 * Shown in place of a Gold feature. It only offers the subscription screen and unlocks nothing.
 */
public class GoldGateFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        View rootView = inflater.inflate(R.layout.fragment_gold_gate, container, false);
        rootView.findViewById(R.id.gate_subscribe).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getHomeActivity(), GoldActivity.class));
            }
        });
        return rootView;
    }
}
