/*
 * Wraps a download item and reads the server's file-info reply into a FileInfoResponse. The key it
 * reads depends on whether binary streaming was supported when the request was built, and
 * handleResponse always returns false.
 */
package app.net.request;

import java.util.Map;

import app.download.binary.DownloadItem;
import app.model.DataRepository;
import app.model.FileInfoResponse;
import app.offline.sync.OfflineSyncManager;
import app.ui.progress.FeatureFlag;

public class BinaryDownloadRequest extends BaseRequest
{
	
	public FileInfoResponse binaryResult;
	
	public final DownloadItem dataSource;
	
	public final boolean streaming;
	
	public BinaryDownloadRequest(DownloadItem dataSource)
	{
		super(DataRepository.instance);
		
		this.dataSource = dataSource;
		
		// Fixed once at construction, so a later change in feature support does not change which
		// result key handleResponse reads.
		streaming = OfflineSyncManager.isFeatureSupported(FeatureFlag.Binary_Streaming);
	}
	
	@Override
	public boolean handleResponse(Map<String, Object> data)
	{
		Map<String, Object> values = (Map<String, Object>) data.get(streaming ? "RequestDownloadStreamResult" : "RequestBinaryResult");
		
		binaryResult = new FileInfoResponse(values);
		
		if (binaryResult != null && !binaryResult.succeeded)
		{
		}
		
		return false;
	}

}
