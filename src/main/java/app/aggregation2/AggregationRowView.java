/*
 * Shows one turnover node as a list row: the category title, the fiscal-year sum, the right-year
 * sum and the percent change, all coloured by comparing the two sums. bindItem fills the texts and
 * caches percentText and formattedValue. layoutForDevice sizes the columns as fractions of a
 * width, and both bindItem and onMeasure call it. On tablets the right-year sum and the percent
 * get their own text views and the button is hidden. Otherwise the button shows one of the two
 * cached strings and swaps them on each tap.
 */
package app.aggregation2;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.turnover.RootNode;
import app.turnover.TurnoverNode;
import app.util.ThemeUtils;
import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.DashfaceApplication.DeviceType;
import de.infonova.ifas.R;

import java.text.DecimalFormat;

@SuppressWarnings("unused")
public class AggregationRowView extends LinearLayout {

	public final TextView titleView;
	public final TextView value1View;
	public final TextView value2View;
	public final TextView value3View;
	public final ImageView iconView;
	public final Button actionButton;
	
	public boolean highlighted = false;
	/**
	 * Width from the last onMeasure; while it is still 0, layoutForDevice falls back to the
	 * display width.
	 */
	public int availableWidth = 0;
	public final DashfaceApplication app = DashfaceApplication.instance;
	
	/**
	 * Picks which cached string the phone button shows; bindItem writes both strings and the click
	 * listener reads them.
	 */
	public boolean showPercent;
	public String percentText, formattedValue;

	public AggregationRowView() {
		// The row is built on the application instance as its context, not on an activity.
		super(DashfaceApplication.instance); // set context
		LayoutInflater inflater = LayoutInflater.from(app);
		View view = inflater.inflate(R.layout.aggregation_row_view, this, true);
		titleView = (TextView) view.findViewById(R.id.titleTextView);
		value1View = (TextView) view.findViewById(R.id.value1TextView);
		value2View = (TextView) view.findViewById(R.id.value2TextView);
		value3View = (TextView) view.findViewById(R.id.value3TextView);
		
		iconView = (ImageView) view.findViewById(android.R.id.icon2);
		actionButton = (Button) view.findViewById(R.id.value2Button);
		
		actionButton.setOnClickListener( clicked -> {			
			// `^= true` flips showPercent and the new value picks the text, so taps alternate
			// between the percent and the right-year sum.
			this.actionButton.setText((showPercent ^= true) ? percentText : formattedValue);
		});
	}
	
	public void bindItem(TurnoverNode item) {

		setTag(item);
		iconView.setTag(item);

		/// value1
		Number value1 = item.category != null ? item.category.sumValues(item.category.fiscalYear(false)) : 0.0;

		/// value3
		Number value3 = item.category != null ? item.category.sumValues(item.category.getRightYear()) : 0.0;
		Double percent = 0.0;
		
		// left year's sum as a percentage of the right year's sum, minus 100
		if (item.category != null) {
			double valueNew = item.category.sumValues(item.category.getRightYear());
			double valueOld = item.category.sumValues(item.category.getLeftYear());
			// Zero on either side leaves percent at 0.0 and avoids dividing by zero; e.g. old 150,
			// new 100 gives 150*100/100-100 = 50.
			if (valueOld != 0 && valueNew != 0)
				percent = (valueOld * 100 / valueNew) - 100;
		}
		// The "-" depends on the displayed sums value1 and value3, not on the two sums used for
		// percent; otherwise percent 50 becomes "50.00 %".
		percentText = ((value1.floatValue() == 0 || value3.floatValue() == 0) ? "-" : new DecimalFormat("0.00").format(percent) + " %");
		// Groups thousands with two decimals, e.g. 1234.5 becomes "1,234.50" with the default
		// locale's separators.
		formattedValue = new DecimalFormat("#,##0.00").format(value3);

		titleView.setText(item.category != null ? item.category.name : null);
		value1View.setText(new DecimalFormat("#,##0.00").format(value1));
		if (app.deviceType == DeviceType.TABLET) {
			value2View.setText(formattedValue);
			value2View.setVisibility(View.VISIBLE);
			value3View.setVisibility(View.VISIBLE);
			actionButton.setVisibility(View.GONE);				
		} else {
			actionButton.setText(showPercent ? percentText : formattedValue);
		}
		
		colorizeValues(value1, value3);
		
		// Root rows get bold text in every value view and the button.
		if (item instanceof RootNode) {
			titleView.setTypeface(null, Typeface.BOLD);
			value1View.setTypeface(null, Typeface.BOLD);
			value2View.setTypeface(null, Typeface.BOLD);
			value3View.setTypeface(null, Typeface.BOLD);
			actionButton.setTypeface(null, Typeface.BOLD);
		}
		
		// Only non-leaf nodes get the info icon, as a hint that they can be opened further.
		if (!item.isLeaf()) {
			iconView.setImageResource(android.R.drawable.ic_menu_info_details);
			iconView.setVisibility(View.VISIBLE);
		}

		if (app.deviceType == DeviceType.TABLET) {
			value3View.setText(percentText);				
		}
		
		layoutForDevice(app.deviceType);
		invalidate();
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		availableWidth = MeasureSpec.getSize(widthMeasureSpec);
		// Re-sizes the columns from the width just given by the parent. E.g. 1000 px on a tablet
		// gives title 400, value1 and value2 180, value3 160, icon 100. On a phone it gives title
		// 310, value1 250, button 340, icon 100.
		layoutForDevice(app.deviceType);
	}
	
	public void layoutForDevice(DeviceType deviceType) {
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager)app.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		display.getMetrics(metrics);
		int columnWidth = metrics.widthPixels;
		if (availableWidth > 0) {
			columnWidth = availableWidth;
		} 
		int titleWidth;
		int valueWidth;

		if (deviceType == DeviceType.TABLET) {
			titleWidth = (int) (columnWidth * 0.4);
			valueWidth = (int) (columnWidth * 0.18);
			value2View.setWidth(valueWidth);
			value3View.setWidth((int) (columnWidth * 0.16));
		} else {
			titleWidth = (int) (columnWidth * 0.31);
			valueWidth = (int) (columnWidth * 0.25);
			actionButton.setWidth((int) (columnWidth * 0.34));
		}
		
		titleView.setWidth(titleWidth);
		value1View.setWidth(valueWidth);

		int iconSize = (int) (columnWidth * 0.1);
		iconView.setMaxWidth(iconSize);
		iconView.setMinimumWidth(iconSize);
	}

	/**
	 * Green when the fiscal-year sum exceeds the right-year sum, red when it is lower, the theme
	 * text colour when equal; the same colour goes to all value views and the button.
	 */
	public final void colorizeValues(Number value1, Number value3) {
		
		int valueColour;
		if (value1.floatValue() > value3.floatValue()) {
			valueColour = Color.rgb(20, 156, 47);
		} else if (value1.floatValue() < value3.floatValue()) {
			valueColour = Color.rgb(230, 35, 36);
		} else {
			valueColour = ThemeUtils.getTextColor();
		}
		
		value1View.setTextColor(valueColour);
		value2View.setTextColor(valueColour);
		value3View.setTextColor(valueColour);
		actionButton.setTextColor(valueColour);
		
	}

	public ImageView getAccessoryView() {

		return iconView;
	}

	public void setDisclosing(boolean disclosing) {

	}

}
