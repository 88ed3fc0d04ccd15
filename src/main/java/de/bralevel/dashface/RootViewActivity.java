/*
 * Hosts the app's main screen: a tab bar built from loaded view definitions and aggregations, a
 * navigation drawer, and fragment panes. Phones get a single content pane; tablets get a content
 * pane plus a detail pane. Each tab's navigation history lives in app.tabItems as a list of
 * FragmentOp, which FragmentTabListener writes and replays and which back handling trims.
 * Connectivity changes, sync broadcasts, push, NFC, barcode and download results all arrive here
 * and refresh the drawer, the action bar color or the shown fragments. onCreate picks the layout
 * and navigator before onPostCreate builds the tabs, and onResume and onPause register and
 * unregister the sync receivers as a pair.
 */
package de.bralevel.dashface;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.app.NotificationManagerCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import de.bralevel.dashface.downloadcenter.DownloadCenterActivity;
import de.bralevel.dashface.features.push.FirebaseService;
import de.bralevel.dashface.features.push.NotificationViewFragment;
import de.bralevel.dashface.features.push.RegistrationIntentService;
import de.bralevel.dashface.fragments.viewtypes.ChartViewFragment;
import de.bralevel.dashface.views.FlexibleViewContainer;
import de.infonova.ifas.R;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.ndeftools.EmptyRecord;
import org.ndeftools.Message;
import org.ndeftools.Record;
import org.ndeftools.UnsupportedRecord;
import org.ndeftools.wellknown.TextRecord;

import app.ui.FragmentOp;
import app.ui.NfcBaseActivity;
import app.ui.OfflineSettings;
import ui.callbacks.Countable;
import ui.callbacks.Dismissable;
import ui.callbacks.FlagListener;
import ui.callbacks.NameListener;
import ui.callbacks.ScanResultListener;
import ui.callbacks.UriListener;
import app.ui.progress.FeatureFlag;
import view.close.CloseAction;
import view.close.CloseViewHelper;
import app.ui.drawer.SlidingMenuAdapter;
import app.ui.drawer.SlidingMenuItem;
import app.logging.DatabaseLogger;
import app.logging.LogExporter;
import app.logging.LogLevel;
import app.push.NotificationStore;
import app.push.PushNotification;
import app.push.UndeliveredNotificationLoader;
import app.settings.SettingEntry;
import app.settings.SettingKey;
import app.fragment.base.AboutDialogFragment;
import app.fragment.base.ChangePasswordDialogFragment;
import app.fragment.base.ContentFragment;
import app.fragment.base.LogoFragment;
import app.aggregation.EntryChoiceFragment;
import app.aggregation.AggregationFragment;
import app.aggregation.CalendarFragment;
import app.aggregation.CommandListFragment;
import app.aggregation.MetaViewDetailFragment;
import app.fragments.views.RepositoryListFragment;
import app.aggregation.SearchMetaFragment;
import app.aggregation.SearchMetaFragment2;
import app.aggregation.SearchResultFragment;
import app.aggregation.SublistFragment;
import app.aggregation.WebViewFragment;
import app.model.enums.MenuAction;
import app.model.DataRepository;
import app.model.ViewDefinition;
import app.turnover.AggregateNode;
import app.model.pages.PageData;
import app.navigation.ContentNavigator;
import app.navigation.FragmentRouter;
import app.util.AppUtils;
import app.util.ThemeUtils;
import f.a.a.m2.sync.PingTask;
import app.views.TabBar;
import app.views.TabLabelView;
import app.document.view.SignatureFieldView;
import app.offline.sync.OfflineSyncManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Implements FlagListener so that connectivity changes from the phone-state listener and from the
 * offline toggle in the drawer both end up in onFlag.
 */
public class RootViewActivity extends NfcBaseActivity implements FlagListener {
   public AlertDialog exitDialog;
   public DashfaceApplication app;
   public DataRepository session;
   public DrawerLayout drawerLayout;
   public ActionBarDrawerToggle drawerToggle;
   public AlertDialog reinitDialog;
   public Intent keepAliveIntent;
   public TabBar tabBar;
   public ActionBar actionBar;
   /**
    * When true, the tablet detail-pane check after a default back press is skipped; handleBack
    * resets it to false after each such press, so one setting covers one press.
    */
   public boolean skipDetailCheck = false;
   /**
    * onPause calls dismiss on each non-null entry; entries stay in the list afterwards, so a
    * listener added once is dismissed on every pause.
    */
   public final List<Dismissable> pauseListeners = new ArrayList<>();
   /**
    * Layout reinflated by resetLayout, setupTabletLayout and showNotification; onCreate sets it
    * once to the dual-pane layout on tablets or root_view on phones.
    */
   public int contentLayoutId;
   public ListView drawerList;
   /**
    * Receives zxing scan results from onActivityResult for any request code that is neither the
    * signature nor the edit code; results are dropped while this is null.
    */
   public ScanResultListener barcodeResultHandler;
   /**
    * Gets either the hex tag id from handleNfcTag or the text of each NDEF TextRecord from
    * processIntent; both paths do nothing while it is null.
    */
   public NameListener nfcListener;
   /**
    * Receives the data URI (or null when no result intent came back) for REQUEST_CODE_EDIT
    * results.
    */
   public UriListener nfcHandler;
   /**
    * Set by FlexViewTabListener after it builds a flexible view, and cleared when that tab is
    * unselected or a notification is shown.
    */
   public FlexibleViewContainer flexContainer;
   /**
    * Set to true by FragmentTabListener.onTabUnselected each time a fragment tab loses selection.
    */
   public boolean tabUnselected;
   private PhoneStateListener phoneStateListener;
   /**
    * Registered in onCreate for the system DOWNLOAD_COMPLETE broadcast. Both panes are checked
    * because a MetaViewDetailFragment may sit in the content pane or, on tablets, in the detail
    * pane; each one found rechecks its downloads.
    */
   public final BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         System.out.println("download fertig 1");
         Fragment fragment = RootViewActivity.this.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
         if (fragment != null && fragment instanceof MetaViewDetailFragment) {
            MetaViewDetailFragment mvf = (MetaViewDetailFragment) fragment;
            mvf.checkDownloads();
         }
         Fragment detailFragment = RootViewActivity.this.getSupportFragmentManager().findFragmentById(
               R.id.fragment_detail_content);
         if (detailFragment != null && detailFragment instanceof MetaViewDetailFragment) {
            MetaViewDetailFragment mvf = (MetaViewDetailFragment) detailFragment;
            mvf.checkDownloads();
         }
      }
   };
   public final BroadcastReceiver downloadNotificationReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   };
   /**
    * Registered on the context in onResume and unregistered in onPause. The drawer is rebuilt 300
    * ms after the broadcast on a Handler of the receiving thread, so the sync entry reflects the
    * finished state.
    */
   public final BroadcastReceiver syncFinishedReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         new Handler().postDelayed(() -> RootViewActivity.this.rebuildDrawer(), 300L);
      }
   };
   /**
    * Registered through LocalBroadcastManager in onResume; rebuilding the drawer at once lets the
    * StartSynch entry pick up that a sync is running.
    */
   public final BroadcastReceiver syncStartedReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         RootViewActivity.this.rebuildDrawer();
      }
   };

   /**
    * Reinflating the content view replaces the drawer views, so rebuildDrawer must follow; it
    * looks up drawer_layout and left_drawer again and rewires the adapter and toggle on the new
    * views.
    */
   public static void resetLayout(RootViewActivity activity) {
      activity.setContentView(activity.contentLayoutId);
      activity.rebuildDrawer();
   }

   public static void setupTabletLayoutOf(RootViewActivity activity) {
      activity.setupTabletLayout();
   }

   /**
    * The selected tab is the key into app.tabItems, which onBackPressed and the tablet back button
    * use to find the current tab's history.
    */
   public ActionBar.Tab getCurrentTab() {
      return this.tabBar.getSelectedTab();
   }

   /**
    * Only builds the tab with a TabLabelView carrying label, icon URL and id; addTab registers it
    * with the tab bar.
    */
   public final ActionBar.Tab createTab(String label, String iconUrl, String id) {
      ActionBar.Tab tab = this.actionBar.newTab();
      tab.setCustomView(new TabLabelView(label, iconUrl, id));
      return tab;
   }

   /**
    * Returns true so the options menu is shown; no menu resource is inflated here.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      return true;
   }

   /**
    * Fallback NFC path used by processIntent when a tag carries no usable NDEF text: the raw tag
    * id bytes are hex-encoded with AppUtils.bytesToHex and passed to nfcListener.
    */
   public final void handleNfcTag(Intent intent) {
      byte[] tag = intent.getByteArrayExtra("android.nfc.extra.ID");
      String tagId = AppUtils.bytesToHex(tag);
      if (this.nfcListener != null) {
         this.nfcListener.onName(tagId);
      }
   }

   /**
    * False both when the current layout has no back row and when it exists but is not VISIBLE.
    */
   public final boolean isBackRowVisible() {
      RelativeLayout rl = (RelativeLayout) this.findViewById(R.id.backrowlayout);
      return rl != null && rl.getVisibility() == View.VISIBLE;
   }

   /**
    * Handles three cases in order. If the back stack is empty and the notification view is shown,
    * the notification view is removed and the previously selected tab is selected again. If the
    * back stack is not empty, or the settings_askExit preference is off (the default), the default
    * back behavior runs. Otherwise an exit confirmation dialog is shown.
    */
   public final void handleBack() {
      if (this.getSupportFragmentManager().getBackStackEntryCount() == 0 && this.getSupportFragmentManager()
            .findFragmentByTag("NOTIFICATIONS_FRAGMENT_TAG") != null) {
         // removeNotificationFragment pops the whole back stack, so the tab's fragment has to be
         // selected again through the tab bar to become visible.
         this.removeNotificationFragment();
         if (this.tabBar.selectedIndex >= 0) {
            int idx = this.tabBar.selectedIndex;
            this.tabBar.setTabSelected(idx);
            int selectedIndex = this.tabBar.selectedIndex;
            // look up the tab registered under the selected index
            ActionBar.Tab selectedTab = null;
            // Reverse lookup in tabIndexes, which addTab fills with each tab's index in add order;
            // a selectedIndex of 2 finds the third tab added. If no entry matches, selectTab is
            // called with null.
            Iterator<Map.Entry<ActionBar.Tab, Integer>> iterator = this.tabBar.tabIndexes.entrySet().iterator();
            while (iterator.hasNext()) {
               Map.Entry<ActionBar.Tab, Integer> entry = iterator.next();
               if (entry.getValue().intValue() == selectedIndex) {
                  selectedTab = entry.getKey();
                  break;
               }
            }
            this.tabBar.selectTab(selectedTab);
         }
      } else if (this.getSupportFragmentManager().getBackStackEntryCount() != 0 || !PreferenceManager.getDefaultSharedPreferences(
            this.app.getSyncHelper().context).getBoolean("settings_askExit", false)) {
         super.onBackPressed();
         // On tablets without a flexible view, a back press can leave the detail pane empty or
         // holding a fragment that is being removed. In both cases one more entry is popped and
         // the logo placeholder is shown through showDefaultDetail, unless skipDetailCheck was set
         // before this press.
         if (this.app.deviceType == DashfaceApplication.DeviceType.TABLET && !this.skipDetailCheck && !this.hasFlexContainer()) {
            Fragment fragment = this.getSupportFragmentManager().findFragmentById(R.id.fragment_detail_content);
            if (fragment == null) {
               this.getSupportFragmentManager().popBackStack();
               Log.v("dashface", "ShowDefaultView on BackPressed 1");
               this.showDefaultDetail(this.getSupportFragmentManager().beginTransaction());
               Log.d("Leere Detailmaske", "blubb");
            } else if (fragment.isRemoving()) {
               this.getSupportFragmentManager().popBackStack();
               Log.v("dashface", "ShowDefaultView on BackPressed 2");
               this.showDefaultDetail(this.getSupportFragmentManager().beginTransaction());
            }
         }

         this.skipDetailCheck = false;
      } else if (this.exitDialog == null) {
         AlertDialog.Builder builder = new AlertDialog.Builder(this);
         builder.setTitle(this.getString(R.string.ask_exit_dialog_title, this.getString(R.string.app_name)))
               .setMessage(this.getString(R.string.ask_exit_dialog_message, this.getString(R.string.app_name)))
               .setCancelable(false)
               .setPositiveButton(R.string.yes, (dialog, id) -> {
                  // The offline database is closed before the launcher intent of the package is
                  // started with CLEAR_TOP and this activity finishes. The Logout drawer action
                  // uses the same sequence.
                  OfflineSyncManager.closeDatabase();
                  Intent i = this.getBaseContext()
                        .getPackageManager()
                        .getLaunchIntentForPackage(this.getBaseContext().getPackageName());
                  i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                  this.startActivity(i);
                  this.finish();
               })
               .setNegativeButton(android.R.string.cancel, (dialog, id) -> this.exitDialog = null);
         this.exitDialog = builder.create();
         this.exitDialog.show();
      }
   }

   /**
    * Asks to restart the screen, for example after night mode changes. On yes, every tab's history
    * is dropped by replacing app.tabItems, the device type is read again from the displayMode
    * preference (TABLET when unset, PHONE for any other value), and a fresh RootViewActivity is
    * started while this one finishes.
    */
   public final void showReinitDialog() {
      if (this.reinitDialog == null) {
         AlertDialog.Builder builder = new AlertDialog.Builder(this);
         builder.setTitle(R.string.reinit_required).setMessage(R.string.reinit_required_text).setCancelable(false)
               .setPositiveButton(R.string.yes, (dialog, id) -> {
                  this.app.tabItems = new HashMap<>();
                  SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
                  String displayMode = sharedPref.getString("displayMode", "TABLET");
                  if (displayMode.equals("TABLET")) {
                     this.app.deviceType = DashfaceApplication.DeviceType.TABLET;
                  } else {
                     this.app.deviceType = DashfaceApplication.DeviceType.PHONE;
                  }

                  Intent i = new Intent();
                  i.setClass(this, RootViewActivity.class);
                  this.finish();
                  this.startActivity(i);
               })
               .setNegativeButton(android.R.string.cancel, (dialog, id) -> this.reinitDialog = null);
         this.reinitDialog = builder.create();
         this.reinitDialog.show();
         // Clearing fullscreen once the dialog is up stops onResume from opening it again. The
         // reinitDialog guard stops repeated calls from stacking dialogs while one is open.
         this.app.fullscreen = false;
      }
   }

   /**
    * Results are checked in a fixed order. A successful default-code result goes to the signature
    * view held in the application's downloadManager field, if one is there. REQUEST_CODE_EDIT goes
    * to nfcHandler. Everything else is parsed as a zxing scan.
    */
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent intent) {
      // Both the pending base64 image and the view reference on the application are cleared after
      // use so a later result cannot apply the same image again. If no view is held, control falls
      // through to the checks below.
      if (requestCode == AppUtils.REQUEST_CODE_DEFAULT && resultCode == RESULT_OK) {
         SignatureFieldView settings = DashfaceApplication.instance.downloadManager;
         if (settings != null) {
            settings.setImageFromBase64(DashfaceApplication.instance.pendingImageData);
            DashfaceApplication.instance.pendingImageData = null;
            DashfaceApplication.instance.downloadManager = null;
            return;
         }
      }

      if (requestCode == AppUtils.REQUEST_CODE_EDIT) {
         if (this.nfcHandler != null) {
            this.nfcHandler.onUri(intent != null ? intent.getData() : null);
         }
      } else {
         // IntentIntegrator.parseActivityResult returns null for request codes that are not its
         // own, so unrelated results reach only the super call.
         IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
         if (scanResult != null && this.barcodeResultHandler != null) {
            this.barcodeResultHandler.onScanResult(scanResult);
         }

         super.onActivityResult(requestCode, resultCode, intent);
      }

   }

   /**
    * When the last entry in the current tab's history is the fragment shown in either pane,
    * CloseViewHelper decides first. Only on CLOSE is that entry removed and handleBack run; any
    * other answer leaves everything as it is. If the top entry is not on screen, or the history is
    * empty or missing, handleBack runs directly and the history is left untouched.
    */
   @Override
   public void onBackPressed() {
      List<FragmentOp> tabItems = this.app.tabItems.get(this.getCurrentTab());
      if (tabItems != null && tabItems.size() > 0) {
         Fragment fragment = this.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
         Fragment detailFragment = this.getSupportFragmentManager().findFragmentById(R.id.fragment_detail_content);
         Fragment top = tabItems.get(tabItems.size() - 1).fragment;
         if (top == fragment || top == detailFragment) {
            CloseViewHelper.getInstance().requestClose(close -> {
               if (close == CloseAction.CLOSE) {
                  tabItems.remove(tabItems.size() - 1);
                  this.handleBack();
               }
            });
            return;
         }
      }

      this.handleBack();
   }

   /**
    * Reapplies the configured locale and forwards the change to the drawer toggle. On API 28 and
    * later it also switches between the light and dark themes using the night-mode bits of uiMode.
    */
   @Override
   public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
      DashfaceApplication.instance.getDataStore().config.applyLocale();
      this.drawerToggle.onConfigurationChanged(newConfig);
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
         int currentNightMode = newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK;
         switch (currentNightMode) {
         case Configuration.UI_MODE_NIGHT_NO:
            this.setTheme(R.style.DashfaceTheme_Light);
            DashfaceApplication.instance.getApplicationContext().setTheme(R.style.DashfaceTheme_Light);
            break;
         case Configuration.UI_MODE_NIGHT_YES:
            this.setTheme(R.style.DashfaceTheme_Dark);
            DashfaceApplication.instance.getApplicationContext().setTheme(R.style.DashfaceTheme_Dark);
            break;
         default:
            break;
         }

         DashfaceApplication.instance.setTheme(R.style.Theme_AppCompat_DayNight_DarkActionBar);
         // ThemeUtils.defaultPadding holds the night mode last seen, first recorded in onCreate.
         // For example, onCreate stores UI_MODE_NIGHT_NO and the system then switches to dark: the
         // new value UI_MODE_NIGHT_YES differs, so the drawer is rebuilt, the restart dialog is
         // shown and the new mode is stored. Later changes that keep the mode skip this block.
         if (currentNightMode != ThemeUtils.defaultPadding) {
            this.rebuildDrawer();
            this.showReinitDialog();
            ThemeUtils.defaultPadding = currentNightMode;
         }
      }

   }

   @Override
   @SuppressLint("NewApi")
   public void onCreate(Bundle savedInstanceState) {
      // Only one instance is kept: a previous activity recorded on the application is finished and
      // replaced by this one, which other code reaches through app.currentActivity.
      this.app = DashfaceApplication.instance;
      Activity act = this.app.currentActivity;
      if (act != null) {
         act.finish();
         this.app.currentActivity = null;
         System.gc();
      }

      this.app.currentActivity = this;
      this.session = this.app.getDataStore();
      // Without a data store the screen cannot work, so the app relaunches from its launcher
      // activity and this instance finishes.
      if (this.session == null) {
         Intent i = this.getBaseContext()
               .getPackageManager()
               .getLaunchIntentForPackage(this.getBaseContext().getPackageName());
         i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
         this.startActivity(i);
         this.finish();
         // super.onCreate must still run on this early exit. Passing null stops saved fragments
         // from being restored into an activity that is finishing. Receivers and the phone
         // listener are not registered on this path, which onDestroy accounts for.
         super.onCreate(null);
         return;
      }

      super.onCreate(savedInstanceState);
      // Baseline night mode for the comparison in onConfigurationChanged.
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
         ThemeUtils.defaultPadding = this.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
      }

      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
         this.getSupportActionBar().setIcon(new ColorDrawable(this.getResources().getColor(android.R.color.transparent)));
      } else {
         this.getSupportActionBar().setHomeButtonEnabled(true);
      }

      // The navigator stored on the session matches the layout: ContentNavigator with the
      // dual-pane layout on tablets, FragmentRouter with root_view on phones. showDefaultDetail
      // later hands fragments to this navigator.
      if (this.app.deviceType == DashfaceApplication.DeviceType.TABLET) {
         this.session.store = new ContentNavigator();
         this.contentLayoutId = R.layout.dual_pane_root_view;
         this.setupTabletLayout();
      } else {
         this.session.store = new FragmentRouter();
         this.setContentView(R.layout.root_view);
         this.contentLayoutId = R.layout.root_view;
      }

      // Outside test mode the offline mode is forced to MANUALLY on every create.
      if (!this.session.isTestMode()) {
         this.app.getSyncHelper().setOfflineMode(OfflineSettings.OfflineMode.MANUALLY);
      }
      // updateActionBarColor returns early while actionBar is null, so the field must be set
      // before the first color update.
      this.actionBar = this.getSupportActionBar();
      updateActionBarColor();
      ActionBar.LayoutParams barParams = new ActionBar.LayoutParams(-1, 13);
      this.tabBar = new TabBar(this);
      this.actionBar.setCustomView(this.tabBar, barParams);
      this.tabBar.setContentHeight(this.actionBar.getHeight());
      if (this.app.deviceType == DashfaceApplication.DeviceType.TABLET) {
         this.actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_CUSTOM);
      } else {
         this.actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
         this.actionBar.setDisplayShowTitleEnabled(false);
      }

      // Toggles the back row from the position of the fragment in fragment_content.
      // FragmentTabListener stores the id returned by commit as position, and commit returns a
      // negative value when the transaction was not added to the back stack. A negative position
      // therefore hides the row and any other value shows it. Each branch returns early when the
      // row is already in the wanted state, and the change is posted to run after the current back
      // stack change finishes.
      this.getSupportFragmentManager().addOnBackStackChangedListener(() -> {
         Fragment f = this.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
         if (f instanceof ContentFragment) {
            if (((ContentFragment) f).position < 0) {
               if (!this.isBackRowVisible()) {
                  return;
               }

               (new Handler()).post(() -> {
                  RelativeLayout rl = (RelativeLayout) this.findViewById(R.id.backrowlayout);
                  if (rl != null) {
                     rl.setVisibility(false ? View.VISIBLE : View.GONE);
                  }
               });
            } else {
               if (this.isBackRowVisible()) {
                  return;
               }

               (new Handler()).post(() -> {
                  RelativeLayout rl = (RelativeLayout) this.findViewById(R.id.backrowlayout);
                  if (rl != null) {
                     rl.setVisibility(true ? View.VISIBLE : View.GONE);
                  }
               });
            }
         }

      });
      // Both download receivers and the phone listener are released in onDestroy only when session
      // is non-null, which matches the early return above that skips registering them.
      this.registerReceiver(this.downloadCompleteReceiver, new IntentFilter("android.intent.action.DOWNLOAD_COMPLETE"));
      this.registerReceiver(this.downloadNotificationReceiver,
            new IntentFilter("android.intent.action.DOWNLOAD_NOTIFICATION_CLICKED"));
      // Every data connection state change checks the network again through
      // OfflineSyncManager.isNetworkConnected and hands the result to onFlag; onDestroy stops it
      // with LISTEN_NONE.
      TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
      this.phoneStateListener = new PhoneStateListener() {
         @Override
         public void onDataConnectionStateChanged(int state) {
            super.onDataConnectionStateChanged(state);
            Log.i("dashface", "DataConnectionStateChanged: " + state);
            RootViewActivity.this.onFlag(OfflineSyncManager.isNetworkConnected(RootViewActivity.this));
         }
      };
      telephonyManager.listen(this.phoneStateListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
      // Push registration is started only when AppUtils reports Play Services as available. The
      // notification channels below are created on every create regardless.
      if (AppUtils.isPlayServicesAvailable(this)) {
         Intent pushIntent = new Intent(this, RegistrationIntentService.class);
         this.startService(pushIntent);
      }

      FirebaseService.createNotificationChannels(this.getApplicationContext());
   }

   /**
    * Reinflates the dual-pane layout and sizes both panes from the leftWidth preference as a
    * percentage. Because both widths are 0, the weights alone decide the split. A non-numeric
    * preference or a missing pane throws, and the layout then keeps the sizes from its XML.
    */
   public final void setupTabletLayout() {
      this.setContentView(this.contentLayoutId);
      try {
         SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
         // With the default "25", the left pane gets weight 25 and the detail pane weight 75,
         // giving a quarter and three quarters of the row.
         int leftWidth = Integer.parseInt(sharedPref.getString("leftWidth", "25"));
         View left = ((RootViewActivity) DashfaceApplication.instance.currentActivity).findViewById(R.id.leftPane);
         left.setLayoutParams(new LinearLayout.LayoutParams(0, -1, leftWidth));
         View right = ((RootViewActivity) DashfaceApplication.instance.currentActivity).findViewById(
               R.id.fragment_detail_content);
         right.setLayoutParams(new LinearLayout.LayoutParams(0, -1, 100 - leftWidth));
      } catch (Exception ignored) {
      }

      // The drawer must be rebuilt before the back button is looked up, since both come from the
      // layout that was just inflated.
      this.rebuildDrawer();
      Button backbutton = this.findViewById(R.id.back_button);
      // The back button rewinds the current tab to the content fragment shown before the current
      // one, after CloseViewHelper allows closing.
      backbutton.setOnClickListener(v -> CloseViewHelper.getInstance().requestClose(close -> {
         if (close == CloseAction.CLOSE) {
            // get offset
            // clean backstack
            Fragment content = this.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
            List<FragmentOp> tabItems = this.app.tabItems.get(this.getCurrentTab());
            int from = -1;
            int fromPosition = -1;
            // Searches the history from the end for the op holding the visible content fragment.
            // From there it scans further back for the nearest earlier ContentFragment in
            // fragment_content and uses that fragment's position, which is its back stack id.
            for (int i = tabItems.size() - 1; i >= 0; --i) {
               FragmentOp op = tabItems.get(i);
               if (op.fragment == content) {
                  from = i;

                  for (int j = from - 1; j >= 0; --j) {
                     FragmentOp pop = tabItems.get(j);
                     if (R.id.fragment_content == pop.containerId && pop.fragment instanceof ContentFragment) {
                        fromPosition = ((ContentFragment) pop.fragment).position;
                        break;
                     }
                  }
                  break;
               }
            }

            // Drops the found op and everything after it; for example, a history of five ops with
            // from at 2 loses three and keeps two. When the visible fragment is not in the
            // history, from stays -1 and the history is kept.
            if (from != -1) {
               while (tabItems.size() > from) {
                  tabItems.remove(from);
               }
            }

            // A missing or negative position falls back to back stack id 0.
            if (fromPosition == -1) {
               fromPosition = 0;
            }

            // With flags 0, popBackStack pops every entry above the one with this id and keeps
            // that entry. For example, an earlier content fragment at position 3 leaves entry 3 on
            // top. Afterwards the detail pane shows the logo placeholder.
            this.getSupportFragmentManager().popBackStack(fromPosition, 0);
            this.showDefaultDetail(this.getSupportFragmentManager().beginTransaction());
         }
      }));
   }

   /**
    * Rebuilds the whole drawer on the views of the current layout. It is called after every layout
    * reinflation and on resume, sync broadcasts, connectivity changes and some drawer actions. The
    * entries depend on feature flags, settings entries, test mode, push settings, the save cache
    * and the application's connected flag. The item click handler and the drawer toggle are
    * replaced on each call.
    */
   public void rebuildDrawer() {
      this.drawerLayout = this.findViewById(R.id.drawer_layout);
      this.drawerList = this.findViewById(R.id.left_drawer);
      ViewGroup header = (ViewGroup) this.getLayoutInflater()
            .inflate(R.layout.navigation_drawer_header, this.drawerList, false);
      // The ListView often survives between calls, so the header is added only while it has none;
      // otherwise repeated rebuilds would stack headers. The header view is inflated on every call
      // even when it is not added.
      if (drawerList.getHeaderViewsCount() == 0) {
         this.drawerList.addHeaderView(header, null, false);
      }

      this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, 8388611);
      SlidingMenuAdapter adapter = new SlidingMenuAdapter(this);
      adapter.add(new SlidingMenuItem(
            "About",
            R.mipmap.ic_launcher,
            MenuAction.About));
      adapter.add(new SlidingMenuItem(
            this.getString(R.string.settings),
            R.drawable.ic_action_settings,
            MenuAction.Settings));
      // Change password is shown when the server supports the feature and the settings entry is
      // either missing or visible.
      SettingEntry enableChangePasswordSetting = this.app.getSyncHelper().getSettings().findEntry(SettingKey.CHANGE_PASSWORD_VISIBLE);
      if (OfflineSyncManager.isFeatureSupported(FeatureFlag.Change_Password) && (enableChangePasswordSetting == null || enableChangePasswordSetting.visible)) {
         adapter.add(new SlidingMenuItem(
               this.getString(R.string.change_password),
               R.drawable.ic_lock_lock,
               MenuAction.ChangePassword));
      }

      // Counts the rows of dashfacePushNotificationElement with Read = 0. The nested format calls
      // produce a SELECT count(1) over that table with that condition, and the count and whether
      // it is above zero go to the menu item.
      if (this.session.config.pushNotificationsEnabled) {
         int unreadCount = (new NotificationStore(this.session)).queryForInt(
               String.format(
                     "%s WHERE Read = 0",
                     String.format("SELECT count(1) FROM [%s]", "dashfacePushNotificationElement")),
               new String[]{});
         adapter.add(new SlidingMenuItem(
               this.getString(R.string.notifications),
               R.drawable.ic_notifications_active_24px, MenuAction.PushNotifications, null, true, unreadCount > 0, unreadCount));
      }

      SettingEntry dlcSetting = this.app.getSyncHelper().getSettings().findEntry(SettingKey.DLC_VISIBLE);
      // In test mode the download center counts as having content. Otherwise the offline database
      // is opened if needed, and savecache must hold at least one row. If the database still is
      // not open, the entry is hidden.
      boolean hasSaveCacheRow = false;
      if (this.session.isTestMode()) {
         hasSaveCacheRow = true;
      } else {
         SQLiteDatabase database = OfflineSyncManager.database;
         if (database == null || !database.isOpen()) {
            OfflineSyncManager.openDatabase();
         }

         database = OfflineSyncManager.database;
         if (database != null && database.isOpen()) {
            Cursor cursor = OfflineSyncManager.rawQuery("Select count(*) FROM savecache", null);
            if (cursor.moveToNext()) {
               int cnt = (int) cursor.getLong(0);
               cursor.close();
               hasSaveCacheRow = cnt > 0;
            } else {
               cursor.close();
            }
         }
      }

      // The download center also needs its settings entry to be missing or visible.
      if (hasSaveCacheRow && (dlcSetting == null || dlcSetting.visible)) {
         adapter.add(new SlidingMenuItem(
               this.getString(R.string.downloadCenter),
               android.R.drawable.ic_menu_preferences,
               MenuAction.DownloadCenter));
      }

      if (OfflineSyncManager.isFeatureSupported(FeatureFlag.Binary_Streaming)) {
         adapter.add(new SlidingMenuItem(
               this.getString(R.string.files),
               R.drawable.ic_menu_archive,
               MenuAction.Files));
      }

      // In test mode the sync entry gets a status line built from the last sync date, or "-" when
      // there is none. The state is in progress while a sync runs, busy while SyncServerBusy is
      // set, and otherwise succeeded or failed according to LastDownloadSyncSucceed, which
      // defaults to true. With no date and no running or busy state the status is null.
      if (this.session.isTestMode()) {
         SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
         String lastSyncDate = preferences.getString("LastDownloadSyncDateString", null);
         String syncStatus = null;
         int syncStateResId;
         if (OfflineSyncManager.isSyncRunning(this)) {
            syncStateResId = R.string.sync_state_in_progress;
            syncStatus = this.getString(
                  R.string.sliding_last_sync_string,
                  lastSyncDate != null ? lastSyncDate : "-",
                  this.getString(syncStateResId));
         } else if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("SyncServerBusy", false)) {
            syncStateResId = R.string.sync_state_busy;
            syncStatus = this.getString(
                  R.string.sliding_last_sync_string,
                  lastSyncDate != null ? lastSyncDate : "-",
                  this.getString(syncStateResId));
         } else if (lastSyncDate != null) {
            syncStateResId = preferences.getBoolean("LastDownloadSyncSucceed", true)
                  ? R.string.sync_state_succeed
                  : R.string.sync_state_error;
            syncStatus = this.getString(
                  R.string.sliding_last_sync_string,
                  lastSyncDate,
                  this.getString(syncStateResId));
         }

         // The last argument is false while a sync is running and true otherwise.
         adapter.add(new SlidingMenuItem(
               this.getString(R.string.start_synchronisation),
               R.drawable.navigation_refresh,
               MenuAction.StartSynch,
               syncStatus,
               !OfflineSyncManager.isSyncRunning(this)));
         // The offline toggle appears only in manual offline mode with a visible, writable
         // setting. Its label and icon follow the current cache setting, so the entry reads
         // deactivate while the cache is in use.
         SettingEntry enableOfflineSetting = this.app.getSyncHelper().getSettings().findEntry(SettingKey.USE_OFFLINE_MODE);
         if (this.app.getSyncHelper().getOfflineMode() == OfflineSettings.OfflineMode.MANUALLY && enableOfflineSetting.visible && !enableOfflineSetting.readOnly) {
            if (this.session.isCacheSettingEnabled()) {
               adapter.add(
                     new SlidingMenuItem(
                           this.getString(R.string.deactivate_offline_mode),
                           R.drawable.perm_group_network,
                           MenuAction.ToggleOfflineMode));
            } else {
               adapter.add(
                     new SlidingMenuItem(
                           this.getString(R.string.activate_offline_mode),
                           R.drawable.ic_action_airplane_mode_on,
                           MenuAction.ToggleOfflineMode));
            }
         }
      }

      adapter.add(new SlidingMenuItem(
            this.getString(R.string.open_source_licenses),
            R.drawable.ic_input_get,
            MenuAction.OpenSource));
      adapter.add(new SlidingMenuItem(
            this.getString(R.string.log_off),
            R.drawable.btn_close_normal,
            MenuAction.Logout));
      // Log export is offered only in test mode; the entries further down need the application's
      // connected flag.
      if (this.session.isTestMode()) {
         adapter.add(new SlidingMenuItem(
               this.getString(R.string.export_log),
               android.R.drawable.ic_menu_share,
               MenuAction.ExportLog));
      }

      // These developer entries stay in the drawer until LeaveDebugmode clears the flag and
      // rebuilds the drawer.
      if (DashfaceApplication.instance.connected) {
         adapter.add(new SlidingMenuItem(
               this.getString(R.string.clear_log),
               android.R.drawable.ic_menu_delete,
               MenuAction.ClearLog));
         adapter.add(new SlidingMenuItem(
               "SQLITE-Raw",
               android.R.drawable.ic_menu_preferences,
               MenuAction.SQLiteRaw));
         adapter.add(new SlidingMenuItem(
               "Debug-LOG",
               android.R.drawable.ic_menu_preferences,
               MenuAction.ShowLog));
         adapter.add(new SlidingMenuItem(
               "Debugmode verlassen",
               android.R.drawable.ic_menu_preferences,
               MenuAction.LeaveDebugmode));
      }

      this.drawerList.setAdapter(adapter);
      this.drawerList.setOnItemClickListener((parent, v, position, id) -> {
         // The row's tag is read as an index into MenuAction.values(), so the adapter's tags must
         // use enum ordinals.
         final MenuAction currentMenuAction = MenuAction.values()[((Integer) v.getTag()).intValue()];
         // Debounce shared with the home button: the first click turns itemClickEnabled off, and
         // the action runs 300 ms later after the flag is turned back on. Clicks in between skip
         // the action but still run the code below the block, which closes the drawer.
         if (this.itemClickEnabled) {
            this.itemClickEnabled = false;
            (new Handler()).postDelayed(() -> {
               this.itemClickEnabled = true;
               Intent i;
               switch (currentMenuAction) {
               case About:
                  AboutDialogFragment dialog = new AboutDialogFragment(this.session);
                  dialog.show(this.getSupportFragmentManager(), "aboutDialog");
                  return;
               case DownloadCenter:
                  i = new Intent();
                  i.setClass(this, DownloadCenterActivity.class);
                  this.startActivity(i);
                  return;
               case ChangePassword:
                  ChangePasswordDialogFragment passwordDialog = new ChangePasswordDialogFragment(this.session);
                  passwordDialog.show(this.getSupportFragmentManager(), "changePasswordDialog");
                  return;
               case Settings:
                  i = new Intent();
                  i.setClass(this, SettingsActivity.class);
                  this.startActivity(i);
                  return;
               case OpenSource:
                  i = new Intent();
                  i.setClass(this, OpenSourceLicenseActivity.class);
                  this.startActivity(i);
                  return;
               // Logging out also needs CloseViewHelper's consent. On refusal the drawer is
               // rebuilt and the session stays open.
               case Logout:
                  CloseViewHelper.getInstance().requestClose(close -> {
                     if (close == CloseAction.CLOSE) {
                        OfflineSyncManager.closeDatabase();
                        Intent j = this.getBaseContext()
                              .getPackageManager()
                              .getLaunchIntentForPackage(this.getBaseContext().getPackageName());
                        j.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        this.startActivity(j);
                        this.finish();
                     } else {
                        this.rebuildDrawer();
                     }
                  });
                  return;
               case SQLiteRaw:
                  i = new Intent();
                  i.setClass(this, SQLiteLogActivity.class);
                  this.startActivity(i);
                  return;
               case ShowLog:
                  i = new Intent();
                  i.setClass(this, LogDebugActivity.class);
                  this.startActivity(i);
                  return;
               // The running check is repeated because a sync may have started during the 300 ms
               // delay. A manual start is written to the database log before startSyncIfAllowed is
               // called with true.
               case StartSynch:
                  if (OfflineSyncManager.isSyncRunning(this)) {
                     return;
                  }

                  DatabaseLogger.getInstance()
                        .writeLog(LogLevel.Info, "Sync", "Synchronisation händisch durch Benutzer gestartet", null);
                  OfflineSyncManager.startSyncIfAllowed(this, true);
                  return;
               // After the cache setting flips, onFlag checks connectivity again, which recolors
               // the action bar and notifies the pane fragments. The drawer is rebuilt at once so
               // the toggle label changes without waiting for the ping.
               case ToggleOfflineMode:
                  this.session.setUseCache(!this.session.isCacheSettingEnabled());
                  this.onFlag(OfflineSyncManager.isNetworkConnected(this));
                  this.rebuildDrawer();
                  return;
               case Files:
                  i = new Intent();
                  i.setClass(this, FileManagerActivity.class);
                  this.startActivity(i);
                  return;
               // The task is stored on the exporter's task field and run on the shared thread
               // pool, not on the serial AsyncTask executor.
               case ExportLog:
                  LogExporter exporter = new LogExporter((RootViewActivity) DashfaceApplication.instance.currentActivity);
                  (exporter.task = exporter.new SaveCopyTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                  return;
               // VACUUM after the delete lets SQLite give the freed pages of the Logging table
               // back to the file system.
               case ClearLog:
                  DatabaseLogger dl = DatabaseLogger.getInstance();
                  dl.execSql("DELETE FROM Logging");
                  dl.execSql("VACUUM");
                  return;
               case LeaveDebugmode:
                  DashfaceApplication.instance.connected = false;
                  this.rebuildDrawer();
                  return;
               // Opens the notification view without a specific notification, unlike a push intent
               // that carries an Id.
               case PushNotifications:
                  this.showNotification((PushNotification) null);
                  return;
               default:
                  return;
               }
            }, 300L);
         }

         // This runs on every click, even during the debounce. A StartSynch click while a sync
         // runs leaves the drawer open and the row unchecked; any other click checks the row and
         // closes the drawer.
         MenuAction menuAction = MenuAction.values()[((Integer) v.getTag()).intValue()];
         if (menuAction == MenuAction.StartSynch && OfflineSyncManager.isSyncRunning(this.app)) {
            return;
         }

         this.drawerList.setItemChecked(position, true);
         this.drawerLayout.closeDrawer(this.drawerList);
      });
      this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      this.getSupportActionBar().setHomeButtonEnabled(true);
      // Removing the previous toggle before adding the new one stops repeated rebuilds on the same
      // DrawerLayout from collecting several listeners.
      if (this.drawerToggle != null) {
         this.drawerLayout.removeDrawerListener(this.drawerToggle);
      }

      // Opening or closing the drawer invalidates the options menu, so onCreateOptionsMenu runs
      // again.
      this.drawerToggle = new ActionBarDrawerToggle(this, this.drawerLayout, R.string.drawer_open, R.string.drawer_close) {
         @Override
         public void onDrawerClosed(View drawerView) {
            RootViewActivity.this.invalidateOptionsMenu();
         }

         @Override
         public void onDrawerOpened(View drawerView) {
            RootViewActivity.this.invalidateOptionsMenu();
         }
      };
      this.drawerLayout.addDrawerListener(this.drawerToggle);
   }

   /**
    * Shared by the drawer item debounce (300 ms) and the home button debounce (700 ms), so
    * clicking one briefly blocks the other.
    */
   public boolean itemClickEnabled = true;

   /**
    * Shows the offline state in the action bar. Exceptions, for example from a session already
    * cleared in onDestroy, are printed and leave the bar as it was.
    */
   public final void updateActionBarColor() {
      if (this.actionBar == null) return;
      try {
         DataRepository session = this.session;
         final OfflineSettings offlineSettings = session.app.getSyncHelper();
         // The bar counts as offline only when the offline mode is not AUTOMATIC and the session
         // says not to fetch online. Offline gives a red bar with alpha 160 of 255; online gives
         // the dark grey parsed from "222222".
         boolean isOffline = offlineSettings.getOfflineMode() != OfflineSettings.OfflineMode.AUTOMATIC && !session.shouldFetchOnline();

         if (isOffline) {
            this.actionBar.setBackgroundDrawable(
                  new ColorDrawable(Color.argb(160, 255, 0, 0)));
         } else {
            this.actionBar.setBackgroundDrawable(
                  new ColorDrawable(AppUtils.parseColor("222222")));
         }

         this.actionBar.setDisplayShowTitleEnabled(false);
         this.actionBar.setDisplayShowTitleEnabled(true);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   @Override
   public void onNewIntent(Intent intent) {
      // A push intent's extras are merged into the activity's existing intent instead of replacing
      // it. The following onPostResume then finds IS_PUSH_INTENT through getIntent and shows the
      // notification.
      if (intent.hasExtra("IS_PUSH_INTENT")) {
         this.getIntent().putExtras(intent.getExtras());
      } else {
         // NFC tags from the foreground dispatch reach processIntent through the base class.
         super.onNewIntent(intent);
      }
   }

   @Override
   public void onPause() {
      // Because && binds tighter than ||, an attached debugger alone starts KeepMeAliveService.
      // Otherwise the manufacturer check, a non-null session and the service URL prefix must all
      // match. onResume and onDestroy stop the service.
      if (android.os.Build.MANUFACTURER.equalsIgnoreCase("Samsung") && this.session != null && session.config.getServiceUrl().startsWith("https://portal.customer.example/") || android.os.Debug.isDebuggerConnected()) {
         keepAliveIntent = new Intent(this, KeepMeAliveService.class);
         this.startService(keepAliveIntent);
      }
      for (Dismissable listener : pauseListeners) {
         if (listener != null) {
            listener.dismiss();
         }
      }

      // The sync receivers registered in onResume are released here. Context.unregisterReceiver
      // throws for a receiver that is not registered, so the two methods must stay paired.
      super.onPause();
      LocalBroadcastManager syncStart = LocalBroadcastManager.getInstance(this);
      syncStart.unregisterReceiver(this.syncStartedReceiver);
      this.unregisterReceiver(this.syncFinishedReceiver);
   }

   /**
    * Builds the tab bar once the activity is created: views are loaded, aggregations and root
    * views are merged and ordered by count, and each item becomes a tab whose listener decides
    * what the tab shows. The first tab added is selected by addTab. Then the saved tab index is
    * restored and a pending push intent is handled.
    */
   @Override
   public void onPostCreate(Bundle savedInstanceState) {
      super.onPostCreate(savedInstanceState);
      this.session.loadViews();
      List<ViewDefinition> rootViews = this.session.rootViews;
      List<ViewDefinition> tabViews = new ArrayList<>(rootViews);
      List<AggregateNode> aggregations = this.session.getAggregations();
      // Aggregations go into the list before views. Collections.sort is stable, so when an
      // aggregation and a view have the same count the aggregation comes first.
      List<Countable> tabItems = new ArrayList<>(aggregations);
      tabItems.addAll(tabViews);
      // Ascending by count(); for example, counts 3, 1, 2 become tabs in the order 1, 2, 3.
      Collections.sort(tabItems, (o1, o2) -> {
         int pos1 = o1.count();
         int pos2 = o2.count();
         if (pos1 < pos2) {
            return -1;
         } else {
            return pos1 > pos2 ? 1 : 0;
         }
      });

      for (Countable tabItem : tabItems) {
         if (tabItem instanceof AggregateNode) {
            AggregateNode agg = (AggregateNode) tabItem;
            // A missing tab title shows as "undefined"; a missing icon URL is passed on as null.
            String label = (String) agg.properties.get("tabBarItemTitle");
            if (label == null) {
               label = "undefined";
            }

            String iconUrl = (String) agg.properties.get("tabBarImageURL");
            String id = agg.id;
            ActionBar.Tab aggregationTab = this.createTab(label, iconUrl, id);
            this.addTab(aggregationTab,
                  new FragmentTabListener(this, agg.id, AggregationFragment.class));
         } else if (tabItem instanceof ViewDefinition) {
            ViewDefinition tab = (ViewDefinition) tabItem;
            ActionBar.Tab newTab;
            ActionBar.TabListener tabListener;
            // Maps each view type to the fragment class its tab shows. Types not listed reach
            // default and get no tab.
            switch (tab.viewType) {
            case DETAIL:
               newTab = this.createTab(tab.subname, tab.iconUrl, tab.id);
               tabListener = new FragmentTabListener<>(this, tab.id, MetaViewDetailFragment.class);
               break;
            case LISTSEARCH:
               newTab = this.createTab(tab.subname, tab.iconUrl, tab.id);
               tabListener = new FragmentTabListener<>(this, tab.id, SearchMetaFragment2.class);
               break;
            case LIST:
               newTab = this.createTab(tab.subname, tab.iconUrl, tab.id);
               tabListener = new FragmentTabListener<>(this, tab.id, SearchResultFragment.class);
               break;
            case VIEWLIST:
               newTab = this.createTab(tab.subname, tab.iconUrl, tab.id);
               tabListener = new FragmentTabListener<>(this, tab.id, CommandListFragment.class);
               break;
            case DETAIL_WITH_LIST:
               newTab = this.createTab(tab.subname, tab.iconUrl, tab.id);
               tabListener = new FragmentTabListener<>(this, tab.id, SublistFragment.class);
               break;
            case LISTSEARCHEXT:
               newTab = this.createTab(tab.subname, tab.iconUrl, tab.id);
               tabListener = new FragmentTabListener<>(this, tab.id, SearchMetaFragment.class);
               break;
            case CALENDAR:
               newTab = this.createTab(tab.subname, tab.iconUrl, tab.id);
               tabListener = new FragmentTabListener<>(this, tab.id, CalendarFragment.class);
               break;
            case METASEARCH:
               newTab = this.createTab(tab.subname, tab.iconUrl, tab.id);
               tabListener = new FragmentTabListener<>(this, tab.id, EntryChoiceFragment.class);
               break;
            case METASEARCHCALENDAR:
               newTab = this.createTab(tab.subname, tab.iconUrl, tab.id);
               tabListener = new FragmentTabListener<>(this, tab.id, RepositoryListFragment.class);
               break;
            // Flexible views do not use a fragment: their listener replaces the whole content view
            // with a FlexibleViewContainer.
            case FLEXIBLE_VIEW:
               newTab = this.createTab(tab.subname, tab.iconUrl, tab.id);
               tabListener = new FlexViewTabListener<>(this, tab.id);
               break;
            case CHART:
               newTab = this.createTab(tab.subname, tab.iconUrl, tab.id);
               tabListener = new FragmentTabListener<>(this, tab.id, ChartViewFragment.class);
               break;
            case WEB_VIEW:
               newTab = this.createTab(tab.subname, tab.iconUrl, tab.id);
               tabListener = new FragmentTabListener<>(this, tab.id, WebViewFragment.class);
               break;
            default:
               continue;
            }

            this.addTab(newTab, tabListener);
         }
      }

      // Restores the index that onSaveInstanceState stored under "index"; 0 when the bundle lacks
      // it.
      if (savedInstanceState != null) {
         int index = savedInstanceState.getInt("index", 0);
         this.tabBar.setTabSelected(index);
      }

      if (this.drawerToggle != null) {
         this.drawerToggle.syncState();
      }

      // A push intent that started the activity is shown here. handlePushIntent removes its flag,
      // so the same call in onPostResume then does nothing.
      Intent intent = this.getIntent();
      this.handlePushIntent(intent);
   }

   @Override
   public void onPostResume() {
      super.onPostResume();
      // Covers push intents delivered through onNewIntent, whose extras were merged into
      // getIntent.
      Intent intent = this.getIntent();
      this.handlePushIntent(intent);
      (new Handler()).postDelayed(() -> {
         // Runs 2 seconds after resume and only if the activity is not finishing. It may start a
         // due automatic sync and load undelivered push notifications in the background.
         if (!this.isFinishing()) {
            OfflineSettings offlineSettings = new OfflineSettings(this);
            boolean syncDue = false;
            // Only automatic offline mode with a recorded last sync can make a sync due.
            if (offlineSettings.isAutoOfflineActive()) {
               SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
               String lastUpdateDate = sharedPref.getString("LastDownloadSyncDateString", null);
               if (lastUpdateDate != null) {
                  String dateFormat = this.getString(R.string.last_update_date_format);
                  long updateMillis = AppUtils.parseDateOrNow(lastUpdateDate, dateFormat, true).getTimeInMillis();
                  long nowMillis = Calendar.getInstance().getTimeInMillis();
                  // Elapsed time uses integer division, so 119 seconds count as 1 minute. For
                  // example, a last sync 45 minutes ago with a syncInterval of 30 gives 45 > 30,
                  // and a sync starts; exactly 30 minutes is not yet due.
                  long diffSeconds = (nowMillis - updateMillis) / 1000;
                  long passedMinutes = diffSeconds / 60;
                  syncDue = passedMinutes > offlineSettings.syncInterval;
               } else {
                  syncDue = false;
               }
            }

            if (syncDue) {
               OfflineSyncManager.startSyncIfAllowed(this, false);
            }

            // The notification loader runs on the shared thread pool and gets a null second
            // argument.
            if (this.session.config.pushNotificationsEnabled) {
               UndeliveredNotificationLoader uloader = new UndeliveredNotificationLoader(this.session, null);
               uloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
         }

      }, 2000L);
   }

   @Override
   public void onResume() {
      // Stops the keep-alive service started in onPause, before the rest of the resume work.
      if (this.keepAliveIntent != null) {
         this.stopService(this.keepAliveIntent);
         this.keepAliveIntent = null;
      }
      // The drawer is rebuilt on every resume so sync state, offline state and unread counts are
      // current. A pending restart request from app.fullscreen shows the dialog.
      super.onResume();
      this.rebuildDrawer();
      if (DashfaceApplication.instance.fullscreen) {
         this.showReinitDialog();
      }

      // The sync-started receiver uses LocalBroadcastManager while the sync-finished receiver is
      // registered on the context, so senders must broadcast SYNC_STARTED locally and
      // SYNC_FINISHED through the context. onPause releases both.
      LocalBroadcastManager syncStart = LocalBroadcastManager.getInstance(this);
      syncStart.registerReceiver(this.syncStartedReceiver, new IntentFilter("SYNC_STARTED"));
      this.registerReceiver(this.syncFinishedReceiver, new IntentFilter("SYNC_FINISHED"));
   }

   @Override
   public void onDestroy() {
      if (this.keepAliveIntent != null) {
         this.stopService(this.keepAliveIntent);
         this.keepAliveIntent = null;
      }

      super.onDestroy();
      // A null session means onCreate returned early and registered nothing, so there is nothing
      // to release.
      if (this.session != null) {
         this.unregisterReceiver(this.downloadCompleteReceiver);
         this.unregisterReceiver(this.downloadNotificationReceiver);
         ((TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE)).listen(this.phoneStateListener,
               PhoneStateListener.LISTEN_NONE);
      }
      // After these fields are cleared, callbacks such as the ping listener in onFlag check
      // session for null before touching the UI.
      this.app = null;
      this.session = null;
      System.gc();
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // The drawer toggle handles the home button first; when it takes the event, nothing below
      // runs.
      if (this.drawerToggle.onOptionsItemSelected(item)) {
         return true;
      }

      // On tablets, the add item calls isAddVisible on a SearchMetaFragment2 shown in the detail
      // pane.
      if (item.getItemId() == R.id.add) {
         if (this.app != null && this.app.deviceType == DashfaceApplication.DeviceType.TABLET) {
            Fragment f = this.getSupportFragmentManager().findFragmentById(R.id.fragment_detail_content);
            if (f != null && f instanceof SearchMetaFragment2) {
               ((SearchMetaFragment2) f).isAddVisible();
            }
         }
      }

      super.onOptionsItemSelected(item);
      int itemId = item.getItemId();
      if (itemId != android.R.id.home) {
         if (itemId == R.id.ddc) {
            Intent i = new Intent();
            i.setClass(this, DownloadCenterActivity.class);
            this.startActivity(i);
         }
      } else if (this.itemClickEnabled) {
         // A home press that the toggle did not handle blocks drawer item clicks for 700 ms.
         this.itemClickEnabled = false;
         (new Handler()).postDelayed(() -> this.itemClickEnabled = true, 700L);
      }
      // Returns false whenever the drawer toggle did not take the event.
      return false;
   }

   /**
    * Puts the logo placeholder into the detail pane through the navigator's onAttach, and only
    * when the current layout has a detail pane. The given transaction is returned without being
    * used or committed, and errors from the navigator are printed.
    */
   public FragmentTransaction showDefaultDetail(FragmentTransaction ft) {
      if (this.findViewById(R.id.fragment_detail_content) == null) {
         return ft;
      } else {
         try {
            LogoFragment logoFragment = new LogoFragment();
            this.app.getDataStore().store.onAttach(this, logoFragment, this.getSupportFragmentManager());
         } catch (Exception e) {
            e.printStackTrace();
         }

         return ft;
      }
   }

   @Override
   public void onChildTitleChanged(Activity childActivity, CharSequence title) {
      super.onChildTitleChanged(childActivity, title);
      this.setTitle(title);
   }

   @Override
   public void processIntent(Intent intent, String action) {
      // Every NFC intent that reaches this method shows a short toast before its content is read.
      Toast.makeText(this, "NFC Found", Toast.LENGTH_SHORT).show();
      Parcelable[] rawMsgs = intent.getParcelableArrayExtra("android.nfc.extra.NDEF_MESSAGES");
      if (rawMsgs != null) {
         NdefMessage[] msgs = new NdefMessage[rawMsgs.length];

         int i;
         for (i = 0; i < rawMsgs.length; ++i) {
            msgs[i] = (NdefMessage) rawMsgs[i];
         }

         // A tag with NDEF messages goes to the text path unless it yields no records or starts
         // with an EmptyRecord.
         if (msgs.length > 0) {
            // Message is an ArrayList of Record, so it collects the parsed records of every
            // message in order.
            ArrayList<Record> records = new Message();
            int messageCount = rawMsgs.length;

            for (i = 0; i < messageCount; ++i) {
               NdefMessage msg = (NdefMessage) rawMsgs[i];
               for (NdefRecord record : msg.getRecords()) {
                  // Each NDEF record is converted with Record.parse, and with UnsupportedRecord.parse when that
                  // throws.
                  try {
                     records.add(Record.parse(record));
                  } catch (Exception e) {
                     records.add(UnsupportedRecord.parse(record));
                  }
               }
            }

            // An empty list, or a first entry of type EmptyRecord, falls through to the tag-id path
            // below. Otherwise only TextRecord entries go to nfcListener and the method returns.
            if (records.size() != 0 && !(records.get(0) instanceof EmptyRecord)) {
               for (i = 0; i < records.size(); ++i) {
                  Record r = records.get(i);
                  if (r instanceof TextRecord) {
                     if (this.nfcListener != null) {
                        this.nfcListener.onName(((TextRecord) r).getText());
                     }
                  }
               }

               return;
            }
         }
      }

      // Tags without NDEF messages end here too, and nfcListener gets the hex tag id.
      this.handleNfcTag(intent);
   }

   /**
    * The saved selected tab index is read back in onPostCreate.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      outState.putInt("index", this.tabBar.getSelectedTabIndex());
   }

   public final void addTab(ActionBar.Tab tab, ActionBar.TabListener tabListener) {
      // The tab's index is the number of listeners registered before it, so tabs are numbered 0,
      // 1, 2 in add order; handleBack relies on this numbering.
      int size = this.tabBar.listeners.size();
      this.tabBar.listeners.put(tab, tabListener);
      this.tabBar.tabIndexes.put(tab, size);
      // Every tab view has width 0 and weight 1, so the tabs share the bar width equally. One
      // click listener is created the first time and shared by all tab views.
      LinearLayout tabView = this.tabBar.new TabView(this.tabBar.getContext(), tab, false);
      tabView.setFocusable(true);
      if (this.tabBar.clickListener == null) {
         this.tabBar.clickListener = this.tabBar.new TabClickListener(null);
      }
      tabView.setOnClickListener(this.tabBar.clickListener);
      this.tabBar.tabContainer.addView(tabView, new LinearLayout.LayoutParams(0, -1, 1.0F));
      // The first tab added is marked selected and passed to selectTab at once, and selectedIndex
      // starts at 0.
      if (size == 0) {
         tabView.setSelected(true);
         this.tabBar.selectTab(tab);
         this.tabBar.selectedIndex = 0;
      }
   }

   /**
    * Acts only on intents that carry IS_PUSH_INTENT and removes that extra first, so each push is
    * shown once even though onPostCreate and onPostResume both call this method. The device type
    * is read again from the displayMode preference, with TABLET as the default.
    */
   public void handlePushIntent(Intent intent) {
      if (intent.hasExtra("IS_PUSH_INTENT")) {
         intent.removeExtra("IS_PUSH_INTENT");
         SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
         String displayMode = sharedPref.getString("displayMode", "TABLET");
         if (displayMode.equals("TABLET")) {
            this.app.deviceType = DashfaceApplication.DeviceType.TABLET;
         } else {
            this.app.deviceType = DashfaceApplication.DeviceType.PHONE;
         }
         PushNotification notification = null;
         // With an Id, the system notification posted under that Id as tag and 1 as id is
         // cancelled, and the stored row with that Id is loaded. With no matching row,
         // notification stays null.
         if (intent.hasExtra("Id")) {
            NotificationStore store = new NotificationStore(this.session);
            String pushId = intent.getStringExtra("Id");
            NotificationManagerCompat.from(this).cancel(pushId, 1);
            net.sqlcipher.Cursor c = store.queryCursor(String.format(
                  "SELECT %s FROM [%s] WHERE [Id] = ?",
                  store.getProjection(),
                  "dashfacePushNotificationElement"), new String[]{pushId});
            if (c.moveToNext()) {
               notification = PushNotification.fromCursor(c);
            }

            c.close();
         } else {
            // Without an Id, only the notification tagged X_NEW_NOTIFICATIONS with id 1 is
            // cancelled.
            NotificationManagerCompat mng = NotificationManagerCompat.from(this);
            mng.cancel("X_NEW_NOTIFICATIONS", 1);
         }

         this.showNotification(notification);
      }

   }

   /**
    * Replaces the tab content with the notification view. The selected tab is unselected through
    * its own listener and every tab view is unmarked, the back stack and any earlier notification
    * view are cleared, the layout is reinflated, and a NotificationViewFragment is added under
    * NOTIFICATIONS_FRAGMENT_TAG.
    */
   public void showNotification(PushNotification notification) {
      if (this.tabBar.selectedTab != null) {
         RootViewActivity act = (RootViewActivity) DashfaceApplication.instance.currentActivity;
         FragmentTransaction ft = act.getSupportFragmentManager().beginTransaction();
         this.tabBar.listeners.get(this.tabBar.selectedTab).onTabUnselected(this.tabBar.selectedTab, ft);
         this.tabBar.selectedTab = null;
         int childCount = this.tabBar.tabContainer.getChildCount();

         for (int i = 0; i < childCount; ++i) {
            View v = this.tabBar.tabContainer.getChildAt(i);
            v.setSelected(false);
         }
      }

      // Leaving a flexible view means its container is no longer on screen.
      this.flexContainer = null;
      FragmentManager childFragmentManager = this.getSupportFragmentManager();
      // Pending transactions, including the detach from onTabUnselected, are run before the back
      // stack is popped. The second executePendingTransactions applies the pop and the removal
      // before the layout is reinflated.
      childFragmentManager.executePendingTransactions();
      childFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
      this.removeNotificationFragment();
      childFragmentManager.executePendingTransactions();
      // On tablets setupTabletLayout rebuilds the drawer itself; the phone path has to do it here.
      if (DashfaceApplication.instance.deviceType == DashfaceApplication.DeviceType.TABLET) {
         this.setupTabletLayout();
      } else {
         this.setContentView(this.contentLayoutId);
         this.rebuildDrawer();
      }

      RootViewActivity current = (RootViewActivity) DashfaceApplication.instance.currentActivity;
      FragmentManager fm = current.getSupportFragmentManager();
      FragmentTransaction ft = fm.beginTransaction();
      NotificationViewFragment newEntryFragment = new NotificationViewFragment(notification);
      // The fragment is not added to the back stack, so the back stack stays empty. That lets
      // handleBack recognise the notification view by its tag and restore the previous tab.
      ft.add(R.id.fragment_content, newEntryFragment, "NOTIFICATIONS_FRAGMENT_TAG");
      ft.commit();
   }

   /**
    * True only while the current content view is the flex_view layout, which holds
    * flexViewContainer.
    */
   public boolean hasFlexContainer() {
      View v = this.findViewById(R.id.flexViewContainer);
      return v != null;
   }

   /**
    * Does nothing unless the tagged notification fragment exists. Otherwise it runs pending
    * transactions, pops the whole back stack and removes the fragment in a new transaction.
    */
   public void removeNotificationFragment() {
      Fragment prevFragment = this.getSupportFragmentManager().findFragmentByTag("NOTIFICATIONS_FRAGMENT_TAG");
      if (prevFragment != null) {
         FragmentManager childFragmentManager = this.getSupportFragmentManager();
         childFragmentManager.executePendingTransactions();
         childFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
         FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
         ft.remove(prevFragment);
         ft.commit();
      }

   }

   @Override
   public void onFlag(boolean connected) {
      // When a connection exists, a PingTask on the thread pool checks whether the server is
      // reachable before anything is updated.
      if(connected) {
         PingTask pingTask = new PingTask(this.session);
         // online is true only if the device is connected and the ping succeeded. When online,
         // app.loggedIn is set to false. A null session means the activity was destroyed, and
         // nothing is updated.
         pingTask.listener = reachable -> {
            boolean online = connected && reachable;
            if(this.session != null) {
               if(online) {
                  this.app.loggedIn = false;
               }

               // The UI work is posted with runOnUiThread so it runs on the main thread whatever
               // thread calls the listener. It recolors the bar, rebuilds the drawer and passes
               // the result to any FlagListener fragment in either pane.
               this.runOnUiThread(() -> {
                  this.updateActionBarColor();
                  this.rebuildDrawer();
                  Fragment fragment = this.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
                  if(fragment != null && fragment instanceof FlagListener) {
                     ((FlagListener)fragment).onFlag(online);
                  }

                  Fragment detailFragment = this.getSupportFragmentManager().findFragmentById(R.id.fragment_detail_content);
                  if(detailFragment != null && detailFragment instanceof FlagListener) {
                     ((FlagListener)detailFragment).onFlag(online);
                  }

               });
            }
         };
         pingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
      } else if(this.session != null) {
         if(connected) {
            this.app.loggedIn = false;
         }

         this.runOnUiThread(() -> {
            this.updateActionBarColor();
            this.rebuildDrawer();
            Fragment fragment = this.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
            if(fragment != null && fragment instanceof FlagListener) {
               ((FlagListener)fragment).onFlag(connected);
            }

            Fragment detailFragment = this.getSupportFragmentManager().findFragmentById(R.id.fragment_detail_content);
            if(detailFragment != null && detailFragment instanceof FlagListener) {
               ((FlagListener)detailFragment).onFlag(connected);
            }

         });
      }

   }

   /**
    * Tab listener for flexible views. Instead of adding a fragment, it swaps the whole content
    * view for flex_view and builds pages from the view model stored under its tag.
    */
   public static class FlexViewTabListener<T> implements ActionBar.TabListener {
      public final RootViewActivity activity;
      public final String tag;

      public FlexViewTabListener(RootViewActivity activity, String tag) {
         this.activity = activity;
         this.tag = tag;
      }

      @Override
      public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
         // Replacing the content view removes the drawer views as well, so the drawer is rebuilt
         // at the end of this method.
         this.activity.setContentView(R.layout.flex_view);
         FlexibleViewContainer flexViewContainer = (FlexibleViewContainer) this.activity.findViewById(
               R.id.flexViewContainer);
         // Views are loaded before the lookup. A tag with no model leaves the container
         // uninitialised, but it is still stored on the activity.
         DataRepository session = DashfaceApplication.instance.getDataStore();
         session.loadViews();
         flexViewContainer.setMetaViewModel(session.views.get(this.tag));
         if (flexViewContainer.metaViewModel != null) {
            flexViewContainer.initViews();
            String flexLayout = flexViewContainer.metaViewModel.definition;
            System.out.println(flexLayout);

            PageData pageData = null;
            // The definition string is parsed into PageData. A parse error is printed and leaves
            // pageData null, so the pager gets no adapter.
            ObjectMapper mapper = new ObjectMapper(null, null, null);
            try {
               pageData = mapper.readValue(flexLayout, PageData.class);
            } catch (JsonParseException | JsonMappingException e) {
               e.printStackTrace();
            } catch (IOException e) {
               e.printStackTrace();
            }

            flexViewContainer.layoutModel = pageData;
            if (pageData != null) {
               flexViewContainer.getContext();
               flexViewContainer.viewPager.setAdapter(
                     flexViewContainer.new PageAdapter());
               flexViewContainer.viewPager.setPageTransformer(
                     true,
                     flexViewContainer.new ZoomPageTransformer());
               // The offscreen limit equals the number of sections, so every page is kept alive
               // once created. The page indicator is linked only when there is more than one
               // section.
               flexViewContainer.viewPager.setOffscreenPageLimit(
                     flexViewContainer.layoutModel.sections.size());
               if (flexViewContainer.layoutModel.sections.size() > 1
                     && flexViewContainer.pageIndicator != null
                     && flexViewContainer.viewPager != null) {
                  flexViewContainer.pageIndicator.setViewPager(
                        flexViewContainer.viewPager);
               }

               flexViewContainer.setBackgroundColor(Color.parseColor("#cccccc"));
               // Meta views are bound here only if the container is already attached.
               if (flexViewContainer.attached) {
                  flexViewContainer.bindMetaViews();
               }
            }
         }

         // Storing the container lets handleBack's hasFlexContainer check and showNotification see
         // the flexible view.
         activity.flexContainer = flexViewContainer;
         activity.rebuildDrawer();
      }

      @Override
      public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
         activity.flexContainer = null;
         FragmentManager
               childFragmentManager =
               activity.getSupportFragmentManager();
         childFragmentManager.executePendingTransactions();
         // Leaving the tab clears the activity's container reference and pops the whole back
         // stack, running pending transactions before and after.
         childFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
         childFragmentManager.executePendingTransactions();
      }

      @Override
      public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
      }
   }

   /**
    * One listener per fragment tab. Its fragment is created on first selection and detached on
    * unselection, so the same instance is reused. The tab's history in app.tabItems is created on
    * first selection and replayed on later ones.
    */
   public static class FragmentTabListener<T extends Fragment> implements ActionBar.TabListener {
      public final FragmentActivity activity;
      public final String tag;
      public final Class<T> fragmentClass;
      public final Bundle arguments;
      /**
       * Either found by tag in the constructor or created in onTabSelected.
       */
      public Fragment fragment;

      public FragmentTabListener(FragmentActivity activity, String tag, Class<T> fragmentClass) {
         this.activity = activity;
         this.tag = tag;
         this.fragmentClass = fragmentClass;
         this.arguments = null;
         // A fragment already registered under this tag, for example after the activity is
         // recreated, is reused and detached right away, so it appears only when its tab is
         // selected.
         this.fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
         if (this.fragment != null && !this.fragment.isDetached()) {
            activity.getSupportFragmentManager()
                  .beginTransaction()
                  .detach(this.fragment)
                  .commit();
         }

      }


      @Override
      public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
         // Sets busy on a CalendarFragment before it is detached.
         if (this.fragment instanceof CalendarFragment) {
            CalendarFragment calendarFragment = (CalendarFragment) this.fragment;
            calendarFragment.busy = true;
         }

         FragmentManager childFragmentManager = this.fragment.getFragmentManager();
         ((RootViewActivity) this.activity).tabUnselected = true;
         // Empties the back stack before detaching. For an AggregationFragment it pops exactly as
         // many times as there are entries. Other fragments pop until popBackStackImmediate
         // returns false, which means there was nothing left to pop; exceptions stop the loop and
         // are printed.
         if (childFragmentManager.getBackStackEntryCount() > 0) {
            if (this.fragment != null && this.fragment instanceof AggregationFragment) {
               for (int i = childFragmentManager.getBackStackEntryCount(); i > 0; --i) {
                  childFragmentManager.popBackStackImmediate();
               }
            } else {
               try {
                  boolean topReached = false;

                  do {
                     // check if the pop was successful...
                     topReached = !childFragmentManager.popBackStackImmediate();
                  } while (!topReached);
               } catch (Exception exc) {
                  exc.printStackTrace();
               }
            }
         }
         // detach the fragment content
         if (this.fragment != null) {
            // The tab bar's transaction detaches the fragment, and the pending work runs at once
            // so the next tab starts from an empty pane.
            ft.detach(this.fragment).commit();
         }
         this.activity.getSupportFragmentManager().executePendingTransactions();
      }

      @Override
      public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
      }

      /**
       * Takes one of two paths. The first selection of a tab creates its history and its fragment.
       * Later selections re-attach the fragment and replay the saved history, one transaction per
       * entry.
       */
      @Override
      @SuppressWarnings("rawtypes")
      public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
         DashfaceApplication app = DashfaceApplication.instance;
         // No entry means the tab has not been shown since the map was created or last replaced,
         // as showReinitDialog does.
         if (!app.tabItems.containsKey(tab)) {
            app.tabItems.put(tab, new ArrayList<>());
            // Check if fragment is instantiated on this activity
            if (this.fragment == null) {
               this.fragment = Fragment.instantiate(this.activity, this.fragmentClass.getName(),
                     this.arguments);
               app.tabItems.get(tab).add(
                     new FragmentOp(R.id.fragment_content, FragmentOp.Operation.ADD, this.fragment));
               // Content fragments other than charts get a fresh layout, their view definition and
               // per-type flags. An exception while loading the definition returns before ft.add
               // runs.
               if (this.fragment instanceof ContentFragment && !(this.fragment instanceof ChartViewFragment)) {
                  // reset layout
                  if (app.deviceType == DashfaceApplication.DeviceType.TABLET) {
                     setupTabletLayoutOf((RootViewActivity) this.activity);
                  } else {
                     resetLayout((RootViewActivity) this.activity);
                  }

                  try {
                     DataRepository session = app.getDataStore();
                     session.loadViews();
                     ViewDefinition view = session.views.get(this.tag);
                     if (view != null) {
                        ((ContentFragment) this.fragment).setConfig(view);
                     }
                  } catch (Exception exc) {
                     return;
                  }

                  if (this.fragment instanceof SearchResultFragment) {
                     ((SearchResultFragment) this.fragment).searchText = "";
                  }

                  if (this.fragment instanceof CommandListFragment) {
                     ((CommandListFragment) this.fragment).pendingRestore = true;
                  }

                  if (this.fragment instanceof WebViewFragment) {
                     ((WebViewFragment) this.fragment).reloadOnResume = true;
                  }

                  // On tablets every content fragment except a calendar places the logo in the
                  // detail pane after 200 ms.
                  if (app.deviceType == DashfaceApplication.DeviceType.TABLET && !(this.fragment instanceof CalendarFragment)) {
                     (new Handler()).postDelayed(() -> ((RootViewActivity) this.activity).showDefaultDetail(this.fragment.getFragmentManager().beginTransaction()), 200L);
                  }
               } else if (this.fragment instanceof AggregationFragment) {
                  // Aggregations always use the single-pane root_view, even on tablets, and get
                  // their AggregateNode by tag.
                  this.activity.setContentView(R.layout.root_view);
                  ((RootViewActivity) this.activity).rebuildDrawer();
                  AggregateNode aggregation = DashfaceApplication.instance.getDataStore().aggregationsByKey.get(this.tag);
                  ((AggregationFragment) this.fragment).aggregation = aggregation;
               } else if (this.fragment instanceof ChartViewFragment) {
                  // Charts follow the same layout reset as content fragments, then get their
                  // configuration and an empty filterValue. On tablets the logo placeholder
                  // follows after 200 ms.
                  if (app.deviceType == DashfaceApplication.DeviceType.TABLET) {
                     setupTabletLayoutOf((RootViewActivity) this.activity);
                  } else {
                     resetLayout((RootViewActivity) this.activity);
                  }

                  ((RootViewActivity) this.activity).rebuildDrawer();

                  try {
                     DataRepository session = app.getDataStore();
                     session.loadViews();
                     ViewDefinition view = session.views.get(this.tag);
                     ((ChartViewFragment) this.fragment).setConfig(view);
                  } catch (Exception exc) {
                     return;
                  }

                  ((ChartViewFragment) this.fragment).filterValue = "";
                  if (app.deviceType == DashfaceApplication.DeviceType.TABLET) {
                     (new Handler()).postDelayed(() -> ((RootViewActivity) this.activity).showDefaultDetail(this.fragment.getFragmentManager().beginTransaction()), 200L);
                  }
               }

               // commitNow applies the add at once. It cannot be combined with addToBackStack, so
               // this first add has no back stack entry.
               ft.add(R.id.fragment_content, this.fragment, this.tag);
               ft.commitNow();
            } else {
               // A fragment found in the constructor but without history is added on the tab bar's
               // transaction and put on the back stack when that is allowed.
               try {
                  ft.add(R.id.fragment_content, this.fragment, this.tag);
                  if (ft.isAddToBackStackAllowed()) {
                     ft.addToBackStack(null);
                  }
               } catch (Exception e) {
                  e.printStackTrace();
               }
            }
         } else {
            // The old ops are copied so they can be replayed while the tab's list is rebuilt.
            List<FragmentOp> operations = new ArrayList<>(app.tabItems.get(tab));
            // The layout is reset as on first selection, and on tablets the logo placeholder is
            // shown at once instead of after a delay.
            if (this.fragment instanceof ContentFragment) {
               if (app.deviceType == DashfaceApplication.DeviceType.TABLET) {
                  setupTabletLayoutOf
                        ((RootViewActivity) this.activity);
                  ((RootViewActivity) this.activity)
                        .showDefaultDetail(this.activity.getSupportFragmentManager()
                        .beginTransaction());
               } else {
                  resetLayout(
                        (RootViewActivity) this.activity);
               }
            } else if (this.fragment instanceof AggregationFragment) {
               this.activity.setContentView(R.layout.root_view);
               (
                     (RootViewActivity) this.activity)
                     .rebuildDrawer();
            }

            // The tab fragment is attached and committed, and pending transactions run before the
            // replay, so the replayed ops go on top of it.
            FragmentManager childFragmentManager = this.fragment.getFragmentManager();
            ft.attach(this.fragment);
            ft.commit();
            this.activity.getSupportFragmentManager().executePendingTransactions();
            // The history is rebuilt from scratch: first the tab fragment's ADD op, then each
            // other op in its old order. Entries for the tab fragment itself are skipped, so it
            // never appears twice.
            app.tabItems.remove(tab);
            app.tabItems.put(tab, new ArrayList<>());
            app.tabItems.get(tab).add(new FragmentOp(R.id.fragment_content, FragmentOp.Operation.ADD, this.fragment));

            for (FragmentOp op : operations) {
               Fragment currentFragment = op.fragment;
               // For example, a history of root, X in fragment_content and Y in the detail pane
               // replays X and then Y, each in its own transaction on top of the root fragment.
               if (currentFragment == this.fragment) {
                  continue;
               }

               app.tabItems.get(tab).add(
                     new FragmentOp(op.containerId, op.operation, currentFragment));

               try {
                  FragmentTransaction ts = childFragmentManager.beginTransaction();
                  // A fragment that is no longer added goes back into its old container with
                  // replace and a back stack entry; one that is still added is only shown.
                  if (!currentFragment.isAdded()) {
                     ts.replace(op.containerId, currentFragment);
                     ts.addToBackStack(null);
                  } else {
                     ts.show(currentFragment);
                  }

                  // A ContentFragment stores the id returned by commit as its position. The back
                  // row listener and the tablet back button read it later.
                  if (currentFragment instanceof ContentFragment) {
                     ((ContentFragment) currentFragment).position = ts.commit();
                  } else {
                     ts.commit();
                  }

                  // Each replayed transaction runs before the next is built, so later ops see the
                  // result of earlier ones; a failing op is printed and skipped.
                  childFragmentManager.executePendingTransactions();
               } catch (Exception e) {
                  e.printStackTrace();
               }
            }
         }
      }

   }
}
