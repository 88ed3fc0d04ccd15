/*
 * Receives menu events: selection, collapse, and moving, dropping or reordering an entry to an
 * index under a target or parent.
 */
package ui.callbacks;

public interface MenuEntryListener {

    void onSelect(MenuEntry menuEntry);
    void onMove(MenuEntry categoryView, MenuEntry targetCategory,int targetIndex);
    void onCollapse(MenuEntry category);
    void onDrop(MenuEntry entry, MenuEntry target, int targetIndex);
    void onReorder(MenuEntry entry, MenuEntry parent, int targetIndex);
}
