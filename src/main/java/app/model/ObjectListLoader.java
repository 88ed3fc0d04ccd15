package app.model;

import d.c.a.b.w.b;

import java.util.List;
import java.util.Map;

/**
 * type token for a list of raw property maps
 */
public class ObjectListLoader extends b<List<Map<String, Object>>> {

    /**
     * Constructor body is empty; the list type comes from the class declaration.
     */
    public ObjectListLoader(DataRepository repository) {}
}
