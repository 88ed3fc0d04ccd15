/*
 * Holds one search view's id, query and filters keyed by search key.
 */
package app.model;

import java.util.Map;

public class ObjectSearch {
    public String metaViewId;
    public String searchQuery;
    public Map<String, Object> filters;
}
