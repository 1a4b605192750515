/*
 * Shows a license page in a WebView and lets the user accept or cancel it. Both buttons stay
 * disabled until the page finishes loading. Accepting runs AgreementTask, which records the
 * acceptance as a user preference in the background, then continues through LoginActivity on
 * success or re-enables the agree button on failure.
 */
package com.fenrovo.android.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.fenrovo.android.Crondroid;
import com.fenrovo.android.R;
import com.fenrovo.android.utils.FenrovoQuery;

public class LicenseAgreementActivity extends Activity {
	
	private Button agreeBtn;
	private Button cancelBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Crondroid.setScreenOrientation(this);
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws.
		this.requestWindowFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.activity_license);
		
		WebView webview = (WebView)findViewById(R.id.webView);
		agreeBtn = (Button)findViewById(R.id.agreeBtn);
		cancelBtn = (Button)findViewById(R.id.btnCancel);
		
		webview.setWebChromeClient(new WebChromeClient() {
	          @Override
	          public void onProgressChanged(WebView view, int progress) {
	            // The window progress bar runs from 0 to 10000 while WebView reports 0 to 100, so
	            // 45 becomes 4500.
	            LicenseAgreementActivity.this.setProgress(progress * 100);
	          }
      });
		webview.setWebViewClient(new WebViewClient() {
      	@Override
      	public void onPageStarted (WebView view, String url, Bitmap favicon) {
      	}
          @Override
          public void onPageFinished(WebView view, String url) {
        	  // Enabling the buttons only here keeps the user from agreeing before the terms have
        	  // loaded.
        	  cancelBtn.setEnabled(true);
        	  agreeBtn.setEnabled(true);
          }
      });
		
		agreeBtn.setEnabled(false);
		agreeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabled to block repeat submissions while the task runs; only a failed result
				// turns it back on.
				agreeBtn.setEnabled(false);
				AgreementTask task = new AgreementTask();
				task.execute();
			}
		});
		cancelBtn.setEnabled(false);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LicenseAgreementActivity.this.finish();
			}
		});
		
		webview.loadUrl("http://app-terms.example/license.html");
	}
	
	class AgreementTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean ret = true;
			try {
				// Stores on the server that the license was accepted
				FenrovoQuery.setPref(FenrovoQuery.USER_PREF_LICENSE_KEY, "true");
			} catch (Exception e) {
				Crondroid.handleError(LicenseAgreementActivity.this, "", e);
				// A false result leaves the user on this screen to try again.
				ret = false;
			}
			return ret;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// This runs on the UI thread, so it can touch the button and start the next screen.
			if (result) {
				LoginActivity.showDiaryOrWizard(LicenseAgreementActivity.this);
			} else {
				agreeBtn.setEnabled(true);
			}
		}
	}
}
