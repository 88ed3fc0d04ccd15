/*
 * Posts the user id to the aggregates service path, and the reference id too for the REFERENCE
 * type. The response goes through BaseRequest's default handling, so result ends up as the raw
 * response map.
 */
package app.net.request;

import app.model.DataRepository;

import org.json.JSONException;

public class AggregateRequest extends BaseRequest {

	public enum AggregateType {
		GROUP,
		REFERENCE
	}

	public AggregateType type;
	public String referenceId;

	public AggregateRequest(DataRepository app) {
		super(app);
	}

	public AggregateRequest(DataRepository app, AggregateType type, String referenceId) {
		super(app);

		this.type = type;
		this.referenceId = referenceId;
	}

	public void submit() {

		try {
			params.put("userId", app.config.userId);

			// A null type and GROUP both send only userId; referenceId is added only for
			// REFERENCE, even when it is null.
			if (this.type != null && this.type == AggregateType.REFERENCE) {
				params.put("referenceId", referenceId);
			}

		} catch (JSONException e) {
			// A failed put is only printed; the request is still posted with whatever parameters
			// were stored.
			e.printStackTrace();
		}

		post(app.config.getServiceUrl(), "iphone/aggregates", 0);
	}
}
