/*
 * Sets per-item offsets so that neighbouring cells are two spaces apart side by side and one space
 * apart vertically. Each cell gets a left, right and bottom gap, but only the first row gets a top
 * gap.
 */
package com.lorletor.waiter.views;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Leaves a gap of the given pixels around grid cells; the first row also gets it on top.
 */
public class SpacesItemDecoration extends RecyclerView.ItemDecoration {

    private final int mSpace;

    public SpacesItemDecoration(int space) {
        mSpace = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.left = mSpace;
        outRect.right = mSpace;
        outRect.bottom = mSpace;

        int spanCount = parent.getLayoutManager() instanceof GridLayoutManager
                ? ((GridLayoutManager) parent.getLayoutManager()).getSpanCount() : 1;
        // When each cell takes one span, positions below the span count form the first row: with 3
        // columns, items 0 to 2 get the top gap. A removed view reports position -1 and also gets
        // it.
        outRect.top = parent.getChildAdapterPosition(view) < spanCount ? mSpace : 0;
    }
}
