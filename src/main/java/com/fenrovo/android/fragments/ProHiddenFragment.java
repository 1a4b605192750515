/*
 * Builds a notice that the user's professional hides nutrition data. It shows the professional's
 * logo and name from FenrovoQuery when they are present, and generic wording otherwise.
 */
package com.fenrovo.android.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrovo.android.R;
import com.fenrovo.android.utils.FenrovoQuery;

/**
 * Shown instead of the trends when the user's professional has hidden nutrition information.
 */
public class ProHiddenFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_pro_hidden, container, false);

        ImageView logo = (ImageView) rootView.findViewById(R.id.pro_hidden_logo);
        Bitmap proLogo = FenrovoQuery.getProLogo();
        // Without a logo the image view is removed from the layout rather than left blank.
        if (proLogo != null) {
            logo.setImageBitmap(proLogo);
        } else {
            logo.setVisibility(View.GONE);
        }

        // The professional's name is named when it is known.
        String proName = FenrovoQuery.getProName();
        TextView message = (TextView) rootView.findViewById(R.id.pro_hidden_message);
        // With no known name this reads "Your professional has hidden nutrition information for
        // your account."
        message.setText((proName != null ? proName : "Your professional") + " has hidden nutrition information for your account.");
        return rootView;
    }
}
