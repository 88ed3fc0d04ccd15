package app.scripting;

import d.c.a.b.w.b;

import java.util.Map;

/**
 * Supplies the Map<String, String> type argument to b. The parent is not kept.
 */
public class StringMapAdapter extends b<Map<String, String>> {
    public StringMapAdapter(ScriptBridge parent){

    }
}
