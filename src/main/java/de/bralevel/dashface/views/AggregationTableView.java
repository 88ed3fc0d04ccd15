/*
 * Container view that inflates the aggregation table layout into itself from either constructor,
 * using the application instance as the inflation context.
 */
package de.bralevel.dashface.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import de.bralevel.dashface.DashfaceApplication;
import de.infonova.ifas.R;

public class AggregationTableView extends LinearLayout {
	public AggregationTableView(Context context) {
		super(context);

		LayoutInflater.from(DashfaceApplication.instance).inflate(R.layout.aggregation_table_view, this, true);
	}

	public AggregationTableView(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater.from(DashfaceApplication.instance).inflate(R.layout.aggregation_table_view, this, true);
	}


}
