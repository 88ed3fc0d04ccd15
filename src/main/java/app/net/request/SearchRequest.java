/*
 * Builds a paged search for one template and view and posts it to the server's search endpoint.
 * Callers construct it with criteria and a page number, then call sendSearch. sendSearch turns the
 * criteria map into a key/value array and adds user, language and device details to the inherited
 * params.
 */
package app.net.request;

import app.model.DataRepository;
import app.util.AppUtils;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unchecked")
public class SearchRequest
    extends BaseRequest
{
    public Map<String, String> searchCriteria;
    public final String metaObjectId;
    public final String metaViewId;
    public String searchId;
    public final int page;

    /**
     * Only the seven-argument constructor sets this; the six-argument one leaves it false.
     */
    public boolean isReload = false;

    public SearchRequest(DataRepository app, Map<String, String> searchCriteria, String metaObjectId, String metaViewId, String searchId, int page, boolean isReload)
    {
        super(app);
        this.searchCriteria = searchCriteria;
        this.metaObjectId = metaObjectId;
        this.metaViewId = metaViewId;
        this.searchId = searchId;
        this.page = page;

        this.isReload = isReload;
    }

    public SearchRequest(DataRepository app, Map<String, String> searchCriteria, String metaObjectId, String metaViewId, String searchId, int page)
    {
        super(app);
        this.searchCriteria = searchCriteria;
        this.metaObjectId = metaObjectId;
        this.metaViewId = metaViewId;
        this.searchId = searchId;
        this.page = page;
    }

    public void sendSearch()
    {
        JSONArray params = new JSONArray();

        // Each criterion becomes a {Key, Value} object. One that fails to serialize is logged and
        // left out of the array.
        for(String key : searchCriteria.keySet())
        {
            JSONObject keyValueObject = new JSONObject();

            try
            {
                keyValueObject.put("Key", key);
                keyValueObject.put("Value", searchCriteria.get(key));
                params.put(keyValueObject);
            }
            catch(JSONException e)
            {
                e.printStackTrace();
            }
        }

        try
        {
            this.params.put("searchCriteria", params);
            this.params.put("userId", app.config.userId);
            // A null metaObjectId is sent as an empty string. A null metaViewId drops its key,
            // because JSONObject.put removes a key when given null.
            this.params.put("metaObjectId", metaObjectId != null ? metaObjectId : "");
            this.params.put("metaViewId", metaViewId);
            // searchId is left out entirely when it is null or empty, rather than being sent
            // blank.
            if(searchId != null && !searchId.equals(""))
                this.params.put("searchId", searchId);
            // page is sent as a string such as "2", while isReload below is a JSON boolean.
            this.params.put("page", Integer.valueOf(page).toString());
            this.params.put("languageKey", AppUtils.getLocaleTag());
            this.params.put("isReload", isReload);
            this.params.put("deviceId", AppUtils.getAndroidId());
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }

        post(app.config.getServiceUrl(), "smartCRM/search", 0);
    }
}
