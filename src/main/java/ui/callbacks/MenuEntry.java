/*
 * A menu node with a title and child entries. It can be shown in a Context using a DataRepository
 * or bound to a Category, and reports to a MenuEntryListener.
 */
package ui.callbacks;

import android.content.Context;

import app.model.DataRepository;
import app.turnover.Category;

import java.util.List;

public interface MenuEntry {

    void show(Context context, DataRepository dataRepository, MenuEntryListener listener);
    void bind(Category category, MenuEntryListener listener);

    String getTitle();
    List<MenuEntry> getChildren();

}
