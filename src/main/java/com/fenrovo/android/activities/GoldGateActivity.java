/*
 * Shows the Gold gate screen by placing a GoldGateFragment in the goldContainer view as soon as
 * the activity is created.
 */
package com.fenrovo.android.activities;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.fenrovo.android.R;
import com.fenrovo.android.fragments.GoldGateFragment;

public class GoldGateActivity extends AppCompatActivity {
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gold_gate);
        showGoldGate();
    }

    /**
     * replace swaps out any fragment already in the container, and executePendingTransactions runs
     * the commit at once, so the fragment is attached before this method returns.
     */
    public void showGoldGate() {
        Fragment frag = new GoldGateFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.goldContainer,frag);
        transaction.commitAllowingStateLoss();
        getSupportFragmentManager().executePendingTransactions();
    }
}
