/*
 * Names ViewPager's page change callbacks under one interface without adding any members.
 */
package app.pager;

import androidx.viewpager.widget.ViewPager;

public interface PageChangeListener extends ViewPager.OnPageChangeListener {
}
