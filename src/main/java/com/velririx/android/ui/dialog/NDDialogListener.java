/*
 * A callback run when a loading dialog's wait time runs out.
 */
package com.velririx.android.ui.dialog;

public interface NDDialogListener {
    public void handleLoadingTimeOut();
}
