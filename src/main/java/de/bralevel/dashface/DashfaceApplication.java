/*
 * Process-wide singleton that holds shared UI and data state and runs startup work. onCreate
 * publishes the instance, installs a crash handler, creates the notification channel, encrypts
 * stored secrets, runs one-time upgrade steps, and registers two local sync receivers and a
 * network callback; onTerminate undoes the registrations. Activities read and write the public
 * fields directly, and the receivers update the status of templates held by the current
 * DataRepository. startDatabaseCheck runs checkDatabase on a new thread to repair or trim the log
 * database.
 */
package de.bralevel.dashface;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.multidex.MultiDex;

import app.ui.FragmentOp;
import app.ui.OfflineSettings;
import app.logging.DatabaseLogger;
import app.logging.LogLevel;
import app.printer.PrinterSettings;
import auth.config.SecurePrefs;
import auth.config.SecureStorageUtils;
import app.document.view.SignatureFieldView;
import app.model.enums.DlcStatus;
import app.model.DataRepository;
import app.model.MetaObject;
import app.net.request.NetworkStateCallback;
import app.offline.sync.OfflineSyncManager;

import de.bralevel.dashface.downloadcenter.syncadapter.SyncAlarmReceiver;
import de.infonova.ifas.R;

import net.danlew.android.joda.JodaTimeAndroid;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Base Application. Contains some helper methods for view handling and adapting.
 */
public class DashfaceApplication extends Application {
	/**
	 * Captured once at class load from the default locale's language and country only, so any
	 * variant or script is dropped.
	 */
	public static final Locale defaultLocale = new Locale(Locale.getDefault().getLanguage(), Locale.getDefault().getCountry());
	/**
	 * Set in onCreate; the static helpers and both receivers read it, so they must not run before
	 * the application is created.
	 */
	public static DashfaceApplication instance;
	public boolean ready;

	public boolean connected;
	public boolean downloading;
	public boolean loggedIn;
	public boolean deleteDisabled;

	public Activity currentActivity;
	public Fragment currentFragment;
	public Map<ActionBar.Tab, List<FragmentOp>> tabItems = new HashMap<>();

	public DeviceType deviceType = DeviceType.TABLET;
	public boolean fullscreen = false;
	/**
	 * Base64 image data read by FullScreenImageActivity when no stream Uri is given; reset sets it
	 * to an empty string, not null.
	 */
	public String pendingImageData;

	public OfflineSettings syncHelper;
	public DataRepository dataStore;
	public PrinterSettings settings;
	public SignatureFieldView downloadManager;

	public NetworkStateCallback networkCallback;

	/**
	 * Clears the menu on phones, or when the current activity reports a flex container; the cast
	 * means currentActivity must be a RootViewActivity whenever it is non-null.
	 */
	public static void clearMenu(Menu menu) {
		if (instance.deviceType == DeviceType.PHONE
				|| (instance.currentActivity != null && ((RootViewActivity) instance.currentActivity).hasFlexContainer())) {
			menu.clear();
		}
	}

	public static void startDatabaseCheck() {
		new Thread(DashfaceApplication::checkDatabase).start();
	}

	/**
	 * Checks the integrity of the application's log database. If it is found to be corrupted, the database file is
	 * deleted and re-created.
	 */
	public static void checkDatabase() {
		// Delete old log entries
		DatabaseLogger.getInstance().deleteOlderThan(21);

		// A null result, from a failed query or an empty cursor, is handled below the same way as
		// a failed check.
		DatabaseLogger logger = DatabaseLogger.getInstance();
		String integrityResult = null;
		try {
			Cursor cursor = logger.rawQuery("PRAGMA integrity_check", new String[0]);
			if (cursor != null) {
				if (cursor.moveToNext()) {
					integrityResult = cursor.getString(0);
				}
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// SQLite's integrity_check returns the single row ok for a sound database; any other text
		// counts as corruption.
		if (integrityResult == null || !integrityResult.equals("ok")) {
			// Database is corrupted: close and delete the file, then create a new one.
			DatabaseLogger repairLogger = DatabaseLogger.getInstance();
			try {
				File file = new File(DatabaseLogger.database.getPath());
				// The shared handle is closed and nulled before deleting so that openDatabase
				// creates a fresh file; if the delete fails, nothing is reopened here.
				if (DatabaseLogger.database != null && DatabaseLogger.database.isOpen()) {
					DatabaseLogger.database.close();
					DatabaseLogger.database = null;
				}
				if (file.delete()) {
					repairLogger.openDatabase();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// In test mode, keep the database below 500 MB by deleting older logs.
		if (DataRepository.instance.isTestMode()) {
			// The limit is 500 * 1024 * 1024 = 524,288,000 bytes; at or above it, entries older
			// than 2 are pruned, a much tighter cutoff than the 21 used at the start.
			if (DatabaseLogger.database != null
					&& new File(DatabaseLogger.database.getPath()).length() >= 500L * 1024 * 1024)
				DatabaseLogger.getInstance().deleteOlderThan(2);
		}
	}

	/**
	 * Drops the shared repository, fragment and activity so the next screen starts empty;
	 * exceptions from finish are ignored, and System.gc only asks the VM to collect.
	 */
	public void reset() {
		currentFragment = null;
		DataRepository.instance = null;
		dataStore = null;
		if (currentActivity != null) {
			try {
				currentActivity.finish();
			} catch (Exception e) {
			}
		}
		currentActivity = null;
		pendingImageData = "";
		tabItems = new HashMap<ActionBar.Tab, List<FragmentOp>>();

		System.gc();
    }

	@Override
	public void onCreate() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			try {
				final Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
				m.invoke(null);
			} catch (Exception e) {
				Log.d("Debug", "Failed to disable uri exposure");
			}
		}

		super.onCreate();

		if (instance != null) {
			instance = null;
		}

		instance = this;

		// Replaces the default handler: every uncaught exception on any thread is printed and
		// written to the log database, and then the process exits with status 1.
		Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> {
			ex.printStackTrace();
			DatabaseLogger.getInstance().writeLog(LogLevel.Exception,
					"UnhandledException - Crash",
					ex.getLocalizedMessage(),
					null);
			System.exit(1);
		});

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			Context context = DashfaceApplication.instance;
			String string = context.getString(R.string.app_name);
			// Channels are required from API 26 and are referenced by this id when notifications
			// are posted; low importance with vibration off keeps them quiet.
			NotificationChannel channel = new NotificationChannel("dashface_channel_01", string, NotificationManager.IMPORTANCE_LOW);
			channel.enableVibration(false);

			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				notificationManager.createNotificationChannel(channel);
			}
		}

		if (SecureStorageUtils.supportsKeyStore()) {
			final SecurePrefs encryptedPrefs = new SecurePrefs(this);
			encryptedPrefs.encryptPreference("pwHash");
			encryptedPrefs.encryptPreference("DatabasePassword");
			encryptedPrefs.encryptPreference("RSAEncryptedPassword");
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		int v = prefs.getInt("VERSION_CODE", 199);

		// A missing stored version counts as 199. There is one pass per version step up to 231,
		// and v is bumped before each test, so the version-200 step runs only when the stored
		// value was 199 or absent. Example: stored 199 gives v = 200 on the first pass, so the
		// step runs; stored 215 starts at 216 and skips it; stored 232 runs no pass.
		for (int i = v; i < 232; i++) {
			v++;
			if (v == 200) {
				OfflineSettings settings = new OfflineSettings(this);
				if (settings.isAutoOfflineActive()) {
					// Cancels the old alarm-based sync trigger, matched by an equal PendingIntent
					// to SyncAlarmReceiver, and schedules the sync job in its place.
					AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
					PendingIntent retryIntent = PendingIntent.getBroadcast(this, 0, new Intent(this, SyncAlarmReceiver.class), 0);
					alarmManager.cancel(retryIntent);

					OfflineSyncManager.scheduleSyncJob(this);
				}
			}
		}

		SharedPreferences.Editor editor = prefs.edit();
		// Written unconditionally, so every later start skips the upgrade steps; commit stores the
		// value synchronously before startup continues.
		editor.putInt("VERSION_CODE", 232);
		editor.commit();

		// Initialise time zone data
		JodaTimeAndroid.init(this);

		LocalBroadcastManager.getInstance(DashfaceApplication.instance).registerReceiver(syncProgressReceiver, new IntentFilter("SYNC_PROGRESS_CHANGED"));
		LocalBroadcastManager.getInstance(DashfaceApplication.instance).registerReceiver(syncStartedReceiver, new IntentFilter("SYNC_STARTED"));

		networkCallback = new NetworkStateCallback();
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		connectivityManager.registerNetworkCallback(networkCallback.networkRequest, networkCallback);

		getApplicationContext().setTheme(R.style.Theme_AppCompat_DayNight_DarkActionBar);
	}

	@Override
	public void onTerminate() {
		// Android calls onTerminate only in emulated process environments, not on production
		// devices, so this cleanup cannot be relied on to run.
		OfflineSyncManager.closeDatabase();

		if (networkCallback != null)
			((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).unregisterNetworkCallback(networkCallback);

		LocalBroadcastManager.getInstance(DashfaceApplication.instance).unregisterReceiver(syncProgressReceiver);
		LocalBroadcastManager.getInstance(DashfaceApplication.instance).unregisterReceiver(syncStartedReceiver);

		super.onTerminate();
	}

	/**
	 * Hides soft keyboard.
	 *
	 * @param container Container View.
	 */
	public void hideKeyboard(ViewGroup container) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null && container != null) {
			hideKeyboardRecursive(container, imm);
		}
	}

	/**
	 * Depth-first walk: view groups are only descended into, and each leaf view the input method
	 * is serving has the keyboard hidden through its window token.
	 */
	public final void hideKeyboardRecursive(ViewGroup container, InputMethodManager imm) {
		for (int i = 0; i < container.getChildCount(); i++) {
			View view = container.getChildAt(i);
			if (view instanceof ViewGroup) {
				hideKeyboardRecursive((ViewGroup) view, imm);
			} else if (imm.isActive(view)) {
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		}
	}

	public void setDataStore(DataRepository dataStore) {
		if (this.dataStore != null) {
			this.dataStore = null;

			System.gc();
		}

		this.dataStore = dataStore;
	}

	/**
	 * Device Type can be {@code TABLET} or {@code PHONE}.
	 */
	public enum DeviceType {
		TABLET, PHONE
	}

	@Override
	public void attachBaseContext(Context base) {
		super.attachBaseContext(base);

		MultiDex.install(this);
	}


	/**
	 * Creates an empty repository on first use or after reset, so callers never get null.
	 */
	public DataRepository getDataStore() {
		if (dataStore == null) {
			dataStore = new DataRepository();
		}

		return dataStore;
	}

	/**
	 * Updates the status of the affected meta object when the sync progress changes.
	 */
	public final BroadcastReceiver syncProgressReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (DashfaceApplication.instance.dataStore == null)
				return;

			// The intent must carry extras with a type and a metaObjectId; templates are loaded
			// before the lookup so the id can be found.
			int type = intent.getExtras().getInt("type");
			String metaObjectId = intent.getExtras().getString("metaObjectId");
			DataRepository dataService = DashfaceApplication.instance.dataStore;
			dataService.loadTemplates();
			MetaObject metaObject = dataService.templates.get(metaObjectId);
			if (metaObject == null)
				return;

			// Types 0 and 4 mark the template in progress, 3 marks it unchanged, and any other
			// type leaves the status as it was.
			switch (type) {
				case 0:
				case 4:
					metaObject.status = DlcStatus.DLC_Status_InProgress;
					break;

				case 3:
					metaObject.status = DlcStatus.DLC_Status_Unchanged;
					break;
			}
		}
	};
	/**
	 * When a sync starts, every loaded template's status is reset to unknown until progress events
	 * set it again.
	 */
	public final BroadcastReceiver syncStartedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			DataRepository dataService = DashfaceApplication.instance.dataStore;
			if (dataService == null)
				return;

			dataService.loadTemplates();
			for (MetaObject metaObject : dataService.templates.values()) {
				metaObject.status = DlcStatus.DLC_Status_Unknown;
			}
		}
	};

	public OfflineSettings getSyncHelper() {
		if (syncHelper == null) {
			syncHelper = new OfflineSettings(this);
		}

		return syncHelper;
	}
}
