package de.bralevel.dashface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.bralevel.dashface.fragments.viewtypes.ChartViewFragment;
import de.infonova.ifas.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import app.aggregation.AggregationFragment;
import app.aggregation.CalendarFragment;
import app.aggregation.CommandListFragment;
import app.aggregation.MetaViewDetailFragment;
import app.aggregation2.AggregationRowView;
import app.offline.sync.OfflineSyncManager;
import app.turnover.Category;
import stubserver.StandInServer;

/** Turnover aggregation (online and offline), chart view, calendar and flexible dashboard. */
@RunWith(RobolectricTestRunner.class)
public class ChartsJobTest {
    /**
     * The current year in the default time zone, read once when the class loads; the expected
     * request dates and the calendar's interval are derived from it.
     */
    private static final int YEAR = Calendar.getInstance().get(Calendar.YEAR);
    /**
     * Stays null until login runs, which is why stop checks it.
     */
    private AppDriver app;
    private RootViewActivity root;

    @After
    public void stop() {
        // The offline database is closed before the server stops, so background work of this test
        // does not keep using it in the next one.
        OfflineSyncManager.closeDatabase();
        if (app != null) app.server.stop();
    }

    @Test
    public void turnoverComparesTheYearsOfTheSettingsAndDrillsDown() throws Exception {
        // settings never opened: the start fills in this year against last year from January
        login("demo", "demo1234");
        tab("Turnover");
        AggregationFragment agg = (AggregationFragment) fragment("agg-turnover");
        // Waits up to 20 s and moves the main looper's clock 50 ms before each check, so delayed
        // posts of the fragment come due.
        app.waitTicking("turnover rows", 20000, 50, () -> agg.rowContainer.getChildCount() == 3);
        assertEquals("Turnover", row(agg, 0).titleView.getText().toString());
        assertEquals("Region North", row(agg, 1).titleView.getText().toString());
        // The body of the last datanode request names the root category and the two compared
        // dates, in epoch seconds at noon GMT on the 1st.
        Map<String, Object> asked = app.server.last("iphone/datanode").json();
        assertEquals("agg-turnover", asked.get("rootId"));
        assertEquals(String.valueOf(noonOfFirst(YEAR - 1, 0)), asked.get("startDate"));
        assertEquals(String.valueOf(noonOfFirst(YEAR, 0)), asked.get("refDate"));

        // a row tap fills the month table (left year, right year, difference) and the charts
        row(agg, 1).performClick();
        // The row tap posts its work, so 50 ms of looper time must pass before the month table
        // exists.
        AppDriver.idleFor(50);
        AggregationRowView january = (AggregationRowView) agg.sectionContainer.getChildAt(0);
        // One section per month. January shows 1,750.00 this year against 1,600.00 last year, and
        // the difference (1750 − 1600) / 1600 = 0.09375 is shown rounded as 9.38 %.
        assertEquals(12, agg.sectionContainer.getChildCount());
        assertEquals("January", january.titleView.getText().toString());
        assertEquals("1,750.00", january.value1View.getText().toString());
        assertEquals("1,600.00", january.formattedValue);
        assertEquals("9.38 %", january.value3View.getText().toString());
        WebView bars = agg.aggregationChartView.webView;
        // Robolectric does not load the chart page, so its finished callback is called by hand;
        // only then does the fragment pass the data through a javascript: URL, last year's value
        // first in each pair.
        shadowOf(bars).getWebViewClient().onPageFinished(bars, "file:///android_asset/rgraphview.html");
        AppDriver.idleFor(50);
        assertTrue(shadowOf(bars).getLastLoadedUrl(), shadowOf(bars).getLastLoadedUrl()
                .startsWith("javascript:loadChart([[1600.0, 1750.0],[1770.0, 1880.0],"));

        // the accessory drills down into the region's own categories
        row(agg, 1).iconView.performClick();
        // The predicate excludes the top-level fragment, which is still in the manager and
        // visible, so only the region's new fragment can match.
        AggregationFragment region = (AggregationFragment) waitForFragment(AggregationFragment.class, f -> f != agg);
        app.waitTicking("region rows", 20000, 50, () -> region.rowContainer != null && region.rowContainer.getChildCount() == 3);
        assertEquals("Hardware", row(region, 1).titleView.getText().toString());
        assertEquals("t-north", app.server.last("iphone/datanode").json().get("rootId"));
    }

    @Test
    public void fiscalYearFromTheSettingsStartsTheComparisonInItsMonth() throws Exception {
        // The years are swapped against the default (this year left, last year right), and the
        // fiscal year begins at month index 3, that is April in Calendar's 0-based months.
        settings("leftYear", String.valueOf(YEAR), "rightYear", String.valueOf(YEAR - 1), "beginFiscalYear", "3");
        login("demo", "demo1234");
        tab("Turnover");
        AggregationFragment agg = (AggregationFragment) fragment("agg-turnover");
        app.waitTicking("turnover rows", 20000, 50, () -> agg.rowContainer.getChildCount() == 3);
        // The start date moves to April 1st of last year: noonOfFirst(YEAR - 1, 3).
        assertEquals(String.valueOf(noonOfFirst(YEAR - 1, 3)), app.server.last("iphone/datanode").json().get("startDate"));
        row(agg, 2).performClick();
        AppDriver.idleFor(50);
        // April of this year against April of last year; the fiscal year's last month (March) comes from next year
        AggregationRowView april = (AggregationRowView) agg.sectionContainer.getChildAt(0);
        assertEquals("April", april.titleView.getText().toString());
        assertEquals("1,000.00", april.value1View.getText().toString());
        assertEquals("980.00", april.formattedValue);
        // The twelfth section (index 11) is the fiscal year's last month.
        AggregationRowView march = (AggregationRowView) agg.sectionContainer.getChildAt(11);
        assertEquals("March", march.titleView.getText().toString());
        // the server has no turnover for next year: the month shows 0 and no difference
        assertEquals("0.00", march.value1View.getText().toString());
        // With no value in one of the years, the difference column shows "-" rather than a
        // percentage.
        assertEquals("-", march.value3View.getText().toString());
    }

    @Test
    public void turnoverStoredByTheSyncShowsWithoutTheServer() throws Exception {
        login("sync", "sync1234");
        // The sync runs in the background after login; the test polls the offline store until
        // t-north has both children.
        app.waitTicking("turnover stored", 20000, 50, () -> {
            Category stored = OfflineSyncManager.loadTurnover("t-north", true);
            return stored != null && stored.children.size() == 2;
        });
        Category north = OfflineSyncManager.loadTurnover("t-north", true);
        assertEquals("Hardware", north.children.get(0).name);
        assertEquals(24, north.children.get(0).dataPoints.size());

        // offline (use cache): the tab reads the stored tree and asks the server nothing
        settings("useCache", true);
        // The request count is taken after useCache is set and before the tab opens, so an equal
        // count at the end proves that the offline rows caused no request.
        int asked = app.server.received().size();
        tab("Turnover");
        AggregationFragment agg = (AggregationFragment) fragment("agg-turnover");
        app.waitTicking("offline rows", 20000, 50, () -> agg.rowContainer.getChildCount() == 3);
        row(agg, 1).performClick();
        AppDriver.idleFor(50);
        assertEquals("1,750.00", ((AggregationRowView) agg.sectionContainer.getChildAt(0)).value1View.getText().toString());
        assertEquals(asked, app.server.received().size());
    }

    @Test
    public void chartDrawsTheSearchResultsAndATappedPointOpensItsRecord() throws Exception {
        login("demo", "demo1234");
        tab("Revenue");
        ChartViewFragment chart = (ChartViewFragment) fragment("view-revenue-chart");
        WebView page = chart.webView;
        // The fragment loads its page at once; the search starts only after onPageFinished, which
        // the test calls itself.
        assertEquals("file:///android_asset/charts/chartview.html", shadowOf(page).getLastLoadedUrl());
        shadowOf(page).getWebViewClient().onPageFinished(page, "file:///android_asset/charts/chartview.html");
        app.waitTicking("chart results", 20000, 50, () -> chart.searchResults != null);
        assertEquals("view-revenue-chart", app.server.last("smartCRM/search").json().get("metaViewId"));
        assertEquals(5, chart.searchResults.size());
        // loadChart is called without arguments, so the chart's data does not travel in the URL.
        assertEquals("javascript:loadChart()", shadowOf(page).getLastLoadedUrl());

        // The object registered as the page's "Android" bridge is the fragment itself, so its
        // click callback is called directly.
        ChartViewFragment bridge = (ChartViewFragment) shadowOf(page).getJavascriptInterface("Android");
        // a point whose key is in no result opens nothing
        bridge.onChartObjectClicked("no-such-customer");
        // An unknown key must leave the detail fragment absent even after the looper runs.
        AppDriver.idleFor(50);
        assertNull(AppDriver.detail(root));
        String key = null;
        for (app.model.MetaObject2 item : chart.searchResults) {
            if ("Bergmann Bau".equals(item.dataFields.get("Name"))) key = item.dataFields.get("CustomerId");
        }
        bridge.onChartObjectClicked(key);
        app.waitTicking("customer detail", 20000, 50, () -> AppDriver.detail(root) != null && AppDriver.detail(root).isVisible());
        String shown = app.describe();
        assertTrue(shown, shown.contains("Bergmann Bau") && shown.contains("48000") && shown.contains("Munich"));
    }

    @Test
    public void calendarListsThePickedDayOpensAnItemAndAddsOne() throws Exception {
        login("demo", "demo1234");
        tab("Calendar");
        CalendarFragment cal = (CalendarFragment) fragment("view-calendar");
        app.waitTicking("month loaded", 20000, 50, () -> cal.allItems != null);
        // The first search criterion holds the month as "start:end" in epoch seconds; only the
        // start, the 1st of this month at midnight UTC, is checked.
        String interval = (String) ((Map<?, ?>) ((List<?>) app.server.last("smartCRM/search").json().get("searchCriteria")).get(0)).get("Value");
        Calendar first = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        first.clear();
        first.set(YEAR, Calendar.getInstance().get(Calendar.MONTH), 1);
        assertTrue(interval, interval.startsWith(first.getTimeInMillis() / 1000 + ":"));
        int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        // appointmentCounts is keyed by day of month; today carries exactly one appointment.
        assertEquals(Integer.valueOf(1), cal.calendarView.adapter.appointmentCounts.get(today));

        // a tap on the blank cell before the 1st selects nothing; a day lists its appointments
        GridView grid = cal.calendarView.gridView;
        // A blank first cell exists only when the month does not begin on the grid's first
        // weekday; tapping it must select nothing.
        if (((TextView) grid.getChildAt(0).findViewById(R.id.date)).getText().length() == 0) {
            grid.performItemClick(grid.getChildAt(0), 0, 0);
            assertNull(cal.calendarView.selectedView);
        }
        // Every cell whose date text equals today's number is clicked, and the loop does not stop
        // after the first match.
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (String.valueOf(today).contentEquals(((TextView) grid.getChildAt(i).findViewById(R.id.date)).getText())) {
                grid.performItemClick(grid.getChildAt(i), i, 0);
            }
        }
        app.waitTicking("day listed", 20000, 50, () -> cal.eventList.getChildCount() == 1 && AppDriver.texts(cal.eventList).contains("Quarterly review Alpha Tools"));

        cal.eventList.getChildAt(0).performClick();
        app.waitTicking("appointment detail", 20000, 50, () -> AppDriver.detail(root) != null && AppDriver.detail(root).isVisible());
        assertEquals("Quarterly review Alpha Tools", AppDriver.detail(root).selection.dataFields.get("Subject"));

        root.onBackPressed();
        app.waitTicking("calendar again", 20000, 50, () -> cal.isVisible());
        // 500 ms of looper time passes first, longer than the interval in which the screens ignore
        // a tap after the last one, so the menu click is not dropped.
        AppDriver.idleFor(500);
        shadowOf(root).clickMenuItem(R.id.add);
        app.waitTicking("new appointment", 20000, 50, () -> AppDriver.detail(root) != null && AppDriver.detail(root).isVisible());
        assertTrue(AppDriver.detail(root).selection.isNew);
        String start = AppDriver.detail(root).selection.dataFields.get("Start");
        // Start begins with MM/dd/yyyy and a space, with today's date as the default; Calendar's
        // month is 0-based, hence the + 1.
        assertTrue(start, start.startsWith(String.format("%02d/%02d/%d ", Calendar.getInstance().get(Calendar.MONTH) + 1, today, YEAR)));
    }

    @Test
    public void dashboardShowsTheViewsOfItsPanes() throws Exception {
        login("demo", "demo1234");
        tab("Dashboard");
        app.waitTicking("both panes", 20000, 50, () -> {
            String shown = app.describe();
            return shown.contains("Cordless drill X200") && shown.contains("Alpha Tools");
        });
        assertNotNull(root.flexContainer);
        // Two panes are registered, and the products view is mapped to placeholder "1".
        assertEquals(2, root.flexContainer.getMetaViewIdPlaceholderDict().size());
        assertEquals("1", root.flexContainer.getMetaViewIdPlaceholderDict().get("view-dash-products"));
    }

    @Test
    public void customerTurnoverLoadsByTheSelectedCustomersReference() throws Exception {
        login("demo", "demo1234");
        tab("Dashboard");
        app.waitTicking("customers pane", 20000, 50, () -> app.describe().contains("Alpha Tools"));
        assertTrue(!AppDriver.texts(root.tabBar.tabContainer).contains("Alpha Tools")); // a reference's aggregation is no tab
        // Same pause as before a tap, so the screen accepts the next one.
        AppDriver.idleFor(500);
        tapText(root.getWindow().getDecorView(), "Alpha Tools");
        CommandListFragment figures = (CommandListFragment) waitForFragment(CommandListFragment.class, f -> true);
        assertEquals("Alpha Tools", figures.selection.dataFields.get("Name"));
        AppDriver.idleFor(500);
        figures.onRowSelected(0);
        AggregationFragment agg = (AggregationFragment) waitForFragment(AggregationFragment.class, f -> true);
        app.waitTicking("reference rows", 20000, 50, () -> agg.rowContainer.getChildCount() == 3);
        // The aggregates request carries the selected customer's reference id, and the datanode
        // request then asks for the aggregation root it answered with.
        assertEquals("c0000000-0000-4000-8000-000000000001", app.server.last("iphone/aggregates").json().get("referenceId"));
        assertEquals("agg-alpha", app.server.last("iphone/datanode").json().get("rootId"));
        assertEquals("Drills", row(agg, 1).titleView.getText().toString());
        assertEquals("Repairs", row(agg, 2).titleView.getText().toString());
        // A null pendingLoadKey shows that the reference load has completed and no load is left
        // waiting.
        assertNull(agg.pendingLoadKey);
    }

    // ---- helpers

    private void login(String user, String password) throws Exception {
        // Each test gets its own driver, whose server starts on a free port; the client is always
        // "ACME".
        app = new AppDriver();
        root = app.login("ACME", user, password);
    }

    /** Writes settings as the settings screen stores them. */
    private static void settings(Object... keyValues) {
        // Arguments are key/value pairs: a Boolean value is stored with putBoolean, any other
        // value is cast to String, and an odd count fails with an index error.
        android.content.SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        for (int i = 0; i < keyValues.length; i += 2) {
            if (keyValues[i + 1] instanceof Boolean) editor.putBoolean((String) keyValues[i], (Boolean) keyValues[i + 1]);
            else editor.putString((String) keyValues[i], (String) keyValues[i + 1]);
        }
        // commit writes synchronously, so the app sees the value on its next read.
        editor.commit();
    }

    /**
     * Clears a GMT calendar, sets day 1 of the 0-based month at 12:00:00, and returns epoch
     * seconds; for example, month 0 gives noon of January 1st.
     */
    private static long noonOfFirst(int year, int month) {
        Calendar c = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        c.clear();
        c.set(year, month, 1, 12, 0, 0);
        return c.getTimeInMillis() / 1000;
    }

    private void tab(String label) {
        ViewGroup tabs = root.tabBar.tabContainer;
        for (int i = 0; i < tabs.getChildCount(); i++) {
            // A tab matches only when the label is its first text (startsWith), and after the
            // click the looper runs just 50 ms, with no started activities followed.
            if (AppDriver.texts(tabs.getChildAt(i)).startsWith("|" + label + "|")) {
                tabs.getChildAt(i).performClick();
                AppDriver.idleFor(50);
                return;
            }
        }
        throw new AssertionError("no tab " + label);
    }

    private Fragment fragment(String tag) {
        return root.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * The one-element array carries the match out of the lambda; when several fragments match, the
     * last one in the manager's list wins, and only visible ones count.
     */
    private Fragment waitForFragment(Class<?> type, java.util.function.Predicate<Fragment> which) {
        Fragment[] found = new Fragment[1];
        app.waitTicking(type.getSimpleName(), 20000, 50, () -> {
            for (Fragment f : root.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(f) && f.isVisible() && which.test(f)) found[0] = f;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Taps the nearest clickable view around the visible text. */
    private static boolean tapText(View v, String text) {
        // Searches depth-first and returns the click result of the first matching text whose view,
        // or an ancestor of it, has a click listener; a matching text without one lets the search
        // go on to its siblings.
        if (v.getVisibility() != View.VISIBLE) return false;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null) {
                if (c.hasOnClickListeners()) return c.performClick();
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (tapText(((ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }

    /**
     * Index 0 is the total row, and the category rows follow in the container's order.
     */
    private static AggregationRowView row(AggregationFragment agg, int index) {
        return (AggregationRowView) agg.rowContainer.getChildAt(index);
    }
}
