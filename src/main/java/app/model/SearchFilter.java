package app.model;

import app.model.enums.FieldType;

/**
 * a search filter for all persistent objects
 */
public class SearchFilter {

    // field type to work on
    public FieldType fieldType;

    // the query asociated with this type
    public String filterQuery;
}
