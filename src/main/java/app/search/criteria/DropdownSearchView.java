/*
 * Offers a choice among a criterion's options in a dialog that lists the option labels sorted for
 * the current locale; multiSelect decides between one choice and several. Because items is sorted,
 * its positions differ from those in searchCriteria.options, so the code maps between them by
 * comparing labels. Both checked and selectedIndex index the sorted items. The dialog changes the
 * selection, the OK button rebuilds the filter text, and getSearchValue turns the selection back
 * into option values.
 */
package app.search.criteria;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import de.infonova.ifas.R;

import app.util.StringHelper;

import java.text.Collator;
import java.util.Arrays;
import java.util.List;

public class DropdownSearchView extends SearchCriteriaView {
    public final TextView label;
    public final CharSequence[] items;
    public boolean[] checked;
    public final EditText filterEdit;
    public final Context context;
    /**
     * -1 means no single choice is made.
     */
    public int selectedIndex = -1;
    public boolean multiSelect;

    public DropdownSearchView(Context context, SearchCriteria criteria) {
        this.context = context;
        this.searchCriteria = criteria;

        View view = LayoutInflater.from(context).inflate(R.layout.search_criteria_dropdown_view, this, true);
        this.label = ((TextView)view.findViewById(android.R.id.text1));

        this.filterEdit = ((EditText)view.findViewById(android.R.id.edit));
        // Every text change refreshes the controller's button states, including changes made by
        // updateText or the clear button. searchController must therefore be set before the text
        // first changes.
        this.filterEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                DropdownSearchView.this.searchController.updateButtonStates(DropdownSearchView.this);
            }
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
            }
        });
        ((Button)view.findViewById(android.R.id.button1)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View clicked) {
                DropdownSearchView.showDialog(DropdownSearchView.this);
            }
        });
        ((ImageButton)view.findViewById(android.R.id.button2)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View clicked) {
                DropdownSearchView.this.selectedIndex = -1;
                // Clearing resets both the single choice and every check mark before emptying the
                // text.
                for (int i = 0; i < DropdownSearchView.this.searchCriteria.optionCount; i++) {
                    DropdownSearchView.this.checked[i] = false;
                }
                DropdownSearchView.this.filterEdit.setText("");
            }
        });
        this.label.setText(this.searchCriteria.label);

        this.items = new CharSequence [this.searchCriteria.optionCount];
        this.checked = new boolean [this.searchCriteria.optionCount];
        // Reads options 0 to optionCount-1, so options must have at least optionCount entries.
        for (int index = 0; index < this.searchCriteria.optionCount; index++)
        {
                this.items[index] = this.searchCriteria.options[index].label;
                this.checked[index] = false;
            }
        // Only items is sorted while options keeps its order, so labels "b", "a" become items "a",
        // "b" and indexes must be mapped through labels.
        Arrays.sort(this.items, Collator.getInstance());
    }

    public static void showDialog(DropdownSearchView dropdown) {
        if (dropdown == null) {
            // Throwing null raises a NullPointerException for a null dropdown.
            throw null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(dropdown.context);
        builder.setTitle(dropdown.searchCriteria.label);
        // setMultiSelect must be called before this, because the mode is fixed when the dialog is
        // built. The multi-choice dialog is given the checked array itself.
        if (!dropdown.multiSelect) {
            builder.setSingleChoiceItems(dropdown.items, dropdown.selectedIndex, new SingleChoiceListener(dropdown));
        } else {
            builder.setMultiChoiceItems(dropdown.items, dropdown.checked, new MultiChoiceListener(dropdown));
        }
        builder.setNegativeButton(17039360, null);
        builder.setPositiveButton("OK", new PositiveButtonListener(dropdown));
        builder.create();
        builder.show();
    }

    @Override
    public String getSearchValue() {
        // When the selected item's label matches no option, this falls through to the
        // checked-items join below.
        if (!this.multiSelect && this.selectedIndex != -1) {
            for (int i = 0; i < this.searchCriteria.optionCount; i++) {
                if (this.items[this.selectedIndex].equals(this.searchCriteria.options[i].label)) {
                    return this.searchCriteria.options[i].value;
                }
            }
        }

        // checked options joined by ':'
        String str = "";
        // Values follow the sorted item order: checked "Alpha" and "Beta" with values "1" and "2"
        // give "1:2". Nothing checked gives an empty string, and a label shared by two options
        // adds both values.
        for (int j = 0; j < this.items.length; j++) {
            if (this.checked[j]) {
                for (int k = 0; k < this.searchCriteria.optionCount; k++) {
                    if (this.items[j].equals(this.searchCriteria.options[k].label)) {
                        if (str.length() > 0) {
                            str = StringHelper.concat(str, ":");
                        }
                        str = StringHelper.newBuilder(str).append(this.searchCriteria.options[k].value).toString();
                    }
                }
            }
        }

        return str;
    }

    @Override
    public void setSearchValue(Object value) {
        if ((value instanceof List)) {
            // All marks are cleared first, so the list fully replaces the previous
            // multi-selection; strings that match no option value are ignored.
            for (int j = 0; j < this.checked.length; j++) {
                this.checked[j] = false;
            }

            for (String str : (List<String>) value) {
                for (int k = 0; k < this.searchCriteria.options.length; k++) {
                    if (this.searchCriteria.options[k].value.equals(str)) {
                        this.checked[itemIndexOf(k)] = true;
                        break;
                    }
                }
            }

            updateText();
        }
        // Selects the first option with that value; when none matches, nothing changes.
        if ((value instanceof String)) {
            for (int j = 0; j < this.searchCriteria.options.length; j++) {
                if (this.searchCriteria.options[j].value.equals(value)) {
                    int i = itemIndexOf(j);
                    this.selectedIndex = i;
                    this.checked[i] = true;
                    this.filterEdit.setText(this.items[i]);
                    return;
                }
            }
        }
    }

    public static void refreshFromDialog(DropdownSearchView dropdown) {
        dropdown.updateText();
    }

    /**
     * Joins the checked labels with ", " in sorted order, for example "Alpha, Beta", and shows
     * them in filterEdit.
     */
    public final void updateText() {
        String str = "";

        for (int i = 0; i < this.items.length; i++) {
            if (this.checked[i]) {
                if (str.length() > 0) {
                    str = StringHelper.concat(str, ", ");
                }
                str = StringHelper.newBuilder(str).append((Object) this.items[i]).toString();
            }
        }

        this.filterEdit.setText(str);
    }

    /**
     * Gives the sorted position of an option's label. The option index itself is returned only
     * when that label is not among the items, which happens for options past optionCount.
     */
    private int itemIndexOf(int option) {
        for (int i = 0; i < this.items.length; i++) {
            if (this.items[i].equals(this.searchCriteria.options[option].label)) {
                return i;
            }
        }
        return option;
    }

    public String getTitle() {
        return null;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }
}
