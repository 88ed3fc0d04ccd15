/*
 * Serializable holder for a list of rows, each mapping String keys to values. Serializing it works
 * only if the stored values are serializable too.
 */
package app.ui;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ResultTable implements Serializable
{
	public final List<Map<String, Object>> rows = new ArrayList<>();
}
