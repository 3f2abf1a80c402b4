/*
 * Barcode scanning screen. onCreate styles the window, inflates the capture layout and hands its
 * CompoundBarcodeView to a zxing CaptureManager, which reads its options from the launching intent
 * and starts decoding. Every lifecycle callback forwards to the manager after the super call. Key
 * presses go to the barcode view first, and both the home menu item and the up arrow act as back.
 */
package com.bosch.rrc.app.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.bosch.tt.bosch.control.R;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.CompoundBarcodeView;

public class NefitCaptureActivity extends EasyActivity {

    private CompoundBarcodeView barcodeView;
    private CaptureManager captureManager;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        NefitActivity.applyTransparentStatusBar(this);
        this.setContentView(R.layout.capture);

        // Shows the up arrow; onSupportNavigateUp and the home item both turn it into
        // onBackPressed.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        barcodeView = (CompoundBarcodeView) findViewById(R.id.zxing_barcode_scanner);
        captureManager = new CaptureManager(this, barcodeView);
        captureManager.initializeFromIntent(getIntent(), savedInstanceState);
        // Scanning starts right after the manager is built. The manager then handles the result
        // and closing the screen.
        captureManager.decode();

        NefitActivity.applyActionBarStyle(this);

    }

    @Override protected void onDestroy() {
        super.onDestroy();
        captureManager.onDestroy();
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        captureManager.onSaveInstanceState(outState);
    }

    @Override protected void onResume() {
        super.onResume();
        captureManager.onResume();
    }

    @Override protected void onPause() {
        super.onPause();
        captureManager.onPause();
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The barcode view gets the first chance at each key. Only keys it does not consume fall
        // through to the default handling.
        return barcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home: {
                onBackPressed();
                return true;
            }
            default: {
                return super.onOptionsItemSelected(menuItem);
            }
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
