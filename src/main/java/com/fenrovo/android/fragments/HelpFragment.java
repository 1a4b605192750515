package com.fenrovo.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenrovo.android.R;
import com.fenrovo.android.utils.FenrovoQuery;

/**
 * Help page opened from the Profile tab and from the add menu. A user with a professional is
 * pointed to that professional.
 */
public class HelpFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_help, container, false);

        TextView proText = (TextView) rootView.findViewById(R.id.help_pro_text);
        String proName = FenrovoQuery.getProName();
        if (proName != null) {
            proText.setText("For questions about your plan, contact " + proName + ".");
        } else {
            proText.setVisibility(View.GONE);
        }
        return rootView;
    }
}
