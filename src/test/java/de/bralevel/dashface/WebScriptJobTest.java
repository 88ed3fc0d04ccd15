/*
 * Drives the logged-in app through a test server held by AppDriver and checks what it sends to
 * that server, what it stores, and which scripts it hands to its pages. Each test logs in afresh,
 * and stop() shuts the server down afterwards. For a web-backed screen, the helpers wait until the
 * app has loaded HTML into its WebView and then put a Page in that view's place. They then fire
 * the old view's page-finished callback so that the scripts the app evaluates next are recorded in
 * the Page. The assertions read those recorded calls back, and decode and rows extract the base64
 * JSON inside them.
 */
package de.bralevel.dashface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import android.app.AlertDialog;
import androidx.fragment.app.Fragment;

import de.infonova.ifas.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import app.aggregation.DocumentFormFragment;
import app.aggregation.MetaViewDetailFragment;
import app.aggregation.SearchMetaFragment2;
import app.aggregation.WebViewFragment;
import app.model.DataRepository;
import app.offline.sync.OfflineSyncManager;
import app.scripting.ScriptBridge;
import app.scripting.WebScriptingController;

/**
 * View scripts, web views and document forms from the program's start. Robolectric's WebView runs no JavaScript:
 * the test calls the bridge as the page's script would, and reads back the scripts the app evaluates.
 */
@RunWith(RobolectricTestRunner.class)
public class WebScriptJobTest {
    private AppDriver app;
    private RootViewActivity root;

    /** The page's renderer: keeps every script the app evaluates. */
    static class Page extends WebView {
        /**
         * A copy-on-write list, because waitUntil polls find and the streams on the test thread
         * while scripts may be added from other threads, and its iterators never throw
         * ConcurrentModificationException.
         */
        final List<String> js = new CopyOnWriteArrayList<>();
        String html;

        Page() {
            super(DashfaceApplication.instance);
        }

        /**
         * Only records the script; the callback is never called, so no result value ever reaches
         * the app.
         */
        @Override
        public void evaluateJavascript(String script, ValueCallback<String> callback) {
            js.add(script);
        }

        /**
         * Returns the earliest recorded script with that prefix, or null. When the same call
         * repeats, tests that need the latest one filter js themselves, as webViewListsRecords
         * does with reduce.
         */
        String find(String start) {
            for (String s : js) if (s.startsWith(start)) return s;
            return null;
        }
    }

    @After
    public void stop() {
        // app is still null when the AppDriver constructor threw, so the guard avoids a
        // NullPointerException that would hide the test's real failure.
        if (app != null) app.server.stop();
    }

    private void login() throws Exception {
        app = new AppDriver();
        root = app.login("ACME", "demo", "demo1234");
    }

    /** Opens a customer's detail view and lets its script page finish loading into a Page. */
    private Page openCustomer(String name) {
        ((SearchMetaFragment2) AppDriver.content(root)).searchBar.findViewById(android.R.id.button1).performClick();
        app.waitForText(name);
        app.tap(name);
        app.waitUntil("detail", 10000, () -> AppDriver.content(root) instanceof MetaViewDetailFragment && AppDriver.content(root).isVisible());
        WebScriptingController controller = ((MetaViewDetailFragment) AppDriver.content(root)).syncHelper;
        // loadDataWithBaseURL must have been called before the HTML can be read from the shadow.
        app.waitUntil("script page", 10000, () -> controller.webView != null && shadowOf(controller.webView).getLastLoadDataWithBaseURL() != null);
        WebView loaded = controller.webView;
        Page page = new Page();
        page.html = shadowOf(loaded).getLastLoadDataWithBaseURL().data;
        // The Page must replace the controller's view before onPageFinished fires, so that the
        // scripts evaluated from then on land in page.js. The first test relies on this when it
        // expects onViewIsShown() as the first entry.
        controller.webView = page;
        // The original view's client is fired, but with the Page as its view argument.
        shadowOf(loaded).getWebViewClient().onPageFinished(page, "file:///android_asset/");
        AppDriver.idle();
        return page;
    }

    /**
     * Takes the text between the last `,"` and the last `"` of a call, starting two characters
     * after the `,"`. The base64 payload must therefore be the last quoted argument, written with
     * no space after its comma.
     */
    private static String decode(String call) {
        String b64 = call.substring(call.lastIndexOf(",\"") + 2, call.lastIndexOf('"'));
        return new String(Base64.decode(b64, Base64.NO_WRAP));
    }

    @Test
    public void viewScriptCallsTheBridgeAndGetsItsHooksBack() throws Exception {
        login();
        Page page = openCustomer("Alpha Tools");
        assertTrue(page.html.contains("window.viewShownCount = (window.viewShownCount || 0) + 1;"));
        assertTrue(page.html.contains("metaViewId : \"view-customer-detail\""));
        assertEquals("onViewIsShown()", page.js.get(0));
        ScriptBridge bridge = ((MetaViewDetailFragment) AppDriver.content(root)).syncHelper.bridge;

        // the script changes the host view's values
        bridge.setFieldValue("City", "Bremen", false);
        AppDriver.idle();
        assertTrue(app.describe().contains("Bremen"));

        // search: each result item, then the hook with the count
        bridge.performSearch("{\"City\":\"Hamburg\"}", "mo-customer", "", 1, "cb1", true);
        app.waitUntil("search hook", 10000, () -> page.find("onScriptSearchCompleted(") != null);
        assertEquals("onScriptSearchCompleted(\"cb1\",2)", page.find("onScriptSearchCompleted("));
        assertTrue(decode(page.find("addScriptSearchResultItem(\"cb1\", 0,")).contains("\"Name\":\"Alpha Tools\""));
        assertTrue(decode(page.find("addScriptSearchResultItem(\"cb1\", 1,")).contains("\"Name\":\"Castell Foods\""));

        // create a record, then a save the server refuses
        bridge.createMetaObject("mo-customer", "", "{\"Name\":\"Script GmbH\",\"City\":\"Kiel\"}", "{}", true, true, "cb2");
        app.waitUntil("save hook", 10000, () -> page.find("onScriptSaveCompleted(\"cb2\"") != null);
        assertEquals("onScriptSaveCompleted(\"cb2\", true, \"\")", page.find("onScriptSaveCompleted(\"cb2\""));
        String key = null;
        // The server assigns CustomerId, so the new record is found by its name; its key is needed
        // for the delete further down.
        for (Map<String, String> r : app.server.records("Customer")) if ("Script GmbH".equals(r.get("Name"))) key = r.get("CustomerId");
        assertNotNull(key);
        // Exactly one key change is expected, from the cb2 create; at this point the cb3 create
        // has not been attempted yet.
        assertEquals(1, page.js.stream().filter(s -> s.startsWith("changeMetaObjectPrimaryKey(")).count());
        // Only the next save request is answered with 500, so only the cb3 create fails.
        app.server.failNext("smartCRM/save", 500);
        bridge.createMetaObject("mo-customer", "", "{\"Name\":\"Refused AG\"}", "{}", true, true, "cb3");
        app.waitUntil("failed save hook", 10000, () -> page.find("onScriptSaveCompleted(\"cb3\"") != null);
        assertTrue(page.find("onScriptSaveCompleted(\"cb3\"").startsWith("onScriptSaveCompleted(\"cb3\", false"));

        // delete answers the script directly; the page calls it on its own thread, as the WebView does
        String deleted = key;
        // The bridge call runs on a thread of its own while waitUntil polls isDone on the test
        // thread. get() then yields the boolean the script would receive, or rethrows a bridge
        // exception wrapped in ExecutionException.
        java.util.concurrent.FutureTask<Boolean> delete = new java.util.concurrent.FutureTask<>(() -> bridge.deleteMetaObject("mo-customer", deleted));
        new Thread(delete).start();
        app.waitUntil("delete answered", 10000, delete::isDone);
        assertTrue(delete.get());
        for (Map<String, String> r : app.server.records("Customer")) assertFalse("Script GmbH".equals(r.get("Name")));

        // global values: in memory and kept in the app's database
        bridge.setGlobalValue("region", "north", "true");
        assertEquals("north", DataRepository.instance.getGlobalValues().get("region"));
        Cursor c = OfflineSyncManager.queryCursor("SELECT value FROM globalvalue WHERE key = ?", new String[] {"region"});
        assertTrue(c.moveToNext());
        assertEquals("north", c.getString(0));
        c.close();

        // SQL of the script on the offline database, with parameters
        bridge.performNonQuery("CREATE TABLE IF NOT EXISTS visits (name TEXT, n INTEGER)", "[]");
        // Parameters are a JSON array of strings. Because n is declared INTEGER, SQLite's type
        // affinity stores "3" as the integer 3, which is why readInt returns 3 and the generic
        // query shows 3 unquoted.
        bridge.performNonQuery("INSERT INTO visits VALUES (?, ?)", "[\"Alpha\", \"3\"]");
        assertEquals("Alpha", bridge.performReadStringQuery("SELECT name FROM visits WHERE n = ?", "[\"3\"]"));
        assertEquals(3, bridge.performReadIntQuery("SELECT n FROM visits", "[]"));
        assertEquals("[{\"name\":\"Alpha\",\"n\":3}]", bridge.performReadGenericQuery("SELECT * FROM visits", "[]"));
        // a statement that fails tells the script so
        assertFalse(bridge.performNonQuery("INSERT INTO visits (name, n, room) VALUES (?, ?, ?)", "[\"Beta\", \"1\", \"2\"]"));
    }

    @Test
    public void documentFormRefusesAnEmptyRequiredFieldThenSavesTheXml() throws Exception {
        login();
        app.tap("More");
        app.waitForText("Visit reports");
        app.tap("Visit reports");
        app.waitForText("Visit Castell Foods");
        app.tap("Visit Castell Foods");
        app.waitUntil("document", 10000, () -> AppDriver.content(root) instanceof DocumentFormFragment && AppDriver.content(root).isVisible());
        assertTrue(app.describe().contains("Subject *") && app.describe().contains("Follow-up needed"));
        // The request count before saving lets the test prove that the refused save sent nothing.
        int saves = app.server.received().size();

        shadowOf(root).clickMenuItem(R.id.save);
        AppDriver.idle();
        AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(refused.isShowing());
        assertEquals(root.getString(R.string.required_fields_not_set), shadowOf(refused).getMessage().toString());
        refused.dismiss();
        assertEquals(saves, app.server.received().size());

        EditText subject = editText(AppDriver.content(root).getView());
        subject.setText("Delivery planning");
        shadowOf(root).clickMenuItem(R.id.save);
        // The sent XML must hold both the new subject and the report's key.
        app.waitUntil("document saved", 10000, () -> app.server.last("smartCRM/save") != null);
        String sent = app.server.last("smartCRM/save").text();
        assertTrue(sent, sent.contains("Delivery planning") && sent.contains("r0000000-0000-4000-8000-000000000002"));
        app.waitUntil("store changed", 10000, () -> {
            for (Map<String, String> r : app.server.records("Report")) {
                if ("r0000000-0000-4000-8000-000000000002".equals(r.get("ReportId"))) return r.get("Document").contains("Delivery planning");
            }
            return false;
        });

        // the form closes on save; the user leaves it before the save's answer: the list the user went back to stays
        app.waitForText("Visit Castell Foods");
        AppDriver.pause();
        app.tap("Visit Castell Foods");
        app.waitUntil("document again", 10000, () -> AppDriver.content(root) instanceof DocumentFormFragment && AppDriver.content(root).isVisible());
        // With Runnable::run, AsyncTask background work runs inline inside clickMenuItem, while
        // onPostExecute stays queued on the main looper. That answer is only handled in idle(),
        // after the back-stack pop, which is the order the scenario needs.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        try {
            editText(AppDriver.content(root).getView()).setText("Delivery planning, second visit");
            shadowOf(root).clickMenuItem(R.id.save);
            // The user leaves the form before the looper runs the save's answer.
            root.getSupportFragmentManager().popBackStackImmediate();
            // The fragment on top after the pop is kept, to check that handling the answer does
            // not replace it.
            Fragment list = AppDriver.content(root);
            AppDriver.idle();
            // The toast shows that the save's answer was handled even though the form was already
            // gone.
            assertEquals(":-)", ShadowToast.getTextOfLatestToast());
            assertTrue(list == AppDriver.content(root));
        } finally {
            // Resets the executor in finally, so later tests get the default one even when an
            // assertion fails.
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
    }

    @Test
    public void webViewListsRecordsThenEditsSavesAndDeletesOne() throws Exception {
        login();
        app.tap("Info");
        app.waitUntil("web view", 10000, () -> AppDriver.content(root) instanceof WebViewFragment);
        WebViewFragment list = (WebViewFragment) AppDriver.content(root);
        Page listPage = loaded(list);
        assertTrue(listPage.html.contains("<h1>ACME Trading</h1>") && listPage.html.contains("ScriptingEngine/dashfaceScripting.js"));
        // the <list-view> gets the server's records as the page's setSearchResults call
        app.waitUntil("results", 10000, () -> listPage.find("setSearchResults(") != null);
        // The first setSearchResults call carries the rows from the initial search.
        String rows = rows(listPage.find("setSearchResults("));
        assertTrue(rows, rows.contains("{\"Name\":\"Castell Foods\",\"City\":\"Hamburg\"}"));

        // the row's click: the customer's page with its <detail-view> values
        String castell = "c0000000-0000-4000-8000-000000000003";
        // Passes the record key, view name and object type, as a row click on the page would.
        list.selectRow(castell, "view-info", "mo-customer");
        AppDriver.idle();
        app.waitUntil("detail page", 10000, () -> AppDriver.content(root) instanceof WebViewFragment && AppDriver.content(root) != list);
        WebViewFragment detail = (WebViewFragment) AppDriver.content(root);
        Page page = loaded(detail);
        // Whitespace is collapsed to single spaces, so the template's line breaks and indentation
        // do not affect the match.
        assertTrue(page.html, page.html.replaceAll("\\s+", " ").contains("<field-name data-field=\"City\"> Hamburg </field-name>"));

        assertEquals("edit delete", shownMenu());
        shadowOf(root).clickMenuItem(android.R.id.edit);
        AppDriver.idle();
        assertEquals("save delete", shownMenu());
        assertTrue(page.js.toString(), page.find("editMode('City','STRING',") != null
                && page.find("editMode('Category','SELECT',").contains("\"A\":\"Key account\""));
        shadowOf(root).clickMenuItem(R.id.save);
        AppDriver.idle();
        // The page would answer checkRequired. The test plays that answer itself with saveValues
        // and save.
        assertTrue(page.js.toString(), page.js.contains("checkRequired('[\"Name\"]')"));
        // the page's checkRequired finds Name set and hands the inputs' values on
        detail.saveValues("{\"Name\":\"Castell Foods\",\"City\":\"Kiel\",\"Phone\":\"+49 40 5550100\"}");
        detail.save();
        // The server's store is checked, not the app, so the wait ends only once the save has
        // reached it.
        app.waitUntil("store changed", 10000, () -> "Kiel".equals(customer(castell).get("City")));

        shadowOf(root).clickMenuItem(R.id.delete);
        app.waitUntil("record gone", 10000, () -> customer(castell) == null);
        app.waitUntil("back at the list", 10000, () -> AppDriver.content(root) == list);
        // Two calls are expected, the initial search and the search after returning from the
        // delete.
        app.waitUntil("list searched again", 10000, () -> listPage.js.stream().filter(j -> j.startsWith("setSearchResults(")).count() == 2);
        // reduce keeps the last call, which is the list after the delete.
        assertFalse(rows(listPage.js.stream().filter(j -> j.startsWith("setSearchResults(")).reduce((a, b) -> b).get()).contains("Castell Foods"));

        // add from the list's menu: an empty customer page in edit mode, saved as a new record
        assertEquals("add", shownMenu());
        shadowOf(root).clickMenuItem(R.id.add);
        app.waitUntil("new page", 10000, () -> AppDriver.content(root) instanceof WebViewFragment && AppDriver.content(root) != list);
        WebViewFragment added = (WebViewFragment) AppDriver.content(root);
        assertTrue(loaded(added).find("editMode('Name','STRING',") != null);
        added.saveValues("{\"Name\":\"Web GmbH\",\"City\":\"Luebeck\"}");
        added.save();
        app.waitUntil("record added", 10000, () -> app.server.records("Customer").stream().anyMatch(r -> "Web GmbH".equals(r.get("Name"))));
    }

    /** Titles of the shown items of the activity's options menu, as the app prepares it. */
    private String shownMenu() {
        // A fresh menu is built and run through create and prepare as the activity would, so item
        // visibility reflects the current fragment's state.
        android.view.Menu menu = new androidx.appcompat.view.menu.MenuBuilder(root);
        root.onCreatePanelMenu(android.view.Window.FEATURE_OPTIONS_PANEL, menu);
        root.onPreparePanel(android.view.Window.FEATURE_OPTIONS_PANEL, null, menu);
        StringBuilder shown = new StringBuilder();
        int[] ids = {R.id.add, android.R.id.edit, R.id.save, R.id.delete};
        String[] names = {"add", "edit", "save", "delete"};
        for (int i = 0; i < ids.length; i++) {
            // Joins the visible names with single spaces in the fixed order add, edit, save,
            // delete; in edit mode, for example, this gives "save delete".
            if (menu.findItem(ids[i]) != null && menu.findItem(ids[i]).isVisible()) shown.append(shown.length() > 0 ? " " : "").append(names[i]);
        }
        return shown.toString();
    }

    /** The rows of a setSearchResults call (its first argument, base64 JSON). */
    private static String rows(String call) {
        // "setSearchResults('" is 18 characters long, so index 18 is the first payload character,
        // and the payload ends at the next single quote.
        return new String(Base64.decode(call.substring(18, call.indexOf('\'', 18)), Base64.DEFAULT));
    }

    /**
     * Returns null once the record is gone, which the delete wait relies on.
     */
    private Map<String, String> customer(String key) {
        for (Map<String, String> r : app.server.records("Customer")) if (key.equals(r.get("CustomerId"))) return r;
        return null;
    }

    /** The web view fragment's page once loaded, swapped for a Page, with the renderer's page-finished fired. */
    private Page loaded(WebViewFragment f) {
        // Same swap as in openCustomer: wait for the loaded HTML, put a Page in the fragment's
        // pageView, then fire the old client.
        app.waitUntil("page", 10000, () -> f.pageView != null && shadowOf(f.pageView).getLastLoadDataWithBaseURL() != null);
        WebView loaded = f.pageView;
        Page page = new Page();
        page.html = shadowOf(loaded).getLastLoadDataWithBaseURL().data;
        f.pageView = page;
        shadowOf(loaded).getWebViewClient().onPageFinished(page, "about:blank");
        AppDriver.idle();
        return page;
    }

    /**
     * Searches the tree depth first and returns the first EditText that isShown, which needs the
     * view and all its ancestors visible and attached; it returns null when there is none.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText && view.isShown()) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText e = editText(((ViewGroup) view).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }
}
