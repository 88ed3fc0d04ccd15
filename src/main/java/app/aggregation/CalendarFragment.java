/*
 * Shows a month calendar with a list of the appointments on the selected day, built from the rows
 * of a search plus, optionally, the device's own calendar. When the displayed month changes,
 * onEndChanged builds a month interval, may read device calendar instances after a permission
 * request, and then calls loadEvents, which replaces allItems and refreshes per-day counts through
 * getRangeCounts. When a day is picked, onStartChanged filters allItems into visibleItems sorted
 * by start, and onReset renders them and reports the date to the script controller. Positions in
 * visibleItems double as row tags and child indexes of eventList, and onItemClick, onRowSelected
 * and onPairChanged rely on that.
 */
package app.aggregation;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Instances;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.RootViewActivity;
import de.bralevel.dashface.views.calendar.CalendarView;
import de.infonova.ifas.R;

import app.ui.FragmentOp;
import ui.callbacks.CalendarListener;
import ui.callbacks.Closeable;
import ui.callbacks.FlagListener;
import ui.callbacks.FragmentListener;
import ui.callbacks.ItemListener;
import app.model.enums.ActionType;
import app.model.enums.CellStyle;
import app.fragment.base.RowListFragment;
import view.close.CloseAction;
import view.close.CloseCallback;
import view.close.CloseViewHelper;
import app.mobile.client.task.search.SearchResultListener;
import app.mobile.client.task.search.SearchTask;
import app.model.DataRepository;
import app.model.MetaField;
import app.model.MetaObject;
import app.model.MetaObject2;
import app.model.ViewDefinition;
import app.navigation.FragmentNavigator;
import app.scripting.RowSelectListener;
import app.scripting.WebScriptingController;
import app.aggregation2.DetailRow;
import app.aggregation2.TextDetailCell;
import app.util.AppUtils;
import app.offline.sync.OfflineSyncManager;
import app.ui.progress.callback.ResultCallback;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Represents a calendar view and its appointments.
 */
public class CalendarFragment extends RowListFragment implements
		CalendarListener, FlagListener, ItemListener, Closeable, RowSelectListener,
		PopupMenu.OnMenuItemClickListener, SwipeRefreshLayout.OnRefreshListener {

	/**
	 * Columns to query from the Android calendar API. They will be set
	 * as data fields.
	 */
	public static class EventProjection {
		/**
		 * onEndChanged reads the cursor by index 0 to 8 in exactly this order, so reordering or
		 * inserting a column shifts every value it stores.
		 */
		public static final String[] columns = new String[] { Instances.EVENT_ID, Instances.BEGIN, Instances.END, Instances.TITLE,
			Instances.ALL_DAY, Instances.DESCRIPTION, Instances.EVENT_LOCATION, Instances.ORGANIZER, Instances.EVENT_TIMEZONE };
	}

	/**
	 * Assigned in onCreate from the application data store; every template lookup here calls
	 * loadTemplates on it before reading templates.
	 */
	public DataRepository settingsRepo;

	/**
	 * All rows from the latest successful search for the displayed month, or null before the first
	 * one; loadEvents releases and replaces it, and addEvent appends new unsaved items.
	 */
	public List<MetaObject2> allItems;
	/**
	 * Rows of allItems that overlap selectedDate, ordered by start; an index here equals the row's
	 * Integer tag and its child index in eventList.
	 */
	public final List<MetaObject2> visibleItems = new ArrayList<MetaObject2>();

	/**
	 * Device calendar instances of the displayed month, each holding its columns as strings keyed
	 * by the Instances column names; only replaced when calendar permission is granted.
	 */
	public List<MetaObject2> calendarEvents;

	public CalendarView calendarView;
	public LinearLayout eventList;
	public View selectedRow;
	public Calendar selectedDate = Calendar.getInstance();
	/**
	 * Set by onEndChanged and reapplied in onCreateView, so a recreated view opens on the same
	 * month.
	 */
	public Calendar displayedMonth = Calendar.getInstance();

	/**
	 * Maps date text to its parsed Calendar; parseDate hands out the same instance on every hit,
	 * and nothing here removes entries.
	 */
	public final Map<String, Calendar> calendarCache = new HashMap<String, Calendar>();
	/**
	 * Debounce flag: onItemClick clears it and a delayed task sets it again 300 ms later, so taps
	 * in between are ignored.
	 */
	public boolean clickEnabled = true;
	/**
	 * Reset in onResume; onItemClick stops before navigating while it is true.
	 */
	public boolean busy = false;
	/**
	 * Set when a sync or item change arrives while the fragment is hidden, so onResume does a full
	 * calendar refresh instead of only redrawing rows.
	 */
	public boolean needsReload = true;
	/**
	 * Set by onItem and close so that the following onReset skips tablet auto-selection; onReset
	 * clears it at its end.
	 */
	public boolean refreshPending;

	/**
	 * Cleared after the first successful search; onReset only auto-selects on a tablet while it is
	 * still true.
	 */
	public boolean firstLoad = true;
	public boolean optionsVisible = true;

	/**
	 * True only when the configured template allows creation; it gates the options menu, the
	 * overflow popup and showOverflowButton.
	 */
	public boolean menuEnabled;

	/**
	 * Created in onCreate only when the config has an event handler, so it can be null.
	 */
	public WebScriptingController presenter;

	public SwipeRefreshLayout swipeRefresh;

	public DashfaceApplication app;

	/**
	 * Shared by search rows and device calendar rows; onItemClick tells them apart by the type of
	 * the view tag.
	 */
	public final View.OnClickListener rowClickListener = view -> onItemClick(view);

	/**
	 * Maps the visible row at position through its template with config.resolveDefinition and
	 * clears the row's isDirty flag; returns null when position is past the end.
	 */
	@Override
	public Map<String, Object> getRowData(int position) {
		if (visibleItems == null || visibleItems.size() == 0 || visibleItems.size() <= position)
			return null;
		MetaObject2 row = visibleItems.get(position);
		String metaId = isAllCalendars() ? row.metaObjectId : config.getMetaObjectId();
		DataRepository repo = settingsRepo;
		repo.loadTemplates();
		MetaObject model = repo.templates.get(metaId);
		Map<String, Object> mapped = config.resolveDefinition(row.dataFields, model);
		row.isDirty = false;
		return mapped;
	}

	/**
	 * Same template choice as getRowData: the row's own metaObjectId when isAllCalendars is true,
	 * otherwise the config's.
	 */
	@Override
	public MetaObject getTemplateModel(int position) {
		if (visibleItems == null || visibleItems.size() == 0 || visibleItems.size() <= position)
			return null;
		MetaObject2 row = visibleItems.get(position);
		String metaId = isAllCalendars() ? row.metaObjectId : config.getMetaObjectId();
		DataRepository repo = settingsRepo;
		repo.loadTemplates();
		return repo.templates.get(metaId);
	}

	/**
	 * Decides whether templates come from each row or from the config; here it returns false, so
	 * the config's meta object id is used throughout.
	 */
	public boolean isAllCalendars() {
		return false;
	}

	/**
	 * Handles the "SYNC_FINISHED" broadcast: refreshes at once when visible, otherwise defers
	 * through needsReload; registered in onCreate and unregistered in onDestroy.
	 */
	public final BroadcastReceiver syncReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (isVisible())
				calendarView.refreshCalendar();
			else
				needsReload = true;
		}
	};

	/**
	 * Only proceeds when the close helper reports CLOSE; otherwise it rebuilds the options menu,
	 * which restores the add item that onOptionsItemSelected disabled.
	 */
	public void addEvent() {
		CloseViewHelper.getInstance().requestClose(new CloseCallback() {

			@Override
			public void onResult(CloseAction action) {
				if (action != CloseAction.CLOSE) {
					if (getActivity() != null)
						getActivity().invalidateOptionsMenu();
					return;
				}
				MetaObject2 item = new MetaObject2();
				item.IsCached = true;

				DataRepository repo = settingsRepo;
				repo.loadTemplates();
				MetaObject model = repo.templates.get(config.getMetaObjectId());

				// Every template field gets an empty value except the appointment start and end
				// fields, which get selectedDate in the 19-character pattern that parseDate
				// recognises by length.
				HashMap<String, String> data = new HashMap<String, String>(model.fields.size());
				for (MetaField field : model.fields.values()) {
					String value = "";
					if (field.appointmentStart || field.appointmentEnd)
						value = AppUtils.formatCalendar(selectedDate, "MM/dd/yyyy HH:mm:ss");

					data.put(field.name, value);
				}

				item.dataFields = data;
				item.isNew = true;
				item.IsSynced = true;
				item.canModify = true;
				item.canDelete = model.canDelete;
				item.objectSet = CalendarFragment.this;
				item.listQuery = CalendarFragment.this;
				item.metaObjectId = config.getMetaObjectId();

				if (allItems == null) {
					allItems = new ArrayList<MetaObject2>();
				}
				// Appended at the end so existing positions stay valid; the item only reaches
				// visibleItems once onStartChanged filters again.
				allItems.add(allItems.size(), item);

				// Opens the new item in the detail view with this fragment as its object set and
				// list query.
				FragmentNavigator navigator = (FragmentNavigator)app.getDataStore().store;
				navigator.onSelectItem(config, item, CalendarFragment.this, false);
			}

		});
	}

	/**
	 * app and settingsRepo must be set before any template lookup below; the receiver registered
	 * here is paired with the unregister in onDestroy.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = DashfaceApplication.instance;
		settingsRepo = app.getDataStore();
		getActivity().registerReceiver(syncReceiver, new IntentFilter("SYNC_FINISHED"));

		if (config != null && config.hasEventHandler()) {
			presenter = new WebScriptingController(this);
			// A failing script template load is only printed, and presenter stays assigned.
			try {
				presenter.loadTemplate(settingsRepo, null, config);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}

		if (config != null) {
			DataRepository repo = settingsRepo;
			repo.loadTemplates();
			MetaObject model = repo.templates.get(config.getMetaObjectId());
			// The add menu is only offered when the configured template exists and allows
			// creation.
			if (model != null && model.canCreate) {
				menuEnabled = true;
				setHasOptionsMenu(true);
				getActivity().invalidateOptionsMenu();
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (!menuEnabled)
			return;
		// The menu is cleared first, and add_menu is only inflated when there is no flex
		// container, this is not a tablet detail, the fragment is visible and optionsVisible is
		// true.
		DashfaceApplication.clearMenu(menu);
		if (app != null && (RootViewActivity)app.currentActivity != null && !((RootViewActivity)app.currentActivity).hasFlexContainer() && !isTabletDetail()
				&& isVisible()) {
			if (!optionsVisible)
				return;
			inflater.inflate(R.menu.add_menu, menu);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// eventList is a plain LinearLayout found under android.R.id.list, which renderEvents
		// fills row by row.
		View view = inflater.inflate(R.layout.calendar_view, container, false);
		swipeRefresh = (SwipeRefreshLayout)view.findViewById(R.id.swipe_container);
		swipeRefresh.setOnRefreshListener(this);
		swipeRefresh.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light,
			android.R.color.holo_red_light);
		eventList = (LinearLayout)view.findViewById(android.R.id.list);

		calendarView = (CalendarView)view.findViewById(R.id.calendarView);
		// Restores the month from before a view recreation and makes this fragment the calendar's
		// delegate before it draws.
		if (displayedMonth != null)
			calendarView.setMonth(displayedMonth);
		calendarView.setDelegate(this);
		calendarView.setShowCalendarAppointmentCount(config.showCalendarAppointmentCount);
		setupHeaderBar(view);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		busy = false;

		// A full refresh reloads the month through the calendar view; otherwise only the existing
		// rows and day counts are redrawn.
		if (needsReload || config.alwaysUpdateCalendar) {
			needsReload = false;
			calendarView.refreshCalendar();
		} else {
			// Re-draw the rows, the objects may have been modified.
			if (visibleItems.size() > 0)
				renderEvents(visibleItems);
			calendarView.refreshAppointmentCounts(this);
		}

		if (selectedDate != null) {
			// Reselects the remembered day after 300 ms so the calendar has drawn before
			// selection.
			new Handler().postDelayed(new Runnable() {
				@Override public void run() {
					calendarView.selectDay(selectedDate.get(Calendar.DAY_OF_MONTH));
				}
			}, 300);
		}
		if (config.hasScript("onViewIsShown"))
			presenter.report("onViewIsShown()");
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Teardown mirrors onCreate: receiver, script controller, then the rows of the last
		// search.
		getActivity().unregisterReceiver(syncReceiver);
		if (presenter != null)
			presenter.destroy();
		MetaObject2.releaseAll(allItems);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.add) {
			// Disabled to stop a second tap from creating two items; addEvent rebuilds the menu
			// when the add is cancelled.
			item.setEnabled(false);
			addEvent();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Clears eventList and adds one row per event, using the base class createRow for search rows,
	 * then appends device calendar rows for selectedDate.
	 */
	public final void renderEvents(List<MetaObject2> events) {

		// The list view may not exist (yet).
		if (eventList == null) {
			return;
		}

		eventList.removeAllViews();
		for (int i = 0; i < events.size(); i++) {
			LinearLayout view = createRow(i);
			if (view == null)
				continue;
			// The Integer tag is the position in visibleItems that onItemClick reads back.
			view.setTag(i);
			view.setOnClickListener(rowClickListener);
			if (eventList == null) {
				return;
			}
			eventList.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}

		// Add the device calendar entries of the selected day.
		if (app.getSyncHelper().includeDeviceCalendar) {
			if (calendarEvents != null) {
				for (MetaObject2 cell : calendarEvents) {
					// BEGIN holds epoch milliseconds as a string; device events are matched to
					// selectedDate by day of year.
					long startDate = Long.parseLong(cell.dataFields.get(Instances.BEGIN));

					final Calendar cal = Calendar.getInstance();
					cal.setTimeInMillis(startDate);

					if (selectedDate.get(Calendar.DAY_OF_YEAR) != cal.get(Calendar.DAY_OF_YEAR))
						continue;

					TextDetailCell generated = new TextDetailCell();
					generated.setStyle(CellStyle.SUBTITLE);
					generated.setRowAction(ActionType.NONE);
					generated.setText(cell.dataFields.get(Instances.TITLE));
					// Detail text is "begin - end", each formatted with the date format resource
					// in the event's own timezone.
					generated.setDetailText(String.format("%s - %s",
						AppUtils.formatMillis(Long.valueOf(cell.dataFields.get(Instances.BEGIN)),
							getString(R.string.last_update_date_format), TimeZone.getTimeZone(cell.dataFields.get(Instances.EVENT_TIMEZONE))),
						AppUtils.formatMillis(Long.valueOf(cell.dataFields.get(Instances.END)), getString(R.string.last_update_date_format),
							TimeZone.getTimeZone(cell.dataFields.get(Instances.EVENT_TIMEZONE)))));

					generated.getIcon1().setVisibility(View.VISIBLE);
					generated.getIcon1().setImageResource(R.drawable.content_event);
					generated.setOnClickListener(rowClickListener);
					generated.setBackgroundResource(R.color.list_bg);
					// A MetaObject2 tag makes onItemClick open the event in the system calendar
					// instead of the detail view.
					generated.setTag(cell);
					eventList.addView(generated, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				}
			}
		}
	}

	@Override
	public void onFlag(boolean hasInternetConnection) {
		if (presenter != null)
			presenter.notifyNetworkStateChanged(settingsRepo.shouldFetchOnline());
	}

	@Override
	public void onStartChanged(Calendar date) {

		selectedDate = date;

		if (allItems == null || allItems.size() == 0) {
			visibleItems.clear();
			return;
		}

		visibleItems.clear();
		Calendar start = AppUtils.truncateToDay(date);
		Calendar end = AppUtils.truncateToDay(date);
		end.set(Calendar.HOUR_OF_DAY, 23);
		end.set(Calendar.MINUTE, 59);
		end.set(Calendar.SECOND, 59);
		end.set(Calendar.MILLISECOND, 999);

		for (MetaObject2 row : allItems) {

			DataRepository repo = settingsRepo;
			repo.loadTemplates();
			MetaObject model = repo.templates.get(row.metaObjectId);
			if (model == null || !model.hasAppointmentStart)
				continue;

			String fromKey = getStartKey(row);
			String toKey = getEndKey(row);
			// A row whose template has no start field stops the whole scan, keeping only rows
			// gathered so far.
			if (fromKey == null)
				break;
			// Without an end field the start is also the end, making the row a single point in
			// time.
			if (toKey == null)
				toKey = fromKey;

			Calendar rowStart = parseDate(row.dataFields.get(fromKey));
			if (rowStart == null)
				continue;

			Calendar rowEnd = parseDate(row.dataFields.get(toKey));
			if (rowEnd == null)
				continue;

			// A row is kept when it starts no later than the window end and ends no earlier than
			// the window start; a row from 22:00 the day before to 01:00 gives result1 == 1 and
			// result2 == -1, so it is shown.
			int result1 = end.compareTo(rowStart);
			int result2 = start.compareTo(rowEnd);
			if ((result1 == 0 || result1 == 1) && (result2 == 0 || result2 == -1)) {
				if (visibleItems.contains(row))
					continue;
				if (visibleItems.size() == 0) {
					visibleItems.add(row);
					continue;
				}
				boolean didAdd = false;
				// Insertion by start time: the row goes before the first visible row that starts
				// strictly later, so rows with equal starts keep their arrival order; the existing
				// row's start is read under the new row's start key.
				for (int i = 0; i < visibleItems.size(); i++) {
					MetaObject2 compareRow = visibleItems.get(i);
					Calendar compareRowStart = parseDate(compareRow.dataFields.get(fromKey));
					if (compareRowStart == null)
						continue;

					// If new item starts before the current one, insert the new before current.
					if (rowStart.compareTo(compareRowStart) == -1) {
						visibleItems.add(i, row);
						didAdd = true;
						break;
					}
				}
				if (!didAdd)
					visibleItems.add(row);
			}
		}

	}

	/**
	 * Returns the number of appointments per day of month within the given range.
	 */
	@Override
	public HashMap<Integer, Integer> getRangeCounts(Calendar start, Calendar end) {
		HashMap<Integer, Integer> ret = new HashMap<Integer, Integer>();
		Calendar current = AppUtils.truncateToDay(start);
		while (current.compareTo(end) <= 0) {
			int count = 0;
			if (allItems != null) {
				boolean missingKey = false;
				for (MetaObject2 row : allItems) {

					DataRepository repo = settingsRepo;
					repo.loadTemplates();
					MetaObject model = repo.templates.get(row.metaObjectId);
					if (model == null || !model.hasAppointmentStart)
						continue;

					String fromKey = getStartKey(row);
					String toKey = getEndKey(row);
					if (fromKey == null) {
						// Stops the scan for this day; the count is then zeroed below and device
						// events are not added.
						missingKey = true;
						break;
					}
					if (toKey == null)
						toKey = fromKey;

					Calendar rowStart = parseDate(row.dataFields.get(fromKey));
					if (rowStart == null)
						continue;
					// Only the start is truncated; the end keeps its time, which decides the
					// branch below.
					rowStart = AppUtils.truncateToDay(rowStart);

					Calendar rowEnd = parseDate(row.dataFields.get(toKey));
					if (rowEnd == null)
						continue;

					// If appointment has a duration, check if we hit the range.
					if (rowStart.compareTo(rowEnd) != 0) {
						Calendar compareDate = (Calendar)rowStart.clone();
						boolean found = false;
						while (compareDate.compareTo(rowEnd) <= 0) {
							if (compareDate.compareTo(current) == 0) {
								found = true;
								break;
							}
							compareDate.add(Calendar.DAY_OF_MONTH, 1);
						}
						if (found) {
							count++;
						}
						continue;
					} else {
						// Reached only when the end equals the start's midnight exactly, so the
						// row counts on that day alone.
						if (rowStart.compareTo(current) == 0) {
							count++;
						} else {
							continue;
						}
					}
				}

				// A template without appointment start invalidates the whole day.
				if (missingKey) {
					count = 0;
				} else if (app.getSyncHelper().includeDeviceCalendar && calendarEvents != null) {
					for (MetaObject2 cell : calendarEvents) {
						if (!cell.dataFields.containsKey(Instances.BEGIN))
							continue;
						long startDate = Long.parseLong(cell.dataFields.get(Instances.BEGIN));

						final Calendar cal = Calendar.getInstance();
						cal.setTimeInMillis(startDate);

						// Device events are matched to the day by day of year, like in
						// renderEvents.
						if (current.get(Calendar.DAY_OF_YEAR) == cal.get(Calendar.DAY_OF_YEAR))
							count++;
					}

				}
			}

			if (count > 0)
				ret.put(current.get(Calendar.DAY_OF_MONTH), count);

			current.add(Calendar.DAY_OF_MONTH, 1);
		}

		return ret;
	}

	@Override
	public void onEndChanged(Calendar date) {

		eventList.removeAllViews();

		// The range covers the month of date from its first day at 00:00:00 to its last day at
		// 23:59:59.
		displayedMonth = date;
		final Calendar start = Calendar.getInstance();
		start.set(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.getActualMinimum(Calendar.DAY_OF_MONTH), 0, 0, 0);
		final Calendar end = Calendar.getInstance();
		end.set(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.getActualMaximum(Calendar.DAY_OF_MONTH), 23, 59, 59);

		// Each bound is shifted by its zone offset before conversion to seconds, so the server
		// gets local wall-clock time; at UTC+1 local midnight plus 3600000 ms gives the epoch
		// value of that midnight read as UTC.
		String interval = (start.getTimeInMillis() + start.getTimeZone().getOffset(start.getTimeInMillis())) / 1000 + ":"
			+ (end.getTimeInMillis() + end.getTimeZone().getOffset(end.getTimeInMillis())) / 1000;

		final Map<String, String> values = new HashMap<String, String>();
		if (interval != null)
			values.put("interval", interval);

		final String objectId = isAllCalendars() ? null : config.getMetaObjectId();

		// The search runs inside the permission callback whether or not permission is granted;
		// when denied, calendarEvents keeps its previous value.
		if (app.getSyncHelper().includeDeviceCalendar) {
			Activity current = DashfaceApplication.instance.currentActivity;
			OfflineSyncManager.requestPermission((RootViewActivity)current, Manifest.permission.READ_CALENDAR, new ResultCallback() {

				@Override
				public void onResult(boolean perm) {
					if (perm) {
						long startMillis = start.getTimeInMillis();
						long endMillis = end.getTimeInMillis();

						ContentResolver cr = DashfaceApplication.instance.getContentResolver();
						// Construct the query with the desired date range.
						Uri.Builder timeBuilder = Instances.CONTENT_URI.buildUpon();
						// The Instances URI needs the begin and end milliseconds appended as path
						// segments.
						ContentUris.appendId(timeBuilder, startMillis);
						ContentUris.appendId(timeBuilder, endMillis);

						List<MetaObject2> devCalls = new LinkedList<MetaObject2>();
						Cursor cursor;
						cursor = cr.query(timeBuilder.build(), EventProjection.columns, null, null, null);
						while (cursor.moveToNext()) {
							long event_id = cursor.getLong(0);
							long begin = cursor.getLong(1);
							long end = cursor.getLong(2);
							String title = cursor.getString(3);
							int allDay = cursor.getInt(4);
							String description = cursor.getString(5);
							String eventLocation = cursor.getString(6);
							String organizer = cursor.getString(7);
							String eventTimezone = cursor.getString(8);

							MetaObject2 cell = new MetaObject2();
							HashMap<String, String> container = new HashMap<String, String>();

							container.put(Instances.EVENT_ID, String.valueOf(event_id));
							container.put(Instances.BEGIN, String.valueOf(begin));
							container.put(Instances.END, String.valueOf(end));
							container.put(Instances.TITLE, title);
							container.put(Instances.ALL_DAY, String.valueOf(allDay));
							container.put(Instances.DESCRIPTION, description);
							container.put(Instances.EVENT_LOCATION, eventLocation);
							container.put(Instances.ORGANIZER, organizer);
							container.put(Instances.EVENT_TIMEZONE, eventTimezone);
							cell.dataFields = container;
							devCalls.add(cell);

							Log.i("MyActivity", "Event:  " + title);
							Calendar appoDate = Calendar.getInstance();
							appoDate.setTimeInMillis(begin);
							SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy");
							Log.i("MyActivity", "Date: " + df.format(appoDate.getTime()));
						}
						cursor.close();
						// The device events of the month are replaced as a whole, never merged.
						calendarEvents = devCalls;
					}
					loadEvents(objectId, values);
				}
			});
		} else {
			loadEvents(objectId, values);
		}

	}

	public final void loadEvents(String objectId, Map<String, String> values) {
		// Clears the search id and runs one search with the interval values, filtered by objectId
		// when it is not null.
		config.searchId = "";
		SearchTask task = new SearchTask(getActivity(), values, objectId, config.id,
			config.searchId, 1, false, true);
		task.showProgress = true;
		task.listener = new SearchResultListener() {

			@Override
			public void onResults(List<MetaObject2> result, boolean success, int errorCode) {
				if (success) {
					swipeRefresh.setRefreshing(false);
					// The previous rows are released before the new result replaces them, as
					// onDestroy does.
					MetaObject2.releaseAll(allItems);
					allItems = new ArrayList<MetaObject2>();
					if (result != null)
						allItems.addAll(result);
					if (allItems.size() == 0) {
						// With no rows the day selection is left to DelayedPageSelector; with rows
						// the day is reselected after 300 ms, which drives filtering and rendering
						// again.
						new Handler().postDelayed(new DelayedPageSelector(CalendarFragment.this), 300);

						firstLoad = false;
						calendarView.refreshAppointmentCounts(CalendarFragment.this);
					} else {
						calendarView.refreshAppointmentCounts(CalendarFragment.this);
						if (selectedDate != null) {
							new Handler().postDelayed(new Runnable() {
								@Override public void run() {
									calendarView.selectDay(selectedDate.get(Calendar.DAY_OF_MONTH));
								}
							}, 300);
						}
						firstLoad = false;
					}
				} else {
					// A failed search only stops the refresh spinner and keeps the old rows.
					swipeRefresh.setRefreshing(false);
				}
			}
		};
		task.start();
	}

	public final void onItemClick(final View view) {
		if (!clickEnabled)
			return;
		clickEnabled = false;

		// A MetaObject2 tag marks a device event, opened by id in the system calendar; an Integer
		// tag marks a search row.
		if (view.getTag() instanceof MetaObject2) {
			MetaObject2 item = (MetaObject2)view.getTag();
			if (item.dataFields.containsKey(Instances.EVENT_ID)) {
				long eventID = Long.parseLong(item.dataFields.get(Instances.EVENT_ID));
				Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventID);
				startActivity(new Intent(Intent.ACTION_VIEW).setData(uri).putExtra(Instances.TITLE, item.dataFields.get(Instances.TITLE)));
			}
		} else {
			CloseViewHelper.getInstance().requestClose(new CloseCallback() {

				@Override
				public void onResult(CloseAction action) {
					if (action == CloseAction.CLOSE) {
						// The tag is the position set in renderEvents, valid only while
						// visibleItems hasn't been refiltered.
						int pos = ((Integer)view.getTag()).intValue();

						if (visibleItems == null || visibleItems.size() == 0)
							return;
						final MetaObject2 item = visibleItems.get(pos);
						if (item == null)
							return;
						if (selectedRow != null)
							selectedRow.setSelected(false);
						view.setSelected(true);
						selectedRow = view;

						app.currentFragment = CalendarFragment.this;
						item.objectSet = CalendarFragment.this;
						item.listQuery = CalendarFragment.this;
						if (busy)
							return;

						// Keep only the first fragment of the current tab.
						ActionBar.Tab selected = ((RootViewActivity)DashfaceApplication.instance.currentActivity).getCurrentTab();
						// Trims the current tab's stack so the detail opened below replaces
						// earlier ones.
						if (selected != null && app.tabItems.get(selected).size() > 0) {
							FragmentOp first = app.tabItems.get(selected).get(0);
							app.tabItems.get(selected).clear();
							app.tabItems.get(selected).add(first);
						}

						FragmentListener listener = app.getDataStore().store;
						// An AddEntryFragment passes true as the last argument; other instances go
						// through FragmentNavigator with false.
						if (CalendarFragment.this instanceof AddEntryFragment) {
							listener.onSelectItem(config, item, CalendarFragment.this, true);
						} else {
							((FragmentNavigator)listener).onSelectItem(config, item, CalendarFragment.this, false);
						}
					}
				}

			});
		}

		// Runs for both tag types, so any tap locks clicks for 300 ms.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				clickEnabled = true;
			}

		}, 300);
	}

	@Override
	public void onReset() {
		// After rendering, scripts get each visible item's name and index, a -1 placeholder when
		// there are none, and then the date as day, 1-based month and year.
		renderEvents(visibleItems);
		if (config.hasScript("onDateChanged")) {
			// Add an empty item here, so we can identify it.
			if (visibleItems.size() == 0) {
				presenter.addSearchResultItem2(-1, "");
			}
			for (int i = 0; i < visibleItems.size(); i++) {
				presenter.addSearchResultItem2(i, visibleItems.get(i).getName());
			}
			presenter.report(String.format("onDateChanged(%d,%d,%d)", selectedDate.get(Calendar.DAY_OF_MONTH),
				selectedDate.get(Calendar.MONTH) + 1, selectedDate.get(Calendar.YEAR)));
		}

		// On a tablet's first load, opens the first row in the detail pane unless the config has a
		// list view or there are no rows, in which case the detail pane is emptied and the default
		// detail is shown.
		if (app.deviceType == DashfaceApplication.DeviceType.TABLET && !refreshPending && this.isVisible() && firstLoad) {
			boolean hasListFragment = false;
			List<?> views = settingsRepo.getViewsOfTypes(config.id, ViewDefinition.ViewType.VIEWLIST);
			if (views.size() > 0)
				hasListFragment = true;

			if (visibleItems.size() > 0 && !hasListFragment) {
				// The Integer tag 0 belongs to the first search row placed by renderEvents.
				onItemClick((DetailRow)eventList.findViewWithTag(0));
			} else {
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				try {
					Fragment existing = getFragmentManager().findFragmentById(R.id.fragment_detail_content);
					if (existing != null && existing.isAdded()) {
						transaction.remove(existing);
					}
					transaction.commitAllowingStateLoss();
				} catch (Exception e) {
					// Removing the detail is optional.
				}
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				((RootViewActivity)app.currentActivity).showDefaultDetail(ft);
			}
		}
		if (refreshPending)
			refreshPending = false;
	}

	@Override
	public void onRefresh() {
		// The swipe spinner is stopped by the loadEvents callback once the search ends.
		calendarView.refreshCalendar();
	}

	@Override
	public void onRowCreated(int index, DetailRow created) {
		// Casts to TextDetailCell and shows the app icon on search rows, which sets them apart
		// from device events.
		if (!isAllCalendars()) {
			TextDetailCell cell = (TextDetailCell)created;
			cell.getIcon1().setVisibility(View.VISIBLE);
			cell.getIcon1().setImageResource(R.drawable.ic_dashface);
		}
		created.setBackgroundResource(R.color.list_bg);
	}

	@Override
	public void onItem(final MetaObject2 item) {
		// Marks a pending refresh so onReset won't auto-select, then reloads now when visible or
		// on the next onResume.
		refreshPending = true;
		if (!isVisible()) {
			needsReload = true;
			return;
		} else {
			calendarView.refreshCalendar();
		}
	}

	@Override
	public void onRowSelected(String id) {
		if (visibleItems == null) {
			return;
		}
		if (visibleItems.size() == 0) {
			return;
		}

		MetaObject2 found = findItemByKey(id);
		if (found == null)
			return;

		// Relies on search rows filling eventList first, so the position in visibleItems is also
		// the child index; performClick then goes through onItemClick.
		int position = visibleItems.indexOf(found);
		final View view = eventList.getChildAt(position);
		if (view == null) {
			return;
		}
		view.performClick();
	}

	@Override
	public void onItemAction(String id, int buttonIndex, String name) {
	}

	@Override
	public void onValueChanged(String string, Boolean bool, Object object) {
	}

	/**
	 * Compares each visible item's template key field value with id; items whose key field name is
	 * empty or absent from their data are skipped.
	 */
	public final MetaObject2 findItemByKey(String id) {
		if (visibleItems != null && visibleItems.size() != 0) {
			for (MetaObject2 item : visibleItems) {

				DataRepository repo = settingsRepo;
				repo.loadTemplates();
				MetaObject model = repo.templates.get(item.metaObjectId);
				String fieldName = model.getKeyField().name;
				if (fieldName.equals(""))
					continue;

				if (item.dataFields == null || !item.dataFields.containsKey(fieldName))
					continue;

				if (item.dataFields.get(fieldName).equals(id)) {
					return item;
				}
			}
		}
		return null;
	}

	@Override
	public void onPairChanged(String id, String color) {
		if (visibleItems == null) {
			return;
		}
		if (visibleItems.size() == 0) {
			return;
		}

		MetaObject2 found = findItemByKey(id);
		if (found == null)
			return;

		int position = visibleItems.indexOf(found);
		final View view = eventList.getChildAt(position);
		if (view == null) {
			return;
		}

		// Color.parseColor throws IllegalArgumentException for a string it does not recognise.
		view.setBackgroundColor(Color.parseColor(color));
	}

	/**
	 * Returns the name of the template's appointment start field, or null, which the filtering and
	 * counting code treat as a template without a start.
	 */
	public final String getStartKey(MetaObject2 item) {

		DataRepository repo = settingsRepo;
		repo.loadTemplates();
		MetaObject model = repo.templates.get(item.metaObjectId);
		String startKey;
		if (model.findAppointmentStart() != null)
			startKey = model.findAppointmentStart().name;
		else {
			return null;
		}

		return startKey;
	}

	public final String getEndKey(MetaObject2 item) {

		DataRepository repo = settingsRepo;
		repo.loadTemplates();
		MetaObject model = repo.templates.get(item.metaObjectId);
		String endKey;
		if (model.findAppointmentEnd() != null)
			endKey = model.findAppointmentEnd().name;
		else
			endKey = null;

		return endKey;
	}

	/**
	 * A text is parsed at most once: whatever AppUtils.parseDate returns, including null, is
	 * cached under the text.
	 */
	public final Calendar parseDate(String text) {
		if (text == null)
			return null;
		// Parsed dates are cached by their text.
		Calendar cal;
		if (calendarCache.containsKey(text)) {
			cal = calendarCache.get(text);
		} else {
			// 19 characters matches "MM/dd/yyyy HH:mm:ss", the pattern addEvent writes; any other
			// length uses the date-only pattern from resources.
			cal = AppUtils.parseDate(text, text.length() == 19 ? "MM/dd/yyyy HH:mm:ss" : getString(R.string.dd_MM_yyyy));
			calendarCache.put(text, cal);
		}
		return cal;
	}

	@Override
	public void onCanCreateChanged(boolean hiddenProperty) {
		// The flag is read in onCreateOptionsMenu, so the menu is rebuilt right away.
		optionsVisible = hiddenProperty;
		getActivity().invalidateOptionsMenu();
	}

	@Override
	public void onOverflowClick(View view) {
		if (!menuEnabled)
			return;
		// Offers the same add_menu as a popup; its clicks go to onMenuItemClick.
		PopupMenu popup = new PopupMenu(getActivity(), view);
		popup.setOnMenuItemClickListener(this);
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.add_menu, popup.getMenu());
		popup.show();
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		if (item.getItemId() == R.id.add) {
			item.setEnabled(false);
			addEvent();
			return true;
		}
		return false;
	}

	@Override
	public boolean showOverflowButton() {
		return menuEnabled;
	}

	@Override
	public void close() {
		// Called when a detail closes: recounts days, refilters visibleItems for the same date and
		// reselects it, while refreshPending stops onReset from auto-selecting again.
		refreshPending = true;
		calendarView.refreshAppointmentCounts(this);
		onStartChanged(selectedDate);
		calendarView.selectDay(selectedDate.get(Calendar.DAY_OF_MONTH));
	}

	@Override
	public WebScriptingController getController() {
		return presenter;
	}
}
