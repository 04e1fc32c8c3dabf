/*
 * Draws a ring fitted to a square whose look depends on mState. Before start it shows a grey track
 * only; while mProgress runs from 0 to 1 it shows a growing arc; when finished it shows a full
 * ring with a mark chosen by mIsError. simulateProgress drives the arc with a 600 ms
 * ValueAnimator. Once that animator ends without being cancelled, it switches to the finished
 * state and calls the listener. changeState is the one place that stops a running animator and
 * resets progress, so any state change interrupts an ongoing animation.
 */
package com.lorletor.waiter.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Circle that fills up while a request is sent, then shows a check mark (success) or a cross
 * (error). State 0 is the empty circle before the animation starts.
 */
public class SendingProgressView extends View {

    public interface OnLoadingFinishedListener {
        void onLoadingFinished();
    }

    private final static int STATE_NOT_STARTED = 0;
    private final static int STATE_PROGRESS = 1;
    private final static int STATE_FINISHED = 2;
    private final static long PROGRESS_DURATION = 600;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBounds = new RectF();

    private int mState = STATE_NOT_STARTED;
    private float mProgress;
    private boolean mIsError;
    private ValueAnimator mAnimator;
    private OnLoadingFinishedListener mListener;

    public SendingProgressView(Context context) {
        this(context, null);
    }

    public SendingProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SendingProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setIsError(boolean isError) {
        mIsError = isError;
        // Redraws at once, so the mark switches even on a view that has already finished. The
        // error colour only applies in the finished state.
        invalidate();
    }

    public void setOnLoadingFinishedListener(OnLoadingFinishedListener listener) {
        mListener = listener;
    }

    public void simulateProgress() {
        // Cancels any earlier animator and resets progress to 0 before the new animator is
        // created.
        changeState(STATE_PROGRESS);

        mAnimator = ValueAnimator.ofFloat(0f, 1f).setDuration(PROGRESS_DURATION);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mProgress = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mAnimator.addListener(new AnimatorListenerAdapter() {
            // ValueAnimator.cancel also calls onAnimationEnd. This flag keeps a cancelled run from
            // marking the view finished or calling the listener.
            private boolean mCancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                mCancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (mCancelled) return;
                mState = STATE_FINISHED;
                invalidate();
                if (mListener != null) mListener.onLoadingFinished();
            }
        });
        mAnimator.start();
    }

    public void changeState(int state) {
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
        mState = state;
        mProgress = 0f;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float size = Math.min(getWidth(), getHeight());
        if (size == 0) return;

        // For a 120 px square the stroke is 10 px and the arc rectangle spans 10 to 110. The
        // stroke is centred on the path, so it stays inside the view.
        float stroke = size / 12f;
        mPaint.setStrokeWidth(stroke);
        mBounds.set(stroke, stroke, size - stroke, size - stroke);
        // Centres the square in a wider or taller view: at 200 by 120 the rectangle moves 40 px to
        // the right.
        mBounds.offset((getWidth() - size) / 2f, (getHeight() - size) / 2f);

        int color = mState == STATE_FINISHED && mIsError ? Color.rgb(0xE5, 0x39, 0x35) : Color.rgb(0x00, 0x97, 0xA7);
        mPaint.setColor(Color.LTGRAY);
        canvas.drawArc(mBounds, 0, 360, false, mPaint);
        mPaint.setColor(color);

        if (mState == STATE_PROGRESS) {
            // The arc starts at -90 degrees, which is the top, and sweeps clockwise; progress 0.25
            // covers 90 degrees.
            canvas.drawArc(mBounds, -90, 360 * mProgress, false, mPaint);
        } else if (mState == STATE_FINISHED) {
            canvas.drawArc(mBounds, 0, 360, false, mPaint);
            // r is a quarter of the ring's width, so the mark fits in a square of half that width
            // around the centre.
            float cx = mBounds.centerX(), cy = mBounds.centerY(), r = mBounds.width() / 4f;
            if (mIsError) {
                canvas.drawLine(cx - r, cy - r, cx + r, cy + r, mPaint);
                canvas.drawLine(cx - r, cy + r, cx + r, cy - r, mPaint);
            } else {
                // Screen y grows downward, so the short stroke drops to the bottom of the check
                // and the long stroke rises to the upper right.
                canvas.drawLine(cx - r, cy, cx - r / 3f, cy + r * 2f / 3f, mPaint);
                canvas.drawLine(cx - r / 3f, cy + r * 2f / 3f, cx + r, cy - r * 2f / 3f, mPaint);
            }
        }
    }
}
