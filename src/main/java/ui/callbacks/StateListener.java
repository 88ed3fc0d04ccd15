/*
 * Reports a SwitchRow's checked state whenever it changes.
 */
package ui.callbacks;

import app.aggregation2.SwitchRow;

public interface StateListener {
    void onState(SwitchRow switchRow, boolean isChecked);
}
