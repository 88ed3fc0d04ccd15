/*
 * Binds the views of the sync configuration layout to fields of SyncConfigurationActivity and
 * connects its four buttons to actions. The constructor takes a root view, looks up each view by
 * id and assigns it to a field on the activity. The required lookups throw if the layout lacks an
 * id, and the quoted description appears in that error. Button clicks go through
 * DebouncingOnClickListener, which drops rapid repeat clicks. unbind does nothing, so the fields
 * and listeners stay attached after it is called.
 */
package de.bralevel.dashface;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import de.infonova.ifas.R;

import app.util.AppUtils;

import java.io.File;

public class SyncConfigurationActivity_ViewBinding implements Unbinder {
  @UiThread
  public SyncConfigurationActivity_ViewBinding(SyncConfigurationActivity target, View source) {
    target._scrollMain = Utils.findRequiredViewAsType(source,
        R.id.scrollView, "field \'_scrollMain\'", ScrollView.class);
    target._progressSync = Utils.findRequiredViewAsType(source,
        R.id.progress_sync, "field \'_progressSync\'", ProgressBar.class);
    target._text_currentStep = Utils.findRequiredViewAsType(source,
        R.id.text_current_step, "field \'_text_currentStep\'", TextView.class);
    target._progressOfflineSync = Utils.findRequiredViewAsType(source,
        R.id.progress_offline_sync, "field \'_progressOfflineSync\'", ProgressBar.class);
    // the view is looked up (and required) but not stored
    Utils.findRequiredViewAsType(source,
        R.id.text_current_step_offline_sync, "field \'_text_currentStepOfflineSync\'", TextView.class);
    target._cbDeleteData = Utils.findRequiredViewAsType(source,
        R.id.cb_deleteData, "field \'_cbDeleteData\'", CheckBox.class);
    target._cbTurnover = Utils.findRequiredViewAsType(source,
        R.id.cb_turnover, "field \'_cbTurnover\'", CheckBox.class);
    target._cbView = Utils.findRequiredViewAsType(source,
        R.id.cb_views, "field \'_cbView\'", CheckBox.class);
    target._cbObjects = Utils.findRequiredViewAsType(source,
        R.id.cb_objects, "field \'_cbObjects\'", CheckBox.class);
    target._cbFiles = Utils.findRequiredViewAsType(source,
        R.id.cb_files, "field \'_cbFiles\'", CheckBox.class);
    target._cbOfflineDatabaseUpdate = Utils.findRequiredViewAsType(source,
        R.id.cb_offlineDatabaseUpdate, "field \'_cbOfflineDatabaseUpdate\'", CheckBox.class);
    target._cbOffline = Utils.findRequiredViewAsType(source,
        R.id.cb_offline, "field \'_cbOffline\'", CheckBox.class);
    View view;
    // The found view is kept in a local variable rather than only cast into the field, so the
    // listener can be attached to the same instance.
    view = Utils.findRequiredView(source, R.id.btn_cancel, "field \'_btnCancel\' and method 'cancel'");
    target._btnCancel = Utils.castView(view, R.id.btn_cancel, "field \'_btnCancel\'", Button.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.cancel();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_tryagain, "field \'_btnTryAgain\' and method 'tryAgain'");
    target._btnTryAgain = Utils.castView(view, R.id.btn_tryagain, "field \'_btnTryAgain\'", Button.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        // The try-again button starts the sync through startSync.
        target.startSync();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_proceedLogin, "field \'_btnProceedLogin\' and method 'proceedLogin'");
    target._btnProceedLogin = Utils.castView(view, R.id.btn_proceedLogin, "field \'_btnProceedLogin\'", Button.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        // Both buttons are hidden before the turnover sync begins. _btnShareBackup is assigned
        // further down in this constructor. Clicks are only dispatched after the constructor has
        // returned on the UI thread, so the field is set by then.
        target._btnProceedLogin.setVisibility(View.GONE);
        target._btnShareBackup.setVisibility(View.GONE);
        target.syncTurnover();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_shareBackup, "field \'_btnShareBackup\' and method 'shareBackup'");
    target._btnShareBackup = Utils.castView(view, R.id.btn_shareBackup, "field \'_btnShareBackup\'", Button.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        // The activity and the backup database file in the app's private files directory are
        // passed to AppUtils.shareFile.
        AppUtils.shareFile(target, new File(DashfaceApplication.instance.getFilesDir(), "UploadBackupDatabase.sqlite"));
      }
    });
  }

  @Override
  public void unbind() {
  }
}
