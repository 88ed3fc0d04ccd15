/*
 * Deletes one record on the server. sendDelete turns the key/value map into a JSON array of
 * Key/Value objects and posts it with user, meta object, language and device. handleResponse wraps
 * DeleteResult in a SaveResult, and on a reported failure shows an error dialog with the server
 * message over the current activity. It returns false either way.
 */
package app.net.request;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import app.model.DataRepository;
import app.model.SaveResult;
import app.util.AppUtils;
import de.bralevel.dashface.DashfaceApplication;

import de.infonova.ifas.R;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeleteRequest extends BaseRequest
{
	public final Map<String, String> data;
	public SaveResult deleteResult;
	public final String metaObjectId;	

	public DeleteRequest(DataRepository repository, Map<String, String> data, String metaObjectId)
	{
		super(repository);

		this.data = data;
		this.metaObjectId = metaObjectId;
	}

	@Override
	public boolean handleResponse(Map<String, Object> response)
	{
		Map<String, Object> deleteResultMap = (Map<String, Object>) response.get("DeleteResult");

		deleteResult = new SaveResult(deleteResultMap);

		if (deleteResult == null || !deleteResult.succeeded)
		{
			// The response arrives on a worker thread; the dialog is shown on the main thread, over the current screen.
			if (deleteResult != null) new Handler(Looper.getMainLooper()).post(() ->
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(DashfaceApplication.instance.currentActivity);
				// The localized error_delete text is a format string that the server message
				// fills, and the dialog cannot be cancelled, so only OK closes it.
				builder.setTitle(R.string.error_header)
						.setMessage(String.format((String) context.getText(R.string.error_delete), deleteResult.message))
						.setCancelable(false)
						.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int id)
							{
								dialog.cancel();
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			});
		}
		
		return false;
	}

	public void sendDelete()
	{
		JSONArray array = new JSONArray();

		// Each entry becomes one object, e.g. {"id":"7"} gives [{"Key":"id","Value":"7"}]; an
		// entry whose put throws is left out and the rest are still sent.
		for (String key : data.keySet())
		{
			JSONObject jsonObject = new JSONObject();
			try
			{
				jsonObject.put("Key", key);
				jsonObject.put("Value", data.get(key));

				array.put(jsonObject);

			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}

		}

		try
		{
			params.put("userId", app.config.userId);
			params.put("metaObjectId", metaObjectId);
			params.put("data", array);
			params.put("languageKey", AppUtils.getLocaleTag());
			params.put("deviceId", AppUtils.getAndroidId());
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		// Posted with 0 as the timeout argument, unlike the sync requests, which pass ten or
		// fifteen minutes.
		post(app.config.getServiceUrl(), "smartCRM/delete", 0);
	}
}
