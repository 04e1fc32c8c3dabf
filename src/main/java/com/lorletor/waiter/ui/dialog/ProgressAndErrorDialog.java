/*
 * Runs a non-cancelable status dialog in a fixed order. prepareDialog resets the view state and
 * stores the message, request code and bundle, then startLoading records the status and may fade
 * out the spinner. When that fade ends, the status picks a success or error frame on the
 * SendingProgressView. That view simulates progress once drawn, then shrinks and lifts itself
 * while the message and OK button fade in. OK reports the status to the callback and dismisses.
 */
package com.lorletor.waiter.ui.dialog;

import android.animation.Animator;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.lorletor.waiter.DialogCallback;
import com.lorletor.waiter.QueryStatus;
import com.lorletor.waiter.R;
import com.lorletor.waiter.utils.ErrorMessageUtils;
import com.lorletor.waiter.utils.Utils;
import com.lorletor.waiter.views.SendingProgressView;

public class ProgressAndErrorDialog extends AppCompatDialog {

    /**
     * Held by both request code and status from resetValues until the caller supplies real values.
     */
    public static final int NO_ACTION = -1;

    private DialogCallback mListener;

    private Context mContext;
    private View mRoot;
    private TextView mContent;
    private Button mOkBtn;
    private CircularProgressView mProgressBar;
    private SendingProgressView mProgressView;

    private int mRequestCode;
    private int mStatus;
    private Bundle mResult;

    public ProgressAndErrorDialog(Context context, DialogCallback callback) {
        super(context, R.style.DialogNoTitle);

        setContentView(R.layout.dialog_progress);

        // Back presses and outside touches are ignored, so the OK button is the only way to close
        // the dialog and notify the callback.
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        mListener = callback;
        mContext = context;

        mRoot = findViewById(R.id.root);

        mContent = (TextView) findViewById(R.id.message);
        mOkBtn = (Button) findViewById(R.id.okBtn);
        mProgressBar = (CircularProgressView) findViewById(R.id.progressBar);
        mProgressView = findViewById(R.id.progressView);

        // Adds mStatus under "result" to the caller's bundle, or to a new one, and sends it with
        // the request code; the dialog dismisses even when no callback is set.
        mOkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    if (mResult == null) {
                        mResult = new Bundle();
                    }
                    mResult.putInt("result", mStatus);
                    mListener.onDialogCallback(mRequestCode, mResult);
                }
                dismiss();
            }
        });
    }

    /**
     * Call after prepareDialog, because its reset would overwrite the status set here. Only
     * showProgressBar false starts the spinner fade and the frame sequence; true just hides the
     * message and button.
     */
    public void startLoading(boolean showProgressBar, int status) {
        mStatus = status;

        if (showProgressBar) {
            // hide ui elements to prepare for animation
            showContent(false);
        }

        // animate progress bar
        if (!showProgressBar) {
            animateProgressBar();
        }
    }

    /**
     * Resets first, so a reused dialog starts from an opaque spinner, an unscaled progress view
     * and NO_ACTION values.
     */
    public void prepareDialog(String message, int requestCode, Bundle result) {
        resetValues();

        mResult = result;
        mRequestCode = requestCode;

        mContent.setText(message);
    }

    private void prepareSuccessFrame() {
        mProgressView.setIsError(false);

        // The listener removes itself on its first call, so simulateProgress runs once, at the
        // first draw after layout.
        mProgressView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                mProgressView.getViewTreeObserver().removeOnPreDrawListener(this);
                mProgressView.simulateProgress();
                return true;
            }
        });

        mProgressView.setOnLoadingFinishedListener(new SendingProgressView.OnLoadingFinishedListener() {
            @Override
            public void onLoadingFinished() {
                // With a 400 px root, a 160 px view and dpToPx(20) giving 40, moveBy is 200 - 40 -
                // 60 = 100, so the shrunk view rises 100 px; the root half uses integer division,
                // so 401 also gives 200.
                int mRootHeight = mRoot.getHeight();
                int mViewHeight = mProgressView.getHeight();
                float mMoveBy = (mRootHeight / 2) - Utils.dpToPx(20) - (mViewHeight * 0.75f) / 2;

                // Scaling starts at 100 ms and the lift at 200 ms; the 0.75 factor here must match
                // the one used in moveBy.
                mProgressView.animate().scaleY(0.75f).scaleX(0.75f).setDuration(200).setStartDelay(100);

                mProgressView.animate().translationY(-mMoveBy).setDuration(200).setStartDelay(200);

                animateContent();
            }
        });
    }

    private void prepareErrorFrame() {
        mProgressView.setIsError(true);

        // Overwrites the caller's message with the text for the failing status before that message
        // fades in.
        mContent.setText(ErrorMessageUtils.getAppErrorCodeDescription(mContext, mStatus));

        mProgressView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                mProgressView.getViewTreeObserver().removeOnPreDrawListener(this);
                mProgressView.simulateProgress();
                return true;
            }
        });

        mProgressView.setOnLoadingFinishedListener(new SendingProgressView.OnLoadingFinishedListener() {
            @Override
            public void onLoadingFinished() {
                int mRootHeight = mRoot.getHeight();
                int mViewHeight = mProgressView.getHeight();
                float mMoveBy = (mRootHeight / 2) - Utils.dpToPx(20) - (mViewHeight * 0.75f) / 2;

                mProgressView.animate().scaleY(0.75f).scaleX(0.75f).setDuration(200).setStartDelay(100);

                mProgressView.animate().translationY(-mMoveBy).setDuration(200).setStartDelay(200);

                animateContent();
            }
        });
    }

    private void showContent(boolean value) {
        mOkBtn.setVisibility(value ? View.VISIBLE : View.INVISIBLE);
        mContent.setVisibility(value ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Both views start at zero alpha and fade to opaque, the button at 400 ms and the message at
     * 450 ms.
     */
    private void animateContent() {
        showContent(true);

        mContent.setAlpha(0.0f);
        mOkBtn.setAlpha(0.0f);

        mContent.animate().alpha(0.0f).alpha(1.0f).setStartDelay(450)
                .setDuration(200).setInterpolator(new LinearInterpolator());
        mOkBtn.animate().alpha(0.0f).alpha(1.0f).setStartDelay(400)
                .setDuration(200).setInterpolator(new LinearInterpolator());
    }

    /**
     * The frame is chosen only when the 150 ms spinner fade ends, so the progress view does not
     * start until the spinner has faded out.
     */
    private void animateProgressBar() {
        mProgressBar.animate().alpha(1.0f).alpha(0.0f).setDuration(150).setStartDelay(150)
                .setInterpolator(new LinearInterpolator()).setListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
                // nothing is required for this implementation
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // status code of a successful operation
                if (mStatus == QueryStatus.SUCCESS) {
                    prepareSuccessFrame();

                } else {
                    prepareErrorFrame();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // nothing is required for this implementation
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                // nothing is required for this implementation
            }
        });
    }

    private void resetValues() {
        // values reset before use
        mContent.setText("");
        mRequestCode = NO_ACTION;
        mStatus = NO_ACTION;
        mResult = null;

        // reset animations
        mProgressBar.setAlpha(1.0f);
        // Resets the progress state and undoes the 0.75 scale and upward shift left by an earlier
        // onLoadingFinished.
        mProgressView.changeState(0);

        mProgressView.setTranslationY(0.0f);
        mProgressView.setScaleY(1.0f);
        mProgressView.setScaleX(1.0f);
    }

    /**
     * Replaces the bundle without a reset; OK still adds the status to it.
     */
    public void setBundle(Bundle result) {
        mResult = result;
    }

}
