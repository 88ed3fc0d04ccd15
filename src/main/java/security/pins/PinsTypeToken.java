/*
 * Jackson type reference for reading a map of string lists.
 */
package security.pins;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;
import java.util.Map;

public final class PinsTypeToken extends TypeReference<Map<String, ArrayList<String>>> {
}
