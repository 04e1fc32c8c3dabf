/*
 * Shows a message and asks the user to exit or repeat, calling the matching method of its own
 * Callback and then dismissing. Back and outside touches are disabled, so within the dialog only
 * its two buttons close it.
 */
package com.lorletor.waiter.ui.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import com.lorletor.waiter.R;

public class ExitRepeatDialog extends AppCompatDialog {
    private static final String TAG = "ExitRepeatDialog";
    private TextView mMessageView;
    private Context mContext;
    private Callback mListener;

    public ExitRepeatDialog(Context context, Callback callback) {
        super(context, R.style.DialogNoTitle);
        setContentView(R.layout.dialog_exit_repeat);
        mContext = context;
        mListener = callback;
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        mMessageView = findViewById(R.id.message);

        findViewById(R.id.exitBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no callback, either button still closes the dialog, just without reporting
                // the choice.
                if (mListener != null) {
                    mListener.onExitClicked();
                }
                dismiss();
            }
        });

        findViewById(R.id.repeatBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onRepeatClicked();
                }
                dismiss();
            }
        });
    }

    public void setMessage(String message) {
        mMessageView.setText(message);
    }

    /**
     * The int is taken as a string resource id, not as a number to display.
     */
    public void setMessage(int message) {
        mMessageView.setText(message);
    }

    public interface Callback {
        void onExitClicked();

        void onRepeatClicked();
    }
}
