/*
 * Runs a camera barcode scanner for slip codes. The first decoded text starting with "slip:"
 * yields a slip id, then a confirmation dialog appears whose OK button returns the id to the
 * caller as the "slip_id" extra. Camera permission goes through RuntimePermissionUtil, with a
 * rationale text and a grant button that either ask again or open the system app-details page,
 * after which setup is retried. mIsCameraRunning records whether the preview was started; onPause
 * saves it so that onResume restarts the preview only if it was running. A cancel button finishes
 * without a result, and the flash button toggles the torch, with listener callbacks keeping its
 * icon and flag in step.
 */
package com.lorletor.waiter.ui.activity;

import android.Manifest;
import android.app.Activity;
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

public class ScanSlipActivity extends BaseActivity implements
        DecoratedBarcodeView.TorchListener,
        BarcodeCallback,
        RuntimePermissionUtil.Callback {
    private final static String TAG = "ScanSlipActivity";

    private ImageView mFlashBtn;
    /**
     * Bound to the view with id saveBtn. It finishes the activity without setting a result and is
     * made visible only once the camera is set up.
     */
    private View mCancelBtn;

    private DecoratedBarcodeView mBarcodeScannerView;
    private BeepManager mBeepManager;

    private RuntimePermissionUtil mRuntimePermissionUtil;
    private TextView mPermissionsRationaleView;
    private TextView mGrantPermissionBtn;

    /**
     * Mirrors the torch state and is set only by onTorchOn and onTorchOff, not by the button tap
     * itself.
     */
    private boolean mIsFlashActivated;

    /**
     * True while the preview is open. The second flag remembers it across onPause for onResume.
     */
    private boolean mIsCameraRunning;
    private boolean mIsCameraPausedOnPause;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_slip);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mFlashBtn = findViewById(R.id.flashBtn);
        mCancelBtn = findViewById(R.id.saveBtn);
        mBarcodeScannerView = findViewById(R.id.barcodeScanner);
        mPermissionsRationaleView = findViewById(R.id.rationaleTitle);
        mGrantPermissionBtn = findViewById(R.id.grantPermissionBtn);

        mCancelBtn.setOnClickListener(view -> {
            finish();
        });

        mGrantPermissionBtn.setOnClickListener(view -> {
            // In the rationale case the system dialog can still appear, so the request is repeated
            // directly. Otherwise the dialog leads the user to the app settings page.
            if (mRuntimePermissionUtil.isFromRationale(Manifest.permission.CAMERA)) {
                mRuntimePermissionUtil.forceRequestPermission(Manifest.permission.CAMERA);
            } else {
                openPermissionSettings();
            }
        });

        mBeepManager = new BeepManager(this);

        mFlashBtn.setOnClickListener(this::switchFlashlight);

        mRuntimePermissionUtil = new RuntimePermissionUtil(this, this);

        // Starts the preview or begins the permission request, whose answer arrives through the
        // Callback methods below.
        initCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The running flag must be copied before releaseCamera clears it. In the reverse order the
        // saved value would always be false and onResume would never restart the preview.
        mIsCameraPausedOnPause = mIsCameraRunning;
        releaseCamera();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The saved flag is used once. A preview that was not running before the pause, for
        // example while the permission is missing or after a scan was taken, is not restarted.
        if (mIsCameraPausedOnPause) {
            mIsCameraPausedOnPause = false;
            resumeCamera();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseCamera();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The scanner view gets each key event first; the default activity handling runs only when
        // the view does not consume it.
        return mBarcodeScannerView == null ?
                super.onKeyDown(keyCode, event) :
                mBarcodeScannerView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogManager.print(TAG, "onActivityResult");
        // After the app-details page the permission may have changed either way: initCamera starts
        // the preview if granted, or asks again if not.
        if (requestCode == RequestCodes.SETTINGS_ACTIVITY) {
            hidePermissionRationale();
            initCamera();
        }
    }

    private void initCamera() {
        if (mRuntimePermissionUtil.hasPermission(Manifest.permission.CAMERA)) {
            // decodeSingle delivers at most one result to barcodeResult, so each start of the
            // preview arms it again.
            mBarcodeScannerView.decodeSingle(this);
            mBarcodeScannerView.setTorchListener(this);
            mBarcodeScannerView.resume();
            // Marks the preview as running, so a later onPause can save that for onResume.
            mIsCameraRunning = true;

            // Devices without a camera flash get no flash button.
            if (!hasFlash()) {
                mFlashBtn.setVisibility(View.GONE);
            } else {
                mFlashBtn.setVisibility(View.VISIBLE);
            }

            mBarcodeScannerView.setVisibility(View.VISIBLE);
            mCancelBtn.setVisibility(View.VISIBLE);
        } else {
            mRuntimePermissionUtil.requestPermission(Manifest.permission.CAMERA);
        }
    }

    private void releaseCamera() {
        // Cleared first, even when the view is null, so the flag never reports a running preview
        // after a release.
        mIsCameraRunning = false;
        if (mBarcodeScannerView != null) {
            mBarcodeScannerView.pause();
        }
    }

    private void resumeCamera() {
        if (mBarcodeScannerView != null) {
            mBarcodeScannerView.resume();
            mBarcodeScannerView.decodeSingle(this);
            // Restores the running state, so a further pause and resume cycle restarts the preview
            // again.
            mIsCameraRunning = true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        LogManager.print(TAG, "onRequestPermissionsResult");
        mRuntimePermissionUtil.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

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
        AlertDialog.Builder builder = new AlertDialog.Builder(ScanSlipActivity.this, R.style.DialogNoTitle);
        builder.setMessage(getString(R.string.need_access_to_camera_alert));
        builder.setPositiveButton(R.string.settings,
                (dialog, which) -> {
                    Intent intent = new Intent();
                    intent.setAction(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package",
                            getPackageName(), null);
                    intent.setData(uri);
                    startActivityForResult(intent, RequestCodes.SETTINGS_ACTIVITY);
                }
        );
        builder.setNegativeButton(R.string.close, null);
        // The dialog cannot be dismissed by back or an outside tap; Close only dismisses it,
        // leaving the rationale visible.
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * The confirmation cannot be dismissed by back or an outside tap. Only OK sets RESULT_OK with
     * the slip id and finishes, and the preview stays paused until then.
     */
    private void showSuccessAlert(String slipId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ScanSlipActivity.this, R.style.DialogNoTitle);
        builder.setMessage(getString(R.string.course_is_scanned));
        builder.setPositiveButton(R.string.ok,
                (dialog, which) -> {
                    Intent intent = new Intent();
                    intent.putExtra("slip_id", slipId);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
        );
        builder.setCancelable(false);
        builder.show();
    }

    @Override
    public void barcodeResult(BarcodeResult result) {
        LogManager.print(TAG, "barcodeResult");
        // Only a result carrying text ends the scan; a null result or null text is ignored.
        if (result != null && result.getText() != null) {
            mBeepManager.playBeepSoundAndVibrate();
            LogManager.print(TAG, "result ==> " + result.getText());

            // The preview is paused and mIsCameraRunning cleared before the dialog, so no second
            // scan is delivered while it is open.
            releaseCamera();
            String slipId = null;
            // The text must start with the five characters "slip:", which substring(5) removes:
            // "slip:A17" gives "A17", and "slip:" alone gives an empty string. Any other text
            // leaves slipId null, yet the dialog is still shown and the caller receives RESULT_OK
            // with a null extra.
            if (!TextUtils.isEmpty(result.getText()) && result.getText().startsWith("slip:")) {
                slipId = result.getText().substring(5);
            }
            showSuccessAlert(slipId);
        }
    }

    @Override
    public void possibleResultPoints(List<ResultPoint> resultPoints) {

    }

    private boolean hasFlash() {
        return getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    public void switchFlashlight(View view) {
        // Chooses by the current flag; the flag and icon change only when the listener reports the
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
