package com.fenrovo.android.barcodescanner;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import com.fenrovo.android.R;

/**
 * Stand-in for the camera barcode scanner: no camera decoder is available, so the code is typed
 * into a field. "Use code" returns it as RESULT_OK with the barcode under EXTRA_BARCODE, as a scan
 * would; Back returns RESULT_CANCELED.
 */
public class ScannerActivity extends AppCompatActivity {

    /** Result extra holding the scanned code (String). */
    public static final String EXTRA_BARCODE = "barcode";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanner);

        final EditText codeText = (EditText) findViewById(R.id.scanner_code);
        findViewById(R.id.scanner_use_code).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent result = new Intent();
                result.putExtra(EXTRA_BARCODE, codeText.getText().toString().trim());
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }
}
