/*
 * A request holding a fixed menu entry mode and two int byte counters, with no sending logic of
 * its own.
 */
package app.net.request;

import ui.callbacks.MenuEntry;
import app.model.DataRepository;

public class TransferRequest extends BaseRequest {

	public TransferRequest(DataRepository samplingDataStore, MenuEntry mode) {
		super(samplingDataStore);
		this.mode = mode;
	}

	public int bytesDone;
	public int bytesTotal;
	public final MenuEntry mode;
}
