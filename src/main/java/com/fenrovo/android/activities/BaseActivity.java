package com.fenrovo.android.activities;

import android.support.v7.app.AppCompatActivity;

/**
 * Common base of the start screens; SplashActivity extends it.
 */
public class BaseActivity extends AppCompatActivity {
}
