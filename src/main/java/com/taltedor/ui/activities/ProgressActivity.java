/*
 * Base activity that keeps the screen on while it is shown and manages one progress dialog,
 * created on first use and then reused. showProgress and dismissProgress both post their work to
 * the UI thread and swallow exceptions, so subclasses can call them from network or background
 * callbacks.
 */
package com.taltedor.ui.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

public class ProgressActivity extends AppCompatActivity {

    //region Fields

    protected ProgressDialog progressDialog;

    //endregion

    //region Activity life cycle

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied to every subclass window, so the screen stays on while any of these activities
        // is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    //endregion

    //region Progress UI

    protected void dismissProgress() {
        // Does nothing if the dialog has never been shown.
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    } catch (Exception ignored) {
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    protected void showProgress(final int text) {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The dialog is created once and reused; each call only replaces its
                        // message and shows it again.
                        if (progressDialog == null) {
                            progressDialog = new ProgressDialog(ProgressActivity.this);
                        }
                        progressDialog.setMessage(getString(text));
                        progressDialog.show();
                    } catch (Exception ignored) {
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    //endregion

}
