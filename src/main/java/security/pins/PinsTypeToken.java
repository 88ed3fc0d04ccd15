package security.pins;

import d.c.a.b.w.b;

import java.util.ArrayList;
import java.util.Map;

/**
 * The generic argument fixes the shape read from the pins archive: string keys mapping to lists of
 * strings.
 */
public final class PinsTypeToken extends b<Map<String, ArrayList<String>>> {
}
