/*
 * Receives text from a TextDetailCell together with that source cell.
 */
package ui.callbacks;

import app.aggregation2.TextDetailCell;

public interface TextListener {
    void onText(TextDetailCell source, String name);
}
