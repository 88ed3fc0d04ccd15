package app.task.save.callbacks;

import app.model.SaveResult;

/** called with the result of a save once the save task has finished */
public interface SaveCompleteListener {
	/**
	 * Runs after onPostExecute, or right after the save when run through executeSync.
	 */
	void onComplete(SaveResult result);
}
