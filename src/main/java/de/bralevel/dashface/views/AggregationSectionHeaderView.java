/*
 * Shows the header row of an aggregation table: a title, two year columns, a deviance column and
 * an icon. The year captions are read from the default shared preferences under leftYear and
 * rightYear, and the deviance column is shown only on tablets. The constructor inflates the row
 * layout into this view and fills the columns, and updateYears rereads the two year preferences.
 * Each measure pass resizes the columns as fixed fractions of the measured width, falling back to
 * the display width before the first measure.
 */
package de.bralevel.dashface.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.bralevel.dashface.DashfaceApplication;
import de.infonova.ifas.R;

public class AggregationSectionHeaderView extends LinearLayout {

	public final TextView titleView;
	public final TextView value1View;
	public final TextView value2View;
	public final TextView value3View;
	public final ImageView iconView;

	/**
	 * Set in the constructor; onMeasure and applyColumnWidths read its deviceType and its
	 * application context.
	 */
	public DashfaceApplication application;
	/**
	 * Width taken from the last measure spec; it is 0 until onMeasure runs, which makes
	 * applyColumnWidths use the display width.
	 */
	public int measuredWidth = 0;

	@SuppressWarnings("unused")
	public AggregationSectionHeaderView(Context context) {
		this(context, null);
	}

	@SuppressWarnings("deprecation")
	public AggregationSectionHeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Inflates with the application instance as context and attaches the layout to this view,
		// so the child lookups below search the inflated row.
		final View view = LayoutInflater.from(DashfaceApplication.instance).inflate(R.layout.aggregation_row_header_view, this, true);

		this.titleView = (TextView) view.findViewById(R.id.titleTextView);
		this.value1View = (TextView) view.findViewById(R.id.value1TextView);
		this.value2View = (TextView) view.findViewById(R.id.value2TextView);
		this.value3View = (TextView) view.findViewById(R.id.value3TextView);
		this.iconView = (ImageView)view.findViewById(android.R.id.icon2);

		application = DashfaceApplication.instance;

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(application);

		String yearLeft = sharedPreferences.getString("leftYear", "");
		String yearRight = sharedPreferences.getString("rightYear", "");

		value1View.setText(yearLeft);
		value2View.setText(yearRight);
		value3View.setText(R.string.deviance);

		this.setBackgroundColor(0xFF444444);

		Typeface tf = Typeface.DEFAULT;
		this.titleView.setTypeface(tf);
		this.value1View.setTypeface(tf);
		this.value2View.setTypeface(tf);
		this.value3View.setTypeface(tf);

		// On non-tablet devices the deviance column is GONE rather than just invisible, so it
		// takes no room in the row.
		if(application.deviceType == DashfaceApplication.DeviceType.TABLET){
			this.value3View.setVisibility(View.VISIBLE);
		} else {
			this.value3View.setVisibility(View.GONE);
		}
	}

	/**
	 * Only the year captions change; the deviance text and column visibility stay as the
	 * constructor set them.
	 */
	public void updateYears(){
		application = DashfaceApplication.instance;
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(application);

		String yearLeft = sharedPreferences.getString("leftYear", "");
		String yearRight = sharedPreferences.getString("rightYear", "");

		value1View.setText(yearLeft);
		value2View.setText(yearRight);
	}

	@SuppressWarnings("SuspiciousNameCombination")
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
		applyColumnWidths(application.deviceType);
	}

	/**
	 * On a phone the title gets 0.31 of the width, the first year 0.25 and the second year 0.34.
	 * On other device types the title gets 0.4, each year 0.18 and deviance 0.16. The icon gets
	 * 0.1 either way. Example on a 1000 px phone: 310, 250, 340 and 100 px.
	 */
	public void applyColumnWidths(DashfaceApplication.DeviceType deviceType) {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		WindowManager windowManager = (WindowManager) application.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getMetrics(displayMetrics);
		int width = displayMetrics.widthPixels;
		double phone3col1 = 0.31;
		double phone3col2 = 0.25;
		double phone3col3 = 0.34;
		double tablet1col = 0.4;
		double tablet2col1 = 0.18;
		double tablet2col2 = 0.16;

		if (measuredWidth > 0)
			width = measuredWidth;

		if (deviceType == DashfaceApplication.DeviceType.PHONE)
		{
			this.titleView.setWidth((int)(width * phone3col1));
			this.value1View.setWidth((int)(width * phone3col2));
			this.value2View.setWidth((int)(width * phone3col3));
		}
		else
		{
			this.value2View.setWidth((int)(width * tablet2col1));
			this.value3View.setWidth((int)(width * tablet2col2));
			this.titleView.setWidth((int)(width * tablet1col));
			this.value1View.setWidth((int)(width * tablet2col1));
		}

		iconView.setMaxWidth((int)(width * 0.1));
		iconView.setMinimumWidth((int)(width * 0.1));
	}

	public void setTitleFontSize(float fontSize){
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
	}

	public void setTitleText(String title){ titleView.setText(title); }
}
