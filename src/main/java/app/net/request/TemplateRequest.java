/*
 * Posts language, group id, user id and client type to the template endpoint of the main service
 * URL. The ids are whatever the config holds at send time, such as the values LogonRequest stores
 * there.
 */
package app.net.request;

import org.json.JSONException;

import app.model.DataRepository;
import app.util.AppUtils;

public class TemplateRequest extends BaseRequest {
    public TemplateRequest(DataRepository repository) {
        super(repository);
    }

    public void sendTemplate() {
        try
        {
            params.put("languageKey", AppUtils.getLocaleTag());
            params.put("groupId", app.config.groupId);
            params.put("userId", app.config.userId);
            params.put("clientType", 2);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        post(app.config.getServiceUrl(), "smartCRM/template", 0);
    }
}
