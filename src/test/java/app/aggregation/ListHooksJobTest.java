/*
 * Runs the app under Robolectric against server views changed per test and checks three list
 * features: a script page's onSearch hook and its answer through the bridge, count badges on the
 * command list in the landscape split layout, and date and toggle criteria of an extended search.
 * login builds a new driver, applies the view changes and logs in, so each test starts from its
 * own server state.
 */
package app.aggregation;

import static de.bralevel.dashface.AppDriver.press;
import static de.bralevel.dashface.AppDriver.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import de.bralevel.dashface.AppDriver;
import de.bralevel.dashface.RootViewActivity;
import de.infonova.ifas.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import app.model.ViewDefinition;
import app.search.criteria.DateTimeSearchView;
import app.search.criteria.ToggleCriteriaView;

import com.readystatesoftware.viewbadger.BadgeView;

/** The list search's onSearch hook, count badges on command-list rows, criteria kinds. */
@RunWith(RobolectricTestRunner.class)
public class ListHooksJobTest {
    private AppDriver app;
    private RootViewActivity root;

    @After
    public void stop() throws Exception {
        if (app != null) app.stop();
    }

    /** Logs in after changing the server's views: triples of view id, attribute, value. */
    private void login(Object... viewChanges) throws Exception {
        app = new AppDriver();
        // With no arguments the views stay as they are, as in the badge test.
        app.changeViews(viewChanges);
        root = app.login("ACME", "demo", "demo1234");
    }

    /** The list search tells the page's onSearch hook the typed text; the page's invokeSearch searches for its text. */
    @Test
    public void listSearchOnSearchHook() throws Exception {
        // The customers list gets a script whose onSearch calls find with the query.
        login("view-customers", "Script", "{\"onSearch\":\"find(q)\"}");
        SearchMetaFragment2 list = (SearchMetaFragment2) AppDriver.content(root);
        // Scripts can only be run once the bridge and its web view exist.
        app.waitUntil("script page", 15000, () -> list.scriptBridge != null && list.scriptBridge.webView != null);
        List<String> js = app.recordScripts(list.scriptBridge);
        list.searchInput.setText("hamburg");
        press(list.searchButton);
        app.waitUntil("filtered", 15000, () -> app.describe().contains("Castell Foods") && !app.describe().contains("Bergmann Bau"));
        // The typed text reaches the hook as a quoted string argument.
        assertTrue(js.toString(), js.contains("onSearch(\"hamburg\")"));

        // the page answers through the bridge: the input takes its text and a new search runs from page 1
        list.scriptBridge.bridge.invokeSearch("Falk");
        AppDriver.idle();
        app.waitUntil("page's search", 15000, () -> app.describe().contains("Falk Medien") && !app.describe().contains("Castell Foods"));
        assertEquals("Falk", list.searchInput.getText().toString());
        String sent = app.server.last("smartCRM/search").text();
        // A free-text search is sent under an empty key.
        assertTrue(sent, sent.contains("{\"Key\":\"\",\"Value\":\"Falk\"}"));
        // The page's own search also passes through onSearch.
        assertTrue(js.toString(), js.contains("onSearch(\"Falk\")"));
    }

    /** On the split (landscape) layout the command list row of the view shown beside it gets that view's count as badge. */
    @Test
    @Config(qualifiers = "land")
    public void commandListRowBadges() throws Exception {
        login();
        // Only the landscape layout has the detail container, so the split layout is in use.
        assertNotNull(root.findViewById(R.id.fragment_detail_content));
        app.openTab(root, "More");
        CommandListFragment more = (CommandListFragment) AppDriver.content(root);
        app.waitText("Visit reports");
        AppDriver.idleFor(400);
        more.listView.performItemClick(null, 0, 0);
        AppDriver.idle();
        // the list stays on the left, the products open beside it
        app.waitTicking("products beside", 15000, 100, () -> root.getSupportFragmentManager().findFragmentById(R.id.fragment_detail_content) instanceof SearchResultFragment);
        assertTrue(AppDriver.content(root) == more);
        app.waitText("Cordless drill X200");
        app.waitTicking("badge", 15000, 100, () -> badge(more, 0) != null && badge(more, 0).getVisibility() == View.VISIBLE);
        // The first row's badge shows 4, the count of the products list opened beside it.
        assertEquals("4", badge(more, 0).getText().toString());
        assertTrue(texts(more.listView.getChildAt(0)), texts(more.listView.getChildAt(0)).matches("\\|Products\\|.*\\|4\\|.*"));

        AppDriver.idleFor(400);
        more.listView.performItemClick(null, 1, 1);
        AppDriver.idle();
        // The second row's count must appear both in rowTexts and in a visible badge.
        app.waitTicking("reports badge", 15000, 100, () -> "2".equals(more.rowTexts.get(1)) && badge(more, 1) != null && badge(more, 1).getVisibility() == View.VISIBLE);
        assertEquals("2", badge(more, 1).getText().toString());
        assertTrue(texts(more.listView.getChildAt(1)), texts(more.listView.getChildAt(1)).matches("\\|Visit reports\\|.*\\|2\\|.*"));
        // Opening the second view leaves the first row's badge as it was.
        assertEquals("4", badge(more, 0).getText().toString());
    }

    /** A date criterion (picked in its dialog) and a ticked toggle reach the server's search and filter the list. */
    @Test
    public void dateAndToggleCriteria() throws Exception {
        String definition = AppDriver.plist("{\"searchCriteria\":["
                + "{\"FieldType\":3,\"SearchType\":7,\"LabelTitle\":\"Last visit\",\"SmallTitle\":\"visited\",\"SearchKey\":\"LastVisit\"},"
                + "{\"FieldType\":4,\"SearchType\":0,\"LabelTitle\":\"Active only\",\"SmallTitle\":\"active\",\"SearchKey\":\"Active\"}],"
                + "\"sections\":[{\"rows\":[{\"class\":\"UsisTextDetailRow\",\"attributes\":{\"style\":3,\"text\":\"{Name}\",\"detailText\":\"{City}\"}}]}]}");
        login("view-customers", "ViewType", ViewDefinition.ViewType.LISTSEARCHEXT.ordinal(), "view-customers", "Definition", definition);
        SearchMetaFragment crit = (SearchMetaFragment) AppDriver.content(root);
        app.waitUntil("criteria", 15000, () -> crit.criteriaViews.size() == 2 && crit.buttonLayout.getChildCount() == 2);
        DateTimeSearchView visit = (DateTimeSearchView) crit.criteriaViews.get(0);
        press(visit.fromButton);
        android.app.DatePickerDialog date = (android.app.DatePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        java.time.LocalDate since = java.time.LocalDate.now().minusDays(10);
        // LocalDate counts months from 1 and the picker from 0, hence the minus one.
        date.updateDate(since.getYear(), since.getMonthValue() - 1, since.getDayOfMonth());
        date.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        press(crit.buttonLayout.getChildAt(1));
        app.waitText("Active only");
        press(((ToggleCriteriaView) crit.criteriaViews.get(1)).toggleBox);
        press(crit.searchButton);
        app.waitUntil("search", 15000, () -> app.server.last("smartCRM/search") != null);
        String sent = app.server.last("smartCRM/search").text();
        // The day's start is taken in seconds at UTC: a date N days after the epoch gives N ×
        // 86400, so 10 days gives 864000.
        long from = since.atStartOfDay().toEpochSecond(java.time.ZoneOffset.UTC);
        // With only the from date picked, the date criterion sends those seconds and 0 joined by a
        // colon; the ticked toggle sends TRUE.
        assertTrue(sent, sent.contains("{\"Key\":\"LastVisit\",\"Value\":\"" + from + ":0\"}") && sent.contains("{\"Key\":\"Active\",\"Value\":\"TRUE\"}"));
        String shown = app.waitText("Gruen Energie");
        // Two customers are filtered out by the two criteria.
        assertTrue(shown, shown.contains("Castell Foods") && !shown.contains("Alpha Tools") && !shown.contains("Delta Optik"));
    }

    private static BadgeView badge(CommandListFragment list, int row) {
        // Badges are looked up by row position in the command list.
        return list.badges.get(row);
    }
}
