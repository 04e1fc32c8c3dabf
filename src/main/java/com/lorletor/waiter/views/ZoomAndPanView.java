/*
 * Shows one bitmap that the user can pinch to zoom, drag to pan and tap to pick an item. The
 * caller first calls initialize, which sets the zoom limits and backs an off-screen canvas with
 * the bitmap, then may draw onto it with drawBitmap and drawText and register tap targets with
 * addBitmap. onDraw paints the backing bitmap at the current scale. The view's scroll offset does
 * the panning. The gesture listeners share the scale, the scaled content size and the scroll
 * position: zooming changes both scale and scroll, and tap hit-testing undoes both.
 */
package com.lorletor.waiter.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.lorletor.waiter.ViewCallback;
import com.lorletor.waiter.ui_models.UIBitmap;

import java.util.ArrayList;

public class ZoomAndPanView extends View {
    private float mScaleFactor;
    private float mViewWidth, mViewHeight;    //Size of the view
    private float mCanvasWidth, mCanvasHeight;//Size of the canvas
    /**
     * Unscaled content size, kept so each zoom step can recompute the scaled size in mCanvasWidth
     * and mCanvasHeight.
     */
    private float mWidth, mHeight;
    private float maxScaleFactor;
    private float minScaleFactor;
    private Paint background;
    private Canvas mCanvas;
    private Bitmap mBitmap;
    private ViewCallback mListener;
    /**
     * Tap targets only; they are hit-tested but never drawn by this view.
     */
    private ArrayList<UIBitmap> bitmaps;
    /**
     * When false, both panning and pinch zoom are ignored.
     */
    private boolean isZoomable = true;
    private boolean isSelectable = true;
    private final ScaleGestureDetector scaleGestureDetector;
    private final GestureDetector detector;

    public ZoomAndPanView(Context context, ViewCallback callback) {
        super(context);
        mListener = callback;
        bitmaps = new ArrayList<>();
        background = new Paint();
        background.setColor(Color.WHITE);
        background.setStrokeWidth(40);
        background.setStrokeCap(Paint.Cap.ROUND);
        background.setStrokeJoin(Paint.Join.ROUND);
        background.setStyle(Paint.Style.FILL);
        background.setAntiAlias(true);
        background.setTextSize(25);
        background.setTextAlign(Paint.Align.CENTER);
        scaleGestureDetector = new ScaleGestureDetector(context, new MyScaleGestureListener());
        detector = new GestureDetector(context, new MyGestureListener());
    }

    /**
     * Draws into the backing bitmap, so it must follow initialize or setBitmap, or mCanvas is
     * still null. Nothing is invalidated, so the result appears on the next redraw.
     */
    public void drawBitmap(Bitmap bitmap, float x, float y) {
        mCanvas.drawBitmap(bitmap, x, y, null);
    }

    public void addBitmap(UIBitmap bitmap) {
        bitmaps.add(bitmap);
    }

    public void drawText(String text, float x, float y) {
        mCanvas.drawText(text, x, y, background);
    }

    public void initialize(int canvasWidth, int canvasHeight,
                           int viewWidth, int viewHeight,
                           int boundWidth, int boundHeight,
                           Bitmap bitmap) {
        mCanvasWidth = canvasWidth;
        mCanvasHeight = canvasHeight;

        mViewWidth = viewWidth;
        mViewHeight = viewHeight;

        // The larger canvas side is fitted into the smaller bound side, e.g. canvas 1000x800 with
        // bounds 600x900 gives a minimum and starting scale of 0.6 and, being below 1, a maximum
        // of 3.
        float viewDimension = (canvasWidth < canvasHeight) ? canvasHeight : canvasWidth;
        minScaleFactor = Math.min(boundWidth, boundHeight) / viewDimension;
        mScaleFactor = minScaleFactor;
        if (mScaleFactor < 1f) {
            maxScaleFactor = 3f;
        } else {
            maxScaleFactor = 2f;
        }
        setBitmap(bitmap);

        // The scroll limits start at the view size, so canvas minus view is 0 and onScroll moves
        // nothing until a zoom step enlarges them.
        mCanvasWidth = mViewWidth;
        mCanvasHeight = mViewHeight;
        mWidth = canvasWidth;
        mHeight = canvasHeight;

        scrollTo(0, 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        // Only scaling happens here; the framework shifts the canvas by the scroll offset before
        // onDraw.
        canvas.scale(mScaleFactor, mScaleFactor);

        canvas.drawBitmap(mBitmap, 0, 0, null);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Both detectors see every event. Returning true keeps the rest of the gesture coming to
        // this view.
        detector.onTouchEvent(ev);
        scaleGestureDetector.onTouchEvent(ev);
        return true;
    }

    public float convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // 160 dpi is the baseline density, e.g. 10dp at 480 dpi gives 30px.
        return dp * (metrics.densityDpi / 160f);
    }

    public void setBitmap(Bitmap bitmap) {
        //Drop the previous bitmap
        if (mBitmap != null) {
            if (!mBitmap.isRecycled()) {
                mBitmap.isRecycled();
            }
            mBitmap = null;
        }

        mBitmap = bitmap;

        //Set mBitmap to mCanvas
        if (mCanvas == null) {
            mCanvas = new Canvas();
        }
        mCanvas.setBitmap(mBitmap);
    }

    public void clearData() {
        if (bitmaps != null) {
            bitmaps.clear();
        }
    }

    public boolean isSelectable() {
        return isSelectable;
    }

    public void setSelectable(boolean selectable) {
        isSelectable = selectable;
    }

    public boolean isZoomable() {
        return isZoomable;
    }

    public void setZoomable(boolean zoomable) {
        isZoomable = zoomable;
    }

    private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent event0, MotionEvent event1, float distanceX, float distanceY) {
            if (!isZoomable) return true;
            //scroll canvas
            if ((getScrollX() + distanceX < mCanvasWidth - mViewWidth) &&
                    (getScrollX() + distanceX > 0)) {
                scrollBy((int) distanceX, 0);
            }
            if ((getScrollY() + distanceY < mCanvasHeight - mViewHeight) &&
                    (getScrollY() + distanceY > 0)) {
                scrollBy(0, (int) distanceY);
            }
            return true;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent me) {
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            // Screen position is mapped to bitmap coordinates: tap x 100 with scrollX 200 at scale
            // 2 gives 150.
            float x = (event.getX() + getScrollX()) / mScaleFactor;
            float y = (event.getY() + getScrollY()) / mScaleFactor;
            // Every matching target is reported, so overlapping targets each fire the callback.
            for (int i = 0; i < bitmaps.size(); i++) {
                if (bitmaps.get(i).isSelected(x, y, 0, 0, 1, 1)) {
                    if (mListener != null) {
                        // The callback gets strings in this order: id, name, status, service
                        // percent, deposit, minimum time, price per minute.
                        String[] data = {bitmaps.get(i).getId(),
                                bitmaps.get(i).getName(),
                                String.valueOf(bitmaps.get(i).getStatus()),
                                String.valueOf(bitmaps.get(i).getServicePercent()),
                                String.valueOf(bitmaps.get(i).getDeposit()),
                                String.valueOf(bitmaps.get(i).getMinimumTime()),
                                String.valueOf(bitmaps.get(i).getPriceForMinute())
                        };
                        mListener.onViewTouched(data);
                    }
                }
            }
            return true;
        }

    }

    private class MyScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        /**
         * Responds to scaling events for a gesture in progress.
         * Reported by pointer motion.
         *
         * @param detector The detector reporting the event - use this to
         *                 retrieve extended info about event state.
         * @return Whether or not the detector should consider this event
         * as handled.
         */
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (!isZoomable) return true;

            float prevScaleFactor = mScaleFactor;
            float scaleFactorChange = detector.getScaleFactor();
            float focusX = detector.getFocusX();
            float focusY = detector.getFocusY();

            //set constraints for zoom
            if ((prevScaleFactor * scaleFactorChange > minScaleFactor) && (prevScaleFactor * scaleFactorChange < maxScaleFactor)) {
                mScaleFactor *= detector.getScaleFactor();
                mCanvasWidth = mWidth * mScaleFactor;
                mCanvasHeight = mHeight * mScaleFactor;

                // The point under the fingers is kept in place, e.g. scrollX 100, focusX 200 and
                // change 1.5 give 300*1.5-200 = 250, then clamped to the scaled canvas minus the
                // view.
                int scrollX = Math.max((int) ((getScrollX() + focusX) * scaleFactorChange - focusX), 0);
                scrollX = Math.min(scrollX, (int) (mCanvasWidth - mViewWidth));
                int scrollY = Math.max((int) ((getScrollY() + focusY) * scaleFactorChange - focusY), 0);
                scrollY = Math.min(scrollY, (int) (mCanvasHeight - mViewHeight));
                scrollTo(scrollX, scrollY);
            }

            // Redraws even when the step was rejected.
            invalidate();
            return true;
        }
    }
}
