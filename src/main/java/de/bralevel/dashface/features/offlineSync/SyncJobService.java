/*
 * Runs a background sync when the job scheduler starts this job. onStartJob reads flags from the
 * job extras and builds OfflineSyncImpl with a listener that calls jobFinished. It then starts
 * either an instant upload on a new thread or a periodic background sync.
 */
package de.bralevel.dashface.features.offlineSync;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;

import app.logging.DatabaseLogger;
import app.logging.LogLevel;
import app.events.EnabledListener;
import app.events.OfflineSyncImpl;

/**
 * JobService that performs a background sync
 */
public class SyncJobService extends JobService {

   @Override
   public boolean onStartJob(final JobParameters params) {
      DatabaseLogger.getInstance().writeLog(LogLevel.Info, "Sync", "Synchronisation durch JobService gestartet (periodic sync)", null);
      boolean skipCheckSync = false;
      boolean isInstantUploadSync = false;
      // PersistableBundle.getBoolean exists only from API 22, so on older devices both flags stay
      // false and the periodic path is taken.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
         skipCheckSync = params.getExtras().getBoolean("SkipCheckSync", false);
         isInstantUploadSync = params.getExtras().getBoolean("IS_INSTANT_UPLOAD_JOB", false);
      }
      // This is null when the extra was not set.
      String downloadObjects = params.getExtras().getString("downloadObjects");

      EnabledListener onEnabledListener = needsReschedule -> {
         DatabaseLogger.getInstance().writeLog(LogLevel.Info, "Sync", "Synchronisation des JobService (periodic sync) beendet. NeedsReschedule (nicht erfolgreich)? " + needsReschedule, null);
         // Passing true asks the scheduler to run the job again under its backoff policy.
         jobFinished(params, needsReschedule); // reschedule if not successful
      };

      OfflineSyncImpl offlineSync = new OfflineSyncImpl(onEnabledListener);
      if (isInstantUploadSync) {
         // instant upload sync
         new Thread(() -> offlineSync.startSync(SyncJobService.this), "dashfaceBackgroundSync").start();
      } else {
         // periodic sync
         offlineSync.startBackgroundSync(this, downloadObjects, skipCheckSync);
      }
      // Returning true keeps the job active until the listener calls jobFinished.
      return true;
   }

   @Override
   public boolean onStopJob(final JobParameters jobParameters) {
      // Returning false means a job stopped by the system is not rescheduled.
      return false;
   }
}
