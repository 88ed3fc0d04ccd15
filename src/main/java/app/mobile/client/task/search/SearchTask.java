/*
 * Runs a record search on a background thread and hands the resulting list, an "online" flag and a
 * total count to a SearchResultListener. When the offline flag is false and the repository holds
 * no offline data for the object name, it searches on the device: through SearchDao, through
 * OfflineSyncManager, or in cached results, updating the stored view's paging fields. Otherwise it
 * sends a SearchRequest and builds MetaObject2 records from the returned map. The worker writes
 * the shared resultCount field, which onPostExecute then reports.
 */
package app.mobile.client.task.search;

import android.content.Context;
import android.os.AsyncTask;

import de.bralevel.dashface.DashfaceApplication;
import de.infonova.ifas.R;

import app.backup.database.SearchDao;
import app.model.DataRepository;
import app.model.MetaField;
import app.model.MetaObject;
import app.model.MetaObject2;
import app.model.ViewDefinition;
import app.net.request.SearchRequest;
import app.ui.progress.ProgressTask;
import app.util.ValueHolder;
import app.offline.sync.OfflineSyncManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Searches records either locally or with a {@link SearchRequest} and passes them to a {@link SearchResultListener}.
 */
public class SearchTask extends ProgressTask {

	/**
	 * Search criteria; they are also joined by OfflineSyncManager.concatValues into a key used for
	 * cached results, page counts and view parsing.
	 */
	public final Map<String, String> params;
	public final String objectName;
	public final String metaObjectId;
	public final String searchText;
	public final int pageSize;
	/**
	 * When true, the search always goes through SearchRequest.
	 */
	public boolean offline;
	public SearchResultListener listener;
	public boolean paged;
	public boolean includeDetails;
	/**
	 * Total reported to the listener; the view-less device branch adds to it per view, so it
	 * accumulates across views.
	 */
	public int resultCount;

	/**
	 * Leaves paged false and includeDetails false; objectName comes from the view's meta object id
	 * and metaObjectId from the view's own id.
	 */
	public SearchTask(Context context, Map<String, String> params, ViewDefinition viewDefinition, int pageSize) {
		super(context);
		this.params = params;
		this.objectName = viewDefinition.getMetaObjectId();
		this.metaObjectId = viewDefinition.id;
		this.searchText = viewDefinition.searchId;
		this.pageSize = pageSize;
	}

	public SearchTask(Context context, Map<String, String> params, ViewDefinition viewDefinition,
					  int pageSize, boolean paged) {
		this(context, params, viewDefinition.getMetaObjectId(), viewDefinition.id, viewDefinition.searchId, pageSize, paged);
	}

	public SearchTask(Context context, Map<String, String> params, String objectName, String metaObjectId,
					  String searchText, int pageSize, boolean paged) {
		super(context);
		this.params = params;
		this.objectName = objectName;
		this.metaObjectId = metaObjectId;
		this.searchText = searchText;
		this.pageSize = pageSize;
		this.paged = paged;
	}

	public SearchTask(Context context, Map<String, String> params, String objectName, String metaObjectId, String searchText, int pageSize, boolean paged, boolean includeDetails) {
		this(context, params, objectName, metaObjectId, searchText, pageSize, paged);
		this.includeDetails = includeDetails;
	}

	@Override
	public int getMessageResId() {
		return R.string.searching;
	}

	/**
	 * Returns this so callers can keep the task; the listener is only read in onPostExecute.
	 */
	public SearchTask start() {
		task = new SearchWorker();
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		return this;
	}

	public class SearchWorker extends ProgressAsyncTask {
		public SearchRequest offlineTask;

		@Override
		public Object doInBackground(Object... params) {
			List<MetaObject2> objects = null;
			DataRepository repo = DataRepository.instance;
			// Views are loaded before lookup; existingView is null when the id is unknown, and
			// every later paging update is skipped then.
			repo.loadViews();
			ViewDefinition existingView = repo.views.get(metaObjectId);

			String concattedValues = OfflineSyncManager.concatValues(SearchTask.this.params);

			if (!offline && !DataRepository.instance.hasOfflineData(objectName)) {
				if (objectName != null && !objectName.isEmpty()) {
					// search with the meta object of the given name
					DataRepository.instance.loadTemplates();
					MetaObject md = DataRepository.instance.templates.get(objectName);
					MetaField keyField = null;
					if (md != null) {
						keyField = md.getKeyField();
					}

					// A view already at the requested page returns null, so the listener gets
					// isOnline false; for example pageSize 3 with page 3 stops here, while
					// pageSize 1 never does.
					if (existingView != null && pageSize > 1 && existingView.page == pageSize) {
						return objects;
					}

					if (md != null && md.isOfflineObject) {
						ValueHolder<Integer> numResults = new ValueHolder<>(0);
						List<MetaObject2> foundObjects;
						if (md.isOfflineCapable()) {
							SearchDao searchDao = new SearchDao(DataRepository.instance);
							foundObjects = searchDao.search(SearchTask.this.params, metaObjectId, md, pageSize, paged, numResults, includeDetails);
						} else {
							foundObjects = OfflineSyncManager.searchOfflineObjects(SearchTask.this.params, objectName, metaObjectId, md, pageSize, md.numResults, numResults);
						}
						// Results and counts of a cancelled search are dropped, leaving objects
						// null.
						if (!isCancelled()){
							resultCount = numResults.value;
							if (existingView != null) {
								existingView.totalElems = numResults.value;
								if (md.numResults > 0){
									// Page count rounds up: 45 results with md.numResults 20 gives
									// ceil(2.25) = 3 pages.
									existingView.total = (int)Math.ceil((float)numResults.value / md.numResults);
								} else {
									// Without a positive page size a single page is assumed, which
									// also avoids dividing by zero.
									existingView.total = 1;
								}

								existingView.page = pageSize;
							}
							objects = foundObjects;
						}
					} else {
						// search the cached results
						if (keyField != null) {
							// Cached results can only be searched when the template has a key
							// field; otherwise objects stays null.
							objects = OfflineSyncManager.searchCachedResults(objectName, metaObjectId, concattedValues, pageSize, keyField.name);
						}
						if (existingView != null) {
							existingView.total = DataRepository.instance.getPageCount(concattedValues, objectName, metaObjectId);
							existingView.page = pageSize;
						}
					}
				} else {
					// no meta object name given: collect the offline results of the detail and list views
					ValueHolder<Integer> numResults = new ValueHolder<>(0);
					objects = new ArrayList<>();
					// Only detail, detail-with-list and list views of this id are combined; views
					// whose template is missing or not an offline object add nothing.
					List<ViewDefinition> viewDefinitions = DataRepository.instance.getViewsOfTypes(metaObjectId, ViewDefinition.ViewType.DETAIL, ViewDefinition.ViewType.DETAIL_WITH_LIST, ViewDefinition.ViewType.VIEWLIST);
					for (ViewDefinition viewDefinition : viewDefinitions) {
						DataRepository.instance.loadTemplates();
						MetaObject md = DataRepository.instance.templates.get(viewDefinition.getMetaObjectId());
						if (md != null && md.isOfflineObject) {
							List<MetaObject2> subObjects = null;
							if (md.isOfflineCapable()) {
								SearchDao searchDao = new SearchDao(DashfaceApplication.instance.getDataStore());
								subObjects = searchDao.search(SearchTask.this.params, metaObjectId, md, pageSize, false, numResults, includeDetails);
							} else {
								subObjects = OfflineSyncManager.searchOfflineObjects(SearchTask.this.params, viewDefinition.getMetaObjectId(), metaObjectId, md, pageSize, md.numResults, numResults);
							}
							for (MetaObject2 objectValues : subObjects) {
								// Each record gets its primary key from the key field's value when
								// that field is present.
								if (md.getKeyField() != null && objectValues.dataFields.containsKey(md.getKeyField().name)) {
									objectValues.primaryKey = objectValues.dataFields.get(md.getKeyField().name);
								}
							}
							objects.addAll(subObjects);
							resultCount += numResults.value;
						}
					}
				}
			} else {
				// Kept in a field so onCancelled can cancel the request; sendSearch is read back
				// immediately, so it completes on this worker thread.
				offlineTask = new SearchRequest(DataRepository.instance, SearchTask.this.params, objectName, metaObjectId, searchText, pageSize, paged);
				offlineTask.sendSearch();

				Object responseObj = offlineTask.result;
				// A non-map result leaves objects null, which the listener sees as isOnline false.
				if (responseObj instanceof Map) {
					//noinspection unchecked
					Map<String, Object> response = (Map<String, Object>) responseObj;
					// a known view parses the results itself
					if (existingView != null) {
						// The known view parses the response itself and supplies the total through
						// totalElems.
						objects = existingView.parseSearchResults(response, concattedValues);
						resultCount = existingView.totalElems;
					} else {
						objects = new ArrayList<>();
						@SuppressWarnings("unchecked") Map<String, Object> searchResultObj = (Map<String, Object>) response.get("SearchResult");
						if (searchResultObj != null) {
							@SuppressWarnings("unchecked") List<Map<String, Object>> resultList = (List) searchResultObj.get("Result");
							if (resultList != null) {
								for (int i = 0; i < resultList.size(); i++) {
									@SuppressWarnings("unchecked") Map<String, Object> resultObj = resultList.get(i);
									@SuppressWarnings("unchecked") List<Map<String, String>> dataFields = (List<Map<String, String>>) resultObj.get("DataFields");
									// Entries without data fields are skipped rather than
									// producing empty records.
									if (dataFields == null || dataFields.size() == 0) {
										// ignore objects without data fields
										continue;
									}
									MetaObject2 o = new MetaObject2(dataFields);
									// CanDelete and CanModify are only set when the response
									// contains them, keeping the record's defaults otherwise.
									Object val = resultObj.get("CanDelete");
									if (val != null) {
										o.canDelete = (Boolean) val;
									}
									val = resultObj.get("CanModify");
									if (val != null) {
										o.canModify = (Boolean) val;
									}
									val = resultObj.get("MetaObjectId");
									if (val != null) {
										o.metaObjectId = (String) val;
										repo = DataRepository.instance;
										repo.loadTemplates();
										MetaObject md = repo.templates.get(o.metaObjectId);
										if (md != null) {
											o.dataFields.put("METAOBJECT_NAME", md.name);
											if (md.getKeyField() != null) {
												o.primaryKey = o.dataFields.get(md.getKeyField().name);
											}
										}
									}

									// The lookup is repeated with the record's current
									// metaObjectId; when no template matches, the record falls
									// back to the task's objectName.
									repo = DataRepository.instance;
									repo.loadTemplates();
									MetaObject md = repo.templates.get(o.metaObjectId);
									if (md != null) {
										o.dataFields.put("METAOBJECT_NAME", md.name);
										if (md.getKeyField() != null) {
											o.primaryKey = o.dataFields.get(md.getKeyField().name);
										}
									} else {
										o.metaObjectId = objectName;
									}

									objects.add(o);
								}
							}
						}
					}
				}
			}

			return objects;
		}
		@Override
		public void onPostExecute(Object objects) {
			if (listener != null) {
				// The flag is true only when the worker was not cancelled and produced a list.
				listener.onResults((List<MetaObject2>) objects, !isCancelled() && objects != null, resultCount);
			}

			// The listener runs before the base class finishes its post-execute handling.
			super.onPostExecute((List<MetaObject2>) objects);
		}

		@Override
		public void onCancelled() {
			// cancel the running request
			if (offlineTask != null) {
				// Stops a request in flight; device searches have no handle and run to completion.
				offlineTask.cancel();
			}
		}
	}
}
