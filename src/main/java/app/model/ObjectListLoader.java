package app.model;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.List;
import java.util.Map;

/**
 * type token for a list of raw property maps
 */
public class ObjectListLoader extends TypeReference<List<Map<String, Object>>> {

    /**
     * Constructor body is empty; the list type comes from the class declaration.
     */
    public ObjectListLoader(DataRepository repository) {}
}
