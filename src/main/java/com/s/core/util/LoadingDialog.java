package com.s.core.util;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Modal spinner with a message, on screen from its creation until dismiss().
 */
public class LoadingDialog extends ProgressDialog {

    public LoadingDialog(Context context) {
        super(context);
        // Back cannot close it; only dismiss() removes it.
        setCancelable(false);
        show();
    }
}
