/*
 * Shows a spinner layout in a title-less dialog that ignores back presses and outside touches, so
 * the caller has to dismiss it in code.
 */
package com.lorletor.waiter.ui.dialog;

import android.content.Context;

import androidx.appcompat.app.AppCompatDialog;

import com.lorletor.waiter.R;

public class ProgressBarDialog extends AppCompatDialog {

    private static final String TAG = "ProgressBarDialog";

    public ProgressBarDialog(Context context) {
        super(context, R.style.DialogNoTitle);

        setContentView(R.layout.dialog_progress_with_spinner);

        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

}
