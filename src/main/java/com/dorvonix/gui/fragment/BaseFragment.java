/*
 * A support-library Fragment base class that gives subclass screens shared progress-dialog calls,
 * backed by a single ProgressDialog field.
 */
package com.dorvonix.gui.fragment;

import android.app.ProgressDialog;
import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {

    private ProgressDialog mProgressDialog;

    public void showProgressDialog(final boolean showSpinner) {

    }

    public void hideProgressDialog() {

    }

    public void updateProgress(String text) {

    }
}
