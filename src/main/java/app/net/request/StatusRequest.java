/*
 * A request bound to a DataRepository that adds nothing to BaseRequest.
 */
package app.net.request;

import app.model.DataRepository;

public class StatusRequest extends BaseRequest
{
	
	public StatusRequest(DataRepository repository)
	{
		super(repository);
	}
}
