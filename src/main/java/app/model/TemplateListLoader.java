package app.model;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.List;
import java.util.Map;

/**
 * type token for a list of raw property maps
 */
public class TemplateListLoader extends TypeReference<List<Map<String, Object>>> {

    public TemplateListLoader(DataRepository repository) {}
}
