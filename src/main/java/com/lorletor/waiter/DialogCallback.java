/*
 * Passes an int action and a Bundle result back from a dialog.
 */
package com.lorletor.waiter;

import android.os.Bundle;

public interface DialogCallback
{
    void onDialogCallback(int action, Bundle result);
}
