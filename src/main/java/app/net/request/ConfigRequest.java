/*
 * A request bound to a DataRepository that adds nothing to BaseRequest.
 */
package app.net.request;

import app.model.DataRepository;

public class ConfigRequest extends BaseRequest
{

	public ConfigRequest(DataRepository repository)
	{
		super(repository);
	}
}
