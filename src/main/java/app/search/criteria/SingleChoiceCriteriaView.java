/*
 * A single-choice criterion that behaves exactly like DropdownSearchView.
 */
package app.search.criteria;

import android.content.Context;

public class SingleChoiceCriteriaView extends DropdownSearchView {

	public SingleChoiceCriteriaView(Context context, SearchCriteria c) {
		super(context, c);
	}
	
}
