/*
 * Runs a chain of data workloads requested by the starting intent and shows each as a numbered
 * step with its own checkbox. startSync counts the steps up front and then starts the chain:
 * delete local data, turnover aggregation, config views, offline files, objects, offline database
 * update, offline data sync. The completion handlers shown start the next step, and steps that
 * don't apply are skipped by calling the next method directly. runStep numbers and launches each
 * task and keeps it in currentTask so cancel can stop it, while running blocks further steps once
 * the chain is stopped. finishSync deletes expired data and fades the view out.
 */
package de.bralevel.dashface;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import de.infonova.ifas.R;

import app.ui.SyncConfigAnimationListener;
import app.ui.SyncConfigCallback;
import app.ui.progress.FeatureFlag;
import app.offline.files.OfflineFilesSyncTask;
import app.sync.tasks.LoadItemsTask;
import app.events.OfflineSyncImpl;
import app.model.DataRepository;
import app.util.ClearDataTask;
import f.a.a.m2.sync.AggregationTask;
import f.a.a.m2.sync.ConfigTask;
import f.a.a.m2.sync.DeleteExpiredTask;
import app.backup.database.UpdateBatch;
import app.backup.database.UpdateTask;
import app.offline.sync.OfflineSyncManager;

public class SyncConfigurationActivity extends AppCompatActivity {
	
	/**
	 * Both request flags come from the starting intent and default to false; together they decide
	 * which steps are counted, shown and run.
	 */
	public boolean syncConfigurationRequested;
	
	public boolean deleteDataRequested;
	
	public DataRepository dataRepository;
	
	public DashfaceApplication application;
	
	/**
	 * True from a started chain until cancel or hideProgress; runStep does nothing while it is
	 * false, so a stopped chain ends at its next step.
	 */
	public boolean running;
	
	/**
	 * stepTotal is fixed by startSync before any step runs; stepIndex grows by one per started
	 * step, giving texts like "step 2 of 5".
	 */
	public int stepTotal;
	
	public int stepIndex;
	
	/**
	 * Holds the task now running, and is null between steps and during the offline sync, which is
	 * how cancel tells which of the two to stop.
	 */
	public AsyncTask currentTask;

	@BindView(R.id.scrollView) public ScrollView _scrollMain;
	@BindView(R.id.cb_deleteData) public CheckBox _cbDeleteData;
	@BindView(R.id.cb_turnover) public CheckBox _cbTurnover;
	@BindView(R.id.cb_views) public CheckBox _cbView;
	@BindView(R.id.cb_objects) public CheckBox _cbObjects;
	@BindView(R.id.cb_files) public CheckBox _cbFiles;
	@BindView(R.id.cb_offline) public CheckBox _cbOffline;
	@BindView(R.id.cb_offlineDatabaseUpdate) public CheckBox _cbOfflineDatabaseUpdate;
	@BindView(R.id.btn_tryagain) public Button _btnTryAgain;
	@BindView(R.id.btn_cancel) public Button _btnCancel;
	@BindView(R.id.btn_proceedLogin) public Button _btnProceedLogin;
	@BindView(R.id.btn_shareBackup) public Button _btnShareBackup;
	@BindView(R.id.progress_offline_sync) public ProgressBar _progressOfflineSync;
	@BindView(R.id.progress_sync) public ProgressBar _progressSync;
	@BindView(R.id.text_current_step) public TextView _text_currentStep;
	@BindView(R.id.text_current_step_offline_sync) public TextView _text_currentStepOfflineSync;




	/**
	 * Starts one step if the chain is still running. The step text is posted to the view because
	 * callers include task callbacks that may not run on the UI thread. A ClearDataTask is not
	 * executed here; its confirm dialog is shown instead.
	 */
	public final void runStep(
			final AsyncTask<Void, Integer, Object> task,
			final String taskDisplayName) {

		if (!running) {
			return;
		}

		stepIndex = stepIndex + 1;
		
		_text_currentStep.post(() -> {
			_text_currentStep.setText(getString(R.string.sync_step, stepIndex, stepTotal, taskDisplayName));
		});
		
		currentTask = task;
		
		if (task instanceof ClearDataTask) {
			((ClearDataTask)task).showConfirmDialog();
		}
		else {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		
	}


	public final void startOfflineDataSync() {
		currentTask = null;
		
		// Uses the same condition as the step count in startSync and the checkbox visibility in
		// onCreate, so the numbering and the shown checkboxes match the steps that run.
		if (dataRepository.config.automaticSyncOnLogon && (deleteDataRequested || syncConfigurationRequested)) {
			
			String taskDisplayName = getString(R.string.sync_config_offline_data);
			stepIndex = stepIndex + 1;
			
			_text_currentStep.post(() -> {
				_text_currentStep.setText(getString(R.string.sync_step, stepIndex, stepTotal, taskDisplayName));
			});

			// register broadcast receiver to receive offline sync progress events
			LocalBroadcastManager.getInstance(DashfaceApplication.instance).registerReceiver(progressReceiver,
					new IntentFilter("SYNC_PROGRESS_CHANGED"));


			new OfflineSyncImpl((success) -> {
				// unregister broadcast receiver
				LocalBroadcastManager.getInstance(DashfaceApplication.instance).unregisterReceiver(progressReceiver);
				
				// Success only hides the progress and ends the chain here; failure marks the
				// offline checkbox and goes on to finishSync.
				if (success) {
					hideProgress();	
				}
				else {
					_cbOffline.post(() -> {
						_cbOffline.setChecked(true);	
					});
					
					finishSync();
				}
			}).startBackgroundSync(this, null, false);
		}
		else {
			finishSync();
		}
	}
	
	public final BroadcastReceiver progressReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			// Only events of type 2 move the offline progress bar; the float percentage is
			// truncated to an int.
			int type = intent.getExtras().getInt("type");
			String viewUuid = intent.getExtras().getString("metaObjectId");
			
			float percentage = intent.getExtras().getFloat("percentage", 0f);
			
			if (type == 2) {
				_progressOfflineSync.post(() -> {
					_progressOfflineSync.setProgress((int) percentage);
				});
			}
		}
	};

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		application = DashfaceApplication.instance;
		dataRepository = application.getDataStore();
		
		setContentView(R.layout.sync_configuration_view);
		
		ButterKnife.bind(this);
		
		Intent intent = getIntent();
		deleteDataRequested = intent.getBooleanExtra("WORKLOAD_DELETE_DATA", false);
		syncConfigurationRequested = intent.getBooleanExtra("WORKLOAD_SYNC_CONFIGURATION", false);
		
		if (!deleteDataRequested) {
			_cbDeleteData.setVisibility(View.GONE);
		}
		
		// Hides the checkbox of every step startSync will not count, using the same conditions, so
		// each visible checkbox corresponds to a counted step.
		if (!application.getSyncHelper().isTurnoverEnabled() || !syncConfigurationRequested) {
			_cbTurnover.setVisibility(View.GONE);
		}
		
		if (!syncConfigurationRequested) {
			_cbView.setVisibility(View.GONE);
			_cbObjects.setVisibility(View.GONE);
			_cbFiles.setVisibility(View.GONE);
		}
		
		if (UpdateBatch.instance == null || UpdateBatch.instance.statements == null || UpdateBatch.instance.statements.size() == 0 || !syncConfigurationRequested) {
			_cbOfflineDatabaseUpdate.setVisibility(View.GONE);
		}
		
		if (!OfflineSyncManager.isFeatureSupported(FeatureFlag.Offline_Files) || !syncConfigurationRequested) {
			_cbFiles.setVisibility(View.GONE);
		}
		
		if (!dataRepository.config.automaticSyncOnLogon || !(deleteDataRequested || syncConfigurationRequested)) {
			_cbOffline.setVisibility(View.GONE);
		}
		
		// A new instance always starts with running false, so every onCreate starts the chain.
		if (!running) {
			startSync();
		}
	}

	public final void startSync() {
		
		// Example: both workloads requested, turnover on, offline files supported, no pending
		// update statements and automatic sync on logon gives 1 + 2 + 1 + 1 + 1 = 6 steps.
		int totalSteps = 0;
		
		if (deleteDataRequested) {
			totalSteps = totalSteps + 1;
		}
		
		if (syncConfigurationRequested) {
			totalSteps = totalSteps + 2;
			
			if (application.getSyncHelper().isTurnoverEnabled()) {
				totalSteps = totalSteps + 1;
			}

			if (OfflineSyncManager.isFeatureSupported(FeatureFlag.Offline_Files)) {
				totalSteps = totalSteps + 1;
			}
			
			if (UpdateBatch.instance != null && UpdateBatch.instance.statements != null && UpdateBatch.instance.statements.size() > 0) {
				totalSteps = totalSteps + 1;
			}
		}
		
		if (dataRepository.config.automaticSyncOnLogon && (deleteDataRequested || syncConfigurationRequested)) {
			totalSteps = totalSteps + 1;
		}
		
		
		// create the workload chain
		stepTotal = totalSteps;
		
		if (stepTotal > 0) {
			
			stepIndex = 0;
			running = true;
			_progressSync.setVisibility(View.VISIBLE);
			_btnCancel.setVisibility(View.VISIBLE);
			_btnTryAgain.setVisibility(View.GONE);
			
			currentTask = null;
			
			if (deleteDataRequested) {
				ClearDataTask deleteDataTask = new ClearDataTask(this, dataRepository, null, false);
				
				deleteDataTask.showProgress = false;
				// On success the chain either pauses, when a backup was uploaded, showing buttons
				// to proceed to login or share the backup, or continues with turnover. A failed
				// deletion cancels the chain.
				deleteDataTask.callback = (success, uploadBackup) -> {
					if (success) {
						runOnUiThread(()-> {
							_cbDeleteData.setChecked(true);
						});

						if (deleteDataTask.uploadBackup) {
							_text_currentStep.post(() -> {
								_text_currentStep.setText(getString(R.string.delete_data_and_backup));
							});

							_btnProceedLogin.setVisibility(View.VISIBLE);
							_btnShareBackup.setVisibility(View.VISIBLE);
						}
						else {
							syncTurnover();
						}
					}
					else {
						cancel();
					}
				};
        
				runStep(deleteDataTask, getText(R.string.deleting_local_data).toString());
				
			}
			else {
				syncTurnover();	
			}
		}
		else {
			// With nothing to do, the spinner is shown briefly and the screen finishes after 500
			// ms.
			_progressSync.setVisibility(View.VISIBLE);
			_btnCancel.setVisibility(View.GONE);
			_btnTryAgain.setVisibility(View.GONE);
			
			// call finish with delay 
			new Handler().postDelayed(()-> {
				finishSync();
			}, 500);
		}
	}

	// continues the chain with the objects step
	public static void startSyncObjects(SyncConfigurationActivity activity) {
		// Continues the chain with the objects step for callers that only hold the activity.
		activity.syncObjects();
	}

	@OnClick
	public void cancel() {
		_btnCancel.setVisibility(View.GONE);
		_progressSync.setVisibility(View.GONE);
		_btnProceedLogin.setVisibility(View.GONE);
		_btnShareBackup.setVisibility(View.GONE);
		_btnTryAgain.setVisibility(View.VISIBLE);
		
		running = false;

		if (currentTask != null) {
			currentTask.cancel(true);
		}
		else {
			OfflineSyncManager.abortSync(this);
		}
	}

	/**
	 * Ends the chain after a failed step; unlike cancel it shows no retry button.
	 */
	public final void hideProgress() {
		running = false;
		runOnUiThread(()-> {
			_progressSync.setVisibility(View.GONE);
		});
	}

	public final void finishSync() {
		// Expired data is deleted on a pool thread; afterwards the main view fades out over 300 ms
		// and the animation listener handles the end.
		DeleteExpiredTask deleteTask = new DeleteExpiredTask(dataRepository, () -> {
			runOnUiThread(()-> {
				_progressSync.setVisibility(View.GONE);

				// fade out view
				AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
				anim.setDuration(300);
				anim.setAnimationListener(new SyncConfigAnimationListener(this));
				_scrollMain.startAnimation(anim);
			});
		});
		deleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void onBackPressed() {

		// While the chain runs, back only sends the app to the background so the sync keeps going.
		// Otherwise the app's launch activity is started again, with extras saying which workloads
		// ran, and this screen closes.
		if (running) {
			moveTaskToBack(true);
		}
		else {
			Context context = getBaseContext();
			Intent mStartActivity = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			mStartActivity.putExtra("EXTRA_WAS_WL_DELETE_DATA", deleteDataRequested);
			mStartActivity.putExtra("EXTRA_WAS_WL_SYNC_CONFIGURATION", syncConfigurationRequested);
			startActivity(mStartActivity);

			finish();
		}
	}




	public final void syncViews() {
		currentTask = null;
		
		// Without a configuration request the views, files and objects steps are all skipped and
		// the chain goes straight to the offline data sync.
		if (syncConfigurationRequested) {
			ConfigTask configTask = new ConfigTask(dataRepository, null, (success, taskDisplayName) -> {
				if (success) {
					runOnUiThread(() -> {
						_cbView.setChecked(true);
					});
					
					currentTask = null;
          
					// The files step runs only when the feature is supported, matching how
					// startSync counted it.
					if (OfflineSyncManager.isFeatureSupported(FeatureFlag.Offline_Files)) {
						OfflineFilesSyncTask syncFilesTask = new OfflineFilesSyncTask(dataRepository, new SyncConfigCallback(this));

						this.runStep(syncFilesTask, getString(R.string.sync_config_files));
					}
					else {
						SyncConfigurationActivity.this.syncObjects();
					}
				}
				else {
					hideProgress();
				}
			});
			
			runStep(configTask, getString(R.string.sync_config_views));
		}
		else {
			startOfflineDataSync();
		}
	}
	
	public final void syncObjects() {
		currentTask = null;
		
		LoadItemsTask loadItemsTask = new LoadItemsTask(dataRepository, null, (success) -> {
			if (success) {
				// Applies the locale again once objects are loaded.
				dataRepository.config.applyLocale();
				
				runOnUiThread(()-> {
					_cbObjects.setChecked(true);
				});
				
				currentTask = null;
				
				// The database update step runs only when the batch holds statements, the same
				// condition used for counting and for the checkbox.
				if (UpdateBatch.instance != null && UpdateBatch.instance.statements != null && UpdateBatch.instance.statements.size() > 0) {
					UpdateTask updateTask = new UpdateTask(UpdateBatch.instance, () -> {
						
						runOnUiThread(()-> {
							_cbOfflineDatabaseUpdate.setChecked(true);
						});
						
						startOfflineDataSync();	
					});
					
					runStep(updateTask, getString(R.string.sync_offline_database_update));
				}
				else {
					startOfflineDataSync();
				}
			}
			else {
				hideProgress();
			}
		});
		
		runStep(loadItemsTask, getString(R.string.sync_config_objects));
	}
	
	public final void syncTurnover() {
		currentTask = null;
		
		// Turnover runs only when it is enabled and a configuration sync was requested; otherwise
		// the chain continues with the views step.
		if (application.getSyncHelper().isTurnoverEnabled() && syncConfigurationRequested) {
			
			AggregationTask turnoverTask = new AggregationTask(dataRepository, null, (success, taskDisplayName) -> {
				if (success) {
					runOnUiThread(()-> { 
						_cbTurnover.setChecked(true);
					});
				
					syncViews();
				}
				else {
					hideProgress();
				}
			});
			
			runStep(turnoverTask, getString(R.string.sync_config_turnover));
		}
		else {
			syncViews();
		}
	}

}
