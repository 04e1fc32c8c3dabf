/*
 * Subclasses the RecyclerView library's divider decoration without adding behaviour; the
 * constructor passes context and orientation straight through.
 */
package com.lorletor.waiter.views;

import android.content.Context;

/**
 * Divider between the rows of a list, taken from the theme's list divider; orientation 1 is a
 * vertical list.
 */
public class DividerItemDecoration extends androidx.recyclerview.widget.DividerItemDecoration {

    public DividerItemDecoration(Context context, int orientation) {
        super(context, orientation);
    }
}
