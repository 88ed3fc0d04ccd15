package app.transfer.sync;

import java.util.Map;

/**
 * Fixes the type argument to Map<String, String>; as a subclass it stays readable at run time
 * through getGenericSuperclass.
 */
public final class ObjectMapType extends d.c.a.b.w.b<Map<String, String>> {
    public ObjectMapType() {
    }
}
