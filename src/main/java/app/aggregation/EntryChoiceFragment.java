package app.aggregation;

/**
 * A list search whose chosen entry opens its view directly: openRow passes true to onSelectItem
 * for this fragment, so the navigator does not search the linked object first.
 */
public class EntryChoiceFragment extends SearchMetaFragment2 {
}
