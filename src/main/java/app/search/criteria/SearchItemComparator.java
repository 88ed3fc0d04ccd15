/*
 * Orders SearchOption objects by label, ignoring case, so "apple" sorts before "Banana"; any other
 * argument type throws ClassCastException on the cast.
 */
package app.search.criteria;

import java.util.Comparator;

public class SearchItemComparator implements Comparator
{
    public SearchItemComparator(SearchCriteria searchCriteria)
    {
    }

    @Override
    public int compare(Object first, Object second) {
        SearchOption firstOption = (SearchOption)first;
        SearchOption secondOption = (SearchOption)second;
        return firstOption.label.compareToIgnoreCase(secondOption.label);
    }
}
