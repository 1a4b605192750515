package com.fenrovo.android.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.fenrovo.android.Crondroid;
import com.fenrovo.android.FenrovoApplication;
import com.fenrovo.android.R;

/**
 * Fitness devices linked to the account. The app links Google Fit only (from the Profile tab), so
 * this shows its state.
 */
public class DeviceActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Crondroid.setScreenOrientation(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device);

        TextView googleFit = (TextView) findViewById(R.id.device_googlefit_status);
        googleFit.setText(FenrovoApplication.get().getUser_2().isConnectedToGoogleFit()
                ? "Google Fit: connected" : "Google Fit: not connected");

        findViewById(R.id.device_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
