package app.fragment.base;

import app.scripting.BridgeCallback;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Gives every BridgeCallback method an empty body, so subclasses override only the events they
 * handle. Any event left alone is ignored without notice, and no default reads or checks its
 * arguments.
 */
public abstract class CallbackFragment extends SectionFragment implements BridgeCallback {

	@Override public void onBoolSet(Boolean flag) {}
	@Override public void onPair(String sublistId, String row) {}
	@Override public void onDetailed(String sublistId, String row, int columnIndex, String columnName) {}
	@Override public void onTriple(String sublistId, String row, String value) {}
	@Override public void onBoolClear(Boolean flag) {}
	@Override public void onIndexed(String sublistId, int rowIndex, String row) {}
	@Override public void onMessage(String message) {}
	@Override public void onArrayChanged(String subView, Boolean b, JSONArray display) {}
	@Override public void setFlagAlt(boolean flag) {}
	@Override public void onFlag(Boolean flag) {}
	@Override public void onMapped(String id, String sublistId, Map<String, Object> row) {}
	@Override public void onMappedFlagged(String id, String sublistId, Map<String, Object> row, boolean pending) {}
	/**
	 * Declared to throw JSONException so that overrides parsing sublistResult can let it
	 * propagate. This default never throws.
	 */
	@Override public void onJsonResult(String field, String stringify, JSONArray sublistResult) throws JSONException {}
	@Override public void onPairFlag(String sublistName, String s, boolean ready) {}
	@Override public void onList(String id, List<String> values) {}
	@Override public void onNamedFlag(String sublistId, boolean ready) {}
	@Override public void onDualFlag(String id, boolean b1, boolean b2) {}
	@Override public void onReset() {}
	@Override public void onPairAlt(String scope, String sublistId) {}
	@Override public void onPairAltFlag(String scope, String sublistId, boolean ready) {}
	@Override public void onNamedAltFlag(String sublistId, boolean ready) {}
	@Override public void onDualAltFlag(String scope, boolean b1, boolean b2) {}
	@Override public void onClear() {}
	@Override public void onText(String payload) {}
	@Override public void onTextPair(String label, String value) {}
	@Override public void onToggle(boolean allowed) {}
	@Override public void onHide() {}
	@Override public void onNote(String text) {}
	@Override public void onVisible(boolean visible) {}
	@Override public void onShow() {}
	@Override public void onEnabled(boolean enabled) {}
	@Override public void onRefresh() {}
	@Override public void onStatus(String status) {}
	@Override public void onDone() {}
}
