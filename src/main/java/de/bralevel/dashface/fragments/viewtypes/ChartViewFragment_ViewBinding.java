/*
 * Binds the fragment's `seekBar` field to the `R.id.seekBar` view and throws if the layout lacks
 * it. `unbind` clears nothing.
 */
package de.bralevel.dashface.fragments.viewtypes;

import android.view.View;
import android.widget.SeekBar;

import androidx.annotation.UiThread;

import butterknife.Unbinder;

import butterknife.internal.Utils;

import de.infonova.ifas.R;

public class ChartViewFragment_ViewBinding implements Unbinder {
  @UiThread
  public ChartViewFragment_ViewBinding(ChartViewFragment target, View source) {
    target.seekBar = Utils.findRequiredViewAsType(source, R.id.seekBar, "field 'seekBar'", SeekBar.class);
  }

  @Override
  public void unbind() {
  }
}
