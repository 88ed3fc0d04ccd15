/*
 * Reacts to a tap in the single-choice dialog by recording the tapped position and showing that
 * item's label, then closes the dialog at once, so no OK press is needed.
 */
package app.search.criteria;

import android.content.DialogInterface;

public class SingleChoiceListener
        implements DialogInterface.OnClickListener
{
    public final DropdownSearchView dropdown;

    public SingleChoiceListener(DropdownSearchView dropdown)
    {
        this.dropdown = dropdown;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // choosing the selected item again clears the selection
        if (this.dropdown.selectedIndex == which) {
            this.dropdown.selectedIndex = -1;
            this.dropdown.filterEdit.setText("");
        } else {
            // which is a position in the sorted items array, not in options.
            this.dropdown.selectedIndex = which;
            this.dropdown.filterEdit.setText(this.dropdown.items[which]);
        }
        dialog.dismiss();
    }
}
