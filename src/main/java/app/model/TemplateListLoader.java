package app.model;

import d.c.a.b.w.b;

import java.util.List;
import java.util.Map;

/**
 * type token for a list of raw property maps
 */
public class TemplateListLoader extends b<List<Map<String, Object>>> {

    public TemplateListLoader(DataRepository repository) {}
}
