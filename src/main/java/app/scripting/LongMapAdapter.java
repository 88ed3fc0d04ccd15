package app.scripting;

import d.c.a.b.w.b;

import java.util.Map;

/**
 * Supplies the Map<String, Long> type argument to b. The parent is not kept.
 */
public class LongMapAdapter extends b<Map<String, Long>> {
    public LongMapAdapter(ScriptBridge parent){

    }
}
