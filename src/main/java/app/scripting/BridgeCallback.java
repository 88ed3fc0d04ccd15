package app.scripting;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Callback set carrying flags, texts, pairs, lists, maps and JSON arrays.
 */
public interface BridgeCallback {
    void onFlag(Boolean flag);
    void onMessage(String message);
    void onIndexed(String key, int index, String value);
    void onArrayChanged(String key, Boolean flag, JSONArray array);
    void onPair(String k, String v);
    void onDetailed(String key, String type, int i, String value);
    void onTriple(String name, String type, String value);
    void onMapped(String name, String type, Map<String, Object> values);
    void onMappedFlagged(String name, String type, Map<String, Object> values, boolean flag);
    /**
     * Only this method declares a checked exception, so callers must handle JSONException.
     */
    void onJsonResult(String name, String type, JSONArray array) throws JSONException;
    void onPairFlag(String name, String key, boolean flag);
    void onList(String key, List<String> list);
    void onNamedFlag(String name, boolean flag);
    void onDualFlag(String name, boolean flag1, boolean flag2);
    void onReset();
    void onBoolSet(Boolean value);
    void onPairAlt(String k, String v);
    void onPairAltFlag(String name, String key, boolean flag);
    void onNamedAltFlag(String name, boolean flag);
    void onDualAltFlag(String name, boolean flag1, boolean flag2);
    void setFlagAlt(boolean flag);
    void onClear();
    void onBoolClear(Boolean value);
    void onText(String text);
    void onTextPair(String key, String value);
    void onToggle(boolean flag);
    void onHide();
    void onNote(String note);
    void onVisible(boolean visible);
    void onShow();
    void onEnabled(boolean enabled);
    void onRefresh();
    void onStatus(String status);
    void onDone();
}
