/*
 * Voids a quantity of a bill course, or a table's time when the "count" extra is missing or -1,
 * with a reason the waiter must enter. The save button checks the input and passes it to
 * ResignPresenter, which reports back through showSuccessView, showHandledError, showDataLoadError
 * or showError. Error dialogs return through onDialogCallback, which retries the data load or
 * finishes with "exit_view" telling the caller whether to leave the bill too. The presenter
 * follows the activity's resume, pause and destroy.
 */
package com.lorletor.waiter.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.lorletor.waiter.DialogCallback;
import com.lorletor.waiter.R;
import com.lorletor.waiter.constants.RequestCodes;
import com.lorletor.waiter.presenter.ResignPresenter;
import com.lorletor.waiter.ui.dialog.DataLoadErrorDialog;
import com.lorletor.waiter.ui.dialog.ErrorDialog;
import com.lorletor.waiter.ui_models.UIResignHolder;
import com.lorletor.waiter.view_interactor.ResignView;

/**
 * Voids part of a bill course, or a table's time (count -1), with a reason. Returns RESULT_OK
 * with "exit_view" true when the bill can no longer be shown.
 */
public class ResignActivity extends BaseActivity implements ResignView, DialogCallback {

    private ResignPresenter mPresenter;

    private EditText mCountInput;
    private EditText mReasonInput;
    private View mSaveBtn;
    private View mProgressView;

    /**
     * True when no count was passed, so the table path is taken.
     */
    private boolean mIsTable;
    /**
     * Largest count that may be voided: the passed count minus the locked part.
     */
    private float mMaxCount;

    private ErrorDialog mErrorDialog;
    private DataLoadErrorDialog mDataLoadErrorDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resign);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mPresenter = new ResignPresenter(getRepositoryFactory(), this);

        Intent intent = getIntent();
        float count = intent.getFloatExtra("count", -1F);
        // -1 is the default above, so a missing extra also counts as a table.
        mIsTable = count == -1F;
        // The part of the count that is locked can't be voided.
        mMaxCount = count - intent.getFloatExtra("resign_min_count", 0F);

        ((TextView) findViewById(R.id.title)).setText(intent.getStringExtra("title"));
        mCountInput = findViewById(R.id.countInput);
        mReasonInput = findViewById(R.id.reasonInput);
        mProgressView = findViewById(R.id.progressBar);
        mSaveBtn = findViewById(R.id.saveBtn);

        if (mIsTable) {
            mCountInput.setVisibility(View.GONE);
        } else {
            // Prefilled with the largest allowed count.
            mCountInput.setText(formatCount(mMaxCount));
        }

        mSaveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptToResign();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        mPresenter.resume();
        checkServiceState();
    }

    @Override
    public void onPause() {
        super.onPause();
        mPresenter.pause();
    }

    @Override
    protected void onDestroy() {
        mPresenter.destroy();
        if (mErrorDialog != null && mErrorDialog.isShowing()) mErrorDialog.dismiss();
        if (mDataLoadErrorDialog != null && mDataLoadErrorDialog.isShowing()) mDataLoadErrorDialog.dismiss();
        super.onDestroy();
    }

    private void attemptToResign() {
        // Old errors are cleared so that only the current problem shows.
        mCountInput.setError(null);
        mReasonInput.setError(null);

        String reason = mReasonInput.getText().toString().trim();
        // The reason is checked first, before any count, for both paths.
        if (TextUtils.isEmpty(reason)) {
            mReasonInput.setError(getText(R.string.enter_value));
            return;
        }

        String id = getIntent().getStringExtra("id");
        String accessUserId = getIntent().getStringExtra("access_user_id");

        if (mIsTable) {
            // A table has no count, so it goes straight to the presenter.
            mPresenter.resignBillTable(getTerminalId(), getWaiterId(), accessUserId, id, reason);
            return;
        }

        float count;
        try {
            // A comma is read as a decimal point; text that does not parse becomes 0 and fails the
            // range check.
            count = Float.parseFloat(mCountInput.getText().toString().trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            count = 0F;
        }
        // Allowed range is above 0 up to mMaxCount. Example: count 5 with 2 locked gives 3, so
        // "3,5" is rejected and the "@" in the message becomes "3".
        if (count <= 0F || count > mMaxCount) {
            mCountInput.setError(getString(R.string.resign_count_placeholder).replace("@", formatCount(mMaxCount)));
            return;
        }

        mPresenter.resignBillCourse(getTerminalId(), getWaiterId(), accessUserId, id, count, reason);
    }

    private static String formatCount(float count) {
        // Whole values drop the decimal part: 3.0 gives "3" and 2.5 gives "2.5".
        return count == (int) count ? String.valueOf((int) count) : String.valueOf(count);
    }

    private void exitView(boolean exitView) {
        Intent intent = new Intent();
        // true tells the caller to leave the bill as well; false returns to it.
        intent.putExtra("exit_view", exitView);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * After the message, "close" leaves the bill too and "back" returns to the bill to refresh it.
     */
    private void showMessage(int message, String afterKey) {
        if (mErrorDialog == null) {
            mErrorDialog = new ErrorDialog(this, this);
        }
        Bundle result = new Bundle();
        // A null key adds no flag, so closing the dialog only hides the progress view.
        if (afterKey != null) result.putBoolean(afterKey, true);
        mErrorDialog.setValues(message, result);
        mErrorDialog.show();
    }

    @Override
    public void showHandledError(int err) {
        if (err == UIResignHolder.NOT_OPENED_BILL) {
            showMessage(R.string.bill_is_not_open_alert, "close");
        } else if (err == UIResignHolder.RESIGN_WITH_LESS_COUNT) {
            showMessage(R.string.resign_less_count, null);
        } else if (err == UIResignHolder.NO_COURSE_LEFT) {
            showMessage(R.string.resign_no_course_left, "back");
        } else if (err == UIResignHolder.TABLE_IS_NOT_ACTIVE) {
            showMessage(R.string.resign_table_not_active, "back");
        }
    }

    @Override
    public void showSuccessView() {
        exitView(false);
    }

    @Override
    public void showDataLoadError() {
        if (mDataLoadErrorDialog == null) {
            mDataLoadErrorDialog = new DataLoadErrorDialog(this, this);
        }
        // The empty bundle is filled by the dialog; onDialogCallback reads "ok" from it.
        mDataLoadErrorDialog.setValues(getString(R.string.error_in_loading_data_after_query), new Bundle());
        mDataLoadErrorDialog.show();
    }

    @Override
    public void showError(int errorCode) {
        if (mErrorDialog == null) {
            mErrorDialog = new ErrorDialog(this, this);
        }
        mErrorDialog.setValues(errorCode);
        mErrorDialog.show();
    }

    @Override
    public void showLoading(boolean show) {
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        // The save button is off while loading, so a second request cannot start before the first
        // ends.
        mSaveBtn.setEnabled(!show);
    }

    @Override
    public void onDialogCallback(int action, Bundle result) {
        if (action == RequestCodes.ERROR_DIALOG) {
            showLoading(false);
            // "close" and "back" come from showMessage; other errors only leave the screen open.
            if (result.getBoolean("close")) {
                exitView(true);
            } else if (result.getBoolean("back")) {
                exitView(false);
            }
        } else if (action == RequestCodes.DATA_LOAD_ERROR_DIALOG) {
            if (result.getBoolean("ok")) {
                // "ok" retries the load; any other answer leaves the bill.
                mPresenter.loadData();
            } else {
                exitView(true);
            }
        }
    }
}
