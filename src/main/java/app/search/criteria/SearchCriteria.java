/*
 * Holds one search criterion; create reads type, key and mode, while the views read label and
 * options.
 */
package app.search.criteria;

import app.model.enums.FieldType;
import app.model.enums.FilterOperator;

public class SearchCriteria {
    public String key;
    public String label;
    public FilterOperator mode;
    public FieldType type;
    public int optionCount;
    public SearchOption[] options;
    public String description;
}
