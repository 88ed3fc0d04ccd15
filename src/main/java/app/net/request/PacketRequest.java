/*
 * Holds a meta object id and a packet number given at construction, with no send or reply logic of
 * its own.
 */
package app.net.request;

import app.model.DataRepository;

public class PacketRequest extends BaseRequest
{
	
	public String metaObjectId;
	public int packet;
	
	public PacketRequest(DataRepository repository, String metaObjectId, int packet)
	{
		super(repository);
		
		this.metaObjectId = metaObjectId;
		this.packet = packet;		
		
	}
}
