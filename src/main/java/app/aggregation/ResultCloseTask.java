package app.aggregation;

/**
 * Cancels the request of a list search the user gave up on. Runs on its own thread, since the
 * request's connection is closed there.
 */
public class ResultCloseTask implements Runnable {

	public final SearchMetaFragment2.SearchTask task;

	public ResultCloseTask(SearchMetaFragment2.SearchTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		task.onCancelled();
	}
}
