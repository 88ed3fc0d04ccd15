package app.task.save.callbacks;

import android.app.Activity;
import android.os.AsyncTask;

import de.infonova.ifas.R;

import app.backup.database.OfflineObjectWriter;
import app.model.DataRepository;
import app.model.MetaObject;
import app.model.MetaObject2;
import app.model.SaveResult;
import app.net.request.SaveRequest;
import app.ui.progress.ProgressTask;
import app.offline.sync.OfflineSyncManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Saves an entity with a {@link SaveRequest} if {@link DataRepository#isUsableOffline} is true for its meta object.
 * Otherwise the changes to the entity are stored locally.
 */
public class SaveTask extends ProgressTask {
	public final MetaObject metaObject;
	public final MetaObject2 dataRecord;
	/** id in case an offline dataRecord is inserted as child of another loaded object */
	public final String objectId;
	/**
	 * Starts as a copy of the record's fields. The five-argument constructor replaces it with the
	 * caller's map as given, and runSave may remove the key field from that map.
	 */
	public Map<String, String> values;
	public SaveResultListener resultListener;
	public SaveCompleteListener completeListener;
	public boolean replaceExisting = false;

	public SaveTask(Activity activity, MetaObject metaObject, MetaObject2 dataRecord, String objectId) {
		super(activity);
		this.metaObject = metaObject;
		this.dataRecord = dataRecord;
		this.objectId = objectId;
		// Kept as a copy so the record's own fields change only when runSave merges them.
		values = new HashMap<>(dataRecord.dataFields);
	}

	public SaveTask(Activity activity, MetaObject metaObject, MetaObject2 dataRecord, String objectId, Map<String, String> values) {
		this(activity, metaObject, dataRecord, objectId);
		this.values = values;
	}

	/** Replaces existing record with this id in the database if it's an offline object */
	public SaveTask(Activity activity, MetaObject metaObject, MetaObject2 dataRecord, String objectId, boolean replaceExisting) {
		this(activity, metaObject, dataRecord, objectId);
		this.replaceExisting = replaceExisting;
	}

	@Override
	public int getMessageResId() {
		return R.string.saving_Data;
	}

	public void start() {
		task = new SaveWorker();
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Runs the save in the background, or on the calling thread via {@link #executeSync()}. */
	public class SaveWorker extends ProgressAsyncTask {
		@Override
		public Object doInBackground(Object... params) {
			return runSave();
		}
		public SaveResult runSave() {
			SaveResult result = new SaveResult(null);
			if (DataRepository.instance.isUsableOffline(metaObject.metaObjectId)) {
				// A cached record that is not an offline object is merged first, so the request
				// sends the whole record, not just the changed fields.
				if (dataRecord.rowId > -1 && !metaObject.isOfflineObject) {
					// merge the values into a cached record of an object that is not an offline object
					dataRecord.mergeDataFields(values);
					values = new HashMap<>(dataRecord.dataFields);
				}
				SaveRequest request = new SaveRequest(DataRepository.instance, values, metaObject.metaObjectId, objectId, dataRecord.isNew, dataRecord, metaObject.getKeyField().name);
				request.sendSave();

				Object responseObj = request.result;
				// Any other response leaves result as the empty SaveResult created above, and that
				// is what the listeners receive.
				if (responseObj instanceof Map) {
					result = request.saveResponse;

					if (result.succeeded) {
						if (values.containsKey(metaObject.getKeyField().name)) {
							// the key field is not merged back into the record
							values.remove(metaObject.getKeyField().name);
						}
						dataRecord.mergeDataFields(values);
						dataRecord.isNew = false;
						if (metaObject.isOfflineObject) {
							// A null result writes the record to the offline database only,
							// leaving the server's result unchanged.
							finishSave(null);
						} else if (dataRecord.rowId > -1) {
							// The server accepted the save, so the cached entry for this row is
							// dropped.
							OfflineSyncManager.deleteSaveCache(dataRecord.rowId);
						}
					}
				}
			} else {
				// store the changes locally
				dataRecord.mergeDataFields(values);
				// The result is non-null here, so finishSave marks it succeeded and sets its
				// entity id.
				finishSave(result);
			}

			// Called before onPostExecute and before completeListener.
			if (resultListener != null) {
				resultListener.onResult(result);
			}

			return result;
		}

		/** runs the save on the calling thread */
		public void executeSync() {
			SaveResult result = runSave();
			// The super call bypasses this class's onPostExecute, so completeListener is notified
			// only once, just below.
			super.onPostExecute(result);
			if (completeListener != null) {
				completeListener.onComplete(result);
			}
		}

		@Override
		public void onPostExecute(Object result) {
			super.onPostExecute((SaveResult)result);
			if (completeListener != null) {
				completeListener.onComplete((SaveResult)result);
			}
		}

		/**
		 * @param result
		 *  null if the record is only written to the offline database; otherwise it is marked as succeeded.
		 */
		public final void finishSave(SaveResult result) {
			try {
				// Stays -1 unless a save cache entry is created below.
				int cacheId = -1;
				if (metaObject.isOfflineObject) {
					if (result != null) {
						// indicate for client code that it needs to reload a record
						result.needsReload = metaObject.needsReload;
						result.succeeded = true;
						result.entityId = dataRecord.primaryKey;

						// objects that are not offline capable get a save cache entry
						if (!metaObject.isOfflineCapable()) {
							cacheId = OfflineSyncManager.saveSaveCache(metaObject.metaObjectId, dataRecord.isNew, false, values, metaObject.getKeyField().name, "", objectId);
						}
					}

					List<MetaObject2> dataList = new ArrayList<>();
					dataList.add(dataRecord);
					if (metaObject.isOfflineCapable()) {
						// The last flags tell the writer whether this is a local-only write
						// (result is null) and whether to replace an existing row.
						new OfflineObjectWriter(DataRepository.instance).upsertRows(dataList, metaObject, objectId, false, result == null, replaceExisting);
					} else {
						OfflineSyncManager.saveOfflineObjects(dataList, cacheId, DataRepository.instance, false, metaObject, false, replaceExisting, result == null);
					}
				} else {
					// Reached only from runSave's local branch with a non-null result, because
					// finishSave(null) is called only for offline objects.
					OfflineSyncManager.saveSaveCache(metaObject.metaObjectId, dataRecord.isNew, false, dataRecord.dataFields, metaObject.getKeyField().name, "", objectId);
					result.succeeded = true;
					result.entityId = dataRecord.primaryKey;
				}
				// Skipped when a write above throws.
				dataRecord.parentId = objectId;
			} catch (Exception ex) {
				// Failures are printed and a given result is marked as not succeeded.
				ex.printStackTrace();
				if (result != null) {
					result.succeeded = false;
				}
			}
		}
	}
}
