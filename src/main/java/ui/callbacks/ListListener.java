/*
 * Receives a MetaObject2 list tagged by a filter field id or key.
 */
package ui.callbacks;

import app.model.MetaObject2;

import java.util.List;

public interface ListListener {
    void onList(List<MetaObject2> list, int filterFieldId);
    void onList(List<MetaObject2> list, String key);

}
