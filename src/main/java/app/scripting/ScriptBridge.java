/*
 * Exposes native Android operations to scripts running in a WebView. The script calls the
 * @JavascriptInterface methods on the WebView's bridge thread, not on the UI thread. Most methods
 * parse their JSON arguments there and then post work to the UI thread of the application's
 * current activity, where they drive pageView, autocompleteView and callbackSink. Others start
 * background work such as searches, saves, deletes, offline-database queries, beacon monitoring,
 * serial commands and HTTP loads. Results return either as direct return values, where the
 * blocking methods wait on a CountDownLatch, or as script-call strings passed to jsEvaluator or
 * scriptCallbacks and tagged with a callbackId the script supplied. The wait dialog flags,
 * askMessage's option lists, the console dialog and the serial session live in public fields that
 * these calls read and replace.
 */
package app.scripting;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.RootViewActivity;
import de.bralevel.dashface.dialogs.DateTimePickerDialog;
import de.infonova.ifas.R;

import app.beacon.BeaconService;
import app.beacon.BeaconListener;
import app.scan.QrScanner;
import app.logging.DatabaseLogger;
import app.logging.LogLevel;
import app.location.LocationProvider;
import app.util.Base64Codec;
import app.util.AppUtils;
import app.util.Rs232Connection;
import app.util.ValueHolder;
import app.model.DataRepository;
import app.model.MetaObject;
import app.model.MetaObject2;
import app.net.request.NetworkRequest2;
import app.backup.database.OfflineDatabase;
import app.offline.sync.OfflineSyncManager;
import app.ui.OfflineSettings.OfflineMode;
import app.task.save.callbacks.SaveTask;
import app.mobile.client.task.search.SearchTask;
import data.delete.DeleteDataTask;
import view.close.CloseAction;
import view.close.CloseCallback;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import net.sqlcipher.Cursor;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridge between page scripts and native Android functions, exposed through JavascriptInterface methods.
 */
public class ScriptBridge
{
    /**
     * Used only by showToast; every other piece of UI work is built on the application's current
     * activity instead.
     */
    public final Context context;
    /**
     * Third receiver of row and cell highlights and of askMessage answers. It is notified after
     * pageView and autocompleteView, and it is skipped while null.
     */
    public RowSelectListener callbackSink = null;
    /**
     * Receives the finished script-call strings for search and save results. The second
     * constructor sets it to the same object as scriptCallbacks.
     */
    public ErrorReporter jsEvaluator;

    /**
     * Main target of the UI methods. Most of them check it for null on the UI thread, but
     * setCanEdit, setCanDelete, setCanSave, setCanDeleteObject, onSaveScriptCompleted and
     * onDeleteScriptCompleted call it directly, so they expect it to be set.
     */
    public BridgeCallback pageView = null;
    /**
     * Autocomplete receiver. invokeSearch and invokeExtSearch return early while it is null, and
     * askMessage reports its failure outcomes to it.
     */
    public BridgeNotifier autocompleteView = null;

    /**
     * Consulted only by popCurrentView when pageView is null; that method then pops this
     * fragment's back stack.
     */
    public Fragment hostFragment = null;

    /**
     * Holds the most recent MediaPlayer. Each playSound or playLocalSound call replaces it, and
     * each player releases itself from its own completion listener.
     */
    public MediaPlayer player;

    /**
     * Replaced by every SI_init call on the UI thread. SI_runCommand, SI_cancel and SI_close
     * return early while it is null.
     */
    public SerialListener serialSession = null;
    /**
     * Created by the first trackBeaconRegion call, which also registers the one listener that
     * forwards beacon events. stopTrackBeaconRegion dereferences it, so tracking must have started
     * first.
     */
    public BeaconService beaconScanner = null;

    /**
     * Set only by the second constructor. The location, beacon, serial, date-picker and data-load
     * callbacks all go through it, so those paths need that constructor.
     */
    public WebScriptingController scriptCallbacks = null;

    /**
     * Option labels shown by the most recent askMessage call, in display order. The OPTIONS click
     * handler indexes into this list.
     */
    public List<String> options = null;
    /**
     * Maps each option label back to the key it came from when askMessage received a JSON object.
     * The map is filled only in that keyed mode.
     */
    public Map<String, String> optionKeys = null;
    /**
     * When true, an OPTIONS selection returns the key looked up in optionKeys instead of the label
     * itself.
     */
    public boolean keyedResults = false;
    /**
     * Created lazily by getWaitDialog. closeWaitAlert sets it back to null, so the next alert is
     * built on whatever activity is current at that point.
     */
    public ProgressDialog waitDialog = null;
    /**
     * closeWaitAlert sets it to true and showWaitAlert resets it to false. onShow reads it, so a
     * close that arrives before the dialog has finished showing still dismisses it.
     */
    public boolean waitCancelled = false;
    /**
     * Non-null while the script console is shown. showConsole refuses to open a second console,
     * and dismissConsole clears the field.
     */
    public SerialConsoleDialog consoleDialog = null;

    /**
     * One-shot listener: onCloseRequestCompleted delivers a single result and then clears it.
     */
    public CloseCallback closeListener = null;

    public boolean stateFlag = false;
    /**
     * True from the moment showWaitAlert starts showing the dialog until closeWaitAlert dismisses
     * it. While it is true, further showWaitAlert calls only change the title and message.
     */
    public boolean waitShowing = false;

    /**
     * For hosts that only need script-call strings delivered. scriptCallbacks stays null, so the
     * location, beacon, serial, picker and data-load methods cannot report back.
     */
    public ScriptBridge(Context context, ErrorReporter jsEvaluator)
    {
        this.jsEvaluator = jsEvaluator;
        this.context = context;
    }

    /**
     * The controller serves both as the ErrorReporter for reported strings and as the receiver of
     * the typed notifications.
     */
    public ScriptBridge(Context context, WebScriptingController callbacks)
    {
        this.context = context;
        this.scriptCallbacks = callbacks;
        this.jsEvaluator = callbacks;
    }

    /**
     * Runs a SearchTask on the current activity with no progress UI and streams the results back.
     * Each item is sent as addScriptSearchResultItem(callbackId, index, base64 JSON), followed by
     * onScriptSearchCompleted(callbackId, count). params must be a JSON object with string values.
     * If parsing or task setup throws, the exception is printed and the script receives no
     * callback at all. Example: two hits produce calls with index 0 and 1, then a completion call
     * with 2.
     */
    @JavascriptInterface
    public void performSearch(String params, String metaObjectId, String defaultParams, int limit, final String callbackId, boolean retrieveTotal)
    {
        try
        {
            // The three nulls select Jackson's default JSON factory, serializer provider and
            // deserialization context. The same pattern is used for every parse in this class.
            Map<String, String> parameters = new ObjectMapper(null, null, null).readValue(params, new TypeReference<Map<String, String>>() {});
            String plainDefaultParams = defaultParams;

            SearchTask sceneSrchTask = new SearchTask(
                    (RootViewActivity) DashfaceApplication.instance.currentActivity,
                    parameters,
                    metaObjectId,
                    plainDefaultParams,
                    "",
                    limit,
                    retrieveTotal,
                    true);

            sceneSrchTask.showProgress = false;
            sceneSrchTask.listener = (result, moreAvailable, total) ->
            {
                if(result != null)
                {
                    for(int i = 0; i < result.size(); i++)
                    {
                        MetaObject2 resultItem = result.get(i);
                        // the item's JSON is passed base64-encoded
                        String resultItemJsonStr = Base64Codec.encode(resultItem.toJson().getBytes());

                        // Base64-encoding the item keeps quotes and backslashes in its JSON from
                        // breaking the double-quoted literal in the generated call. callbackId is
                        // inserted as is, so it must not contain a double quote.
                        String funcStr = String.format("addScriptSearchResultItem(\"%s\", %d,\"%s\")",
                                callbackId,
                                i,
                                resultItemJsonStr);

                        jsEvaluator.report(funcStr);
                    }

                    // The count reported is the number of items delivered in this batch. The total
                    // and moreAvailable values from the listener are not forwarded.
                    notifySearchCompleted(callbackId, result.size());
                }
                else
                {
                    // A null result still completes the exchange, with 0 items, so the script is
                    // not left waiting.
                    notifySearchCompleted(callbackId, 0);
                }
            };
            sceneSrchTask.start();
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Formats and reports the completion call. For example, ("s1", 3) becomes
     * onScriptSearchCompleted("s1",3).
     */
    public final void notifySearchCompleted(String callbackId,  int totalItems)
    {
        String searchCompletedStr = String.format("onScriptSearchCompleted(\"%s\",%d)", callbackId, totalItems);

        jsEvaluator.report(searchCompletedStr);
    }

    /**
     * Returns true at once, before the UI thread has applied the value, so the result does not
     * show whether pageView was present.
     */
    @JavascriptInterface
    public boolean setFieldValue(final String fieldName, final String displayValue, final boolean hideLabel){

        ((RootViewActivity) DashfaceApplication.instance.currentActivity).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(pageView != null) {
                    pageView.setFieldValue(fieldName, displayValue, hideLabel);
                }
            }
        });

        return true;
    }

  /**
   * metaItemsJson is parsed on the bridge thread. A parse failure is printed and the method still
   * returns true without touching the view.
   */
  @JavascriptInterface
    public boolean setRowValue(final String rowId, final String sectionId, final String metaItemsJson, final boolean createIfNotExist){
        try {
            Map<String, Object> metaItems = new ObjectMapper(null, null, null).readValue(metaItemsJson, new TypeReference<Map<String, Object>>() {});

            ((RootViewActivity) DashfaceApplication.instance.currentActivity).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (pageView != null) {
                        pageView.setRowValue(rowId, sectionId, metaItems, createIfNotExist);
                    }
                }
            });
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        return true;
    }

    /**
     * Parses the JSON on the bridge thread and applies it as the section header on the UI thread.
     * Parse errors are only printed.
     */
    @JavascriptInterface
    public void setSectionText(final String rowId, final String sectionId, final String metaItemsJson){
        try {
            Map<String, Object> metaItems = new ObjectMapper(null, null, null).readValue(metaItemsJson, new TypeReference<Map<String, Object>>() {
            });

            ((RootViewActivity) DashfaceApplication.instance.currentActivity).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (pageView != null) {
                        pageView.setSectionHeader(rowId, sectionId, metaItems);
                    }
                }
            });
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Closes the wait alert. It is also called from WaitAlertTimeoutTask on a Timer thread, so it
     * posts to the main looper and never touches the dialog directly. It does nothing when there
     * is no current activity.
     */
    @JavascriptInterface
    public void closeWaitAlert(){

        if ((RootViewActivity) DashfaceApplication.instance.currentActivity != null)
        {

            Handler mainThread = new Handler(Looper.getMainLooper());
            mainThread.post(new Runnable() {
                @Override
                public void run() {
                    // The flag is set before the null check so that a showWaitAlert whose onShow
                    // has not run yet will dismiss its own dialog.
                    waitCancelled = true;
                    if(getWaitDialog() == null)
                        return;
                    if(getWaitDialog().isShowing())
                    {
                        getWaitDialog().dismiss();
                        waitShowing = false;
                    }

                    // Dropping the reference makes the next getWaitDialog call build a fresh
                    // dialog instead of reusing the dismissed one.
                    waitDialog = null;

                }
            });
        }
    }

    /**
     * Blocks the bridge thread until ResultLatchListener counts down the latch, then returns the
     * scanned text. If the wait is interrupted, it returns whatever the holder contains at that
     * moment, which is the initial empty string when no scan has arrived.
     */
    @JavascriptInterface
    public String scanBarcode(){

        final CountDownLatch doneSignal = new CountDownLatch(1);

        final ValueHolder<String> result = new ValueHolder<>("");

        final QrScanner scanner = new QrScanner();
        scanner.startScan(((RootViewActivity) DashfaceApplication.instance.currentActivity), new ResultLatchListener(result, doneSignal));

        try {
            doneSignal.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return result.value;
    }

    /**
     * Passes the colour name to the page view on the UI thread so that it can reset row
     * backgrounds.
     */
    @JavascriptInterface
    public void setRowDefaultColor(final String colorName){
        ((RootViewActivity) DashfaceApplication.instance.currentActivity).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(pageView != null)
                    pageView.clearRowBackground(colorName);
            }
        });
    }

    /**
     * Returns a JSON object with three keys. "isOnline" comes from isUsableOffline on the
     * lower-cased id, "offlineMode" is the ordinal of the sync helper's mode, and
     * "isOfflineObject" comes from the template looked up with the id exactly as given. An unknown
     * id leaves mo null, and the resulting NullPointerException escapes the call, because only
     * JSONException is caught.
     */
    @JavascriptInterface
    public String isOnline(String metaObjectId){
        boolean isOffline = false;
        isOffline = DataRepository.instance.isUsableOffline(metaObjectId.toLowerCase());

        OfflineMode currentmode = DashfaceApplication.instance.getSyncHelper().getOfflineMode();

        DataRepository dataRepo = DataRepository.instance;
        // Templates are loaded before the map is read, because the lookup below depends on them.
        dataRepo.loadTemplates();
        MetaObject mo = dataRepo.templates.get(metaObjectId);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("isOnline", isOffline);
            jsonObject.put("offlineMode", currentmode.ordinal());
            jsonObject.put("isOfflineObject", mo.isOfflineObject);
        } catch (JSONException e){
            e.printStackTrace();
        }

        return jsonObject.toString();
    }


    /**
     * Builds a MetaObject2 that carries only the id and key, runs the DeleteWorker on the shared
     * thread pool and blocks until its callback fires. The method returns the callback's success
     * flag, or false if the wait is interrupted before the callback arrives.
     */
    @JavascriptInterface
    public boolean deleteMetaObject(String metaObjectId, String keyValue)
    {
        DataRepository dataRepo = DataRepository.instance;
        dataRepo.loadTemplates();
        MetaObject mo = dataRepo.templates.get(metaObjectId);

        MetaObject2 sceneObject = new MetaObject2();
        sceneObject.metaObjectId = metaObjectId;
        sceneObject.primaryKey = keyValue;

        final CountDownLatch doneSignal = new CountDownLatch(1);
        final ValueHolder<Boolean> result = new ValueHolder<>(false);

        DeleteDataTask ddt = new DeleteDataTask((RootViewActivity) DashfaceApplication.instance.currentActivity, mo,  sceneObject);
        // The callback can run on another thread. It writes the result before counting down, so
        // the value is set when await returns.
        ddt.callback = success -> {

            result.value = success;

            doneSignal.countDown();
        };

        (ddt.task = ddt.new DeleteWorker()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        try {
            doneSignal.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return result.value;
    }

    /**
     * Posts all dialog work to the main looper and returns true immediately. The first call while
     * no alert is showing configures and shows the dialog. Calls made while waitShowing is true
     * only change the title and message. A positive fadeoutAfter, in seconds, schedules an
     * automatic close and, for progress alerts, a countdown.
     */
    @JavascriptInterface
    public boolean showWaitAlert(final String header,final String text, final int fadeoutAfter, final boolean isProgressAlert){
        Handler mainThread = new Handler(Looper.getMainLooper());

        mainThread.post(new Runnable() {
            @Override
            public void run() {
                // A new show request overrides a close that was requested earlier but has not yet
                // taken effect.
                waitCancelled = false;

                if(!waitShowing){

                    // The flag is set before the dialog is shown, so a second request posted in
                    // the meantime takes the update branch.
                    waitShowing = true;

                    ProgressDialog progressDialog = getWaitDialog();
                    progressDialog.setTitle(header);
                    progressDialog.setMessage(text);
                    progressDialog.setCancelable(false);
                    progressDialog.setMax(fadeoutAfter);
                    progressDialog.setIndeterminate(false);


                    progressDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {

                            // The Timer fires on its own thread after fadeoutAfter × 1000 ms and
                            // ends in closeWaitAlert. Example: a value of 5 closes the alert after
                            // 5000 ms, and a progress alert gets a CountdownDialogTimer that ticks
                            // every 1000 ms over the same span.
                            if(fadeoutAfter >0 ){
                                WaitAlertTimeoutTask wa = new WaitAlertTimeoutTask();
                                java.util.Timer t = new java.util.Timer();
                                t.schedule(wa, fadeoutAfter * 1000);

                                if(isProgressAlert)
                                {
                                    CountdownDialogTimer cdt = new CountdownDialogTimer(ScriptBridge.this, fadeoutAfter * 1000, 1000, text);
                                    cdt.start();
                                }
                            }

                            // Covers a closeWaitAlert that ran between show() and this callback.
                            // Such a call found the dialog not yet showing, so it could not
                            // dismiss it itself.
                            if(waitCancelled)
                            {
                                try {
                                    dialog.dismiss();
                                }
                                catch (Exception ex){}
                            }

                        }
                    });

                    // The isShowing check stops a dialog that is already visible from being shown
                    // twice. Exceptions thrown by show are swallowed.
                    try{
                        if(!getWaitDialog().isShowing())
                            progressDialog.show();
                    }
                    catch (Exception ex){}

                }
                else
                {
                    // Update branch: the visible dialog keeps its timer and countdown and only
                    // gets the new texts.
                    ProgressDialog progressDialog = getWaitDialog();

                    progressDialog.setTitle(header);
                    progressDialog.setMessage(text);
                }

            }
        });

        return true;
    }

    /**
     * Returns the shared wait dialog and creates it on the current activity if needed. The
     * instance is reused until closeWaitAlert clears the field.
     */
    public final ProgressDialog getWaitDialog()
    {
        if(waitDialog == null) {
            waitDialog = new ProgressDialog(((RootViewActivity) DashfaceApplication.instance.currentActivity));
        }

        return waitDialog;
    }

    /**
     * Numeric strings are handed to playLocalSound. Any other string is used as the MediaPlayer
     * data source and prepared synchronously on the UI thread.
     */
    @JavascriptInterface
    public void playSound(String resId)
    {
        System.out.print("SoundId: " + resId);

        try
        {
            // For a non-numeric string, parseInt throws and the empty catch falls through to the
            // data-source path below.
            int idref = Integer.parseInt(resId);
            playLocalSound(idref);
            return;
        }
        catch (Exception e){}

        final String fileUrl = resId;

        ((RootViewActivity) DashfaceApplication.instance.currentActivity).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    player = new MediaPlayer();
                    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    player.setDataSource(fileUrl);
                    // The player releases itself once playback ends, so the field can later refer
                    // to a released instance.
                    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            mediaPlayer.release();
                        }
                    });
                    player.prepare();
                    player.start();
                }
                catch (Exception ex){
                    System.out.print(ex.getMessage());
                    // On failure the half-built player is released, so no native player is left
                    // behind.
                    if (player != null)
                        player.release();
                }
            }
        });
    }

    /**
     * Maps the id to a raw resource on the UI thread. Only -666 is mapped, to R.raw.zonk; any
     * other id leaves soundId at 0. Any exception from creating or starting the player is printed
     * and otherwise ignored.
     */
    @JavascriptInterface
    public void playLocalSound(int resId)
    {
        System.out.print("SoundId: " + resId);

        ((RootViewActivity) DashfaceApplication.instance.currentActivity).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int soundId = 0;
                switch (resId) {
                    case -666:
                        soundId = R.raw.zonk;
                        break;
                }

                try {
                    player = MediaPlayer.create(DashfaceApplication.instance, soundId);
                    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        public void onCompletion(MediaPlayer mp) {
                            mp.release();
                        }
                    });
                    player.start();
                }
                catch (Exception ex){
                    System.out.print(ex.getMessage());
                }
            }
        });
    }

    /**
     * Forwards the header text for the given column to the page view on the UI thread.
     */
    @JavascriptInterface
    public void setColumnHeader(final String columnId, final String header){
        ((RootViewActivity) DashfaceApplication.instance.currentActivity).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(pageView != null)
                    pageView.setColumnHeaderText(columnId, header);
            }
        });
    }

    /**
     * Forwards the search text to the autocomplete view's onError on the UI thread. It returns
     * early, on the bridge thread, while no autocomplete view is attached.
     */
    @JavascriptInterface
    public void invokeSearch(final String searchVal)
    {
        if (autocompleteView == null)
            return;

        ((RootViewActivity) DashfaceApplication.instance.currentActivity).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                autocompleteView.onError(searchVal);
            }
        });
    }

    /**
     * Parses a JSON object on the bridge thread and hands the map to the autocomplete view. Parse
     * errors are printed and nothing is posted.
     */
    @JavascriptInterface
    public void invokeExtSearch(final String json)
    {
        if (autocompleteView == null)
            return;

        try {
            Map<String, Object> obj = new ObjectMapper(null, null, null).readValue(json, new TypeReference<Map<String, Object>>() {
            });

            ((RootViewActivity) DashfaceApplication.instance.currentActivity).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    autocompleteView.onMapNotice(obj);
                }
            });
        }  catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Unlike most methods here, it builds and shows the info dialog directly on the calling thread
     * instead of posting to the UI thread. The OK button has no listener, so the script is never
     * told that the dialog closed.
     */
    @JavascriptInterface
    public void showMessage(String header, String message)
    {
        AlertDialog.Builder alterDiaglog = new AlertDialog.Builder((RootViewActivity) DashfaceApplication.instance.currentActivity);
        alterDiaglog.setTitle(header); alterDiaglog.setMessage(message);
        alterDiaglog.setIcon(android.R.drawable.ic_dialog_info);
        alterDiaglog.setPositiveButton(android.R.string.ok, null);
        alterDiaglog.create();
        alterDiaglog.show();

    }

    /**
     * The flags arrive as strings. Boolean.valueOf treats only "true", in any letter case, as
     * true, so "TRUE" gives true while "1", "yes" or null give false.
     */
    @JavascriptInterface
    public void changeSectionVisibility(String sectionId, String visible, String enabled)
    {
        final String finalSectionId = sectionId;
        final String finalVisibleValue = visible;
        final String finalEnableValue = enabled;

        // invokes the runOnUiThread method in the context of the Root-Activity
        ((RootViewActivity) DashfaceApplication.instance.currentActivity).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(pageView != null)
                pageView.setSectionVisible(finalSectionId,
                        Boolean.valueOf(finalVisibleValue),
                        Boolean.valueOf(finalEnableValue));
            }
        });
    }

    @JavascriptInterface
    public void animateView()
    {
        ((RootViewActivity) DashfaceApplication.instance.currentActivity).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(pageView != null)
                    pageView.animateRefresh();
            }
        });
    }

    /**
     * pageView is checked on the bridge thread before posting, and the runnable then uses it
     * without checking again.
     */
    @JavascriptInterface
    public void changeRowVisibility(String rowId, String visible, String enabled)
    {
        if(pageView == null)
            return;

        final String finalRowId = rowId;
        final String finalVisibleValue = visible;
        final String finalEnableValue = enabled;

        // invokes the runOnUiThread method in the context of the Root-Activity
        ((RootViewActivity) DashfaceApplication.instance.currentActivity).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                    pageView.setRowVisible(finalRowId,
                                Boolean.valueOf(finalVisibleValue),
                                Boolean.valueOf(finalEnableValue));
            }
        });
    }

    /**
     * Fans the same row id and colour out to up to three receivers in a fixed order: page view,
     * autocomplete view, callbackSink.
     */
    @JavascriptInterface
    public void highlightRowWithColor(String rowId, String backColor)
    {
        final String finalRowId = rowId;
        final String finalCellBackColor = backColor;

        ((RootViewActivity) DashfaceApplication.instance.currentActivity).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(pageView != null)
                    pageView.setRowBackgroundColor(finalRowId, finalCellBackColor);
                if (autocompleteView != null)
                    autocompleteView.onPairNotice(finalRowId, finalCellBackColor);
                if (callbackSink != null)
                    callbackSink.onPairChanged(finalRowId, finalCellBackColor);
            }
        });
    }

    /**
     * Same fan-out as the row variant, with the cell id and row index passed to each receiver.
     */
    @JavascriptInterface
    public void highlightCellWithColor(final String cellId, final int row, final String backColor){
        ((RootViewActivity) DashfaceApplication.instance.currentActivity).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(pageView != null)
                    pageView.highlightCellWithColor(cellId, row, backColor);
                if (autocompleteView != null)
                    autocompleteView.onIndexedNotice(cellId, row, backColor);
                if (callbackSink != null)
                    callbackSink.onItemAction(cellId, row, backColor);
            }
        });
    }

    /**
     * The editable flag is parsed with Boolean.valueOf, so any text other than a case-insensitive
     * "true" makes the row read-only.
     */
    @JavascriptInterface
    public void setRowEditable(final String rowId, final String editable)
    {
        ((RootViewActivity) DashfaceApplication.instance.currentActivity).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(pageView != null)
                    pageView.setRowEditable(rowId, Boolean.valueOf(editable));
            }
        });
    }

    /**
     * Passes the given id to the page view's flashRow on the UI thread.
     */
    @JavascriptInterface
    public void startBlinkAnimation(final String cellId)
    {
        ((RootViewActivity) DashfaceApplication.instance.currentActivity).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(pageView != null)
                    pageView.flashRow(cellId);
            }
        });
    }

    /**
     * Scrolls the page view to the given row on the UI thread when a page view is attached.
     */
    @JavascriptInterface
    public void scrollToRow(String rowId)
    {
        final String pageRowId = rowId;
        ((RootViewActivity) DashfaceApplication.instance.currentActivity).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(pageView != null)
                    pageView.scrollToRow(pageRowId);
            }
        });
    }

    /**
     * Highlights one cell, identified by column index, inside a sublist on the UI thread.
     */
    @JavascriptInterface
    public void highlightSublistCellWithColor(String sublistId, String cellId, final int colIndex, String backColor){
        final String finalRowId = sublistId;
        final String finalCellId = cellId;
        final int finalColIndex = colIndex;
        final String finalBackColor = backColor;

        ((RootViewActivity) DashfaceApplication.instance.currentActivity).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(pageView != null)
                    pageView.highlightSublistCellWithColor(finalRowId, finalCellId, finalColIndex, finalBackColor);
            }
        });
    }

    /**
     * Highlights one row inside a sublist on the UI thread.
     */
    @JavascriptInterface
    public void highlightSublistRowWithColor(String sublistId, String rowId, String backColor)
    {
        final String finalRowId = sublistId;
        final String finalCellId = rowId;
        final String finalBackColor = backColor;

        ((RootViewActivity) DashfaceApplication.instance.currentActivity).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(pageView != null)
                    pageView.highlightSublistRowWithColor(finalRowId, finalCellId, finalBackColor);
            }
        });
    }

    /**
     * Runs a statement on the offline database. parameters must be a JSON array of strings. If it
     * cannot be parsed, the error is printed and the statement still runs with null parameters.
     */
    @JavascriptInterface
    public boolean performNonQuery(String query, String parameters)
    {
        OfflineDatabase database = new OfflineDatabase(DashfaceApplication.instance.getDataStore());

        String[] params = null;

        try {
            params = new ObjectMapper(null, null, null).readValue(parameters, new TypeReference<String[]>() {});
        }  catch (Exception ex) {
            ex.printStackTrace();
        }

        // The script learns from the result whether the statement ran.
        try {
            database.execute(query, params);
            return true;
        }
        catch (Exception ex){
            return false;
        }
    }

    /**
     * Returns the result rows as a JSON array of objects keyed by column name. Floats become
     * doubles and integers become longs, while blob columns are skipped. Any failure, or a null
     * cursor, yields "", and a query with no rows yields "[]". Example: a row (id=1, name='a',
     * data=blob) becomes {"id":1,"name":"a"}.
     */
    @JavascriptInterface
    public String performReadGenericQuery(String query, String parameters)
    {
        OfflineDatabase database = new OfflineDatabase(DashfaceApplication.instance.getDataStore());
        String[] params = null;
        try {
            params = new ObjectMapper(null, null, null).readValue(parameters, new TypeReference<String[]>() {});
        }  catch (Exception ex) {
            ex.printStackTrace();
        }

        String jsonString = "";
        try {
            Cursor cursor = database.queryCursor(query, params);
            if (cursor != null) {
                JSONArray array = new JSONArray();

                while (cursor.moveToNext()) {

                    JSONObject object = new JSONObject();
                    int columnCount = cursor.getColumnCount();
                    // loop through all columns
                    for (int i = 0; i < columnCount; i++) {
                        String columnName = cursor.getColumnName(i);

                        switch (cursor.getType(i)) {
                            case android.database.Cursor.FIELD_TYPE_BLOB:

                                break;
                            case android.database.Cursor.FIELD_TYPE_FLOAT:

                                object.put(columnName, cursor.getDouble(i));
                                break;
                            case android.database.Cursor.FIELD_TYPE_INTEGER:

                                object.put(columnName, cursor.getLong(i));
                                break;
                            case android.database.Cursor.FIELD_TYPE_NULL:

                                // org.json removes the key when asked to put a null value, so a
                                // NULL column does not appear in the row object at all.
                                object.put(columnName, null);
                                break;
                            case android.database.Cursor.FIELD_TYPE_STRING:

                                object.put(columnName, cursor.getString(i));
                                break;
                        }
                    }

                    array.put(object);
                }

                // close cursor
                cursor.close();
                // The array is serialized only after every row has been added. An exception
                // part-way leaves jsonString as "".
                jsonString = array.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // return JSON string
        return jsonString;
    }

    /**
     * Returns the first column of the first row as a string. The result is "" when the query
     * throws or the cursor is null; exceptions are swallowed here without being printed.
     */
    @JavascriptInterface
    public String performReadStringQuery(String query, String parameters)
    {
        OfflineDatabase database = new OfflineDatabase(DashfaceApplication.instance.getDataStore());

        String[] params = null;
        try {
            params = new ObjectMapper(null, null, null).readValue(parameters, new TypeReference<String[]>() {});
        }  catch (Exception ex) {
            ex.printStackTrace();
        }

        String value = "";
        try {
            Cursor cursor = database.queryCursor(query, params);
            if (cursor != null) {
                // an empty result yields null
                String found = null;
                if (cursor.moveToNext())
                    found = cursor.getString(0);
                cursor.close();
                value = found;
            }
        }
        catch (Exception ex){}

        return value;
    }

    /**
     * Delegates to queryForInt. Anything that call throws is not caught here and reaches the
     * bridge caller.
     */
    @JavascriptInterface
    public int performReadIntQuery(String query, String parameters)
    {
        OfflineDatabase database = new OfflineDatabase(DashfaceApplication.instance.getDataStore());

        String[] params = null;

        try {
            params = new ObjectMapper(null, null, null).readValue(parameters, new TypeReference<String[]>() {});
        }  catch (Exception ex) {
            ex.printStackTrace();
        }

        return  database.queryForInt(query, params);
    }

    /**
     * Asks the page view to save if it is currently editing; nothing happens while no page view is
     * attached.
     */
    @JavascriptInterface
    public void triggerSave()
    {
        ((RootViewActivity) DashfaceApplication.instance.currentActivity).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(pageView != null)
                    pageView.onSaveIfEditing();
            }
        });
    }

    /**
     * Closes the current screen in a fixed order of fallbacks. It uses pageView.closeView when a
     * page view exists, otherwise the host fragment's manager back stack, and otherwise, or when
     * the fragment has no manager, the activity's support fragment manager. Exceptions in the
     * fragment path are swallowed.
     */
    @JavascriptInterface
    public void popCurrentView()
    {
        ((RootViewActivity) DashfaceApplication.instance.currentActivity).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(pageView != null)
                    pageView.closeView();
                else
                {
                    try{
                        if(hostFragment != null)
                        {
                            if(hostFragment.getFragmentManager() == null)
                            {
                                if(((RootViewActivity) DashfaceApplication.instance.currentActivity).getSupportFragmentManager() != null)
                                {
                                    ((RootViewActivity) DashfaceApplication.instance.currentActivity).getSupportFragmentManager().popBackStack();
                                }
                            }
                            else
                            {
                                hostFragment.getFragmentManager().popBackStack();
                            }
                        }
                        else {
                            if(((RootViewActivity) DashfaceApplication.instance.currentActivity).getSupportFragmentManager() != null)
                            {
                                ((RootViewActivity) DashfaceApplication.instance.currentActivity).getSupportFragmentManager().popBackStack();
                            }
                        }
                    }
                    catch (Exception ex){}
                }
            }
        });
    }

    /**
     * Requests edit mode from the page view on the UI thread.
     */
    @JavascriptInterface
    public void triggerEdit()
    {
        ((RootViewActivity) DashfaceApplication.instance.currentActivity).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(pageView != null)
                    pageView.onEditRequested();
            }
        });
    }

    /**
     * Requests deletion from the page view on the UI thread.
     */
    @JavascriptInterface
    public void triggerDelete()
    {
        ((RootViewActivity) DashfaceApplication.instance.currentActivity).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(pageView != null)
                    pageView.onDeleteRequested();
            }
        });
    }

    /**
     * Boolean.valueOf never throws, so the catch runs only when onBoolSet itself fails, and it
     * then retries with false.
     */
    @JavascriptInterface
    public void setCanEdit(String val)
    {
        ((RootViewActivity) DashfaceApplication.instance.currentActivity).runOnUiThread(new Runnable() {
            public void run() {
                try {
                    boolean isEditable = Boolean.valueOf(val);
                    pageView.onBoolSet(Boolean.valueOf(isEditable));
                }
                catch (Exception ex){
                    pageView.onBoolSet(Boolean.valueOf(false));
                }
            }
        });
    }

    /**
     * Passes the per-object delete permission to the page view. Exceptions, including a missing
     * page view, are printed.
     */
    @JavascriptInterface
    public void setCanDeleteObject(String listId, String objectId, final boolean val){
        ((RootViewActivity) DashfaceApplication.instance.currentActivity).runOnUiThread(new Runnable() {
            public void run() {
                try {
                    pageView.setCanDeleteObject(listId,objectId,val);
                }
                catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Same pattern as setCanEdit, applied to the delete flag: only a case-insensitive "true"
     * enables deletion.
     */
    @JavascriptInterface
    public void setCanDelete(String val)
    {
        ((RootViewActivity) DashfaceApplication.instance.currentActivity).runOnUiThread(new Runnable() {
            public void run() {
                try {
                    boolean isEditable = Boolean.valueOf(val);
                    pageView.onDeleteFlag(Boolean.valueOf(isEditable));
                }
                catch (Exception ex){
                    pageView.onDeleteFlag(Boolean.valueOf(false));
                }
            }
        });
    }

    /**
     * Same pattern as setCanEdit, applied to the save flag.
     */
    @JavascriptInterface
    public void setCanSave(String val)
    {
        ((RootViewActivity) DashfaceApplication.instance.currentActivity).runOnUiThread(new Runnable() {
            public void run() {

                try {
                    boolean isEditable = Boolean.valueOf(val);
                    pageView.onSaveFlag(Boolean.valueOf(isEditable));
                }
                catch (Exception ex){
                    pageView.onSaveFlag(Boolean.valueOf(false));
                }
            }
        });
    }

    /**
     * The script signals that its setup has finished, and the page view is told it is idle.
     */
    @JavascriptInterface
    public void finishedOnCreateView()
    {
        ((RootViewActivity) DashfaceApplication.instance.currentActivity).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(pageView != null)
                    pageView.onIdle();
            }
        });
    }

    /**
     * columnsJson must be a JSON array. It is parsed on the bridge thread, and both parse errors
     * and errors from setColumnAttributes are silently ignored.
     */
    @JavascriptInterface
    public void setRowColumns(String rowId, String sectionId, String columnsJson)
    {
        try {
            final JSONArray columnsArray = new JSONArray(columnsJson);
            final String finalRowId = rowId;
            final String finalSectionId = sectionId;
            ((RootViewActivity) DashfaceApplication.instance.currentActivity).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (pageView != null) {
                        try {
                            pageView.setColumnAttributes(finalRowId, finalSectionId, columnsArray);
                        } catch (JSONException ex) {

                        }
                    }
                }
            });
        }
        catch (JSONException ex) {
        }
    }

    /**
     * Shows the toast with the stored context, then signals onIdle to the page view, so a toast
     * also ends a busy state.
     */
    @JavascriptInterface
    public void showToast(String message)
    {
        final String messageText = message;
        ((RootViewActivity) DashfaceApplication.instance.currentActivity).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, messageText, Toast.LENGTH_SHORT).show();

                if(pageView != null)
                    pageView.onIdle();
            }
        });
    }

    /**
     * Takes a local snapshot of consoleDialog, so a dismissConsole that nulls the field
     * concurrently does not affect this call. Each message is appended as its own line on the
     * dialog's activity thread.
     */
    @JavascriptInterface
    public void appendConsoleMessage(String message)
    {
        final SerialConsoleDialog dialog = consoleDialog;
        if (dialog == null)
            return;

        final String content = message;

        dialog.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                dialog.consoleView.append(content + "\n");

            }
        });
    }

    /**
     * Dismisses on the calling thread and clears the field, so a later showConsole can open a new
     * console.
     */
    @JavascriptInterface
    public void dismissConsole()
    {
        if (consoleDialog == null)
            return;
        consoleDialog.dismiss();
        consoleDialog = null;
    }

    /**
     * Allows at most one console at a time. A second call while one is open is ignored, including
     * its message.
     */
    @JavascriptInterface
    public void showConsole(String message)
    {
        if (consoleDialog != null)
            return;

        consoleDialog = new SerialConsoleDialog(message);
        consoleDialog.show(((RootViewActivity) DashfaceApplication.instance.currentActivity).getSupportFragmentManager(), "scriptingConsole");
    }

    /**
     * Empties the console text on the dialog's activity thread, using the same snapshot pattern as
     * appendConsoleMessage.
     */
    @JavascriptInterface
    public void clearConsole()
    {
        final SerialConsoleDialog dialog = consoleDialog;
        if (dialog == null)
            return;

        dialog.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                dialog.consoleView.setText("");

            }
        });
    }

    @JavascriptInterface
    public void openUrl(String url){
        final String linkurl = url;

        ((RootViewActivity) DashfaceApplication.instance.currentActivity).runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if(!linkurl.contains(":"))
                {
                    final Intent viewIntent =
                            new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://" + linkurl));
                    ((RootViewActivity) DashfaceApplication.instance.currentActivity).startActivity(viewIntent);
                }
                else
                {
                    final Intent viewIntent =
                            new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(linkurl));
                    try {
                        ((RootViewActivity) DashfaceApplication.instance.currentActivity).startActivity(viewIntent);
                    }
                    catch (ActivityNotFoundException e) {

                        Toast.makeText(DashfaceApplication.instance.currentActivity,
                                String.format(((RootViewActivity) DashfaceApplication.instance.currentActivity).getString(R.string.noActivityFound), linkurl),
                                Toast.LENGTH_SHORT).show();

                    }
                }
            }
        });
    }

    /**
     * Updates an existing object; identical to createMetaObject except that isNew is false.
     */
    @JavascriptInterface
    public void saveMetaObject(String metaObjectId, String primaryKey, String stringKeyValuePairs, String longKeyValuePairs, boolean canEdit, boolean canDelete, final String callbackId)
    {
        storeMetaObject(metaObjectId, primaryKey, stringKeyValuePairs, longKeyValuePairs, canEdit, canDelete, callbackId, false);
    }

    /**
     * Creates a new object; when the key field is missing or empty, storeMetaObject generates a
     * UUID for it.
     */
    @JavascriptInterface
    public void createMetaObject(String metaObjectId, String primaryKey, String stringKeyValuePairs, String longKeyValuePairs, boolean canEdit, boolean canDelete, final String callbackId)
    {
        storeMetaObject(metaObjectId, primaryKey, stringKeyValuePairs, longKeyValuePairs, canEdit, canDelete, callbackId, true);
    }

    /**
     * Returns silently, with no callback, when metaObjectId or stringKeyValuePairs is null.
     * Otherwise it parses the values, converts timestamps, fills in a missing key for new objects
     * and runs a SaveTask on the UI thread. Every later outcome is reported as
     * onScriptSaveCompleted(callbackId, success, quoted message), including exceptions, which
     * report false with the exception's message.
     */
    public final void storeMetaObject(String metaObjectId, String primaryKey, String stringKeyValuePairs, String longKeyValuePairs, boolean canEdit, boolean canDelete, String callbackId, boolean isNew)
    {
        if (metaObjectId == null || stringKeyValuePairs == null)
            return;

        ((RootViewActivity) DashfaceApplication.instance.currentActivity).runOnUiThread(() -> {
            try
            {
                // The adapters are passed where Jackson expects the target type, giving one map of
                // text values and one of numeric timestamps.
                Map values = new ObjectMapper(null, null, null).readValue(stringKeyValuePairs, new StringMapAdapter(this));
                Map dateValues = new ObjectMapper(null, null, null).readValue(longKeyValuePairs, new LongMapAdapter(this));

                DataRepository dataRepo = DataRepository.instance;
                dataRepo.loadTemplates();
                MetaObject mo = dataRepo.templates.get(metaObjectId);

                // the long values are timestamps that are formatted according to the field type
                for (String key : (Set<String>) dateValues.keySet())
                {
                    Long timestamp = (Long) dateValues.get(key);
                    String format = "MM/dd/yyyy HH:mm:ss";
                    // The field type's ordinal selects the text format: 1 gives date only, 13
                    // gives HH:mm, and any other ordinal keeps date and time. A key that has no
                    // field in the template throws here, and the catch below reports that as a
                    // failed save.
                    int fieldType = mo.fields.get(key).fieldType.ordinal();
                    if (fieldType != 1)
                    {
                        if (fieldType == 13)
                            format = "HH:mm";
                    }
                    else
                    {
                        format = "MM/dd/yyyy";
                    }
                    // The converted text replaces or adds the entry in values, formatted in the
                    // device's default time zone.
                    values.put(key, AppUtils.formatMillis(timestamp, format, TimeZone.getDefault()));
                }

                // new objects get a generated key if none was given
                if (isNew && mo.getKeyField() != null
                        && (!values.containsKey(mo.getKeyField().name) || ((String) values.get(mo.getKeyField().name)).length() <= 0))
                {
                    // A random UUID string becomes the key of the new object. Updates (isNew
                    // false) never get a generated key.
                    values.put(mo.getKeyField().name, UUID.randomUUID().toString());
                }

                MetaObject2 sceneObject = new MetaObject2();
                sceneObject.metaObjectId = metaObjectId;
                sceneObject.dataFields = values;
                sceneObject.isNew = isNew;
                sceneObject.canModify = canEdit;
                sceneObject.canDelete = canDelete;

                // The object's primaryKey comes from the values, possibly just generated, while
                // the separate primaryKey argument is passed to SaveTask unchanged.
                if (values.containsKey(mo.getKeyField().name))
                    sceneObject.primaryKey = (String) values.get(mo.getKeyField().name);

                SaveTask saveTask = new SaveTask((RootViewActivity) DashfaceApplication.instance.currentActivity, mo, sceneObject, primaryKey, true);
                saveTask.completeListener = result -> {
                    boolean success = result.succeeded;
                    String message = result.message;
                    // JSONObject.quote turns the message into one escaped, double-quoted literal,
                    // so quotes or line breaks in the message cannot split the call. %b renders
                    // the flag as true or false.
                    String funcStr = String.format("onScriptSaveCompleted(\"%s\", %b, %s)", callbackId, Boolean.valueOf(success), JSONObject.quote(message));
                    jsEvaluator.report(funcStr);
                };
                saveTask.start();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                String funcStr = String.format("onScriptSaveCompleted(\"%s\", %b, %s)", callbackId, Boolean.FALSE, JSONObject.quote(ex.getMessage()));
                jsEvaluator.report(funcStr);
            }
        });
    }

    /**
     * val indexes CloseAction.values(). A value out of range throws on the bridge thread before
     * anything is posted. The listener is cleared after it fires, so later calls do nothing until
     * a new one is set.
     */
    @JavascriptInterface
    public void onCloseRequestCompleted(int val)
    {
        final CloseAction caVal = CloseAction.values()[val];

        if(closeListener != null) {
            ((RootViewActivity) DashfaceApplication.instance.currentActivity).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The check is repeated on the UI thread because an earlier posted call may
                    // already have consumed and cleared the listener.
                    if (closeListener != null) {
                        closeListener.onResult(caVal);
                    }
                    closeListener = null;
                }
            });
        }
    }

    /**
     * Passes the script's verdict on saving to the page view, which must be attached.
     */
    @JavascriptInterface
    public void onSaveScriptCompleted(boolean succeeded)
    {
        final boolean val = succeeded;
        ((RootViewActivity) DashfaceApplication.instance.currentActivity).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pageView.onSaveAllowed(val);
            }
        });
    }

    /**
     * Passes the script's verdict on deleting to the page view, which must be attached.
     */
    @JavascriptInterface
    public void onDeleteScriptCompleted(boolean succeeded)
    {
        final boolean val = succeeded;
        ((RootViewActivity) DashfaceApplication.instance.currentActivity).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pageView.onDeleteAllowed(val);
            }
        });
    }

    /**
     * Only a null location counts as failure; the success flag is not consulted. The arguments are
     * passed as longitude and then latitude, and a failure reports (false, 0, 0).
     */
    @JavascriptInterface
    public void requestCurrentLocation()
    {
        LocationProvider locationProvider = new LocationProvider();
        locationProvider.requestLocation((success, location) -> {

            if (location == null)
            {
                scriptCallbacks.notifyLocationRequestFinished(false, 0, 0);
            }
            else
            {
                double latitude = location.getLatitude();
                double longitude = location.getLongitude();

                scriptCallbacks.notifyLocationRequestFinished(true, longitude, latitude);
            }
        });
    }

    /**
     * Starts a DataLoadTask for the url; its result reaches the script later through
     * scriptCallbacks under callbackId.
     */
    @JavascriptInterface
    public void loadDataFromUri(String url, final String callbackId)
    {
        DataLoadTask task = new DataLoadTask(url, callbackId);

        task.execute();
    }

    /**
     * Always stores the value in the in-memory global map. When persist is a case-insensitive
     * "true", it also writes the value to the globalvalue table, opening or migrating the sync
     * database first if needed.
     */
    @JavascriptInterface
    public void setGlobalValue(String key, String value, String persist)

    {
        DashfaceApplication.instance.getDataStore().getGlobalValues().put(key, value);

        Boolean persistVal = Boolean.valueOf(persist);

        if(persistVal)
        {
            if(OfflineSyncManager.database == null || !OfflineSyncManager.database.isOpen())
            {
                OfflineSyncManager.openOrMigrateDatabase();
            }

            String query = "SELECT globalvalue.key FROM globalvalue WHERE globalvalue.key = ?";
            // Looks up the key first so that an existing row is updated and a new key gets an
            // insert. Try-with-resources closes the cursor either way, and errors are only
            // printed.
            try (android.database.Cursor cursor = OfflineSyncManager.queryCursor(query, new String[] { key }))
            {
                if (cursor.moveToFirst())
                {
                    String update = "UPDATE globalvalue SET value = ? WHERE globalvalue.key = ?";
                    OfflineSyncManager.execSql(update, (Object[]) new String[] { value, key });
                }
                else
                {
                    String insert = "INSERT INTO globalvalue (key, value) VALUES (?, ?)";
                    OfflineSyncManager.execSql(insert, (Object[]) new String[] { key, value });
                }
            }
            catch (Exception ex){
                System.out.println(ex.getMessage());
            }
        }

    }

    /**
     * Runs on the Timer thread. It relies on closeWaitAlert posting to the main looper instead of
     * touching the dialog itself.
     */
    public class WaitAlertTimeoutTask extends TimerTask{

        @Override
        public void run() {
            closeWaitAlert();
        }
    }

    /**
     * The region is built only from regionGuid with an empty identifier list. After monitoring
     * stops, the manager is unbound from the service once no monitored regions remain.
     */
    @JavascriptInterface
    public void stopTrackBeaconRegion(String regionGuid)
    {
        BeaconService beaconScanner = this.beaconScanner;
        Region region = new Region(regionGuid, new ArrayList<>());

        BeaconManager beaconManager = beaconScanner.beaconManager;
        if(beaconManager != null) {
            try {
                beaconManager.stopMonitoringBeaconsInRegion(region);
            } catch (RemoteException ex) {
                ex.printStackTrace();
            }

            Collection<Region> regions = beaconScanner.beaconManager.getMonitoredRegions();

            if(regions.size() == 0 && beaconScanner.beaconManager != null)
            {
                beaconScanner.beaconManager.unbind(beaconScanner);
            }
        }
    }

    /**
     * The first call creates the beacon service and its one listener, and later calls reuse both.
     * Region enter and exit events are sent to the script as base64 region JSON, and ranged
     * beacons go through notifyBeaconRangeUpdate. Each call replaces the service's current region.
     */
    @JavascriptInterface
    public void trackBeaconRegion(String regionGuid, String beaconGuid, Integer major, Integer minor, boolean closeNear)
    {
        if (beaconScanner == null) {
            this.beaconScanner = new BeaconService((RootViewActivity) DashfaceApplication.instance.currentActivity);

            BeaconListener listener = new BeaconListener() {
                @Override
                public void didEnterRegion(Region region) {
                    String regionStr = OfflineSyncManager.regionToJson(region);

                    // Base64 keeps the JSON quotes from breaking the double-quoted string literal
                    // in the generated call.
                    scriptCallbacks.report(String.format("onEnterBeaconRegion(\"%s\")", Base64Codec.encode(regionStr.getBytes())));
                }

                @Override
                public void didExitRegion(Region region) {
                    String regionStr = OfflineSyncManager.regionToJson(region);

                    scriptCallbacks.report(String.format("onExitBeaconRegion(\"%s\")", Base64Codec.encode(regionStr.getBytes())));
                }

                @Override
                public void onBeaconRanged(Beacon beacon) {
                    String beaconStr = OfflineSyncManager.beaconToJson(beacon);

                     scriptCallbacks.notifyBeaconRangeUpdate(beaconStr);
                }
            };

            beaconScanner.listeners.add(listener);
        }

        Identifier uuid = null;
        Identifier majorId = null;
        Identifier minorId = null;

        // A null beaconGuid likewise leaves the UUID identifier null.
        if (beaconGuid != null)
            uuid = Identifier.parse(beaconGuid);

        // if the major id is not defined, use null to listen to all majors
        if (major != null)
        {
            majorId = Identifier.fromInt(major);
        }

        // if the minor id is not defined, use null to listen to all minors of the major region
        if (minor != null)
        {
            minorId = Identifier.fromInt(minor);
        }

        // The new region is stored on the service before binding, so binding can pick it up when
        // it completes.
        beaconScanner.region = new Region(regionGuid, uuid, majorId, minorId);

        BeaconManager beaconmanager = beaconScanner.beaconManager;

        if(beaconmanager != null) {
            try {
                // Bound already (the permission was granted before): binding again starts nothing.
                if (beaconmanager.isBound(beaconScanner)) beaconmanager.startMonitoringBeaconsInRegion(beaconScanner.region);
                else beaconmanager.bind(beaconScanner);
            } catch (Exception ex) {
                // Failures while binding or starting monitoring are written to the database log
                // and not reported to the script.
                DatabaseLogger.getInstance().writeLog(LogLevel.Exception, "Beacon", "BeaconService - startListening: bind fehlgeschlagen", ex);
            }
        }
    }

    /**
     * results must be a JSON array of strings. It is parsed on the bridge thread and shown by the
     * autocomplete view on the UI thread.
     */
    @JavascriptInterface
    public void showAutoComplete(String results)
    {
        try {
            List<String> obj = new ObjectMapper(null, null, null).readValue(results, new TypeReference<List<String>>() {
            });

            ((RootViewActivity) DashfaceApplication.instance.currentActivity).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(autocompleteView != null)
                        autocompleteView.onListNotice(obj);
                }
            });
        }  catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Creates a new serial session on the UI thread, replacing any previous one, and requests USB
     * permission. The mode flag and timeout are passed through unchanged.
     */
    @JavascriptInterface
    public void SI_init(boolean siemensMode, int timeout) {
        ((RootViewActivity) DashfaceApplication.instance.currentActivity).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                serialSession = new SerialListener(scriptCallbacks, siemensMode, timeout);
                serialSession.requestUsbPermission();
            }
        });
    }

    /**
     * The command is built on the bridge thread, then installed on the UI thread as the session's
     * current request. Its index is taken from sentCount before sentCount is incremented. Example:
     * the third command after init gets index 2, and in binary mode the log line shows 3 together
     * with the session timeout.
     */
    @JavascriptInterface
    public void SI_runCommand(int timeout, String cmdString, String terminal, String lineTerminator) {
        SerialCommand command = new SerialCommand(timeout, cmdString, terminal, lineTerminator);

        if (serialSession == null) {
            return;
        }

        ((RootViewActivity) DashfaceApplication.instance.currentActivity).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SerialListener session = serialSession;
                session.request = command;
                command.index = session.sentCount++;
                // Data received for the previous command is cleared before the new line is sent,
                // so replies are not mixed.
                session.receivedData = "";
                session.clearLog();
                if (session.binary) {
                    Context ctx = DashfaceApplication.instance;
                    session.appendLog(ctx.getString(R.string.rs232_sent_count, session.request.index + 1, session.timeout));
                }

                if (!session.request.message.equals("")) {
                    session.appendLog(session.request.message);
                }
                session.sendLine(command.command);
            }
        });
    }

    /**
     * Resets sentCount so that the next command gets index 0, marks the connection as connected,
     * closes its dialog and sends an empty line to end the running exchange.
     */
    @JavascriptInterface
    public void SI_cancel() {
        if (serialSession == null) {
            return;
        }

        ((RootViewActivity) DashfaceApplication.instance.currentActivity).runOnUiThread(() -> {
            // reset the connection state and abort the running exchange
            Rs232Connection connection = serialSession;
            connection.sentCount = 0;
            connection.connected = true;
            connection.dialog.dismiss();
            connection.sendLine("");
        });
    }

    /**
     * Closes the session's dialog and then the connection. serialSession is not cleared, so later
     * calls still find it.
     */
    @JavascriptInterface
    public void SI_close() {
        if (serialSession == null) {
            return;
        }

        ((RootViewActivity) DashfaceApplication.instance.currentActivity).runOnUiThread(() -> {
            Rs232Connection connection = serialSession;
            connection.dialog.dismiss();
            connection.close();
        });
    }

    /**
     * Shows a question dialog of the DialogType named by type, in any letter case. param is read
     * as a JSON array of labels or, failing that, as an object of key-to-label pairs. An unknown
     * or null type ends with a negative onArrayNotice. Example: {"a":"Apple","b":"Banana"} lists
     * Apple and Banana, and choosing Apple returns "a".
     */
    @JavascriptInterface
    public void askMessage(String header, String message, String type, final String callbackId, String param, String currentInputItem)
    {
        ContextThemeWrapper ctw = null;
        // The themed wrapper is used only by the date, date-time and time pickers.
        ctw = new ContextThemeWrapper((RootViewActivity) DashfaceApplication.instance.currentActivity, R.style.Theme_AppCompat_DayNight_DarkActionBar);

        // Fresh collections on every call: the OPTIONS click handler reads the fields, so a later
        // askMessage call replaces the lists an open dialog would use.
        optionKeys = new Hashtable<>();
        options = new ArrayList<>();

        DialogType dialogType = null;
        try {
            // This line runs before param is parsed, so a bad type exits through the generic catch
            // and the finally block even when param is valid.
            dialogType = DialogType.valueOf(type.toUpperCase());

            JSONArray array = new JSONArray(param);

            for (int i = 0; i < array.length(); i++)
            {
                options.add(array.getString(i));
            }

            keyedResults = false;
        }
        catch (JSONException jsexp)
        {
            // the parameter is not an array, so it is read as an object of key/label pairs
            try
            {
                // Key order follows the JSONObject's key iterator.
                JSONObject obj = new JSONObject(param);
                Iterator<String> keysIter = obj.keys();
                List<String> keys = new ArrayList<>();
                while (keysIter.hasNext())
                {
                    keys.add(keysIter.next());

                }

                for(String key : keys){

                    // A label that appears under several keys is listed once, and the first key
                    // that supplied it is the one returned.
                    if (!optionKeys.containsKey(obj.getString(key)))
                    {
                        optionKeys.put(obj.getString(key), key);
                    }
                    if (!options.contains(obj.getString(key)))
                    {
                        options.add(obj.getString(key));
                    }
                }

                keyedResults = true;

            }
            catch(Exception e)
            {
                // Only the options dialog depends on param. The other types continue with an empty
                // option list when param is not valid JSON.
                if (dialogType == DialogType.OPTIONS) {
                    autocompleteView.onArrayNotice(callbackId, false, null);
                    return;
                }
            }
        }
        catch (Exception ex)
        {
            autocompleteView.onArrayNotice(callbackId, false, null);
            return;
        }
        finally
        {
            // Runs on every exit from the parsing block and stops the method whenever no dialog
            // type was resolved.
            if (dialogType == null)
            {
                autocompleteView.onArrayNotice(callbackId, false, null);
                return;
            }
        }

        AlertDialog.Builder alterDiaglog = new AlertDialog.Builder((RootViewActivity) DashfaceApplication.instance.currentActivity);
        alterDiaglog.setTitle(header);

        alterDiaglog.setIcon(android.R.drawable.ic_menu_help);
        alterDiaglog.setMessage(message);
        alterDiaglog.setInverseBackgroundForced(true);

        // Shared by the confirm buttons: it sends true, with no values, to each attached receiver.
        // The negative listener below sends false in the same way.
        final DialogInterface.OnClickListener jsDialogInterface = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            if(pageView != null){
                pageView.onArrayValue(callbackId, true, null);
                }
            if(autocompleteView != null){
                    autocompleteView.onArrayNotice(callbackId, true, null);
                }
                if (callbackSink != null)
                {
                    callbackSink.onValueChanged(callbackId, true, null);
                }
            }
        };

        final DialogInterface.OnClickListener jsDialogNegInterface = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if(pageView != null){
                    pageView.onArrayValue(callbackId, false, null);
                }
                if(autocompleteView != null){
                    autocompleteView.onArrayNotice(callbackId, false, null);
                }
                if (callbackSink != null)
                {
                    callbackSink.onValueChanged(callbackId, false, null);
                }
            }
        };

        // YESNO, OKCANCEL and OK add buttons, TEXT adds an input field and OPTIONS adds a
        // single-choice list, all on the AlertDialog built above. DATE, DATETIME and TIME show
        // their own pickers and return before that AlertDialog is created.
        switch(dialogType){

            case YESNO:
                // set the OK button
                alterDiaglog.setPositiveButton(R.string.yes, jsDialogInterface);

                // set the Cancel button
                alterDiaglog.setNegativeButton(R.string.no, jsDialogNegInterface);
                break;
            case OKCANCEL:

                // set the OK button
                alterDiaglog.setPositiveButton(android.R.string.ok, jsDialogInterface);

                // set the Cancel button
                alterDiaglog.setNegativeButton(android.R.string.cancel, jsDialogNegInterface);
                break;
            case TEXT:

                alterDiaglog.setIcon(android.R.drawable.ic_menu_edit);

                // set a EditText
                LayoutInflater layoutInflater = LayoutInflater.from((RootViewActivity) DashfaceApplication.instance.currentActivity);
                // The edit_text_dialog layout supplies the input field with id edit1, which the
                // lookup below requires.
                View promptView = layoutInflater.inflate(R.layout.edit_text_dialog, null);
                alterDiaglog.setView(promptView);
                final EditText editView = (EditText) promptView.findViewById(R.id.edit1);

                if (currentInputItem != null)
                {
                    editView.setText(currentInputItem);
                    editView.setSelection(currentInputItem.length());
                }

                // set the OK button
                alterDiaglog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The answer is sent with a null flag and a one-element array that holds
                        // the edited text.
                        JSONArray promptReturnArray = new JSONArray();
                        promptReturnArray.put(editView.getText());

                        if(pageView != null){
                            pageView.onArrayValue(callbackId, null, promptReturnArray);
                        }
                        if(autocompleteView != null){
                            autocompleteView.onArrayNotice(callbackId, null, promptReturnArray);
                        }
                        if (callbackSink != null)
                        {
                            callbackSink.onValueChanged(callbackId, null, promptReturnArray);
                        }
                    }
                });

                // set the Cancel button
                alterDiaglog.setNegativeButton(android.R.string.cancel, null);
                break;
            case OPTIONS:

                // A message set on an AlertDialog takes the content area in place of the item
                // list, so it is cleared for the options dialog.
                alterDiaglog.setMessage(null);

                final DialogInterface.OnClickListener jsDialogSelectInt = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        JSONArray selectedItemArray = new JSONArray();

                        // which is the clicked position in options. Example: in keyed mode, a
                        // click on "Apple" returns optionKeys' "a" instead of the label.
                        String selectedOption = keyedResults ? optionKeys.get(options.get(which)) : options.get(which);

                        selectedItemArray.put(selectedOption);

                        if(pageView != null){
                            pageView.onArrayValue(callbackId, null, selectedItemArray);
                        }
                        if(autocompleteView != null){
                            autocompleteView.onArrayNotice(callbackId, null, selectedItemArray);
                        }
                        if (callbackSink != null)
                        {
                            callbackSink.onValueChanged(callbackId, null, selectedItemArray);
                        }

                        dialog.dismiss();
                    }
                };

                // -1 means no item starts selected, and the click handler dismisses the dialog
                // once a choice is made.
                alterDiaglog.setSingleChoiceItems(options.toArray(new String[options.size()]), -1, jsDialogSelectInt);
                break;

            case OK:

                // set the OK button
                alterDiaglog.setPositiveButton(android.R.string.ok, jsDialogInterface);
                break;

            case DATE :
                final Calendar c = Calendar.getInstance();
                final DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        Calendar selectedDate = Calendar.getInstance();
                        // The chosen day is set at midnight with milliseconds zeroed, in the
                        // default time zone, before it is sent to the script.
                        selectedDate.set(year,monthOfYear,dayOfMonth,0, 0 ,0);
                        selectedDate.set(Calendar.MILLISECOND,0);
                        scriptCallbacks.notifyMessageAnswered(callbackId, selectedDate);

                    }
                };

                DatePickerDialog datePickerDialog = new DatePickerDialog(ctw, dateSetListener, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));

                datePickerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the date picker answers with false, so the script can tell a
                        // cancel from a chosen date.
                        scriptCallbacks.notifyMessageAnswered(callbackId, false);
                    }
                });
                datePickerDialog.setTitle(header);
                datePickerDialog.setMessage(message);
                datePickerDialog.show();

                return;
            case DATETIME :
                Calendar.getInstance();

                // The picker's chosen value is passed straight to notifyMessageAnswered, and a
                // cancel answers with false as in the date case.
                DateTimePickerDialog dateTimePicker = new DateTimePickerDialog(ctw, selDateTime -> scriptCallbacks.notifyMessageAnswered(callbackId, selDateTime));
                dateTimePicker.use24HourView();
                dateTimePicker.setOnCancelListener(dialog -> scriptCallbacks.notifyMessageAnswered(callbackId, false));
                dateTimePicker.setTitle(header);
                dateTimePicker.setMessage(message);
                dateTimePicker.show();

                return;

            case TIME :
                final Calendar tc = Calendar.getInstance();
                final TimePickerDialog.OnTimeSetListener timeSetListender = new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // Starts from the current date and time, so the answer keeps today's date
                        // with the chosen hour and minute and seconds set to 0. Milliseconds keep
                        // their current value.
                        Calendar tz = Calendar.getInstance();
                        tz.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        tz.set(Calendar.MINUTE, minute);
                        tz.set(Calendar.SECOND, 0);
                        scriptCallbacks.notifyMessageAnswered(callbackId, tz);
                    }
                };

                TimePickerDialog pickTTimeDialog = new TimePickerDialog(ctw, timeSetListender, tc.get(Calendar.HOUR_OF_DAY), tc.get(Calendar.MINUTE), true);

                pickTTimeDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    scriptCallbacks.notifyMessageAnswered(callbackId, false);
                    }
                });
                pickTTimeDialog.setTitle(header);
                pickTTimeDialog.setMessage(message);
                pickTTimeDialog.show();

                return;
        }

        // create and show the alert dialog
        AlertDialog dialog = alterDiaglog.create();
        dialog.show();
    }

    /**
     * Fetches url with a GET in the background and reports the body to the script as base64 under
     * callbackId. An exception, or a null body, is reported as ("", false).
     */
    public class DataLoadTask extends AsyncTask<Void, Integer, byte[]>
    {
        public final String url;

        public final String callbackId;

        @Override
        protected byte[] doInBackground(Void[] params)
        {
            NetworkRequest2 request = new NetworkRequest2(NetworkRequest2.HttpMethod.GET, url);
            try
            {
                // Any exception from the request ends the load as a failure; the exception itself
                // is not passed on.
                request.executeWithRetry(null, 0);
            }
            catch (Exception ex)
            {
                return null;
            }
            return request.body;
        }

        @Override
        protected void onPostExecute(byte[] result)
        {
            // onPostExecute runs on the UI thread, so scriptCallbacks is notified there.
            if (result != null)
            {
                scriptCallbacks.notifyLoadedDataFromUri(callbackId, Base64Codec.encode(result), true);
            }
            else
                scriptCallbacks.notifyLoadedDataFromUri(callbackId, "", false);
        }

        public DataLoadTask(String url, String callbackId)
        {
            this.url = url;
            this.callbackId = callbackId;
        }
    }
}
