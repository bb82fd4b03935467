/*
 * Shows a full-screen ZXing camera scanner and passes the first decoded barcode text to the
 * GlobalViewModel owned by MainActivity, then leaves the screen. On resume, the shared value is
 * cleared before the camera starts, and the camera starts only if permission is already granted.
 * The camera runs only between onResume and onPause.
 */
package com.drarorio.android.lbd;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.lifecycle.ViewModelProvider;

import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class ScanActivity extends AppCompatActivity implements ZXingScannerView.ResultHandler {
    private ZXingScannerView mScannerView;
    /**
     * Scoped to MainActivity instead of this activity, so the scanned value outlives this screen.
     * MainActivity's instance must exist when this activity is constructed.
     */
    private GlobalViewModel globalViewModel = new ViewModelProvider(MainActivity.getMainActivityInstance()).get(GlobalViewModel.class);
    public static final int PERMISSION_REQUEST_CAMERA = 1;


    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        mScannerView = new ZXingScannerView(this);
        setContentView(mScannerView);
    }

    @Override
    public void onResume() {
        super.onResume();

        globalViewModel.setScannerParameter("");
        int permissionCheck = MainActivity.getMainActivityInstance().checkSelfPermission(android.Manifest.permission.CAMERA);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            Log.v("CAMERA","Permission is revoked");
            // The request is made on MainActivity, so the framework delivers the permission result
            // there, not here.
            ActivityCompat.requestPermissions(MainActivity.getMainActivityInstance(), new String[]{android.Manifest.permission.CAMERA}, PERMISSION_REQUEST_CAMERA);
        }

    }
    public void startCamera(){

        mScannerView.setResultHandler(this); // Register ourselves as a handler for scan results.
        mScannerView.startCamera();          // Start camera on resume
    }

    @Override
    public void onPause() {
        super.onPause();
        mScannerView.stopCamera();           // Stop camera on pause
    }

    @Override
    public void handleResult(Result rawResult) {
        // Hand the scanned text to the shared view model and leave the scanner
        globalViewModel.setScannerParameter(rawResult.getText());
        // Leaving after one result ends scanning, and onPause then stops the camera.
        onBackPressed();
    }
}
