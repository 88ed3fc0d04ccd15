package app.aggregation;

/**
 * A calendar whose tapped entry opens its view directly: the item tap passes true to onSelectItem
 * for this fragment instead of going through openView.
 */
public class AddEntryFragment extends CalendarFragment {

	/** Its entries are of several templates: each row resolves its own (see CalendarFragment). */
	@Override
	public boolean isAllCalendars() {
		return true;
	}
}
