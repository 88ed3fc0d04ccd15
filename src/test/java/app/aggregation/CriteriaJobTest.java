/*
 * Runs the app under Robolectric with the customers view swapped for an extended search whose
 * definition has two criteria, a dropdown that takes several options and a single choice. The test
 * picks options in each criterion's dialog, checks the text each criterion then shows, runs the
 * search and checks both the request body and the order and filtering of the returned list.
 */
package app.aggregation;

import static de.bralevel.dashface.AppDriver.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import de.bralevel.dashface.AppDriver;
import de.bralevel.dashface.RootViewActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import app.model.ViewDefinition;
import app.search.criteria.DropdownSearchView;
import app.search.criteria.SingleChoiceCriteriaView;

/** The dropdown and single-choice criteria of the extended search. */
@RunWith(RobolectricTestRunner.class)
public class CriteriaJobTest {
    private AppDriver app;

    @After
    public void stop() throws Exception {
        if (app != null) app.stop();
    }

    /** Opens the criterion's choice dialog and taps the items with these labels. */
    private static AlertDialog choose(DropdownSearchView criterion, String... labels) {
        press(criterion.findViewById(android.R.id.button1));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        for (String label : labels) {
            // Items are addressed by their position in the criterion's labels, so the labels
            // passed in must match the option values exactly.
            shadowOf(dialog).clickOnItem(Arrays.asList(criterion.items).indexOf(label));
            AppDriver.idle();
        }
        return dialog;
    }

    /** A dropdown (APT, several picked, OK) filters and a single choice (SORT, one tap) orders the list: both send their option keys. */
    @Test
    public void dropdownAndSingleChoiceCriteria() throws Exception {
        app = new AppDriver();
        String definition = AppDriver.plist("{\"searchCriteria\":["
                + "{\"FieldType\":5,\"SearchType\":10,\"LabelTitle\":\"Category\",\"SmallTitle\":\"category\",\"SearchKey\":\"Category\",\"SearchCriteriaOptions\":"
                + "[{\"Key\":\"B\",\"Value\":\"Standard\"},{\"Key\":\"A\",\"Value\":\"Key account\"},{\"Key\":\"C\",\"Value\":\"Prospect\"}]},"
                + "{\"FieldType\":6,\"SearchType\":9,\"LabelTitle\":\"Sort\",\"SmallTitle\":\"sort\",\"SearchKey\":\"SortOrder\",\"SearchCriteriaOptions\":"
                + "[{\"Key\":\"Name\",\"Value\":\"Name A-Z\"},{\"Key\":\"Name DESC\",\"Value\":\"Name Z-A\"}]}],"
                + "\"sections\":[{\"rows\":[{\"class\":\"UsisTextDetailRow\",\"attributes\":{\"style\":3,\"text\":\"{Name}\",\"detailText\":\"{City}\"}}]}]}");
        // The arguments are triples of view id, attribute and value; here the customers view
        // becomes an extended list search with the definition above.
        app.changeViews("view-customers", "ViewType", ViewDefinition.ViewType.LISTSEARCHEXT.ordinal(), "view-customers", "Definition", definition);
        RootViewActivity root = app.login("ACME", "demo", "demo1234");
        SearchMetaFragment crit = (SearchMetaFragment) AppDriver.content(root);
        // Both criteria views and both buttons must exist before any of them is used.
        app.waitUntil("criteria", 15000, () -> crit.criteriaViews.size() == 2 && crit.buttonLayout.getChildCount() == 2);

        DropdownSearchView category = (DropdownSearchView) crit.criteriaViews.get(0);
        assertFalse(category instanceof SingleChoiceCriteriaView);
        AlertDialog dialog = choose(category, "Key account", "Prospect");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        // The picked labels are shown joined by a comma and a space.
        assertEquals("Key account, Prospect", category.filterEdit.getText().toString());

        // The second button reveals the sort criterion, which the next lines check is visible.
        press(crit.buttonLayout.getChildAt(1));
        SingleChoiceCriteriaView sort = (SingleChoiceCriteriaView) crit.criteriaViews.get(1);
        assertEquals(View.VISIBLE, sort.getVisibility());
        // A single choice closes its dialog on the tap itself, with no OK button.
        assertFalse(choose(sort, "Name Z-A").isShowing());
        assertEquals("Name Z-A", sort.filterEdit.getText().toString());

        // Counting first makes the wait pass only on a new search request, not on the one sent at
        // login.
        int before = app.countRequests("smartcrm/search");
        press(crit.searchButton);
        app.waitUntil("search", 15000, () -> app.countRequests("smartcrm/search") > before);
        String sent = app.server.last("smartCRM/search").text();
        // Option keys are sent, not labels: the two picked categories go as A:C joined by a colon,
        // and the sort as its key.
        assertTrue(sent, sent.contains("{\"Key\":\"Category\",\"Value\":\"A:C\"}") && sent.contains("{\"Key\":\"SortOrder\",\"Value\":\"Name DESC\"}"));
        app.waitUntil("sorted", 15000, () -> app.describe().contains("Alpha Tools"));
        String shown = app.describe();
        // Descending name order is checked by the positions of four names in the described screen.
        assertTrue(shown, shown.indexOf("Gruen Energie") < shown.indexOf("Falk Medien") && shown.indexOf("Falk Medien") < shown.indexOf("Castell Foods")
                && shown.indexOf("Castell Foods") < shown.indexOf("Alpha Tools"));
        // Two customers that the category filter excludes must not appear.
        assertTrue(shown, !shown.contains("Bergmann Bau") && !shown.contains("Elbe Logistics"));
    }
}
