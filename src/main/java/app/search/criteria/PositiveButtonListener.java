/*
 * Handles the dialog's OK button by having the held dropdown rebuild its filter text from its
 * checked items through refreshFromDialog.
 */
package app.search.criteria;

import android.content.DialogInterface;

public class PositiveButtonListener
        implements DialogInterface.OnClickListener
{
    public final DropdownSearchView dropdown;

    public PositiveButtonListener(DropdownSearchView dropdown)
    {
        this.dropdown = dropdown;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        DropdownSearchView.refreshFromDialog(this.dropdown);
    }
}
