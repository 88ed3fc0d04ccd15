package app.aggregation;

import app.fragment.base.ContentFragment;
import ui.callbacks.ItemListener;

/**
 * A list of records that is told through onItem when one of its records was changed or deleted in
 * a detail view.
 */
public abstract class ObjectListFragment extends ContentFragment implements ItemListener {
}
