package app.aggregation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.bralevel.dashface.AppDriver;
import de.bralevel.dashface.RootViewActivity;
import de.infonova.ifas.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Map;

import app.model.ViewDefinition;
import app.search.criteria.OptionsCriteriaView;
import app.search.criteria.TextCriteriaView;
import stubserver.StandInServer;

/** Records online (issue 16): list and criteria search, pickers, detail, edit, save, delete, row actions, command list. */
@RunWith(RobolectricTestRunner.class)
public class RecordsJobTest {
    private AppDriver app;
    private RootViewActivity root;

    @After
    public void stop() throws Exception {
        if (app != null) app.stop();
    }

    /** Logs in after changing the server's views: triples of view id, attribute, value. */
    @SuppressWarnings("unchecked")
    private void login(Object... viewChanges) throws Exception {
        app = new AppDriver();
        java.lang.reflect.Field views = stubserver.Store.class.getDeclaredField("views");
        views.setAccessible(true);
        for (Map<String, Object> v : (java.util.List<Map<String, Object>>) views.get(app.server.store()))
            for (int i = 0; i + 2 < viewChanges.length; i += 3)
                if (viewChanges[i].equals(v.get("Id"))) v.put((String) viewChanges[i + 1], viewChanges[i + 2]);
        root = app.login("ACME", "demo", "demo1234");
    }

    /** A user's pause between two taps (the screens ignore taps for 300 ms after the last one). */
    private static void later() {
        AppDriver.idleFor(400);
    }

    private void tap(View v) {
        later();
        v.performClick();
        AppDriver.idle();
    }

    private void menu(int id) {
        later();
        shadowOf(root).clickMenuItem(id);
        AppDriver.idle();
    }

    private String waitText(String text) {
        app.waitUntil("'" + text + "'", 15000, () -> app.describe().contains(text));
        return app.describe();
    }

    private StandInServer.Received waitRequest(String path, int count) {
        app.waitUntil(count + " x " + path, 15000, () -> requests(path) >= count);
        return app.server.last(path);
    }

    private int requests(String path) {
        int n = 0;
        for (StandInServer.Received r : app.server.received()) if (r.path.endsWith(path)) n++;
        return n;
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private void openTab(String name) {
        ViewGroup tabs = root.tabBar.tabContainer;
        for (int i = 0; i < tabs.getChildCount(); i++) {
            if (texts(tabs.getChildAt(i)).contains("|" + name + "|")) {
                tabs.getChildAt(i).performClick();
                app.follow();
                return;
            }
        }
        throw new AssertionError("no tab " + name);
    }

    private static String texts(View v) {
        StringBuilder out = new StringBuilder();
        if (v instanceof TextView) out.append('|').append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.append(texts(((ViewGroup) v).getChildAt(i)));
        return out.toString();
    }

    /** The list row that shows the text. */
    private static View row(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) if (texts(list.getChildAt(i)).contains("|" + text + "|")) return list.getChildAt(i);
        throw new AssertionError("no row " + text + " in " + texts(list));
    }

    private SearchMetaFragment2 customers() {
        SearchMetaFragment2 list = (SearchMetaFragment2) AppDriver.content(root);
        tap(list.searchButton);
        waitText("Show next 2");
        waitText("Elbe Logistics");
        return list;
    }

    private MetaViewDetailFragment open(SearchMetaFragment2 list, String text) {
        tap(row(list.container, text));
        app.waitUntil("detail", 15000, () -> AppDriver.content(root) instanceof MetaViewDetailFragment);
        AppDriver.idle();
        return (MetaViewDetailFragment) AppDriver.content(root);
    }

    private void typeInto(MetaViewDetailFragment detail, String rowId, String text) {
        tap(detail.findRowById(rowId));
        AlertDialog input = (AlertDialog) dialog();
        ((EditText) input.findViewById(R.id.edit1)).setText(text);
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
    }

    private static String intentText(android.content.Intent i) {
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
        assertTrue(new java.util.Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next().contains("\"Succeed\":true"));
    }

    private static final String CASTELL = "c0000000-0000-4000-8000-000000000003";

    /** Jobs 1, 4, 7: the list pages on and filters, a row opens its detail, whose rows show the values and act. */
    @Test
    public void listSearchDetailAndRowActions() throws Exception {
        login();
        SearchMetaFragment2 list = customers();
        String shown = app.describe();
        assertTrue(shown, shown.contains("Alpha Tools") && shown.contains("Elbe Logistics") && !shown.contains("Falk Medien"));
        assertEquals("7", badge(0).getText().toString());
        tap(row(list.container, "Show next 2"));
        shown = waitText("Gruen Energie");
        assertTrue(shown, shown.contains("Falk Medien") && !shown.contains("Show next"));
        assertEquals("2", new org.json.JSONObject(app.server.last("smartCRM/search").text()).getString("page"));

        list.searchInput.setText("hamburg");
        tap(list.searchButton);
        app.waitUntil("filtered", 15000, () -> !app.describe().contains("Bergmann Bau") && app.describe().contains("Castell Foods"));
        assertEquals("2", badge(0).getText().toString());

        MetaViewDetailFragment detail = open(list, "Castell Foods");
        shown = waitText("office@castell.example");
        assertTrue(shown, shown.contains("Key account") && shown.contains("+49 40 5550100") && shown.contains("210300"));

        // a tapped phone row dials (when the device has a dialer), a mail row writes to the address
        shadowOf(root.getPackageManager()).addResolveInfoForIntent(new android.content.Intent(android.content.Intent.ACTION_DIAL), new android.content.pm.ResolveInfo());
        tap(row(detail.container, "Phone"));
        android.content.Intent dial = shadowOf(root).getNextStartedActivity();
        assertEquals(android.content.Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+49405550100", dial.getDataString());
        tap(row(detail.container, "E-mail"));
        assertEquals("mailto:office@castell.example", shadowOf(root).getNextStartedActivity().getDataString());
        menu(R.id.send_mail);
        android.content.Intent mail = shadowOf(root).getNextStartedActivity().getParcelableExtra(android.content.Intent.EXTRA_INTENT);
        assertEquals(android.content.Intent.ACTION_SEND, mail.getAction());
        assertEquals("office@castell.example", mail.getStringArrayExtra(android.content.Intent.EXTRA_EMAIL)[0]);
        assertEquals("Castell Foods, Hamburg", mail.getCharSequenceExtra(android.content.Intent.EXTRA_TEXT).toString());
    }

    private TextView badge(int tab) {
        return ((app.views.TabBadgeView) root.tabBar.getTabs().get(tab).getCustomView()).getBadge();
    }

    /** Job 5: edit, an empty required field is refused; text, choice, date and switch changes are saved and the list shows them. */
    @Test
    public void editSaveAndRequiredField() throws Exception {
        login();
        SearchMetaFragment2 list = customers();
        MetaViewDetailFragment detail = open(list, "Castell Foods");
        menu(android.R.id.edit);
        typeInto(detail, "name", "");
        menu(R.id.save);
        assertEquals(root.getString(R.string.required_fields_not_set), shadowOf((AlertDialog) dialog()).getMessage().toString());
        dialog().dismiss();
        assertEquals(0, requests("smartCRM/save"));

        typeInto(detail, "name", "Castell Feinkost");
        typeInto(detail, "city", "Luebeck");
        // a choice, a date and a switch
        tap(row(detail.container, "Category"));
        android.widget.ListView choices = ((AlertDialog) dialog()).getListView();
        for (int i = 0; i < choices.getCount(); i++) if ("Prospect".equals(String.valueOf(choices.getItemAtPosition(i)))) choices.performItemClick(null, i, i);
        AppDriver.idle();
        tap(row(detail.container, "Last visit"));
        android.app.DatePickerDialog date = (android.app.DatePickerDialog) dialog();
        date.updateDate(2026, 2, 14);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        tap(((app.aggregation2.SwitchRow) row(detail.container, "Active")).checkBox);
        menu(R.id.save);
        Map<String, Object> sent = waitRequest("smartCRM/save", 1).json();
        assertEquals("false", sent.get("isNew"));
        assertEquals("Luebeck", app.server.store().record("Customer", CASTELL).get("City"));
        assertEquals("Castell Feinkost", app.server.store().record("Customer", CASTELL).get("Name"));
        assertEquals("+49 40 5550100", app.server.store().record("Customer", CASTELL).get("Phone"));
        assertEquals("C", app.server.store().record("Customer", CASTELL).get("Category"));
        assertEquals("03/14/2026", app.server.store().record("Customer", CASTELL).get("LastVisit"));
        assertEquals("0", app.server.store().record("Customer", CASTELL).get("Active"));

        root.onBackPressed();
        app.waitUntil("list", 15000, () -> AppDriver.content(root) == list);
        String shown = waitText("Castell Feinkost");
        assertTrue(shown, shown.contains("Luebeck"));
    }

    /** Job 6: delete after confirming; a record that is gone at the server is refused with the server's message. */
    @Test
    public void deleteAndRefusal() throws Exception {
        login();
        SearchMetaFragment2 list = customers();
        open(list, "Castell Foods");
        menu(R.id.delete);
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitRequest("smartCRM/delete", 1);
        app.waitUntil("list", 15000, () -> AppDriver.content(root) == list);
        assertNull(app.server.store().record("Customer", CASTELL));
        app.waitUntil("list without it", 15000, () -> !app.describe().contains("Castell Foods") && app.describe().contains("Falk Medien"));

        open(list, "Bergmann Bau");
        deleteElsewhere("mo-customer", "CustomerId", "c0000000-0000-4000-8000-000000000002");
        menu(R.id.delete);
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitRequest("smartCRM/delete", 2);
        app.waitUntil("refusal", 15000, () -> dialog() instanceof AlertDialog && dialog().isShowing()
                && String.valueOf(shadowOf((AlertDialog) dialog()).getMessage()).contains("not found"));
        assertTrue(AppDriver.content(root) instanceof MetaViewDetailFragment);
    }

    /** Jobs 2, 3, 4, 8: criteria search, the reference row resolves its customer and opens its sublist, a picker hands another one back. */
    @Test
    public void criteriaSearchReferenceAndPicker() throws Exception {
        login();
        openTab("Contacts");
        SearchMetaFragment crit = (SearchMetaFragment) AppDriver.content(root);
        app.waitUntil("criteria", 15000, () -> crit.criteriaViews.size() == 2 && crit.buttonLayout.getChildCount() == 2);
        waitText("Last name");
        ((TextCriteriaView) crit.criteriaViews.get(0)).inputField.setText("er");
        tap(crit.buttonLayout.getChildAt(1));
        String shown = waitText("Technical");
        assertFalse(shown, shown.contains("Last name"));
        OptionsCriteriaView roles = (OptionsCriteriaView) crit.criteriaViews.get(1);
        tap(row(roles.optionsLayout, "Technical").findViewById(android.R.id.checkbox));
        tap(crit.searchButton);
        StandInServer.Received search = waitRequest("smartCRM/search", 1);
        assertTrue(search.text(), search.text().contains("{\"Key\":\"LastName\",\"Value\":\"er\"}") && search.text().contains("{\"Key\":\"Role\",\"Value\":\"TECH\"}"));
        shown = waitText("Tim Tischler");
        assertFalse(shown, shown.contains("Bernd Bergmann") || shown.contains("Greta Gruen"));

        MetaViewDetailFragment detail = open(crit, "Tim Tischler");
        waitText("Alpha Tools");
        // job 8: outside editing the reference opens the customer with the list of its contacts, whose rows open
        tap(row(detail.container, "Customer"));
        app.waitUntil("sublist", 15000, () -> AppDriver.content(root) instanceof SublistFragment);
        SublistFragment customer = (SublistFragment) AppDriver.content(root);
        waitText("Anke Albers");
        shown = waitText("Hamburg");
        assertTrue(shown, shown.contains("Tim Tischler") && !shown.contains("Bernd Bergmann"));
        tap(row(customer.container, "Anke Albers"));
        waitText("a.albers@alpha-tools.example");
        root.onBackPressed();
        AppDriver.idle();
        root.onBackPressed();
        app.waitUntil("contact", 15000, () -> AppDriver.content(root) == detail);
        menu(android.R.id.edit);
        tap(row(detail.container, "Customer"));
        app.waitUntil("picker", 15000, () -> AppDriver.content(root) instanceof PickerFragment);
        PickerFragment picker = (PickerFragment) AppDriver.content(root);
        waitText("Bergmann Bau");
        assertTrue(picker.confirmButton.isEnabled());
        tap(row(picker.container, "Bergmann Bau"));
        tap(picker.confirmButton);
        app.waitUntil("detail", 15000, () -> AppDriver.content(root) == detail);
        waitText("Bergmann Bau");
        menu(R.id.save);
        waitRequest("smartCRM/save", 1);
        assertEquals("c0000000-0000-4000-8000-000000000002",
                app.server.store().record("Contact", "c1000000-0000-4000-8000-000000000002").get("CustomerId"));
    }

    /** Jobs 1 (add) and 8: a new record from the list's add is saved under the server's key; the command list opens its views. */
    @Test
    public void addRecordAndCommandList() throws Exception {
        login();
        SearchMetaFragment2 list = customers();
        menu(R.id.add);
        app.waitUntil("new detail", 15000, () -> AppDriver.content(root) instanceof MetaViewDetailFragment);
        MetaViewDetailFragment detail = (MetaViewDetailFragment) AppDriver.content(root);
        AppDriver.idle();
        if (!detail.editing) menu(android.R.id.edit);
        typeInto(detail, "name", "Hansa Print");
        typeInto(detail, "city", "Bremen");
        menu(R.id.save);
        Map<String, Object> sent = waitRequest("smartCRM/save", 1).json();
        assertEquals("true", sent.get("isNew"));
        Map<String, String> made = null;
        for (Map<String, String> r : app.server.records("Customer")) if ("Hansa Print".equals(r.get("Name"))) made = r;
        assertNotNull(made);
        assertEquals("Bremen", made.get("City"));
        String key = made.get("CustomerId");
        app.waitUntil("key taken over", 15000, () -> key.equals(detail.selection.primaryKey));

        openTab("More");
        CommandListFragment more = (CommandListFragment) AppDriver.content(root);
        String shown = waitText("Visit reports");
        assertTrue(shown, shown.contains("Products"));
        later();
        more.listView.performItemClick(null, 0, 0);
        AppDriver.idle();
        app.waitUntil("products", 15000, () -> AppDriver.content(root) instanceof SearchResultFragment);
        waitText("Cordless drill X200");
        waitText("Tool case");
    }

    /** Jobs 3 and 2: the picker follows the pick view's type (a select list without search bar, an extended search) and hands the choice back; the onSearch hook. */
    @Test
    public void pickersByViewType() throws Exception {
        login(PICK, "ViewType", ViewDefinition.ViewType.SELECTLIST.ordinal());
        MetaViewDetailFragment detail = editContactCustomer();
        app.waitUntil("select list", 15000, () -> AppDriver.content(root) instanceof MultiPickerFragment);
        MultiPickerFragment list = (MultiPickerFragment) AppDriver.content(root);
        waitText("Delta Optik");
        assertEquals(View.GONE, list.searchBar.getVisibility());
        tap(row(list.container, "Delta Optik"));
        tap(list.confirmButton);
        app.waitUntil("detail", 15000, () -> AppDriver.content(root) == detail);
        waitText("Delta Optik");
        menu(R.id.save);
        waitRequest("smartCRM/save", 1);
        assertEquals("c0000000-0000-4000-8000-000000000004", app.server.store().record("Contact", TIM).get("CustomerId"));
        app.server.stop();

        // job 2: the contacts view's onSearch hook hears the criteria; its page answers with other criteria
        login(PICK, "ViewType", ViewDefinition.ViewType.EXTSEARCHSELECT.ordinal(), "view-contacts", "Script", "{\"onSearch\":\"find(q)\"}");
        openTab("Contacts");
        SearchMetaFragment crit = (SearchMetaFragment) AppDriver.content(root);
        app.waitUntil("criteria", 15000, () -> crit.buttonLayout.getChildCount() == 2 && crit.scriptBridge.webView != null);
        android.webkit.WebView loaded = crit.scriptBridge.webView;
        final java.util.List<String> js = new java.util.concurrent.CopyOnWriteArrayList<>();
        crit.scriptBridge.webView = new android.webkit.WebView(root) {
            @Override
            public void evaluateJavascript(String script, android.webkit.ValueCallback<String> callback) {
                js.add(script);
            }
        };
        shadowOf(loaded).getWebViewClient().onPageFinished(crit.scriptBridge.webView, "file:///android_asset/");
        ((TextCriteriaView) crit.criteriaViews.get(0)).inputField.setText("gruen");
        tap(crit.searchButton);
        waitText("Greta Gruen");
        String hook = null;
        for (String call : js) if (call.startsWith("onSearch(")) hook = call;
        assertEquals("{\"LastName\":\"gruen\"}", new String(android.util.Base64.decode(hook.substring(10, hook.length() - 2), 0)));
        crit.scriptBridge.bridge.invokeExtSearch("{\"LastName\":\"Tisch\"}");
        AppDriver.idle();
        waitText("Tim Tischler");
        assertTrue(app.server.last("smartCRM/search").text().contains("{\"Key\":\"LastName\",\"Value\":\"Tisch\"}"));
        MetaViewDetailFragment detail2 = editContactCustomer();
        app.waitUntil("search picker", 15000, () -> AppDriver.content(root) instanceof SearchPickerFragment);
        SearchPickerFragment picker = (SearchPickerFragment) AppDriver.content(root);
        tap(picker.searchButton);
        waitText("Elbe Logistics");
        tap(row(picker.container, "Elbe Logistics"));
        tap(picker.confirmButton);
        app.waitUntil("detail", 15000, () -> AppDriver.content(root) == detail2);
        waitText("Elbe Logistics");
        menu(R.id.save);
        waitRequest("smartCRM/save", 1);
        assertEquals("c0000000-0000-4000-8000-000000000005", app.server.store().record("Contact", TIM).get("CustomerId"));
    }

    private static final String PICK = "view-contact-customer-pick";
    private static final String TIM = "c1000000-0000-4000-8000-000000000002";

    /** Contacts tab: search all, open Tim Tischler, edit, tap the Customer row. */
    private MetaViewDetailFragment editContactCustomer() {
        if (!(AppDriver.content(root) instanceof SearchMetaFragment)) openTab("Contacts");
        SearchMetaFragment crit = (SearchMetaFragment) AppDriver.content(root);
        app.waitUntil("criteria", 15000, () -> crit.buttonLayout.getChildCount() == 2);
        if (!app.describe().contains("Tim Tischler")) tap(crit.searchButton);
        waitText("Tim Tischler");
        MetaViewDetailFragment detail = open(crit, "Tim Tischler");
        waitText("Alpha Tools");
        menu(android.R.id.edit);
        tap(row(detail.container, "Customer"));
        return detail;
    }
}
