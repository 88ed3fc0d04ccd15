/*
 * Carries an old and a new password, and on reply wraps the ChangePasswordResult map in a
 * BaseResult; handleResponse returns false in every case.
 */
package app.net.request;

import java.util.Map;

import app.model.BaseResult;
import app.model.DataRepository;

public class ChangePasswordRequest extends BaseRequest
{
	public BaseResult changePasswordResult;
	public String oldPassword;
	public String newPassword;


	@SuppressWarnings("unchecked")
	@Override
	public boolean handleResponse(Map<String, Object> data)
	{
		Map<String, Object> values = (Map<String, Object>) data.get("ChangePasswordResult");

		changePasswordResult = new BaseResult(values);

		return false;
	}



	public ChangePasswordRequest(DataRepository repository)
	{
		super(repository);
	}

}
