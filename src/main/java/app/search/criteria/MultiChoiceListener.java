/*
 * Takes a dropdown but keeps nothing from it, and its onClick does nothing.
 */
package app.search.criteria;

import android.content.DialogInterface;

public class MultiChoiceListener
        implements DialogInterface.OnMultiChoiceClickListener
{
    public MultiChoiceListener(DropdownSearchView dropdown)
    {
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked)
    {
    }
}
