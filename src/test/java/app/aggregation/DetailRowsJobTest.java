/*
 * Drives the app under Robolectric through a customer's sites to one site's detail and checks how
 * its different row kinds show and act on the site record in the server's store. sitesOf logs in
 * and walks More, the customer list, the customer's links and the sites list, and open then taps
 * one site; waitContent, used at each step, waits until the shown fragment has both the wanted
 * class and view id. Other tests cover text splitting without the app, editing and saving time
 * fields, and adding a site from the customer's list.
 */
package app.aggregation;

import static de.bralevel.dashface.AppDriver.pause;
import static de.bralevel.dashface.AppDriver.press;
import static de.bralevel.dashface.AppDriver.menu;
import static de.bralevel.dashface.AppDriver.texts;
import static de.bralevel.dashface.AppDriver.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;
import android.view.ViewGroup;
import android.widget.EditText;

import de.bralevel.dashface.AppDriver;
import de.bralevel.dashface.RootViewActivity;
import de.bralevel.dashface.dialogs.DateTimePickerDialog;
import de.infonova.ifas.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import app.aggregation2.BinaryDetailRow;
import app.aggregation2.HtmlRow;
import app.aggregation2.ImageRow;
import app.aggregation2.MultiColumnRow;
import app.aggregation2.TextDetailCell;
import app.model.enums.CellStyle;
import stubserver.StandInServer;

/** File, HTML, image and multi-column rows; time fields; web, map and calendar actions; add with prefill. */
@RunWith(RobolectricTestRunner.class)
public class DetailRowsJobTest {
    /**
     * Key of the customer whose sites are walked; it must come back prefilled on a new site.
     */
    private static final String ALPHA = "c0000000-0000-4000-8000-000000000001";
    /**
     * Key of the site record read back from the server's store after viewing or saving.
     */
    private static final String DEPOT = "51000000-0000-4000-8000-000000000001";
    private AppDriver app;
    private RootViewActivity root;

    @After
    public void stop() throws Exception {
        if (app != null) app.stop();
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    @SuppressWarnings("unchecked")
    private static <T> T rowOf(ViewGroup list, Class<T> type) {
        // Returns the first direct child of the given type, so a list with two such rows yields
        // the upper one; when there is none the test fails.
        for (int i = 0; i < list.getChildCount(); i++) if (type.isInstance(list.getChildAt(i))) return (T) list.getChildAt(i);
        throw new AssertionError("no " + type.getSimpleName());
    }

    private <T> T waitContent(Class<T> type, String viewId) {
        // Both class and id are required because the customer list and the sites list are the same
        // fragment class; a class check alone would pass while the old list is still showing.
        app.waitUntil(viewId, 15000, () -> type.isInstance(AppDriver.content(root))
                && viewId.equals(((app.fragment.base.ContentFragment) AppDriver.content(root)).config.id));
        AppDriver.idle();
        return type.cast(AppDriver.content(root));
    }

    /** Login, More -> Customer sites -> the customer -> Sites: the sites list of that customer. */
    private SearchResultFragment sitesOf(String customer) throws Exception {
        app = new AppDriver();
        root = app.login("ACME", "demo", "demo1234");
        app.openTab(root, "More");
        app.waitText("Customer sites");
        pause();
        app.tap("Customer sites");
        SearchResultFragment customers = waitContent(SearchResultFragment.class, "view-site-customers");
        app.waitText(customer);
        press(row(customers.container, customer));
        CommandListFragment links = waitContent(CommandListFragment.class, "view-site-customer-more");
        app.waitText("Sites");
        pause();
        // Taps the first link of the customer's links, the one expected to lead to the sites list.
        links.listView.performItemClick(null, 0, 0);
        AppDriver.idle();
        return waitContent(SearchResultFragment.class, "view-customer-sites");
    }

    private MetaViewDetailFragment open(SearchResultFragment list, String text) {
        app.waitText(text);
        press(row(list.container, text));
        return waitContent(MetaViewDetailFragment.class, "view-site-detail");
    }

    /** A row that splits its text takes the separator literally, and one without a detail text still binds. */
    @Test
    public void separatorRowsSplitTheTextAsWrittenAndBindWithoutADetailText() {
        Map<String, Object> definition = new HashMap<>();
        definition.put("style", CellStyle.DEFAULT.ordinal());
        definition.put("breakOnSeperator", 1);
        definition.put("seperator", "|");
        definition.put("text", "Harbour depot|Kehrwieder 2|Hamburg");
        TextDetailCell split = new TextDetailCell();
        // Bound straight from a map, with no login or activity behind it.
        split.bindFields(definition);
        assertEquals("Harbour depot", split.titleView.getText().toString());
        // The pipe is a regex special character, yet the text splits at each literal pipe: the
        // first part becomes the title and the rest is joined by a comma and a space into the
        // detail.
        assertEquals("Kehrwieder 2, Hamburg", split.detailTextView.getText().toString());

        definition.put("style", CellStyle.SUBTITLE.ordinal());
        TextDetailCell lines = new TextDetailCell();
        lines.bindFields(definition);
        // The subtitle style keeps all parts in the title, one per line.
        assertEquals("Harbour depot\nKehrwieder 2\nHamburg", lines.titleView.getText().toString());
    }

    /** The site shows its file, HTML, image and multi-column rows; web, map and calendar start their apps. */
    @Test
    public void siteRowsShowValuesAndAct() throws Exception {
        MetaViewDetailFragment detail = open(sitesOf("Alpha Tools"), "Harbour depot");
        String shown = app.waitText("Kehrwieder 2, Hamburg");
        assertTrue(shown, shown.contains("07:30") && shown.contains("www.alpha-tools.example/depot"));
        // The stored record is the reference for the HTML and image rows below.
        Map<String, String> site = app.server.store().record("Site", DEPOT);
        MultiColumnRow staffing = rowOf(detail.container, MultiColumnRow.class);
        assertEquals("12", staffing.getFieldValue("{Staff}"));
        assertEquals("Ole Hansen", staffing.getFieldValue("{Manager}"));
        assertTrue(shown, shown.contains("Ole Hansen"));
        HtmlRow notes = rowOf(detail.container, HtmlRow.class);
        // The HTML row loads the stored notes unchanged as page data.
        assertEquals(site.get("Notes"), shadowOf(notes.webView).getLastLoadDataWithBaseURL().data);
        // The image row hands back the same base64 text as the stored photo.
        assertEquals(site.get("Photo"), rowOf(detail.container, ImageRow.class).getBase64StringFromImage());
        BinaryDetailRow plan = rowOf(detail.container, BinaryDetailRow.class);
        // The file row shows its label with the file name and the download text as separate texts.
        assertTrue(texts(plan), texts(plan).contains("|Plan depot-plan.txt|") && texts(plan).contains("|" + AppDriver.string(R.string.download) + "|"));

        // web: a URL field's row opens its address
        press(row(detail.container, "Website"));
        Intent web = shadowOf(root).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        // The view intent carries the shown address with an http scheme in front.
        assertEquals("http://www.alpha-tools.example/depot", web.getDataString());

        // map and navigation: the geolocation row offers both (when an app handles them)
        String[] uris = {"geo:0,0?q=Kehrwieder 2, Hamburg", "google.navigation:q=Kehrwieder 2, Hamburg"};
        for (int i = 0; i < 2; i++) {
            // Each URI is registered as resolvable just before its press, so the dialog's item i
            // starts uris[i]: first the map, then navigation.
            shadowOf(root.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uris[i])), new android.content.pm.ResolveInfo());
            press(row(detail.container, "Address"));
            ((AlertDialog) dialog()).getListView().performItemClick(null, i, i);
            AppDriver.idle();
            Intent map = shadowOf(root).getNextStartedActivity();
            assertNotNull("map " + i, map);
            assertEquals(Intent.ACTION_VIEW, map.getAction());
            assertEquals(uris[i], map.getDataString());
        }

        // add to calendar: the view's event templates filled from the site
        menu(root, R.id.add_to_calendar);
        // The menu entry starts the calendar's insert screen with the event filled in rather than
        // writing an event itself.
        Intent event = shadowOf(root).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, event.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, event.getData());
        assertEquals("Inspection Harbour depot", event.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals("Kehrwieder 2, Hamburg", event.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
        Calendar inspected = Calendar.getInstance();
        // The begin time travels as milliseconds in an extra; 0 is only the fallback when it is
        // missing.
        inspected.setTimeInMillis(event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        Calendar expected = Calendar.getInstance();
        expected.add(Calendar.DATE, -5);
        // The begin is five days before the test runs, at 10:15, so day, hour and minute are
        // compared instead of an exact instant; both calendars shift the same way, so a year
        // boundary does not matter.
        assertEquals(expected.get(Calendar.DAY_OF_YEAR), inspected.get(Calendar.DAY_OF_YEAR));
        assertEquals(10, inspected.get(Calendar.HOUR_OF_DAY));
        assertEquals(15, inspected.get(Calendar.MINUTE));
    }

    /** A time and a date-time are picked (the pickers open at the shown values) and saved in the app's send format. */
    @Test
    public void timeAndDateTimeAreSaved() throws Exception {
        MetaViewDetailFragment detail = open(sitesOf("Alpha Tools"), "Harbour depot");
        app.waitText("07:30");
        menu(root, android.R.id.edit);
        press(row(detail.container, "Opens"));
        TimePickerDialog time = (TimePickerDialog) dialog();
        // The picker opens at the time the row shows.
        assertEquals(7, shadowOf(time).getHourOfDay());
        assertEquals(30, shadowOf(time).getMinute());
        time.updateTime(9, 45);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        press(row(detail.container, "Inspected"));
        DateTimePickerDialog when = (DateTimePickerDialog) dialog();
        // The date-time picker opens at hour 10, the hour the inspection already had.
        assertEquals(10, when.calendar.get(Calendar.HOUR_OF_DAY));
        // The month argument counts from 0, so 5 is the sixth month.
        when.datePicker.updateDate(2026, 5, 1);
        when.timePicker.setHour(16);
        when.timePicker.setMinute(5);
        when.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        app.waitText("09:45");
        app.waitText("01.06.2026 16:05");
        menu(root, R.id.save);
        app.waitUntil("save", 15000, () -> app.countRequests("smartcrm/save") == 1);
        Map<String, String> site = app.server.store().record("Site", DEPOT);
        assertEquals("09:45", site.get("Opens"));
        // The stored send format is month/day/year with seconds added, unlike the shown day-first
        // form.
        assertEquals("06/01/2026 16:05:00", site.get("Inspected"));
        // A field left alone keeps its value through the save.
        assertEquals("Ole Hansen", site.get("Manager"));
    }

    /** Add in the sites list of a customer starts a site with the customer's key and its copied city; save stores both. */
    @Test
    public void addFromCustomerListPrefillsKeyAndCopyField() throws Exception {
        SearchResultFragment sites = sitesOf("Alpha Tools");
        app.waitText("Harbour depot");
        // Sites of other customers are not in this list.
        assertTrue(app.describe(), !app.describe().contains("Munich yard"));
        menu(root, R.id.add);
        app.waitUntil("new site", 15000, () -> AppDriver.content(root) instanceof MetaViewDetailFragment);
        MetaViewDetailFragment detail = (MetaViewDetailFragment) AppDriver.content(root);
        AppDriver.idle();
        // The new site's selection already holds the customer key taken from the list it was added
        // from.
        assertEquals(ALPHA, detail.selection.dataFields.get("CustomerId"));
        // The copied city is shown before anything is typed.
        app.waitText("Hamburg");
        // The new record may already be in edit mode; the edit item is pressed only when it is
        // not.
        if (!detail.editing) menu(root, android.R.id.edit);
        press(detail.findRowById("name"));
        AlertDialog input = (AlertDialog) dialog();
        ((EditText) input.findViewById(R.id.edit1)).setText("Airport hangar");
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        menu(root, R.id.save);
        app.waitUntil("save", 15000, () -> app.countRequests("smartcrm/save") == 1);
        StandInServer.Received sent = app.server.last("smartCRM/save");
        // isNew marks the save as a creation rather than an update of an existing key.
        assertEquals("true", sent.json().get("isNew"));
        assertTrue(sent.text(), sent.text().contains("{\"Key\":\"CustomerId\",\"Value\":\"" + ALPHA + "\"}"));
        Map<String, String> made = null;
        // Finds the new record by its typed name; if several match, the last one is kept.
        for (Map<String, String> r : app.server.records("Site")) if ("Airport hangar".equals(r.get("Name"))) made = r;
        assertNotNull(made);
        assertEquals(ALPHA, made.get("CustomerId"));
        // The copied city reaches the store though no row was edited for it.
        assertEquals("Hamburg", made.get("City"));
    }
}
