package app.aggregation;

import android.widget.Toast;

import de.bralevel.dashface.DashfaceApplication;
import de.infonova.ifas.R;

/**
 * Runs on the UI thread when a list search returned no parsable result and tells the user why.
 */
public class SearchCompletedTask implements Runnable {

	public final SearchMetaFragment2.SearchTask task;

	public SearchCompletedTask(SearchMetaFragment2.SearchTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		String message = task.request.errorMessage;
		if (message == null || message.length() == 0)
			message = DashfaceApplication.instance.getString(R.string.error_header);
		Toast.makeText(DashfaceApplication.instance, message, Toast.LENGTH_LONG).show();
	}
}
