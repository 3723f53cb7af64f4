package com.calsafen.gdgurunanakmantra;

import android.app.Activity;
import android.app.Dialog;

/**
 * Shown on back, after the mantra player is released. Pressing Exit, or cancelling the dialog,
 * finishes the activity.
 */
public class ExitDialog extends Dialog {

    public ExitDialog(Activity activity) {
        super(activity);
        setContentView(R.layout.exit_dialog);
        setOnCancelListener(dialog -> activity.finish());
        findViewById(R.id.btnExit).setOnClickListener(view -> {
            dismiss();
            activity.finish();
        });
    }
}
