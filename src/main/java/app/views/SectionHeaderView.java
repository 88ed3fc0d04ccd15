/*
 * Header row of a section. It inflates the section_header layout into itself and styles the title
 * text. The title, style, alignment and color setters act on that TextView, while the id, name and
 * flag setters only store values for other code to read. rows and visibleRows start as empty lists
 * and are only exposed through getters here. The static isSectionEditable reads the editable flag
 * from a sub-view map.
 */
package app.views;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.infonova.ifas.R;

import app.aggregation2.DetailRow;
import app.model.enums.TextAlignment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SectionHeaderView extends LinearLayout {
    public final TextView headerView;

    public String sectionId;
    public String subViewId;
    public String subViewName;
    public String headerTitle;
    public boolean sectionIsEditable;
    public final List<DetailRow> rows;
    public final List<DetailRow> visibleRows;
    public boolean invisibleFromScripting;

    /**
     * Reads subView["sections"][0]["sectionIsEditable"] as a String. "true" in any letter case
     * gives true. Anything else gives false, as does a null map, a missing or empty sections list,
     * or a missing key. A non-String value there would fail the cast.
     */
    public static boolean isSectionEditable(Map<String, Object> subView) {
        if (subView == null)
            return false;

        List<Map<String, Object>> values = (List<Map<String, Object>>) subView.get("sections");
        if (values != null && values.size() > 0) {
            // Only the first section in the list decides the result.
            Map<String, Object> mapValues = values.get(0);
            if (mapValues.containsKey("sectionIsEditable")) {
                String editable = (String) mapValues.get("sectionIsEditable");
                return Boolean.parseBoolean(editable);
            }
        }

        return false;
    }

    public String getHeaderTitle() {
        return headerTitle;
    }

    public List<DetailRow> getRows() {
        return rows;
    }

    public String getSectionId() {
        return sectionId;
    }

    public String getSubViewId() {
        return subViewId;
    }

    public String getSubViewName() {
        return subViewName;
    }

    public List<DetailRow> getVisibleRows() {
        return visibleRows;
    }

    public SectionHeaderView(Context context) {
        super(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        // With attachToRoot true, the returned view is this layout, so the title is looked up
        // among this view's children.
        View header = inflater.inflate(de.infonova.ifas.R.layout.section_header, this, true);

        headerView = header.findViewById(R.id.title);
        // Long titles are cut at the end with an ellipsis instead of wrapping.
        headerView.setEllipsize(TextUtils.TruncateAt.END);

        rows = new ArrayList<>();
        visibleRows = new ArrayList<>();
    }

    public void setTextStyle(int textStyle) {
        // The codes 0 to 3 map to normal, bold, italic and bold italic; any other code leaves the
        // typeface as it is.
        switch (textStyle) {
            case 0:
                headerView.setTypeface(null, Typeface.NORMAL);
                break;
            case 1:
                headerView.setTypeface(null, Typeface.BOLD);
                break;
            case 2:
                headerView.setTypeface(null, Typeface.ITALIC);
                break;
            case 3:
                headerView.setTypeface(null, Typeface.BOLD_ITALIC);
                break;
        }
    }

    public void setTextAlignment(Number textAlignment) {
        // The number is used as an index into TextAlignment.values(). A number outside that range
        // throws, and any constant other than LEFT, CENTER and RIGHT leaves the gravity unchanged.
        app.model.enums.TextAlignment alignment = app.model.enums.TextAlignment.values()[textAlignment.intValue()];

        switch (alignment) {
            case LEFT:
                headerView.setGravity(Gravity.LEFT);
                break;
            case CENTER:
                headerView.setGravity(Gravity.CENTER);
                break;
            case RIGHT:
                headerView.setGravity(Gravity.RIGHT);
                break;
        }
    }

    public void setHeaderTextColor(int color) {
        headerView.setTextColor(color);
    }

    public void setSubViewId(String subViewId) {
        this.subViewId = subViewId;
    }

    public void setSectionIsEditable(boolean sectionIsEditable) {
        this.sectionIsEditable = sectionIsEditable;
    }

    public void setHeaderTitle(String headerTitle) {
        // The stored title and the displayed text are updated together, so getHeaderTitle matches
        // what is shown.
        this.headerTitle = headerTitle;
        headerView.setText(headerTitle);
    }

    public void setSectionId(String sectionId) {
        this.sectionId = sectionId;
    }

    public void setIsInvisibleFromScripting(boolean invisible) {
        this.invisibleFromScripting = invisible;
    }

    public void setSubViewName(String subViewName) {
        this.subViewName = subViewName;
    }
}
