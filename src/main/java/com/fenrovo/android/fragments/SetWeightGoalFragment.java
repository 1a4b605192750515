/*
 * Lets the user pick lose, maintain or gain as a weight goal and keeps the choice as one of the
 * strings "-1.0", "0" or "1.0". A tap on an option layout paints that option green and the other
 * two orange through setGreen and setOrange, then records the string. The string survives
 * recreation under the bundle key "goal", and initValues repaints the matching option from it. The
 * next button passes the current string to the host activity, which must be
 * CreateAccountActivityV2.
 */
package com.fenrovo.android.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenrovo.android.R;
import com.fenrovo.android.activities.CreateAccountActivityV2;

public class SetWeightGoalFragment extends BaseFragment implements View.OnClickListener {

    private ImageView loseImage, maintainImage, gainImage;
    private LinearLayout loseLayout, maintainLayout, gainLayout;
    private TextView loseText, maintainText, gainText, nextText;
    /**
     * Defaults to "0", which initValues shows as maintain.
     */
    private String weightGoal = "0";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Falls back to "0" when the bundle has no "goal" entry.
            weightGoal = savedInstanceState.getString("goal","0");
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("goal",weightGoal);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Clears the container before inflating so views already in it are removed.
        if (container != null) {
            container.removeAllViews();
        }

        View rootView = inflater.inflate(R.layout.fragment_signup_weight_goal, container, false);
        initValues(rootView);
        return rootView;
    }

    private void initValues(View rootView) {
        nextText = rootView.findViewById(R.id.nextText);
        loseLayout = rootView.findViewById(R.id.loseLayout);
        loseLayout.setOnClickListener(this);
        maintainLayout = rootView.findViewById(R.id.maintainLayout);
        maintainLayout.setOnClickListener(this);
        gainLayout = rootView.findViewById(R.id.gainLayout);
        gainLayout.setOnClickListener(this);

        loseText = rootView.findViewById(R.id.loseText);
        maintainText = rootView.findViewById(R.id.maintainText);
        gainText = rootView.findViewById(R.id.gainText);

        loseImage = rootView.findViewById(R.id.loseIcon);
        maintainImage = rootView.findViewById(R.id.maintainIcon);
        gainImage = rootView.findViewById(R.id.gainIcon);

        nextText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((CreateAccountActivityV2) getActivity()).goToSetEmailAndPasswordTransaction(weightGoal);
            }
        });

        // Repaints the saved choice after recreation. Any other string matches no case and leaves
        // the icons and texts as the layout defines them.
        switch (weightGoal) {
            case "0":
                setGreen("maintain");
                break;
            case "1.0":
                setGreen("gain");
                break;
            case "-1.0":
                setGreen("lose");
                break;
        }

    }

    @Override
    public void onClick(View view) {
        // The fragment is the listener for all three option layouts; each case repaints first and
        // then records the matching goal string.
        switch (view.getId()) {
            case R.id.gainLayout:
                setGreen("gain");
                weightGoal = "1.0";
                break;
            case R.id.loseLayout:
                setGreen("lose");
                weightGoal = "-1.0";
                break;
            case R.id.maintainLayout:
                setGreen("maintain");
                weightGoal = "0";
                break;
        }
    }

    // set a weight goal to green, the others to orange
    private void setGreen(String which) {
        // Each case calls setOrange for the two other names, so one option is green after a call;
        // an unknown name changes nothing.
        switch (which) {
            case "lose":
                loseImage.setImageResource(R.drawable.menu_btn_lose_green);
                loseText.setTextColor(ActivityCompat.getColor(getContext(),R.color.signup_green));
                setOrange("maintain");
                setOrange("gain");
                break;
            case "maintain":
                maintainImage.setImageResource(R.drawable.menu_btn_maintain_green);
                maintainText.setTextColor(ActivityCompat.getColor(getContext(),R.color.signup_green));
                setOrange("lose");
                setOrange("gain");
                break;
            case "gain":
                gainImage.setImageResource(R.drawable.menu_btn_gain_green);
                gainText.setTextColor(ActivityCompat.getColor(getContext(),R.color.signup_green));
                setOrange("maintain");
                setOrange("lose");
                break;
        }
    }

    // set weight goal to orange
    private void setOrange(String which) {
        // Names other than these three fall through and change nothing.
        switch (which) {
            case "lose":
                loseImage.setImageResource(R.drawable.menu_btn_lose_orange);
                loseText.setTextColor(ActivityCompat.getColor(getContext(),R.color.signup_orange_text));
                break;
            case "maintain":
                maintainImage.setImageResource(R.drawable.menu_btn_maintain_orange);
                maintainText.setTextColor(ActivityCompat.getColor(getContext(),R.color.signup_orange_text));
                break;
            case "gain":
                gainImage.setImageResource(R.drawable.menu_btn_gain_orange);
                gainText.setTextColor(ActivityCompat.getColor(getContext(),R.color.signup_orange_text));
                break;
        }
    }

    /**
     * Returns the string form, for example "-1.0" after lose is tapped.
     */
    public String getWeightGoal() {
        return weightGoal;
    }

}
