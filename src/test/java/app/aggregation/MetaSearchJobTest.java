/*
 * Runs the app under Robolectric and checks meta searches that return rows of several templates at
 * once: the Everything entry under More, the calendar on the Dates tab and the Find tab. Each row
 * or calendar entry must open the detail view of its own template, checked by the shown fragment's
 * config id. The calendar test also deletes an appointment and expects today's count to drop.
 */
package app.aggregation;

import static de.bralevel.dashface.AppDriver.pause;
import static de.bralevel.dashface.AppDriver.press;
import static de.bralevel.dashface.AppDriver.texts;
import static de.bralevel.dashface.AppDriver.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;
import android.widget.TextView;

import de.bralevel.dashface.AppDriver;
import de.bralevel.dashface.RootViewActivity;
import de.infonova.ifas.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

import app.fragments.views.RepositoryListFragment;

/** Meta search: list search and calendar over several templates; their tabs. */
@RunWith(RobolectricTestRunner.class)
public class MetaSearchJobTest {
    private AppDriver app;
    private RootViewActivity root;

    @After
    public void stop() throws Exception {
        if (app != null) app.stop();
    }

    /**
     * Opens an entry of the More tab's command list and idles half a second before the caller
     * reads the content.
     */
    private void more(String entry) {
        app.openTab(root, "More");
        assertTrue(AppDriver.content(root) instanceof CommandListFragment);
        app.waitText(entry);
        pause();
        app.tap(entry);
        AppDriver.idleFor(500);
    }

    /** More -> Everything searches customers and contacts at once; a row opens the detail of its own template. */
    @Test
    public void metaSearchFromMoreOpensEachRowsOwnView() throws Exception {
        app = new AppDriver();
        root = app.login("ACME", "demo", "demo1234");
        more("Everything");
        // The Everything entry shows an entry-choice list with its own search box.
        EntryChoiceFragment list = (EntryChoiceFragment) AppDriver.content(root);
        list.searchInput.setText("alpha-tools");
        press(list.searchButton);
        String shown = app.waitText("t.tischler@alpha-tools.example");
        // Both customer and contact rows come back, each prefixed by its template, and none of
        // another customer.
        assertTrue(shown, shown.contains("Customer +49 40 1234567") && shown.contains("Contact +49 40 1234568") && !shown.contains("castell"));
        // The request carries an empty object id and names the meta view.
        assertTrue(app.server.last("smartCRM/search").text().contains("\"metaObjectId\":\"\",\"metaViewId\":\"view-everything\""));

        press(row(list.container, "a.albers@alpha-tools.example"));
        app.waitUntil("contact", 15000, () -> AppDriver.content(root) instanceof MetaViewDetailFragment);
        MetaViewDetailFragment contact = (MetaViewDetailFragment) AppDriver.content(root);
        // The contact row opens the contact template's detail, not the customer's.
        assertEquals("view-contact-detail", contact.config.id);
        shown = app.waitText("Management");
        assertTrue(shown, shown.contains("Anke") && shown.contains("+49 40 1234568"));
        root.onBackPressed();
        // Back returns to the same list instance, whose rows are still there for the next tap.
        app.waitUntil("list", 15000, () -> AppDriver.content(root) == list);
        press(row(list.container, "info@alpha-tools.example"));
        app.waitUntil("customer", 15000, () -> AppDriver.content(root) instanceof MetaViewDetailFragment);
        assertEquals("view-customer-detail", ((MetaViewDetailFragment) AppDriver.content(root)).config.id);
        shown = app.waitText("Key account");
        assertTrue(shown, shown.contains("Hamburg") && shown.contains("+49 40 1234567"));
    }

    /** The meta user's Dates tab (METASEARCHCALENDAR) shows appointments and report visits; each opens its own view. */
    @Test
    public void metaSearchCalendarOpensEachEntrysOwnView() throws Exception {
        app = new AppDriver();
        // The meta user's login brings the extra tabs.
        root = app.login("ACME", "meta", "meta1357");
        app.openTab(root, "Dates");
        RepositoryListFragment cal = (RepositoryListFragment) AppDriver.content(root);
        // allItems is set once the month's entries are loaded.
        app.waitTicking("month loaded", 20000, 50, () -> cal.allItems != null);
        assertTrue(app.server.last("smartCRM/search").text().contains("\"metaObjectId\":\"\",\"metaViewId\":\"view-tab-dates\""));
        int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        // Today has two entries, keyed by day of month.
        assertEquals(Integer.valueOf(2), cal.calendarView.adapter.appointmentCounts.get(today));
        GridView grid = cal.calendarView.gridView;
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Taps the grid cell whose day label equals today's number.
            if (String.valueOf(today).contentEquals(((TextView) grid.getChildAt(i).findViewById(R.id.date)).getText())) grid.performItemClick(grid.getChildAt(i), i, 0);
        }
        app.waitTicking("day listed", 20000, 50, () -> cal.eventList.getChildCount() == 2 && texts(cal.eventList).contains("|Report|"));
        String day = texts(cal.eventList);
        // The appointment is listed above the report, with its 14:00 time.
        assertTrue(day, day.indexOf("|Appointment|") >= 0 && day.indexOf("|Appointment|") < day.indexOf("|Report|") && day.contains(" 14:00"));

        press(row(cal.eventList, "Report"));
        app.waitUntil("report", 15000, () -> AppDriver.content(root) instanceof DocumentFormFragment);
        DocumentFormFragment report = (DocumentFormFragment) AppDriver.content(root);
        // A report opens as a document form of the report view, with its record's title in the
        // selection.
        assertEquals("view-report-document", report.config.id);
        assertEquals("Visit Castell Foods", report.selection.dataFields.get("Title"));
        app.waitText("Follow-up needed");
        root.onBackPressed();
        // Back must return to the calendar fragment and list the day again.
        app.waitTicking("calendar", 20000, 50, () -> AppDriver.content(root) == cal && texts(cal.eventList).contains("|Appointment|"));
        press(row(cal.eventList, "Appointment"));
        app.waitUntil("appointment", 15000, () -> AppDriver.content(root) instanceof MetaViewDetailFragment);
        assertEquals("view-appointment-detail", ((MetaViewDetailFragment) AppDriver.content(root)).config.id);
        String shown = app.waitText("Quarterly review Alpha Tools");
        assertTrue(shown, shown.contains("Hamburg"));

        // deleted in its detail, the appointment leaves the calendar that listed it
        AppDriver.menu(root, R.id.delete);
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // After the delete is confirmed the calendar is shown again and today's count falls from 2
        // to 1.
        app.waitTicking("today recounted", 20000, 50, () -> AppDriver.content(root) == cal
                && Integer.valueOf(1).equals(cal.calendarView.adapter.appointmentCounts.get(today)));
    }

    /** Tab dispatch: only the meta user gets the extra tabs; its METASEARCH tab is a meta search (it was a detail without record and crashed). */
    @Test
    public void metaSearchTabSearchesSeveralTemplates() throws Exception {
        app = new AppDriver();
        root = app.login("ACME", "meta", "meta1357");
        // Tab titles are read from the tab bar of the logged-in activity.
        String tabs = texts(root.tabBar.tabContainer);
        assertTrue(tabs, tabs.contains("|Dashboard|") && tabs.contains("|Find|") && tabs.contains("|Dates|"));
        app.openTab(root, "Find");
        // The Find tab shows the same kind of entry-choice list as the Everything entry.
        EntryChoiceFragment list = (EntryChoiceFragment) AppDriver.content(root);
        list.searchInput.setText("berg");
        press(list.searchButton);
        String shown = app.waitText("b@bergmann.example");
        // Rows from both templates match the text, and none from another customer.
        assertTrue(shown, shown.contains("Customer +49 89 7654321") && shown.contains("Contact +49 89 7654322") && !shown.contains("alpha"));
    }
}
