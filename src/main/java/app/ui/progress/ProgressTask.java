/*
 * Wraps background work with an optional indeterminate progress dialog. A subclass supplies the
 * message resource and its work in an inner ProgressAsyncTask, whose onPreExecute shows the dialog
 * and adds this object to the current RootViewActivity's pauseListeners. Its onPostExecute
 * dismisses the dialog and removes the object again. The dialog's Cancel button and cancel
 * listener both cancel whatever AsyncTask is stored in task, and dismiss lets outside callers
 * close the dialog.
 */
package app.ui.progress;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.RootViewActivity;

import ui.callbacks.Dismissable;

public abstract class ProgressTask implements Dismissable {

    /**
     * Off by default: no dialog appears unless a caller sets this before execution starts.
     */
    public boolean showProgress = false;
    /**
     * Governs Back cancellation and whether a Cancel button is added; touches outside the dialog
     * never cancel it.
     */
    public boolean cancelable = true;

    public final Context context;
    public ProgressDialog progressDialog = null;
    /**
     * The dialog listeners skip cancelling while this is null.
     */
    public AsyncTask task;

    public ProgressTask(Context context) {
        this.context = context;
    }

    public abstract int getMessageResId();

    public abstract class ProgressAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
        @Override
        public void onPostExecute(final Result result) {
            super.onPostExecute(result);
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                    // The listener list belongs to the application's current activity, cast to
                    // RootViewActivity, not to context itself.
                    if (context instanceof Activity) {
                        ((RootViewActivity)DashfaceApplication.instance.currentActivity).pauseListeners.remove(ProgressTask.this);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onPreExecute() {
            // The dialog is created only when requested, a context exists, and an Activity context
            // has window focus; otherwise the work runs without a dialog.
            if (showProgress && context != null && (!(context instanceof Activity) || ((Activity)context).hasWindowFocus())) {
                try {
                    progressDialog = new ProgressDialog(context);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setCancelable(cancelable);
                    progressDialog.setOnCancelListener(new DialogCancelListener(ProgressTask.this));
                    if (cancelable) {
                        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(android.R.string.cancel), new DialogButtonListener(ProgressTask.this));
                    }
                    progressDialog.setMessage(context.getText(getMessageResId()));
                    progressDialog.setIndeterminate(true);
                    progressDialog.show();
                    if (context instanceof Activity) {
                        ((RootViewActivity)DashfaceApplication.instance.currentActivity).pauseListeners.add(ProgressTask.this);
                    }
                } catch (Exception e) {
                    System.out.println(e.getMessage());
                }
            }
        }
    }

    @Override
    public void dismiss() {
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
