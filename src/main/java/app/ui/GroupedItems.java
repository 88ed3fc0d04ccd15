/*
 * Serializable wrapper around a map of string keys to MetaObject2 lists. The map reference is
 * stored as passed in.
 */
package app.ui;

import app.model.MetaObject2;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class GroupedItems implements Serializable {
    public final Map<String,List<MetaObject2>> groups;
    public GroupedItems(Map<String,List<MetaObject2>> groups) {
        this.groups = groups;
    }
}
