/*
 * Shows the app's settings screen. The activity hosts one preference fragment that loads the
 * settings XML and fills each text or list preference's summary with its current value. It then
 * hides or disables entries according to resource feature flags, the certificate pin store's
 * static state and the server-supplied settings configuration. While the fragment is resumed it
 * listens for shared-preference changes and passes them on. The sync interval (raised to the job
 * scheduler's minimum) and the offline mode go into the sync helper and reschedule the sync job,
 * and display mode and left pane width adjust the running root view. Buttons start local data
 * deletion, a database integrity check, or clearing the stored public key pins.
 */
package de.bralevel.dashface;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.SwitchPreference;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.commons.lang3.StringUtils;

import de.infonova.ifas.R;

import app.ui.DismissClickListener;
import app.ui.OfflineSettings;
import app.ui.OfflineSettings.OfflineMode;
import app.logging.DatabaseLogger;
import app.logging.LogLevel;
import security.pins.PinStore;
import app.settings.SettingEntry;
import app.settings.SettingKey;
import app.settings.SettingsConfiguration;
import app.model.DataRepository;
import app.util.ClearDataTask;
import app.util.DatabaseIntegrityTask;
import app.offline.sync.OfflineSyncManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * GUI für Einstellungen.
 */
public class SettingsActivity extends BaseActivity {

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        // Applies the locale from the data store's config again after the system delivers a new
        // configuration.
        DashfaceApplication.instance.getDataStore().config.applyLocale();
    }
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Runs before the fragment is added, so whatever it initializes is in place before
        // onCreatePreferences reads the shared preferences.
        OfflineSettings.initPreferences(this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Puts the fragment straight into the window's content view; this screen has no layout of
        // its own.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(android.R.id.content, new SettingsFragment())
                .commit();
    }

    
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        super.onOptionsItemSelected(item);

        // The action bar's up arrow simply closes this screen; every item, handled or not, returns
        // false.
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            return false;
        }

        return false;
    }
    
    
    /**
     * Builds the preference tree and reacts to edits; the listener methods only run between
     * onResume and onPause.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

        
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        	// Load the preferences from an XML resource
            addPreferencesFromResource(R.xml.settings);

            // Set summary to be the user-description for the selected value
            for (Map.Entry<String, ?> entry : getPreferenceScreen().getSharedPreferences().getAll().entrySet()) {
                // Stored keys with no preference in the XML give null here, and null fails both
                // instanceof checks, so such keys are skipped by the continue.
                Preference pref = findPreference(entry.getKey());
                CharSequence value = null;
                if (pref instanceof EditTextPreference) {
                	EditTextPreference value_edit = (EditTextPreference)pref;
                	value = value_edit.getText();
                }
                else if (pref instanceof ListPreference) {
                	ListPreference value_list = (ListPreference)pref;
                	// getEntry gives the human-readable label of the selected value rather than
                	// the stored value, so the summary shows what the user picked.
                	value = value_list.getEntry();
                }
                else {
                	continue;
                }

                pref.setSummary(value);
            }
                        
            SharedPreferences preferences = getPreferenceScreen().getSharedPreferences();
            // Sets the initial enabled state of the interval and left width fields;
            // onSharedPreferenceChanged repeats both calls when their controlling values change.
            updateAutoSyncEnabled();
            updateLeftWidthEnabled(getPreferenceScreen().getSharedPreferences());
            
            // When the resource fixes the offline mode, the user cannot change it here.
            if (getResources().getBoolean(R.bool.fixedAutomaticOfflineMode)) {
            	Preference autoSyncPref = findPreference("offlineMode");
            	autoSyncPref.setEnabled(false);
            }
            
            // "Lokale Daten löschen" Button Click Handler
            Preference deleteLocalDataPref = findPreference("delete_local_data");
            // Deletion is only offered while the application is not ready.
            deleteLocalDataPref.setEnabled(!DashfaceApplication.instance.ready);
            // Two confirmations are involved: this dialog first, then on OK the task's own confirm
            // dialog, which decides whether data is actually cleared.
            deleteLocalDataPref.setOnPreferenceClickListener((preference) -> {
	            	   AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
	            	   dialog.setTitle(getString(R.string.delete_local_data));
	            	   dialog.setMessage(getString(R.string.delete_local_data_message));
	            	   dialog.setNegativeButton(getString (android.R.string.cancel), (di, which) -> { di.cancel(); });
	            	   dialog.setPositiveButton(getString (android.R.string.ok), (di, which) -> {
	            		   di.cancel();
	            		   DatabaseLogger.getInstance().writeLog(LogLevel.Info, "ClearData", "Daten werden aufgrund eines 'Lokale Daten löschen' vom Benutzer gelöscht", null);
	            		   ClearDataTask clearTask = new ClearDataTask(getActivity(), DashfaceApplication.instance.getDataStore(), null, true);
	            		   clearTask.showConfirmDialog();
	            	   });
	            	   AlertDialog alert = dialog.create();
	            	   alert.show();
	            	   return true;
	            });
	            
            // "Integrität Prüfen" Button Click Handler
            findPreference("check_integrity").setOnPreferenceClickListener((preference) -> {
            	// The task runs off the UI thread; its callback gets a pass/fail flag and the
            	// report lines, which are joined with the platform line separator into one
            	// message.
            	DatabaseIntegrityTask integrityTask = new DatabaseIntegrityTask(getActivity(), DashfaceApplication.instance.getDataStore(), (alright, messageLines) -> {
	            	   AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
	            	   dialog.setTitle(getString(R.string.check_integrity_result));
	            	   dialog.setMessage(StringUtils.join(messageLines, System.lineSeparator()));
	            	   dialog.setNegativeButton(getString (android.R.string.ok), (di, which) -> { di.cancel(); });
	            	   
	            	   // A delete button is only offered when the check failed, leading into the
	            	   // same two-step deletion as the button above.
	            	   if (!alright) {
	            		   dialog.setPositiveButton(getString (R.string.delete_local_data), (di, which) -> {
	                		   di.cancel();
	                		   DatabaseLogger.getInstance().writeLog(LogLevel.Info, "ClearData", "Daten werden aufgrund eines 'Integrity Checks' vom Benutzer gelöscht", null);
	                		   ClearDataTask clearTask = new ClearDataTask(getActivity(), DashfaceApplication.instance.getDataStore(), null, true);
	                		   clearTask.showConfirmDialog();
	                	   });
	            	   }
	            	   
	            	   AlertDialog alert = dialog.create();
	            	   alert.show();
            	   });
            	   // The thread pool executor lets the check run alongside other AsyncTasks
            	   // instead of queueing behind them on the default serial executor.
            	   integrityTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	            
            	   return true;
            });
            
            // remove download center if there are no templates to download
            DashfaceApplication app = DashfaceApplication.instance;
            // A missing data store is treated like one without templates, so the download center
            // entry is removed in both cases.
            if (app.getDataStore() == null || !app.getDataStore().hasAvailableTemplates()) {
                Preference downloadcenterPref = findPreference("downloadcenter");
                getPreferenceScreen().removePreference(downloadcenterPref);
            }



            // Runs once; the break leaves the block early, so when the pin store is not
            // initialized the whole pinning category is removed and its children are never wired
            // up.
            for (int i = 0; i < 1; i++) {
                if (!PinStore.initialized) {
                    Preference certificatePinning = findPreference("certificate_pinning");
                    getPreferenceScreen().removePreference(certificatePinning);
                    break;
                }

                Preference deletePublicKeyPref = findPreference("delete_certificate_public_keys");
                deletePublicKeyPref.setOnPreferenceClickListener(SettingsFragment::deleteCertificatePublicKeys);

                // The switch shows the pin store's static flag rather than a stored preference,
                // and its change listener writes straight back to that flag.
                SwitchPreference certificatePinningEnabledPref = (SwitchPreference)findPreference("certificate_pinning_active");
                certificatePinningEnabledPref.setChecked(PinStore.pinsEnabled);
                certificatePinningEnabledPref.setOnPreferenceChangeListener(SettingsFragment::setCertificatePinningActive);
            }


            // Entries for features that are off are removed before the server settings are
            // applied; applySyncOption then finds neither the group nor its children and leaves
            // them alone.
            if (!DashfaceApplication.instance.getSyncHelper().isTurnoverEnabled()) {
	            Preference turnOverPref = findPreference("turnover_settings");
	            getPreferenceScreen().removePreference(turnOverPref);
            }

            if (!(DashfaceApplication.instance.getSyncHelper().context.getResources()
					.getBoolean(R.bool.FEATURE_SystemEvents_Enabled))) {
				Preference eventPref = findPreference("calendar");
				getPreferenceScreen().removePreference(eventPref);
			}
            
			if (!(DashfaceApplication.instance.getSyncHelper().context.getResources()
					.getBoolean(R.bool.FEATURE_iBeacons_Enabled))) {
				Preference beaconsPref = findPreference("beacon");
				getPreferenceScreen().removePreference(beaconsPref);
			}
			
			// Server settings may hide or lock single entries. Each entry is looked up inside the
			// given group first; entries the server did not send come back null and are ignored.
			// Example: if turnover is disabled, "turnover_settings" was removed above, so all
			// three sales entries find nothing and return.
			SettingsConfiguration sc = DashfaceApplication.instance.getSyncHelper().getSettings();
			if (sc != null) {
				this.applySyncOption(sc.findEntry(SettingKey.ALWAYS_SYNC), "credentials");
				
				this.applySyncOption(sc.findEntry(SettingKey.SALES_PREV_YEAR), "turnover_settings");
				this.applySyncOption(sc.findEntry(SettingKey.SALES_CURR_YEAR), "turnover_settings");
				this.applySyncOption(sc.findEntry(SettingKey.SALES_FIRST_MONTH), "turnover_settings");
				
				this.applySyncOption(sc.findEntry(SettingKey.SHOW_SYS_CALENDAR_ENTRIES), "calendar");
				
				this.applySyncOption(sc.findEntry(SettingKey.OFFLINE_MODE), "downloadcenter");
				this.applySyncOption(sc.findEntry(SettingKey.SYNC_CONNECTION), "downloadcenter");
				this.applySyncOption(sc.findEntry(SettingKey.SYNC_INTERVAL), "downloadcenter");
				this.applySyncOption(sc.findEntry(SettingKey.SYNC_IN_MOBILE_NETWORK), "downloadcenter");
			}
        }



        /**
         * The switch supplies a Boolean; returning true lets the preference keep the new checked
         * state.
         */
        public static boolean setCertificatePinningActive(Preference preference, Object newValue) {
            PinStore.pinsEnabled = (Boolean) newValue;
            return true;
        }


        /**
         * Resets pinning: empties the in-memory pin map, marks the store uninitialized with
         * pinning switched on, writes the empty map as JSON to the archive file so the file
         * matches memory, dismisses the pin notification and shows a short toast. Write errors are
         * only printed, and the click still counts as handled.
         */
        public static boolean deleteCertificatePublicKeys(Preference preference) {
            // clear stored public key pins
            PinStore pinStore = PinStore.getInstance();
            pinStore.pins.clear();

            PinStore.initialized = false;
            PinStore.pinsEnabled = true;
            Context appContext = DataRepository.instance.context;

            // write the emptied pins to the archive file
            Map<String, ArrayList<String>> pins = pinStore.pins;
            new HashMap<>();
            ObjectMapper mapper = new ObjectMapper(null, null, null);
            try {
                // The file lives directly in the app's private files directory, e.g.
                // <filesDir>/publicKeyPins.archive.
                String path = String.format("%s%s%s", appContext.getFilesDir(), File.separator, "publicKeyPins.archive");
                mapper.writeValue(new File(path), pins);
            } catch (JsonGenerationException | JsonMappingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // cancel the notification
            NotificationManager notificationManager = (NotificationManager)DataRepository.instance.context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Dismisses the notification posted under this id, if it is showing.
            notificationManager.cancel(64314572);

            Toast.makeText(DataRepository.instance.context, "ok", Toast.LENGTH_LONG).show();
            return true;
        }
        

        /**
         * The interval field is editable only when the offline mode is automatic, the server
         * configuration is loaded, and the server does not mark its sync interval entry read-only.
         */
        public final void updateAutoSyncEnabled() {
        	
            OfflineSettings appSettings = DashfaceApplication.instance.getSyncHelper();
        	SettingsConfiguration sScfg = DashfaceApplication.instance.getSyncHelper().getSettings();
            boolean plugin = appSettings.getOfflineMode() == OfflineMode.AUTOMATIC;
        	Preference autoSyncPref = findPreference("autoSyncInterval");
        	autoSyncPref.setEnabled(plugin && sScfg != null && !sScfg.findEntry(SettingKey.SYNC_INTERVAL).readOnly);
        }
        
        /**
         * Applies one server setting to its preference. A group search is tried first and a search
         * of the whole screen is the fallback; nothing happens if neither finds the key.
         */
        public final void applySyncOption(SettingEntry s, String parentKey) {
        	if (s == null) { return; }
        	
        	PreferenceGroup parentPref = null;
        	Preference preference = null;
            if (parentKey != null) {
            	parentPref = (PreferenceGroup)findPreference(parentKey);
            	// Versuch Pref in diese Gruppe zu finden
            	if (parentPref != null) {
            		preference = parentPref.findPreference(s.getKeyName());
            	}
            }
            
            if (preference == null) {
            	// dann eben längere Suche
            	preference = findPreference(s.getKeyName());
            }


            if (preference == null) {
            	return;
            }

        	
	        // Hiding wins over read-only. A hidden entry is removed from its group, and a group
	        // left empty is removed too, so the screen shows no empty headings.
	        if (!s.visible) {
	        	// ausblenden
	        	if (parentPref != null) {
	        		parentPref.removePreference(preference);
	        		if (parentPref.getPreferenceCount() == 0) {
	        			getPreferenceScreen().removePreference(parentPref);
	        		}
	        	}
	        	else {
		        	getPreferenceScreen().removePreference(preference);
	        	}
	        }
        	else if (s.readOnly) {
        		// disablen
        		preference.setEnabled(false);
        	}
        }
        
        /**
         * Left pane width only matters in tablet mode; a missing displayMode value counts as
         * tablet, so the field stays enabled.
         */
        public final void updateLeftWidthEnabled(SharedPreferences sp) {
        	String displayMode = sp.getString("displayMode", "TABLET");
        	Preference leftWidthPref = findPreference("leftWidth");
        	leftWidthPref.setEnabled(displayMode.equals("TABLET"));
        	
        }


        /**
         * Unregistering here and registering in onResume keep the listener active only while the
         * screen is visible, so changes made elsewhere while it is paused are not handled here.
         */
        @Override
        public void onPause() {
            super.onPause();
            // Unregister the listener whenever a key changes
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }
    
        @SuppressWarnings("deprecation")
        @Override
        public void onResume() {
            super.onResume();
            // Set up a listener whenever a key changes
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
            
        }

        
        @SuppressWarnings("deprecation")
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        	EditTextPreference connectionPref;
            // Let's do something when my preference changes 
            Preference connectionPreference = findPreference(key);
        	CharSequence value = null;
            if (connectionPreference instanceof EditTextPreference) {
            	connectionPref = (EditTextPreference)connectionPreference;
            	value = connectionPref.getText();
                // Set summary to be the user-description for the selected value
            	connectionPreference.setSummary(value);
            }
            else if (connectionPreference instanceof  ListPreference) {
            	ListPreference listPref = (ListPreference)connectionPreference;
            	value = listPref.getEntry();
            	connectionPreference.setSummary(value);
            }
            
            
            
    			SharedPreferences.Editor editor = sharedPreferences.edit();
    			if(connectionPreference != null && editor != null){
	    			editor.commit();

					if (key != null && DashfaceApplication.instance.getSyncHelper() != null) {

						if (key.equals("autoSyncInterval")) {
							// A value that is not an integer returns before the helper is updated
							// or the job is rescheduled, so the previous interval stays in effect.
							String interval = sharedPreferences.getString("autoSyncInterval", "10");
							int intervalInt;
							try {
								intervalInt = Integer.parseInt(interval);
							} catch (NumberFormatException e) {
								return;
							}

	                        // the job scheduler does not run periodic jobs more often than its minimum period
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
								// The job scheduler's minimum periodic interval, in minutes. With
								// a 15-minute minimum, an entry of 5 is raised to 15 and the
								// field's text is set to 15.
								final long minPeriod = JobInfo.getMinPeriodMillis() / (60 * 1000);
								if (intervalInt < minPeriod) {
									intervalInt = (int) minPeriod;
									sharedPreferences.edit().putString("autoSyncInterval", String.valueOf(intervalInt));
									editor.commit();
									EditTextPreference winfo = (EditTextPreference) connectionPreference;
									winfo.setText(String.valueOf(intervalInt));
								}
							}
							OfflineSettings appSettings = DashfaceApplication.instance.getSyncHelper();
							// The sync helper gets the possibly raised interval both in memory and
							// in its own preferences.
							appSettings.syncInterval = intervalInt;
							appSettings.putPreference("autoSyncInterval", String.valueOf(intervalInt));
						}

						if (key.equals("settings_askExit")) {
							DashfaceApplication.instance.getSyncHelper();
							sharedPreferences.getBoolean("settings_askExit", false);
						}

						if (key.equals("offlineMode")) {
							OfflineSettings appSettings = DashfaceApplication.instance.getSyncHelper();
							String offlineModeStr = sharedPreferences.getString("offlineMode", "MANUALLY");
							// The stored string must be the name of an OfflineMode constant for
							// valueOf to accept it.
							appSettings.setOfflineMode(OfflineMode.valueOf(offlineModeStr));
							this.updateAutoSyncEnabled();
							// After switching to automatic mode with no offline objects present
							// yet, a non-cancelable hint tells the user to run a sync; its OK
							// button only dismisses it.
							if (DashfaceApplication.instance.getSyncHelper().getOfflineMode() == OfflineMode.AUTOMATIC
									&& OfflineSyncManager.countOfflineObjects() == 0) {

								AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
								builder.setTitle(R.string.autosync_mode)
										.setMessage(R.string.offline_mode_do_sync_hint)
										.setCancelable(false)
										.setPositiveButton(android.R.string.ok, new DismissClickListener(
												this));
								AlertDialog alert = builder.create();
								alert.show();
							}
						}
						
						// Both changes alter when or whether background sync runs, so the job is
						// scheduled again after the helper is updated.
						if (key.equals("autoSyncInterval") || key.equals("offlineMode")) {
							OfflineSyncManager.scheduleSyncJob(getActivity());
						}
						
						if (key.equals("displayMode")) {
							this.updateLeftWidthEnabled(sharedPreferences);
                            DashfaceApplication.instance.fullscreen = true;
						}
						
						// Resizes the two panes of the current root activity using weights out of
						// 100. For example, a leftWidth of 25 gives the left pane weight 25 and
						// the detail pane weight 75, with zero widths so the weights alone divide
						// the row. Parse errors or a missing view are swallowed.
						if ((RootViewActivity) DashfaceApplication.instance.currentActivity != null && key.equals("leftWidth")) {
							try {
								int leftWidth = Integer.parseInt(sharedPreferences.getString("leftWidth", "25"));								
								((RootViewActivity)DashfaceApplication.instance.currentActivity).findViewById(R.id.leftPane).setLayoutParams(
										new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.FILL_PARENT, leftWidth));
								((RootViewActivity)DashfaceApplication.instance.currentActivity).findViewById(R.id.fragment_detail_content).setLayoutParams(
										new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.FILL_PARENT, 100 - leftWidth));
							}
							catch (Exception e) {
								// ignore it
							}
						}
					}
	    		}
        }
        
        
        
    }
}
