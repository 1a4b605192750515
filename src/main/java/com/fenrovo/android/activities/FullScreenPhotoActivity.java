/*
 * Shows the photo from the "url" extra full screen. A background thread downloads the bitmap, then
 * posts to the UI thread to hide the spinner and set the image. On failure the spinner is hidden,
 * the image stays empty, and the error goes to Crondroid.handleError. A tap on the photo finishes
 * the activity.
 */
package com.fenrovo.android.activities;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.fenrovo.android.Crondroid;
import com.fenrovo.android.R;
import com.fenrovo.android.utils.Utils;

/**
 * Shows the photo at the "url" extra full screen. A tap closes it.
 */
public class FullScreenPhotoActivity extends AppCompatActivity {

    /**
     * Set in onCreate before the thread starts, so the posted runnables can use them.
     */
    private ImageView photo;
    private ProgressBar progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_screen_photo);

        photo = (ImageView) findViewById(R.id.full_screen_photo);
        progress = (ProgressBar) findViewById(R.id.full_screen_photo_progress);
        photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        final String url = getIntent().getStringExtra("url");
        // The download runs off the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only the view updates are posted; the download itself blocks this worker
                    // thread.
                    final Bitmap bitmap = Utils.getBitmapFromURL(url);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress.setVisibility(View.GONE);
                            photo.setImageBitmap(bitmap);
                        }
                    });
                } catch (Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress.setVisibility(View.GONE);
                        }
                    });
                    Crondroid.handleError(FullScreenPhotoActivity.this, "", e);
                }
            }
        }).start();
    }
}
