/*
 * A detail row with a title and a checkbox whose checked state is mirrored in the integer value (1
 * checked, 0 not) and reported to an optional state listener. bindFields reads the field name,
 * flags, value, row id, icon and title-splitting settings from a data map. setEditing and
 * setReadonly together decide whether the checkbox can be toggled, with readonly overriding the
 * editing rule. The constructor inflates the layout and, once the parent has been laid out, widens
 * the checkbox's touch area.
 */
package app.aggregation2;

import android.content.res.Resources;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import de.bralevel.dashface.DashfaceApplication;
import de.infonova.ifas.R;

import ui.callbacks.StateListener;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

public class SwitchRow extends DetailRow {

    /**
     * 1 means checked and 0 unchecked; kept in step with the checkbox by the change listener,
     * setValue and bindFields.
     */
    public int value = 0;
    public String title;
    public StateListener changeDelegate;
    public String parseKey;
    public boolean nullable;
    public boolean disabledWhileNotEditing;
    public String rowIcon;
    public int breakOnSeparator;
    public String separator;
    public final TextView titleView;
    public final CheckBox checkBox;
    public boolean editing;
    public boolean readonly;


    public SwitchRow() {
                View view = LayoutInflater.from(DashfaceApplication.instance)
                .inflate(R.layout.switch_detail_row, this, true);

        titleView = (TextView) view.findViewById(android.R.id.title);
        checkBox = (CheckBox)view.findViewById(android.R.id.checkbox);


       // use the system's holo light checkbox drawable
        checkBox.setButtonDrawable(Resources.getSystem().getIdentifier("btn_check_holo_light", "drawable", "android"));
        // Android calls this only when the checked state actually changes, including calls to
        // setChecked from setValue and bindFields, so the delegate also hears about changes made
        // in code.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                value = b ? 1 : 0;

                if (changeDelegate != null) {
                    changeDelegate.onState(SwitchRow.this, b);
                }
            }
        });

        final View parent = (View) checkBox.getParent();

        // Posting defers the work until after layout; before that the hit rect would still be
        // empty.
        parent.post(new Runnable() {

            @Override
            public void run() {
                // Each side grows by 100 pixels, so a 40x40 checkbox gets a 240x240 touch area
                // handled through the parent.
                Rect bounds = new Rect();

                checkBox.getHitRect(bounds);

                bounds.top -= 100; // increase top hit area
                bounds.left -= 100; // increase left hit area
                bounds.bottom += 100; // increase bottom hit area
                bounds.right += 100; // increase right hit area

                parent.setTouchDelegate(new TouchDelegate(bounds, checkBox));
            }
        });
    }

    @Override
    public void bindFields(Map<String, Object> data) {

        // A null map leaves every setting unchanged.
        if (data == null) {
            return;
        }

        Object title = data.get("title");
        Object parseKey = data.get("fieldName");
        if (parseKey != null) {
            this.parseKey = (String) parseKey;
        }
        Object nullable = data.get("nullable");
        if (nullable != null) {
            this.nullable = (((Number) nullable).intValue() == 1);
        }
        Object disabledWhileNotEditing = data.get("disabledWhileNotEditing");
        if (disabledWhileNotEditing != null) {
            this.disabledWhileNotEditing = (((Number) disabledWhileNotEditing).intValue() == 1 ? true : false);
            // setEditing recomputes the full state, including editing and readonly.
            setEditing(this.editing);
        }

        Object value = data.get("value");
        if (value != null) {
            this.value = ((Number)value).intValue();
            // Any number other than 1, e.g. 2, is stored as is but shows the box unchecked.
            checkBox.setChecked(this.value == 1);
        }

        Object rowId = data.get("rowId");
        if (rowId != null) {
            this.rowId = (String) rowId;
        }
        Object rowIcon = data.get("rowIcon");
        if (rowIcon != null) {
            this.rowIcon = (String) rowIcon;
        }
        // The keys are read with the spelling "breakOnSeperator" and "seperator", so the map must
        // use those exact keys.
        Object breakOnSeparator = data.get("breakOnSeperator");
        if (breakOnSeparator != null) {
            this.breakOnSeparator = ((Number) breakOnSeparator).intValue();
        }
        Object separator = data.get("seperator");
        if (separator != null) {
            this.separator = (String) separator;
        }
        if (title != null) {
            // setText applies the separator settings read above.
            setText((String) title);
        }

        // The icon is loaded only if the string parses as a URL; a malformed value is ignored and
        // no icon is loaded.
        if (this.rowIcon != null && !this.rowIcon.equals("")) {
            try {
                new URL(this.rowIcon);
                loadThumbnail(this.rowIcon);
            } catch (MalformedURLException e) {
            }
        }
    }

    public int getValue() {
        return value ;
    }

    public String getTitle() {
        return title ;
    }

    public void setChangeDelegate(StateListener changeDelegate) {
        this.changeDelegate = changeDelegate;
    }

    public String getParseKey() {
        return parseKey ;
    }

    @Override
    public boolean allowsEdit(boolean editing) {
        return true;
    }

    public boolean getNullable() {
        return nullable ;
    }

    public boolean getDisabledWhileNotEditing() {
        return disabledWhileNotEditing ;
    }

    public String getRowIcon() {
        return rowIcon;
    }
    public void setRowIcon(String value) {
        rowIcon = value;
    }

    /**
     * With breakOnSeparator 1 and separator "|", "A|B" becomes "A" and "B" on two lines; a literal
     * backslash-n in the text is also turned into a line break.
     */
    public void setText(String value) {
        if (this.breakOnSeparator == 1 && this.separator != null && !this.separator.equals("")) {
            value = value.replace(this.separator, "\n");
        }
        title = value.replace("\\n", "\n");
        if (titleView != null) {
            // Multi-line text turns single-line mode off; nothing turns it back on later.
            if (title.contains("\n")) {
                titleView.setSingleLine(false);
            }
            titleView.setText(title);
        }
    }

    public void setValue(int v) {
        value = v;
        checkBox.setChecked(value == 1);
    }

    @Override
    public void setEditing(boolean editing) {
        this.editing = editing;
        // Enabled unless readonly, or unless not editing while disabledWhileNotEditing is set;
        // e.g. editing false with that flag true disables the box.
        checkBox.setEnabled((!editing && disabledWhileNotEditing == true ? false: true) && !readonly);
    }

    public void setReadonly(boolean readonly) {
        this.readonly = readonly;
        // Clearing readonly re-runs setEditing so the editing rule decides again instead of simply
        // enabling the box.
        if (this.readonly == true) {
            checkBox.setEnabled(false);
        } else {
            setEditing(this.editing);
        }
    }
}
