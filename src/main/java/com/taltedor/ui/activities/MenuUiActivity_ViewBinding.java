/*
 * Connects MenuUiActivity's annotated view fields and click methods. It looks each view up in the
 * source view, assigns the field, and routes power and timer clicks through debouncing listeners
 * to onOff and timer. unbind undoes this by clearing the fields and removing the two listeners.
 * The target is cleared first, so a second unbind call returns without doing anything.
 */
package com.taltedor.ui.activities;

import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.taltedor.R;

public class MenuUiActivity_ViewBinding implements Unbinder {
    private MenuUiActivity target;

    /**
     * Kept so unbind can detach the click listeners from the same views.
     */
    private View buttonOnOffView;
    private View buttonTimerView;

    public MenuUiActivity_ViewBinding(final MenuUiActivity target, View source) {
        this.target = target;

        View view;
        // A missing view, or one of the wrong type, makes the lookup fail with the quoted field
        // description in its message.
        target.listColors = Utils.findRequiredViewAsType(source, R.id.listColors, "field 'listColors'", GridLayout.class);
        target.listEffects = Utils.findRequiredViewAsType(source, R.id.listEffects, "field 'listEffects'", LinearLayout.class);
        target.seekbarSpeed = Utils.findRequiredViewAsType(source, R.id.seekbarSpeed, "field 'seekbarSpeed'", SeekBar.class);
        target.seekbarIntensity = Utils.findRequiredViewAsType(source, R.id.seekbarIntensity, "field 'seekbarIntensity'", SeekBar.class);
        view = Utils.findRequiredView(source, R.id.buttonOnOff, "field 'buttonOnOff' and method 'onOff'");
        target.buttonOnOff = Utils.castView(view, R.id.buttonOnOff, "field 'buttonOnOff'", ImageView.class);
        buttonOnOffView = view;
        // The debouncing listener collapses rapid repeated taps into a single call to onOff.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onOff(clicked);
            }
        });
        view = Utils.findRequiredView(source, R.id.buttonTimer, "field 'buttonTimer' and method 'timer'");
        target.buttonTimer = Utils.castView(view, R.id.buttonTimer, "field 'buttonTimer'", ImageView.class);
        buttonTimerView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.timer(clicked);
            }
        });
    }

    // releases the bound views and click listeners
    @Override
    public void unbind() {
        MenuUiActivity target = this.target;
        // A second call finds the target already cleared and returns here.
        if (target == null) {
            return;
        }
        this.target = null;

        target.listColors = null;
        target.listEffects = null;
        target.seekbarSpeed = null;
        target.seekbarIntensity = null;
        target.buttonOnOff = null;
        target.buttonTimer = null;

        buttonOnOffView.setOnClickListener(null);
        buttonOnOffView = null;
        buttonTimerView.setOnClickListener(null);
        buttonTimerView = null;
    }

}
