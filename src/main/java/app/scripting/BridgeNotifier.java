/*
 * Callback interface for notices: plain messages, indexed values, arrays, key-value pairs, lists,
 * maps, flags and errors.
 */
package app.scripting;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public interface BridgeNotifier {
    void onNotice(String msg);

    void onIndexedNotice(String key, int idx, String value);

    void onArrayNotice(String key, Boolean bool, JSONArray arr);

    void onPairNotice(String k, String v);

    void onListNotice(List<String> list);

    void onMapNotice(Map<String, Object> map);

    void onFlagNotice(boolean flag);

    void onError(String error);
}
