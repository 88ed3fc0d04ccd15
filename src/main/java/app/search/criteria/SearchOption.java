/*
 * Pairs an option's shown label with the value used in search values.
 */
package app.search.criteria;

public class SearchOption {
    public String label;
    public String value;
}
