/*
 * Asks for a password to authorise a named permission. OK returns it through
 * PERMISSION_LOGIN_DIALOG, together with the type, position and permission name set by setValues.
 * The message is either a resource template with the name filled in, or the given text as is. Back
 * and outside touches are disabled, and the second button closes without a callback.
 */
package com.lorletor.waiter.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import com.lorletor.waiter.DialogCallback;
import com.lorletor.waiter.R;
import com.lorletor.waiter.constants.RequestCodes;

public class PermissionLoginDialog extends AppCompatDialog {
    private static final String TAG = "PermissionLoginDialog";

    private DialogCallback mListener;
    private final TextView mMessageView;

    private int mType;
    private int mPosition;
    /**
     * Loaded once at construction; setValues fills its "@" markers.
     */
    private String mPermissionPlaceHolder;
    /**
     * Set only on the placeholder path; otherwise the earlier value, or null, is sent as
     * "permission".
     */
    private String mPermissionName;

    private Bundle mResult;

    public PermissionLoginDialog(Context context, DialogCallback callback) {
        super(context, R.style.DialogNoTitle);
        setContentView(R.layout.dialog_premission_login);
        mListener = callback;
        mPermissionPlaceHolder = context.getString(R.string.permission_placeholder);
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        Button okBtn = findViewById(R.id.okBtn);
        Button rememberBtn = findViewById(R.id.rememberBtn);
        // Kept as a local because only the two listeners, which capture it, need it.
        EditText inputView = findViewById(R.id.input);
        mMessageView = findViewById(R.id.message);

        if (okBtn != null) {
            okBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String password = inputView.getText().toString();
                    // Cleared before the empty check, so empty input keeps the dialog open and
                    // reports nothing.
                    inputView.setText("");

                    if (TextUtils.isEmpty(password)) {
                        return;
                    }

                    if (mListener != null) {
                        if (mResult == null) {
                            mResult = new Bundle();
                        }

                        mResult.putString("password", password);
                        mResult.putInt("type", mType);
                        mResult.putInt("position", mPosition);
                        mResult.putString("permission", mPermissionName);
                        mListener.onDialogCallback(RequestCodes.PERMISSION_LOGIN_DIALOG, mResult);
                    }
                    dismiss();
                }
            });
        }

        if (rememberBtn != null) {
            rememberBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    inputView.setText("");
                    dismiss();
                }
            });
        }
    }

    /**
     * With isPlaceholder true, every "@" is replaced, so a template like "Allow @?" with "refund"
     * shows "Allow refund?". With false, permissionName becomes the whole message and is not
     * stored.
     */
    public void setValues(String permissionName, int type, int position, boolean isPlaceholder) {
        this.mType = type;
        this.mPosition = position;

        if (isPlaceholder) {
            mMessageView.setText(mPermissionPlaceHolder.replace("@", permissionName));
            this.mPermissionName = permissionName;
        } else {
            mMessageView.setText(permissionName);
        }
    }
}
