/*
 * Carries a string map given at construction as a public final field, with no request or reply
 * logic of its own.
 */
package app.net.request;

import java.util.Map;

import app.model.DataRepository;

public class MapRequest extends BaseRequest
{
	public final Map<String, String> values;	

	public MapRequest(DataRepository repository, Map<String, String> values)
	{
		super(repository);
		
		this.values = values;
	}

	
}
