package app.fragments.views;

import app.aggregation.AddEntryFragment;

/**
 * The METASEARCHCALENDAR tab: a calendar over entries of several templates, whose tapped entry
 * opens its own view directly (AddEntryFragment).
 */
public class RepositoryListFragment extends AddEntryFragment {
}
