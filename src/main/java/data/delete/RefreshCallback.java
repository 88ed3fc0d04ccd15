/*
 * Search listener for DeleteDataTask's deferred path: copies isDeleted and isNew from the first
 * object found onto the task's document, then runs the worker's deleteData so it branches on that
 * refreshed state; an empty result keeps the old flags.
 */
package data.delete;

import app.mobile.client.task.search.SearchResultListener;

import app.model.MetaObject2;

import java.util.List;

public class RefreshCallback implements SearchResultListener {
    public final DeleteDataTask.DeleteWorker owner;


    public RefreshCallback(DeleteDataTask.DeleteWorker owner) {
        this.owner = owner;
    }

    @Override
    public void onResults(List<MetaObject2> objects, boolean prefetch,
                          int resultCount) {


        if (objects.size() > 0){
            owner.deleteDataTask.document.isDeleted = objects.get(0).isDeleted;
            owner.deleteDataTask.document.isNew = objects.get(0).isNew;
        }

        owner.deleteData();
    }

}
