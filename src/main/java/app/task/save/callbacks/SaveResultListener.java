package app.task.save.callbacks;

import app.model.SaveResult;

/** called with the result of a save on the thread that ran it */
public interface SaveResultListener {
	/**
	 * Runs inside runSave before the complete listener; with start() that is the worker thread.
	 */
	void onResult(SaveResult result);
}
