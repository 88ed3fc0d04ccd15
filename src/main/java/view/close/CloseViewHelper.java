/*
 * Decides whether the current content view may close and reports the decision through a
 * CloseCallback. requestClose looks for a ContentFragment, first in the detail container and then
 * in the main one; with none found it answers CLOSE at once. Otherwise it wraps the callback so
 * ASKUSER becomes a confirmation dialog. Refreshable fragments with an onCloseRequested script are
 * asked through JavaScript; other refreshable fragments use the configured default, and
 * non-refreshable ones close.
 */
package view.close;

import android.app.AlertDialog;

import androidx.fragment.app.Fragment;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.RootViewActivity;
import de.infonova.ifas.R;

import app.fragment.base.ContentFragment;
import app.model.DataRepository;
import app.scripting.WebScriptingController;

public class CloseViewHelper {

    public static CloseViewHelper instance = null;

    public void requestClose(final CloseCallback callback) {

        // The detail pane is checked first, so it takes priority over the main content pane.
        Fragment detailFragment = ((RootViewActivity) DashfaceApplication.instance.currentActivity).getSupportFragmentManager().findFragmentById(R.id.fragment_detail_content);

        ContentFragment contentFragment = null;

        if(detailFragment instanceof ContentFragment) {
            contentFragment = (ContentFragment) detailFragment;
        }

        if (contentFragment == null) {
            Fragment fragment = ((RootViewActivity) DashfaceApplication.instance.currentActivity).getSupportFragmentManager().findFragmentById(R.id.fragment_content);

            if(fragment instanceof ContentFragment) {
                contentFragment = (ContentFragment) fragment;
            }
        }

        if(contentFragment != null) {
            // Converts ASKUSER into a yes/cancel dialog whose buttons report CLOSE or CANCEL; any
            // other action passes straight through.
            CloseCallback cb = new CloseCallback() {
                @Override
                public void onResult(CloseAction action) {
                    if (action == CloseAction.ASKUSER) {
                        // setCancelable(false) below forces a button choice, so callback always
                        // gets CLOSE or CANCEL from the dialog.
                        AlertDialog.Builder builder = new AlertDialog.Builder(((RootViewActivity) DashfaceApplication.instance.currentActivity));
                        builder.setTitle(DashfaceApplication.instance.getString(R.string.close_view))
                                .setMessage(DashfaceApplication.instance.getString(R.string.close_view_message))
                                .setCancelable(false)
                                .setPositiveButton(R.string.yes, new CloseClickListener(callback))
                                .setNegativeButton(android.R.string.cancel, new CancelClickListener(callback));
                        builder.create().show();
                    } else {
                        callback.onResult(action);
                    }
                }
            };

            CloseAction action;

            if (contentFragment.isRefreshable()) {
                // call JavaScript function
                WebScriptingController controller = contentFragment.getController();
                // Only with both a controller and the script is the decision handed to JavaScript;
                // cb is set on the bridge and callback is not called here.
                if (controller != null && contentFragment.config.hasScript("onCloseRequested")) {
                    controller.bridge.closeListener = cb;
                    controller.report("onCloseRequested()");
                    return;
                }
                // The configured default may itself be ASKUSER, which cb turns into the dialog.
                action = DataRepository.instance.config.closeViewAction; // default value
            } else {
                // actually close
                action = CloseAction.CLOSE;
            }
            cb.onResult(action);
        } else {
            // With no content fragment there is nothing to confirm.
            callback.onResult(CloseAction.CLOSE);
        }
    }

    /**
     * Lazily creates the shared helper on first use.
     */
    public static CloseViewHelper getInstance() {
        if (instance == null) {
            instance = new CloseViewHelper();
        }

        return instance;
    }

}
