/*
 * Jackson type reference for reading JSON into a Map of String to String.
 */
package app.transfer.sync;

import java.util.Map;

public final class ObjectMapType extends com.fasterxml.jackson.core.type.TypeReference<Map<String, String>> {
    public ObjectMapType() {
    }
}
