/*
 * Runs a camera barcode scanner that reads one code and returns it to the calling screen as the
 * "personal_code" extra. Camera access goes through RuntimePermissionUtil. Without the permission,
 * a rationale text and a grant button are shown, and the button either asks again or opens the
 * system app-details page, after which camera setup is retried. The scanner view is armed for a
 * single decode whenever the preview starts, paused in onPause and onDestroy, and restarted in
 * onResume when the permission is held. The flash button toggles the torch, and the torch listener
 * callbacks keep the button icon and the flag in step.
 */
package com.lorletor.waiter.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.BeepManager;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.lorletor.waiter.R;
import com.lorletor.waiter.constants.RequestCodes;
import com.lorletor.waiter.utils.LogManager;
import com.lorletor.waiter.utils.RuntimePermissionUtil;

import java.util.List;

public class ScanQrCodeActivity extends BaseActivity implements
        DecoratedBarcodeView.TorchListener,
        BarcodeCallback,
        RuntimePermissionUtil.Callback {
    private final static String TAG = "ScanQrCodeActivity";

    private ImageView mFlashBtn;
    private DecoratedBarcodeView mBarcodeScannerView;
    private BeepManager mBeepManager;

    private RuntimePermissionUtil mRuntimePermissionUtil;
    private TextView mPermissionsRationaleView;
    private TextView mGrantPermissionBtn;

    /**
     * Mirrors the torch state and is set only by onTorchOn and onTorchOff, so it changes once the
     * scanner view reports the switch, not when the button is tapped.
     */
    private boolean mIsFlashActivated;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_qr_code);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mFlashBtn = findViewById(R.id.flashBtn);
        mBarcodeScannerView = findViewById(R.id.barcodeScanner);
        mPermissionsRationaleView = findViewById(R.id.rationaleTitle);
        mGrantPermissionBtn = findViewById(R.id.grantPermissionBtn);
        mGrantPermissionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In the rationale case the system dialog can still appear, so the request is
                // repeated directly. Otherwise the user can only grant the permission from the app
                // settings page, reached through the dialog.
                if (mRuntimePermissionUtil.isFromRationale(Manifest.permission.CAMERA)) {
                    mRuntimePermissionUtil.forceRequestPermission(Manifest.permission.CAMERA);
                } else {
                    openPermissionSettings();
                }
            }
        });

        mBeepManager = new BeepManager(this);

        mFlashBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchFlashlight(view);
            }
        });

        // Must exist before initCamera below, which reads it. The click listeners above read it
        // only when tapped, by which time it is set.
        mRuntimePermissionUtil = new RuntimePermissionUtil(this, this);

        // On first start this either starts the preview or begins the permission request, whose
        // answer comes back through the Callback methods further down.
        initCamera();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without the camera permission the preview stays paused here; the permission callbacks
        // start it through initCamera instead.
        if (mRuntimePermissionUtil != null
                && mRuntimePermissionUtil.hasPermission(Manifest.permission.CAMERA)) {
            resumeCamera();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Frees the camera while the activity is not in the foreground; onResume starts it again.
        releaseCamera();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseCamera();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The scanner view gets each key event first, and the default activity handling runs only
        // when the view does not consume it.
        return mBarcodeScannerView == null ?
                super.onKeyDown(keyCode, event) :
                mBarcodeScannerView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogManager.print(TAG, "onActivityResult");
        // After the app-details page the permission may have changed either way: initCamera starts
        // the preview if it is now granted, or asks again if not.
        if (requestCode == RequestCodes.SETTINGS_ACTIVITY) {
            hidePermissionRationale();
            initCamera();
        }
    }

    private void initCamera() {
        if (mRuntimePermissionUtil.hasPermission(Manifest.permission.CAMERA)) {
            // decodeSingle delivers at most one result to barcodeResult, so each start of the
            // preview arms it again, as resumeCamera also does.
            mBarcodeScannerView.decodeSingle(this);
            mBarcodeScannerView.setTorchListener(this);
            mBarcodeScannerView.resume();

            // Devices without a camera flash get no flash button, since there is no torch to
            // switch.
            if (!hasFlash()) {
                mFlashBtn.setVisibility(View.GONE);
            } else {
                mFlashBtn.setVisibility(View.VISIBLE);
            }

            mBarcodeScannerView.setVisibility(View.VISIBLE);
        } else {
            mRuntimePermissionUtil.requestPermission(Manifest.permission.CAMERA);
        }
    }

    private void releaseCamera() {
        if (mBarcodeScannerView != null) {
            mBarcodeScannerView.pause();
        }
    }

    private void resumeCamera() {
        if (mBarcodeScannerView != null) {
            mBarcodeScannerView.resume();
            mBarcodeScannerView.decodeSingle(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        LogManager.print(TAG, "onRequestPermissionsResult");
        mRuntimePermissionUtil.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Denial, rationale and settings callbacks all end in the same visible rationale and grant
     * button. The button's click handler then chooses between asking again and showing the
     * settings dialog.
     */
    @Override
    public void runtimePermissionDenied(String permission) {
        LogManager.print(TAG, "runtimePermissionDenied -> " + permission);
        showPermissionRationale();
    }

    @Override
    public void runtimePermissionAllowed(String permission) {
        LogManager.print(TAG, "runtimePermissionAllowed -> " + permission);
        hidePermissionRationale();
        initCamera();
    }

    @Override
    public void showPermissionRationale(String permission) {
        LogManager.print(TAG, "showPermissionRationale -> " + permission);
        showPermissionRationale();
    }

    @Override
    public void showPermissionSettings(String permission) {
        LogManager.print(TAG, "showPermissionSettings -> " + permission);
        showPermissionRationale();
    }

    private void showPermissionRationale() {
        mGrantPermissionBtn.setVisibility(View.VISIBLE);
        mPermissionsRationaleView.setVisibility(View.VISIBLE);
    }

    private void hidePermissionRationale() {
        mGrantPermissionBtn.setVisibility(View.GONE);
        mPermissionsRationaleView.setVisibility(View.GONE);
    }

    private void openPermissionSettings() {
        // The dialog cannot be dismissed by back or an outside tap. Close only dismisses it,
        // leaving the rationale on screen.
        AlertDialog.Builder builder = new AlertDialog.Builder(ScanQrCodeActivity.this, R.style.DialogNoTitle);
        builder.setMessage(getString(R.string.need_access_to_camera_alert));
        builder.setPositiveButton(R.string.settings,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        intent.setAction(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package",
                                getPackageName(), null);
                        intent.setData(uri);
                        // The request code lets onActivityResult recognise the return from the
                        // settings page and retry camera setup.
                        startActivityForResult(intent, RequestCodes.SETTINGS_ACTIVITY);
                    }
                }
        );
        builder.setNegativeButton(R.string.close, null);
        builder.setCancelable(false);
        builder.show();
    }

    @Override
    public void barcodeResult(BarcodeResult result) {
        LogManager.print(TAG, "barcodeResult");
        // Only a result carrying text ends the scan; a null result or null text is ignored, and
        // the scanner keeps waiting.
        if (result != null && result.getText() != null) {
            mBeepManager.playBeepSoundAndVibrate();
            LogManager.print(TAG, "result ==> " + result.getText());

            // The preview is paused before the activity finishes, so the camera is not held during
            // the return to the caller.
            releaseCamera();
            String personalCode = null;
            // Only non-empty, all-digit text is accepted: "004512" is passed on unchanged, while
            // "A4512" or "12 34" leaves personalCode null. The activity still finishes with
            // RESULT_OK in both cases, so a rejected code reaches the caller as a null extra.
            if (!TextUtils.isEmpty(result.getText()) && TextUtils.isDigitsOnly(result.getText())) {
                personalCode = result.getText();
            }
            Intent intent = new Intent();
            intent.putExtra("personal_code", personalCode);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void possibleResultPoints(List<ResultPoint> resultPoints) {

    }

    private boolean hasFlash() {
        return getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    public void switchFlashlight(View view) {
        // Chooses by the current flag. The flag and icon change only when the listener reports the
        // new torch state.
        if (!mIsFlashActivated) {
            mBarcodeScannerView.setTorchOn();
        } else {
            mBarcodeScannerView.setTorchOff();
        }
    }

    @Override
    public void onTorchOn() {
        // While the torch is on, the button shows the flash-off icon, the action a tap will take.
        mFlashBtn.setImageResource(R.drawable.vector_ic_flash_off);
        mIsFlashActivated = true;
    }

    @Override
    public void onTorchOff() {
        mFlashBtn.setImageResource(R.drawable.vector_ic_flash_on);
        mIsFlashActivated = false;
    }
}
