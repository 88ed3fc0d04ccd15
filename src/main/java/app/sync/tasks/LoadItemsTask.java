/*
 * Fetches the templates from the server, stores them, then reloads the view definitions and
 * prebuilds the HTML of every view with an event handler, publishing percent progress. When it
 * finishes, one boolean tells the listener whether the result was not an exception and the
 * configuration is valid with a non-empty service URL.
 */
package app.sync.tasks;

import android.os.AsyncTask;

import ui.callbacks.ProgressListener;
import app.model.DataRepository;
import app.model.MetaObject;
import app.model.ViewDefinition;
import app.net.request.TemplateRequest;
import app.scripting.WebScriptingController;

import java.util.List;
import java.util.Map;

/**
 * Asynchronous task that loads the templates and prepares the views,
 * publishing its progress in percent.
 */
public class LoadItemsTask extends AsyncTask<Void, Integer, Object> {

    public final TemplateRequest loader;
    public DataRepository client;
    public FlagListener listener;

    public LoadItemsTask(DataRepository client,
                         ProgressListener progressListener, FlagListener callback) {
        this.client = client;
        this.listener = callback;
        // The request reports its own progress straight to the given progress listener.
        loader = new TemplateRequest(client);
        loader.progress = progressListener;
    }

    @Override
    public Object doInBackground(Void... params) {
        loader.sendTemplate();

        // Any non-Map result, including null or an exception, skips the template and view work and
        // is returned as it is.
        Object result = loader.result;
        if (result instanceof Map) {
            //When successful then parse templates and further load views.
            List<MetaObject> templates = MetaObject.parseList((Map<String, Object>) loader.result);
            client.setTemplates(templates);
            client.saveTemplates();
            publishProgress(0);

            client.loadViews();
            Map<String, ViewDefinition> itemViews = client.views;
            // The count taken after the first load is the divisor for the progress steps below.
            int size = itemViews.size();
            client.loadViews();
            int index = 0;
            for (ViewDefinition templ : client.views.values()) {
                try {
                    if (templ.hasEventHandler()) {
                        StringBuilder buffer = WebScriptingController.buildHtml(templ, client);
                        templ.buffer = buffer;
                    }
                    // Integer division: with 3 views the step is 33, giving 33, 66 and 99, and
                    // with more than 100 views it is 0.
                    int step = 100 / size;
                    publishProgress(++index * step);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Notifies the listener about the finished task.
     */
    @Override
    public void onPostExecute(Object result) {
        super.onPostExecute(result);
        if (!(result instanceof Exception)) {
            if (client.config.isValid) {
                // True only if the service URL is also non-empty; a non-exception result such as
                // null can still yield true.
                boolean isValid = client.config.isValid && !client.config.getServiceUrl().equals("");
                if (isValid) {
                    listener.onFlag(isValid);
                } else {
                    listener.onFlag(false);
                }
            } else {
                listener.onFlag(false);
            }
        } else {
            listener.onFlag(false);
        }
    }
}
