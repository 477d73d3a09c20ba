/*
 * Binds the two @BindView fields of ColorsEditorActivity. The constructor looks up gridColors and
 * imageColorMap in the source view by id and requires each to exist with the right type. unbind
 * clears both fields and the target, so a second call does nothing.
 */
package com.taltedor.ui.activities;

import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.taltedor.R;

public class ColorsEditorActivity_ViewBinding implements Unbinder {
  private ColorsEditorActivity target;

  public ColorsEditorActivity_ViewBinding(ColorsEditorActivity target, View source) {
    this.target = target;

    target.gridColors = Utils.findRequiredViewAsType(source, R.id.gridColors, "field 'gridColors'", GridLayout.class);
    target.imageColorMap = Utils.findRequiredViewAsType(source, R.id.imageColorMap, "field 'imageColorMap'", ImageView.class);
  }

  @Override
  public void unbind() {
    if (target != null) {
      target.gridColors = null;
      target.imageColorMap = null;
      target = null;
    }
  }

}
