/*
 * Builds a tree of selectable options from a server property map. Each option reads its key,
 * display value and read-only flag, then builds its children recursively into a map keyed by
 * option key. setDepth walks the tree so that each node's depth is one more than its parent's.
 * resolveValue searches the tree by key, and toJson writes it back out as nested objects.
 */
package app.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * object representing selectable field options
 *
 */
public class MetaFieldOption {

    /**
     * Used as the map key in the parent's map; it stays null when OptionKey is absent, and a
     * HashMap then stores the option under the null key.
     */
    public String key;

    // human readable value
    public String value;

    // read only: fixed option?
    public boolean readOnly;

    // defaults to zero and is set for each level down the recursion
    public int depth;

    // nested child options
    public Map<String, MetaFieldOption> children;

    public MetaFieldOption(Map<String,Object> properties) {
        // A null map leaves key and value null, readOnly false and depth 0.
        if (properties == null) return;

        Object target;
        if((target = properties.get("OptionKey")) != null) {
            key = (String) target;
        }
        if((target = properties.get("OptionValue")) != null) {
            value = (String) target;
        }
        if((target = properties.get("IsReadonly")) != null) {
            readOnly = (Boolean) target;
        }
        // A Children value that is not a list is ignored, which leaves children null rather than
        // empty.
        if((target = properties.get("Children")) != null && target instanceof List<?>) {
            List<Map<String,Object>> children = (List<Map<String,Object>>)target;
            Map<String, MetaFieldOption> myOptions = new HashMap<String, MetaFieldOption>();
            for (int i=0;i<children.size();i++) {
                Map<String,Object> rawOption = children.get(i);
                MetaFieldOption option = new MetaFieldOption(rawOption);
                // this.depth is still 0 here, so children start at depth 1. When a parent later
                // calls setDepth on this option, the whole subtree is renumbered: a grandchild
                // built with depth 1 becomes 2.
                option.setDepth(this.depth+1);
                // If two siblings share a key, only the last one is kept.
                myOptions.put(option.key, option);
            }
            this.children = myOptions;
        }
    }

    /**
     * Checks this level first and then searches children depth-first; options must not be null.
     * The search follows HashMap order, so if a key occurs in several subtrees, which match wins
     * is not fixed. Returns null when the key is not found.
     */
    public static String resolveValue(String key, Map<String, MetaFieldOption> options) {
        String ret = null;
        if(options.containsKey(key))
            ret = options.get(key).getValue();
        else {
            for(String optionKey: options.keySet()) {
                // skip options without children
                if(options.get(optionKey).children == null)
                    continue;
                ret = resolveValue(key, options.get(optionKey).children);
                if(ret != null)
                    break;
            }
        }
        return ret;
    }

    /**
     * serialize this {@link MetaFieldOption} to JSON
     * @return JSONObject with all properties as key-value pairs
     */
    public JSONObject toJson() {
        JSONObject result = new JSONObject();
        try {
            result.put("key", this.key);
            result.put("value", this.value);
            result.put("isReadonly", this.readOnly);

            JSONObject children = new JSONObject();
            if (this.children != null && this.children.size() >= 1) {
                for (MetaFieldOption option: this.children.values()) {
                    try {
                        // Each child is caught on its own, so one failing child leaves its
                        // siblings in the output. depth is not written.
                        children.put(option.key, option.toJson());
                    }
                    catch(JSONException jsone){
                        jsone.printStackTrace();
                    }
                }
            }
            result.put("childOptions", children);
        } catch (JSONException jsone) {
            jsone.printStackTrace();
        }
        return result;
    }

    private void setDepth(int depth) {
        this.depth = depth;
        if (this.children == null) return;
        for (MetaFieldOption child : this.children.values()) {
            child.setDepth(depth + 1);
        }
    }

    public String getValue() {
        // Never returns null, so callers can compare or print the result directly.
        if (this.value == null) return "";
        return this.value;
    }
}
