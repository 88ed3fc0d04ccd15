/*
 * Captures Map<String, Long> as a Jackson TypeReference argument; parent ignored.
 */
package app.scripting;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.Map;

public class LongMapAdapter extends TypeReference<Map<String, Long>> {
    public LongMapAdapter(ScriptBridge parent){

    }
}
