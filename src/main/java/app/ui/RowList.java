/*
 * Serializable list of rows, each a string-keyed map of values. It starts empty and is filled in
 * place.
 */
package app.ui;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RowList implements Serializable {
    public final List<Map<String, Object>> rows = new ArrayList<>();
}
