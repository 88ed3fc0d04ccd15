/*
 * Drives the records screens end to end through AppDriver against a StandInServer: customer list
 * paging and filtering, detail rows that launch dial and mail intents, edit and save, delete with
 * confirmation, criteria search, reference rows, pickers chosen by view type, adding a record, and
 * the command list. Each test calls login, which builds a fresh driver and session in the shared
 * app and root fields, and the @After method stops the driver. Helpers chain in order: customers
 * or editContactCustomer reach a list, open waits for a MetaViewDetailFragment, typeInto and the
 * pickers change it, and waitRequest plus the server's store check what was sent and stored.
 */
package app.aggregation;

import static de.bralevel.dashface.AppDriver.pause;
import static de.bralevel.dashface.AppDriver.press;
import static de.bralevel.dashface.AppDriver.menu;
import static de.bralevel.dashface.AppDriver.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;


import de.bralevel.dashface.AppDriver;
import de.bralevel.dashface.RootViewActivity;
import de.infonova.ifas.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import app.model.ViewDefinition;
import app.search.criteria.OptionsCriteriaView;
import app.search.criteria.TextCriteriaView;
import stubserver.StandInServer;

/** Records online: list and criteria search, pickers, detail, edit, save, delete, row actions, command list. */
@RunWith(RobolectricTestRunner.class)
public class RecordsJobTest {
    /**
     * Driver of the current session, set by login; it stays null in a test that never logs in.
     */
    private AppDriver app;
    /**
     * Activity returned by the login, whose content fragment, menu and tab bar the tests inspect.
     */
    private RootViewActivity root;

    @After
    public void stop() throws Exception {
        // Skips stopping when login was never reached, so a test that fails early does not also
        // throw here.
        if (app != null) app.stop();
    }

    /** Logs in after changing the server's views: triples of view id, attribute, value. */
    private void login(Object... viewChanges) throws Exception {
        // A new driver per call, so a test can log in twice with different view changes; app and
        // root then point at the second session.
        app = new AppDriver();
        // The view changes are applied before login so that the app loads the changed view
        // definitions at login.
        app.changeViews(viewChanges);
        root = app.login("ACME", "demo", "demo1234");
    }

    /**
     * Waits up to 15000 for at least count requests to the path, then returns the newest one;
     * counts are cumulative, so a second delete in the same session waits for 2.
     */
    private StandInServer.Received waitRequest(String path, int count) {
        // The count is looked up by the lowercased path, the same form editSaveAndRequiredField
        // uses when it counts saves directly.
        app.waitUntil(count + " x " + path, 15000, () -> app.countRequests(path.toLowerCase()) >= count);
        return app.server.last(path);
    }

    /**
     * The latest dialog shown in the Robolectric session, which is the confirmation, input or
     * picker that the last press opened.
     */
    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Starts from the first tab's list and runs the search with whatever input is set; it returns
     * once the first page ends with Elbe Logistics and offers the next 2 rows.
     */
    private SearchMetaFragment2 customers() {
        SearchMetaFragment2 list = (SearchMetaFragment2) AppDriver.content(root);
        press(list.searchButton);
        app.waitText("Show next 2");
        app.waitText("Elbe Logistics");
        return list;
    }

    /**
     * Pressing a row loads the detail asynchronously, so this waits for the fragment switch and
     * then idles the main looper so the detail rows exist before callers look them up.
     */
    private MetaViewDetailFragment open(SearchMetaFragment2 list, String text) {
        press(row(list.container, text));
        app.waitUntil("detail", 15000, () -> AppDriver.content(root) instanceof MetaViewDetailFragment);
        AppDriver.idle();
        return (MetaViewDetailFragment) AppDriver.content(root);
    }

    /**
     * A tap on an editable text row opens an AlertDialog with the edit1 field; setting the text
     * and clicking the positive button applies it to the detail, and idle lets the row refresh.
     */
    private void typeInto(MetaViewDetailFragment detail, String rowId, String text) {
        press(detail.findRowById(rowId));
        AlertDialog input = (AlertDialog) dialog();
        ((EditText) input.findViewById(R.id.edit1)).setText(text);
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
    }

    private static String intentText(android.content.Intent i) {
        // Builds "action data extras" for an assertion message, or the word null when there is no
        // intent.
        return i == null ? "null" : i.getAction() + " " + i.getData() + " " + (i.getExtras() == null ? "" : i.getExtras().toString());
    }

    /** Another user of the same server deletes a record behind the app's back. */
    private void deleteElsewhere(String metaObjectId, String keyField, String key) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(app.server.getServiceUrl() + "smartCRM/delete").openConnection();
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        c.setRequestProperty("Content-Type", "application/json");
        c.getOutputStream().write(("{\"userId\":\"0e5e0000-0000-4000-8000-000000000002\",\"metaObjectId\":\"" + metaObjectId
                + "\",\"data\":[{\"Key\":\"" + keyField + "\",\"Value\":\"" + key + "\"}]}").getBytes("UTF-8"));
        // Reads the whole response as one token, since the delimiter \A matches only at the start
        // of input, and requires a successful result before the test goes on.
        assertTrue(new java.util.Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next().contains("\"Succeed\":true"));
    }

    /**
     * Server key of the Castell Foods customer, used to read and check its stored record after
     * edits and deletes.
     */
    private static final String CASTELL = "c0000000-0000-4000-8000-000000000003";

    /** The list pages on and filters, a row opens its detail, whose rows show the values and act. */
    @Test
    public void listSearchDetailAndRowActions() throws Exception {
        login();
        SearchMetaFragment2 list = customers();
        String shown = app.describe();
        // The first page shows 5 of the 7 customers that the badge counts: it stops before Falk
        // Medien, and its last row offers the remaining 2.
        assertTrue(shown, shown.contains("Alpha Tools") && shown.contains("Elbe Logistics") && !shown.contains("Falk Medien"));
        assertEquals("7", badge(0).getText().toString());
        press(row(list.container, "Show next 2"));
        shown = app.waitText("Gruen Energie");
        // After the extra rows are loaded, no further paging row remains because all 7 are shown.
        assertTrue(shown, shown.contains("Falk Medien") && !shown.contains("Show next"));
        // The search request for the extra rows asks for page 2.
        assertEquals("2", new org.json.JSONObject(app.server.last("smartCRM/search").text()).getString("page"));

        list.searchInput.setText("hamburg");
        press(list.searchButton);
        app.waitUntil("filtered", 15000, () -> !app.describe().contains("Bergmann Bau") && app.describe().contains("Castell Foods"));
        // The badge follows the filter: the search for hamburg leaves 2 customers, Castell Foods
        // among them and Bergmann Bau not.
        assertEquals("2", badge(0).getText().toString());

        MetaViewDetailFragment detail = open(list, "Castell Foods");
        shown = app.waitText("office@castell.example");
        assertTrue(shown, shown.contains("Key account") && shown.contains("+49 40 5550100") && shown.contains("210300"));

        // a tapped phone row dials (when the device has a dialer), a mail row writes to the address
        shadowOf(root.getPackageManager()).addResolveInfoForIntent(new android.content.Intent(android.content.Intent.ACTION_DIAL), new android.content.pm.ResolveInfo());
        // Registering a resolver for ACTION_DIAL is what lets the phone row start the dial intent
        // in Robolectric.
        press(row(detail.container, "Phone"));
        android.content.Intent dial = shadowOf(root).getNextStartedActivity();
        assertEquals(android.content.Intent.ACTION_DIAL, dial.getAction());
        // The spaces of the displayed number are removed in the tel: URI.
        assertEquals("tel:+49405550100", dial.getDataString());
        press(row(detail.container, "E-mail"));
        assertEquals("mailto:office@castell.example", shadowOf(root).getNextStartedActivity().getDataString());
        menu(root, R.id.send_mail);
        // The mail menu starts an activity that carries the ACTION_SEND intent in EXTRA_INTENT,
        // the way a chooser intent does, so the send intent is unwrapped from there.
        android.content.Intent mail = shadowOf(root).getNextStartedActivity().getParcelableExtra(android.content.Intent.EXTRA_INTENT);
        assertEquals(android.content.Intent.ACTION_SEND, mail.getAction());
        assertEquals("office@castell.example", mail.getStringArrayExtra(android.content.Intent.EXTRA_EMAIL)[0]);
        // The mail text joins the customer's name and city with a comma.
        assertEquals("Castell Foods, Hamburg", mail.getCharSequenceExtra(android.content.Intent.EXTRA_TEXT).toString());
    }

    private TextView badge(int tab) {
        // Each tab's custom view is a TabBadgeView, and its badge holds the record count shown for
        // that tab.
        return ((app.views.TabBadgeView) root.tabBar.getTabs().get(tab).getCustomView()).getBadge();
    }

    /** Edit, an empty required field is refused; text, choice, date and switch changes are saved and the list shows them. */
    @Test
    public void editSaveAndRequiredField() throws Exception {
        login();
        SearchMetaFragment2 list = customers();
        MetaViewDetailFragment detail = open(list, "Castell Foods");
        menu(root, android.R.id.edit);
        // Clearing the required name field lets the save attempt below be refused before any
        // request is made.
        typeInto(detail, "name", "");
        menu(root, R.id.save);
        assertEquals(root.getString(R.string.required_fields_not_set), shadowOf((AlertDialog) dialog()).getMessage().toString());
        dialog().dismiss();
        // The refusal happens on the device, so the server has received no save request.
        assertEquals(0, app.countRequests("smartcrm/save"));

        typeInto(detail, "name", "Castell Feinkost");
        typeInto(detail, "city", "Luebeck");
        // a choice, a date and a switch
        press(row(detail.container, "Category"));
        android.widget.ListView choices = ((AlertDialog) dialog()).getListView();
        // Clicks the item whose text is Prospect; the stored Category below becomes the code C,
        // not the label.
        for (int i = 0; i < choices.getCount(); i++) if ("Prospect".equals(String.valueOf(choices.getItemAtPosition(i)))) choices.performItemClick(null, i, i);
        AppDriver.idle();
        press(row(detail.container, "Last visit"));
        android.app.DatePickerDialog date = (android.app.DatePickerDialog) dialog();
        // The month argument is zero-based, so month index 2 is stored as month 03 in the
        // LastVisit value checked below.
        date.updateDate(2026, 2, 14);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        // Pressing the switch row's checkbox turns Active off, which the server stores as 0.
        press(((app.aggregation2.SwitchRow) row(detail.container, "Active")).checkBox);
        menu(root, R.id.save);
        Map<String, Object> sent = waitRequest("smartCRM/save", 1).json();
        // An existing record is sent with isNew as the string false.
        assertEquals("false", sent.get("isNew"));
        // the server notes the request before it stores it
        app.waitUntil("stored", 15000, () -> "Luebeck".equals(app.server.store().record("Customer", CASTELL).get("City")));
        assertEquals("Luebeck", app.server.store().record("Customer", CASTELL).get("City"));
        assertEquals("Castell Feinkost", app.server.store().record("Customer", CASTELL).get("Name"));
        // The phone was not edited, so the save keeps its stored value alongside the changed
        // fields.
        assertEquals("+49 40 5550100", app.server.store().record("Customer", CASTELL).get("Phone"));
        assertEquals("C", app.server.store().record("Customer", CASTELL).get("Category"));
        assertEquals("03/14/2026", app.server.store().record("Customer", CASTELL).get("LastVisit"));
        assertEquals("0", app.server.store().record("Customer", CASTELL).get("Active"));

        // Back returns to the same list instance, which then shows the new name and city of the
        // saved record.
        root.onBackPressed();
        app.waitUntil("list", 15000, () -> AppDriver.content(root) == list);
        String shown = app.waitText("Castell Feinkost");
        assertTrue(shown, shown.contains("Luebeck"));
    }

    /** Delete after confirming; a record that is gone at the server is refused with the server's message. */
    @Test
    public void deleteAndRefusal() throws Exception {
        login();
        SearchMetaFragment2 list = customers();
        open(list, "Castell Foods");
        menu(root, R.id.delete);
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitRequest("smartCRM/delete", 1);
        app.waitUntil("list", 15000, () -> AppDriver.content(root) == list);
        // After the delete the app returns to the list, and the server's store no longer holds
        // Castell's record.
        assertNull(app.server.store().record("Customer", CASTELL));
        app.waitUntil("list without it", 15000, () -> !app.describe().contains("Castell Foods") && app.describe().contains("Falk Medien"));

        open(list, "Bergmann Bau");
        // Bergmann Bau is removed at the server while its detail is open in the app.
        deleteElsewhere("mo-customer", "CustomerId", "c0000000-0000-4000-8000-000000000002");
        menu(root, R.id.delete);
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The second delete request in this session, so the wait is for a count of 2.
        waitRequest("smartCRM/delete", 2);
        // The refusal shows as an AlertDialog carrying the server's message, which contains not
        // found.
        app.waitUntil("refusal", 15000, () -> dialog() instanceof AlertDialog && dialog().isShowing()
                && String.valueOf(shadowOf((AlertDialog) dialog()).getMessage()).contains("not found"));
        // After a refused delete the detail stays open instead of going back to the list.
        assertTrue(AppDriver.content(root) instanceof MetaViewDetailFragment);
    }

    /** Criteria search, the reference row resolves its customer and opens its sublist, a picker hands another one back. */
    @Test
    public void criteriaSearchReferenceAndPicker() throws Exception {
        login();
        app.openTab(root, "Contacts");
        SearchMetaFragment crit = (SearchMetaFragment) AppDriver.content(root);
        // The contacts view has two criteria, a text field and role options, and two buttons for
        // switching between them.
        app.waitUntil("criteria", 15000, () -> crit.criteriaViews.size() == 2 && crit.buttonLayout.getChildCount() == 2);
        app.waitText("Last name");
        ((TextCriteriaView) crit.criteriaViews.get(0)).inputField.setText("er");
        // The second button switches the criteria panel to the role options and hides the Last
        // name label; the text typed before is still sent with the search.
        press(crit.buttonLayout.getChildAt(1));
        String shown = app.waitText("Technical");
        assertFalse(shown, shown.contains("Last name"));
        OptionsCriteriaView roles = (OptionsCriteriaView) crit.criteriaViews.get(1);
        press(row(roles.optionsLayout, "Technical").findViewById(android.R.id.checkbox));
        press(crit.searchButton);
        StandInServer.Received search = waitRequest("smartCRM/search", 1);
        // The search sends both criteria as key value pairs: the typed text er for LastName and
        // the code TECH for the checked Technical role.
        assertTrue(search.text(), search.text().contains("{\"Key\":\"LastName\",\"Value\":\"er\"}") && search.text().contains("{\"Key\":\"Role\",\"Value\":\"TECH\"}"));
        shown = app.waitText("Tim Tischler");
        // Only contacts matching both criteria remain, so Bernd Bergmann and Greta Gruen are not
        // listed.
        assertFalse(shown, shown.contains("Bernd Bergmann") || shown.contains("Greta Gruen"));

        MetaViewDetailFragment detail = open(crit, "Tim Tischler");
        app.waitText("Alpha Tools");
        // outside editing the reference opens the customer with the list of its contacts, whose rows open
        press(row(detail.container, "Customer"));
        app.waitUntil("sublist", 15000, () -> AppDriver.content(root) instanceof SublistFragment);
        SublistFragment customer = (SublistFragment) AppDriver.content(root);
        app.waitText("Anke Albers");
        shown = app.waitText("Hamburg");
        // The sublist shows the referenced customer Alpha Tools with its own contacts only, so
        // Bernd Bergmann is absent.
        assertTrue(shown, shown.contains("Tim Tischler") && !shown.contains("Bernd Bergmann"));
        press(row(customer.container, "Anke Albers"));
        app.waitText("a.albers@alpha-tools.example");
        // The first back leaves Anke's detail and the second leaves the sublist, returning to
        // Tim's detail.
        root.onBackPressed();
        AppDriver.idle();
        root.onBackPressed();
        app.waitUntil("contact", 15000, () -> AppDriver.content(root) == detail);
        // In editing mode the same Customer row opens a picker instead of the sublist.
        menu(root, android.R.id.edit);
        press(row(detail.container, "Customer"));
        app.waitUntil("picker", 15000, () -> AppDriver.content(root) instanceof PickerFragment);
        PickerFragment picker = (PickerFragment) AppDriver.content(root);
        app.waitText("Bergmann Bau");
        assertTrue(picker.confirmButton.isEnabled());
        // Picking Bergmann Bau stores Bergmann's key as Tim's CustomerId.
        assertEquals("c0000000-0000-4000-8000-000000000002", pickAndSave(picker.container, picker.confirmButton, detail, "Bergmann Bau"));
    }

    /** A new record from the list's add is saved under the server's key; the command list opens its views. */
    @Test
    public void addRecordAndCommandList() throws Exception {
        login();
        SearchMetaFragment2 list = customers();
        menu(root, R.id.add);
        app.waitUntil("new detail", 15000, () -> AppDriver.content(root) instanceof MetaViewDetailFragment);
        MetaViewDetailFragment detail = (MetaViewDetailFragment) AppDriver.content(root);
        AppDriver.idle();
        // Depending on the view, the new detail may already be in editing mode, so edit is toggled
        // only when it is not.
        if (!detail.editing) menu(root, android.R.id.edit);
        typeInto(detail, "name", "Hansa Print");
        typeInto(detail, "city", "Bremen");
        menu(root, R.id.save);
        Map<String, Object> sent = waitRequest("smartCRM/save", 1).json();
        // A record made from add is sent with isNew as the string true.
        assertEquals("true", sent.get("isNew"));
        app.waitUntil("stored", 15000, () -> app.server.records("Customer").stream().anyMatch(r -> "Hansa Print".equals(r.get("Name"))));
        Map<String, String> made = null;
        // The server generates the key, so the new record is found by its name and its key is read
        // back.
        for (Map<String, String> r : app.server.records("Customer")) if ("Hansa Print".equals(r.get("Name"))) made = r;
        assertNotNull(made);
        assertEquals("Bremen", made.get("City"));
        String key = made.get("CustomerId");
        // The detail adopts the server's key for its selection once the save returns.
        app.waitUntil("key taken over", 15000, () -> key.equals(detail.selection.primaryKey));

        app.openTab(root, "More");
        CommandListFragment more = (CommandListFragment) AppDriver.content(root);
        String shown = app.waitText("Visit reports");
        assertTrue(shown, shown.contains("Products"));
        pause();
        // Position 0 of the command list opens the products view as a SearchResultFragment.
        more.listView.performItemClick(null, 0, 0);
        AppDriver.idle();
        app.waitUntil("products", 15000, () -> AppDriver.content(root) instanceof SearchResultFragment);
        app.waitText("Cordless drill X200");
        app.waitText("Tool case");
    }

    /** The picker follows the pick view's type (a select list without search bar, an extended search) and hands the choice back; the onSearch hook. */
    @Test
    public void pickersByViewType() throws Exception {
        // A SELECTLIST type on the pick view makes the Customer row open a MultiPickerFragment
        // with its search bar gone.
        login(PICK, "ViewType", ViewDefinition.ViewType.SELECTLIST.ordinal());
        MetaViewDetailFragment detail = editContactCustomer();
        app.waitUntil("select list", 15000, () -> AppDriver.content(root) instanceof MultiPickerFragment);
        MultiPickerFragment list = (MultiPickerFragment) AppDriver.content(root);
        app.waitText("Delta Optik");
        assertEquals(View.GONE, list.searchBar.getVisibility());
        assertEquals("c0000000-0000-4000-8000-000000000004", pickAndSave(list.container, list.confirmButton, detail, "Delta Optik"));
        // Stops the first session's server before the second login builds another driver with
        // other view changes.
        app.server.stop();

        // the contacts view's onSearch hook hears the criteria; its page answers with other criteria
        login(PICK, "ViewType", ViewDefinition.ViewType.EXTSEARCHSELECT.ordinal(), "view-contacts", "Script", "{\"onSearch\":\"find(q)\"}");
        app.openTab(root, "Contacts");
        SearchMetaFragment crit = (SearchMetaFragment) AppDriver.content(root);
        // The hook can only be heard once the script bridge has its web view, so this waits for
        // both it and the criteria buttons.
        app.waitUntil("criteria", 15000, () -> crit.buttonLayout.getChildCount() == 2 && crit.scriptBridge.webView != null);
        // Returns a list that collects the scripts the bridge runs from here on.
        java.util.List<String> js = app.recordScripts(crit.scriptBridge);
        ((TextCriteriaView) crit.criteriaViews.get(0)).inputField.setText("gruen");
        press(crit.searchButton);
        app.waitText("Greta Gruen");
        String hook = null;
        // Keeps the last script call that starts with onSearch(.
        for (String call : js) if (call.startsWith("onSearch(")) hook = call;
        // Skips the nine characters of onSearch( plus the one after them, drops the final two, and
        // decodes the rest as Base64: the criteria typed into the search, as JSON.
        assertEquals("{\"LastName\":\"gruen\"}", new String(android.util.Base64.decode(hook.substring(10, hook.length() - 2), 0)));
        // The page answers through the bridge with other criteria, which runs a new search for
        // LastName Tisch instead of gruen.
        crit.scriptBridge.bridge.invokeExtSearch("{\"LastName\":\"Tisch\"}");
        AppDriver.idle();
        app.waitText("Tim Tischler");
        assertTrue(app.server.last("smartCRM/search").text().contains("{\"Key\":\"LastName\",\"Value\":\"Tisch\"}"));
        // Reuses the Contacts fragment already on screen, since Tim Tischler is listed there.
        MetaViewDetailFragment detail2 = editContactCustomer();
        // With EXTSEARCHSELECT the picker is a SearchPickerFragment, which lists nothing until its
        // search button is pressed.
        app.waitUntil("search picker", 15000, () -> AppDriver.content(root) instanceof SearchPickerFragment);
        SearchPickerFragment picker = (SearchPickerFragment) AppDriver.content(root);
        press(picker.searchButton);
        app.waitText("Elbe Logistics");
        assertEquals("c0000000-0000-4000-8000-000000000005", pickAndSave(picker.container, picker.confirmButton, detail2, "Elbe Logistics"));
    }

    /**
     * Id of the view that the Customer row on a contact uses for picking; the tests change its
     * ViewType at login.
     */
    private static final String PICK = "view-contact-customer-pick";

    /** Picks the customer in the picker's list, confirms, and saves the detail it returns to: Tim's stored CustomerId. */
    private String pickAndSave(ViewGroup list, View confirm, MetaViewDetailFragment detail, String customer) {
        press(row(list, customer));
        press(confirm);
        app.waitUntil("detail", 15000, () -> AppDriver.content(root) == detail);
        app.waitText(customer);
        // Keeps Tim's stored CustomerId from before the save, so the wait below can tell when the
        // store holds the new one.
        String before = app.server.store().record("Contact", TIM).get("CustomerId");
        menu(root, R.id.save);
        // Only one save is waited for, so a helper call needs a session with no earlier save.
        waitRequest("smartCRM/save", 1);
        // the server notes the request before it stores it
        app.waitUntil("stored", 15000, () -> !before.equals(app.server.store().record("Contact", TIM).get("CustomerId")));
        return app.server.store().record("Contact", TIM).get("CustomerId");
    }
    /**
     * Server key of Tim Tischler's contact, whose CustomerId the pickers change.
     */
    private static final String TIM = "c1000000-0000-4000-8000-000000000002";

    /** Contacts tab: search all, open Tim Tischler, edit, tap the Customer row. */
    private MetaViewDetailFragment editContactCustomer() {
        // Opens the Contacts tab only when a search fragment is not already showing, so the second
        // pickersByViewType session keeps its earlier results.
        if (!(AppDriver.content(root) instanceof SearchMetaFragment)) app.openTab(root, "Contacts");
        SearchMetaFragment crit = (SearchMetaFragment) AppDriver.content(root);
        app.waitUntil("criteria", 15000, () -> crit.buttonLayout.getChildCount() == 2);
        // Searches with the current criteria only when Tim Tischler is not listed yet.
        if (!app.describe().contains("Tim Tischler")) press(crit.searchButton);
        app.waitText("Tim Tischler");
        MetaViewDetailFragment detail = open(crit, "Tim Tischler");
        app.waitText("Alpha Tools");
        menu(root, android.R.id.edit);
        press(row(detail.container, "Customer"));
        return detail;
    }
}
