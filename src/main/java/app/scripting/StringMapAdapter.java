package app.scripting;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.Map;

/**
 * Supplies the Map<String, String> type argument to TypeReference. The parent is not kept.
 */
public class StringMapAdapter extends TypeReference<Map<String, String>> {
    public StringMapAdapter(ScriptBridge parent){

    }
}
