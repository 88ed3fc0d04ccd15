/*
 * Callback that receives a single selected MetaObject2 item.
 */
package ui.callbacks;

import app.model.MetaObject2;

public interface ItemListener {
    void onItem(MetaObject2 item);
}
