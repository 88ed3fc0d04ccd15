/*
 * Hosts an off-screen WebView that runs a view's HTML scripting template and passes native events
 * into it as JavaScript calls. Each constructor attaches a bridge. attachBridge posts creation of
 * the WebView to a Handler and registers the sync-progress receiver. loadTemplate then fills a
 * cached or newly built template with runtime values and loads it. report() is the one path by
 * which scripts reach the page: until onPageFinished sets pageLoaded, scripts wait in
 * pendingScripts and are then flushed in order. destroy() tears down the bridge, the receivers and
 * the WebView once.
 */
package app.scripting;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.webkit.WebViewClientCompat;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.RootViewActivity;

import app.beacon.BeaconService;
import app.logging.DatabaseLogger;
import app.logging.LogLevel;
import app.offline.files.FileLinkResolver;
import app.util.AppUtils;
import app.util.Base64Codec;
import app.model.DataRepository;
import app.model.MetaField;
import app.model.MetaObject;
import app.model.MetaObject2;
import app.model.ViewDefinition;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;

import org.altbeacon.beacon.BeaconManager;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The lint suppression covers setJavaScriptEnabled(true) in attachBridge. ErrorReporter is
 * satisfied by report(), which the bridges can call back through.
 */
@SuppressLint("SetJavaScriptEnabled")
public class WebScriptingController implements ErrorReporter
{
	/**
	 * Exposed to page scripts as the "Android" interface; destroy() marks it finished through
	 * stateFlag and clears its pageView.
	 */
	public ScriptBridge bridge;
	/** Set once the page has been told onCreateView(), so a rebuilt view does not tell it again. */
	public boolean viewCreatedReported;
	/**
	 * Stays null until the runnable posted in attachBridge has run, which is why report() and
	 * destroy() check it.
	 */
	public WebView webView = null;
	/**
	 * Set only by onPageFinished and never reset, so once true every later report() evaluates at
	 * once.
	 */
	public boolean pageLoaded = false;
	/**
	 * session, metaObject and metaView are assigned by loadTemplate; report()'s test-mode logging
	 * and refreshGlobal read them.
	 */
	public DataRepository session = null;
	public MetaObject2 metaObject = null;
	public ViewDefinition metaView = null;
	/**
	 * Scripts reported before the page finished loading, kept in call order and flushed by
	 * onPageFinished.
	 */
	public final List<String> pendingScripts = new LinkedList<>();
	/**
	 * Guards destroy() so that a second call does nothing.
	 */
	public boolean destroyed = false;

	/**
	 * Set after the sync receiver is registered; destroy() checks it and clears it when it
	 * unregisters primaryKeyChangeReceiver.
	 */
	public boolean syncReceiverRegistered = false;
	/**
	 * Listens for "SYNC_PROGRESS_CHANGED" local broadcasts and forwards the matching ones to the
	 * page's onSynchronisationCompleted handler.
	 */
	public final BroadcastReceiver syncProgressReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int type = intent.getExtras().getInt("type");
			String metaObjectId = intent.getExtras().getString("metaObjectId");

			// Only type 3 is forwarded, and only once the page has loaded; events that arrive
			// earlier are dropped rather than queued.
			if (pageLoaded && type == 3) {
				// Skips the call when the view defines no onSynchronisationCompleted script, so
				// the page is never asked to run a missing handler.
				if (metaView != null && metaView.hasScript("onSynchronisationCompleted")) {
					// jsString wraps the id as a quoted JSON string; a null id arrives as the
					// string "null".
					report(String.format("onSynchronisationCompleted(%s)", jsString(metaObjectId)));
				}
			}
		}
	};

	/**
	 * Tears down in a fixed order: bridge state first, then the broadcast receivers, then the
	 * WebView.
	 */
	public void destroy() {
		if (!destroyed) {
			ScriptBridge bridge = this.bridge;
			// stateFlag set on the bridge means it was already torn down, so its alert and beacon
			// scanner are not touched twice.
			if (bridge != null && !bridge.stateFlag) {
				bridge.closeWaitAlert();
				BeaconService beaconService = bridge.beaconScanner;
				if (beaconService != null) {
					BeaconManager beaconManager = beaconService.beaconManager;
					if (beaconManager != null) {
						// Unbinds the beacon scanner from its manager so that ranging callbacks
						// stop reaching this bridge.
						beaconManager.unbind(beaconService);
					}
				}
				// Drops the bridge's pageView reference and marks the bridge finished.
				bridge.pageView = null;
				bridge.stateFlag = true;
			}

			// The sync receiver is unregistered whether or not an activity is current.
			LocalBroadcastManager.getInstance(DashfaceApplication.instance).unregisterReceiver(syncProgressReceiver);
			// primaryKeyChangeReceiver is unregistered only while an activity is current and the
			// registration flag is set.
			if ((RootViewActivity) DashfaceApplication.instance.currentActivity != null && syncReceiverRegistered) {
				LocalBroadcastManager.getInstance(DashfaceApplication.instance).unregisterReceiver(primaryKeyChangeReceiver);
				syncReceiverRegistered = false;
			}

			if (webView != null) {
				// webView can still be null here if destroy() runs before the posted creation
				// runnable.
				webView.destroy();
			}
			destroyed = true;
		}
	}

	/**
	 * Tells the page when a meta object's primary key is replaced, passing the meta object id, the
	 * old key, the new key and the key field name as quoted strings.
	 */
	public final BroadcastReceiver primaryKeyChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String metaObjectId = intent.getExtras().getString("metaObjectId");
			final String oldPrimaryKey = intent.getExtras().getString("oldPrimaryKey");
			final String newPrimaryKey = intent.getExtras().getString("newPrimaryKey");
			final String keyFieldName = intent.getExtras().getString("keyFieldName");

			// Reports when there was no old key, or when the key changed; for example old "A" and
			// new "B" is reported, while old "A" and new "A" is not.
			if (oldPrimaryKey == null || !oldPrimaryKey.equals(newPrimaryKey)) {
				report(String.format("changeMetaObjectPrimaryKey(%s, %s, %s, %s)", jsString(metaObjectId), jsString(oldPrimaryKey), jsString(newPrimaryKey), jsString(keyFieldName)));
			}
		}
	};

	/**
	 * Sends the session's global values as JSON, Base64-encoded so that quotes in the values
	 * cannot break the string literal. It needs a session, so loadTemplate must have run first.
	 */
	public void refreshGlobal() {
		JSONObject globalValues = new JSONObject(session.getGlobalValues());
		report(String.format("dashface_refreshGlobal(\"%s\")", app.util.Base64Codec.encode(globalValues.toString().getBytes())));
	}

	/**
	 * There are three constructors, and each wraps its listener in a different bridge type before
	 * handing it to attachBridge.
	 */
	public WebScriptingController(RowSelectListener rowSelectListener) {
		super();
		attachBridge(new WebBridge(DashfaceApplication.instance, rowSelectListener, this));
	}

	public WebScriptingController(BridgeNotifier bridgeNotifier) {
		attachBridge(new GridWebBridge(DashfaceApplication.instance, bridgeNotifier, this));
	}

	public WebScriptingController(BridgeCallback bridgeCallback) {
		super();
		attachBridge(new SearchBridge(DashfaceApplication.instance, bridgeCallback, this));
	}

	/**
	 * Records the bridge and defers building the WebView by posting to a Handler on the calling
	 * thread's looper. Receiver registration happens at once.
	 */
	public final void attachBridge(ScriptBridge bridge) {
		this.bridge = bridge;
		final ScriptBridge bridgeInAction = bridge;

		// new Handler() binds to the calling thread's looper, so that thread needs one; the
		// WebView is built when this runnable runs.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				// Built on the application context, so it is not tied to any one activity.
				webView = new WebView(DashfaceApplication.instance);

				webView.setWebChromeClient(new WebChromeClient() {
					@Override
					public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
						// Page console output is passed to the bridge before the default handling.
						bridgeInAction.appendConsoleMessage(consoleMessage.message());

						return super.onConsoleMessage(consoleMessage);
					}
				});
				WebSettings webSettings = webView.getSettings();
				webSettings.setJavaScriptEnabled(true);
				webView.setWebViewClient(new WebViewClientCompat() {
					@Override
					public void onPageFinished(WebView view, String url) {
						Log.d("dashface", "Page finished: " + url);

						// remember that the page is ready to accept scripts
						if (!url.contains("javascript")) {
							// URLs containing "javascript" are not treated as the page load, so
							// they never release the queue.
							pageLoaded = true;

							// clear scripts from input queue
							for (String script : pendingScripts) {
								// pageLoaded is already true, so each queued script goes straight
								// to evaluation instead of back into pendingScripts; the list is
								// not changed while it is iterated.
								report(script);
							}
							// Cleared after the loop so that no script is flushed twice.
							pendingScripts.clear();
						}
					}
				});

				// Page scripts reach the bridge's annotated methods through the global name
				// "Android".
				webView.addJavascriptInterface(bridgeInAction, "Android");
			}
		});

		// Registered immediately, before the WebView exists; the receiver itself waits for
		// pageLoaded.
		LocalBroadcastManager.getInstance(DashfaceApplication.instance).registerReceiver(syncProgressReceiver, new IntentFilter("SYNC_PROGRESS_CHANGED"));
		syncReceiverRegistered = true;
	}

	/**
	 * Resolves the template in three steps: the in-memory metaView.buffer, then the prepared file
	 * in app storage, then buildHtml. It then fills in per-load placeholders and loads the result.
	 */
	public final void loadTemplate(DataRepository session, MetaObject2 metaObject, ViewDefinition metaView) {
		final String html;

		// A null buffer means no load has been tried yet for this view; once set, even to an empty
		// builder, storage is not read again.
		if (metaView.buffer == null) {
			String viewId = metaView.id;
			String metaObjectId = metaView.getMetaObjectId();

			StringBuilder built = new StringBuilder();
			try {
				// File names combine view and meta object ids, for example view "v1" and object
				// "o2" give "PreparedScripting_v1_o2.template", the same name buildHtml writes.
				FileInputStream input = DashfaceApplication.instance.openFileInput(String.format("PreparedScripting_%s_%s.template", viewId, metaObjectId));

				// read template from storage
				BufferedReader reader = new BufferedReader(new InputStreamReader(input));
				String line;

				while ((line = reader.readLine()) != null) {
					// readLine strips line terminators, so a "\n" is added back after every line,
					// including the last.
					built.append(line).append("\n");
				}

				input.close();
			} catch (Exception e) {
				// A missing file, as on first use, ends up here and leaves the builder empty,
				// which triggers the rebuild below.
				e.printStackTrace();
			}

			// cache prepared template for later use
			metaView.buffer = built;
		}

		// if no template could be loaded from storage, build new.
		if (metaView.buffer.length() == 0) {
			// If buildHtml throws, the buffer stays empty and the next loadTemplate call tries the
			// build again.
			try {
				metaView.buffer = buildHtml(metaView, session);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// use buffered template.
		StringBuilder result = new StringBuilder(metaView.buffer);
		// Fields are assigned before substitution because the placeholders below read this.session
		// and this.metaObject.
		this.metaObject = metaObject;
		this.metaView = metaView;
		this.session = session;

		// result is a copy of the cached buffer, so the replacements below leave the cached
		// template's [[...]] markers in place for the next load; an empty template loads as a
		// blank page.
		if (result.toString().equals("")) {
			html = "";
		} else {
			// insert current values into predefined placeholders in the content.
			AppUtils.replaceAllInBuilder(result, "[[languageKey]]", Locale.getDefault().getLanguage());
			AppUtils.replaceAllInBuilder(result, "[[countryKey]]", AppUtils.getCountryCode());
			// Without a session the online, logging and version placeholders fall back to "false"
			// or "".
			AppUtils.replaceAllInBuilder(result, "[[isOnline]]", this.session == null ? "false" : String.valueOf(this.session.shouldFetchOnline()));
			// Inlines the global values as a JavaScript assignment statement.
			AppUtils.replaceAllInBuilder(result, "[[globalValueArray]]", this.session == null ? "" : "$.global = " + new JSONObject(this.session.getGlobalValues()).toString() + ";");

			if (this.metaObject != null) {
				// With no meta object the marker is removed rather than left in the page.
				AppUtils.replaceAllInBuilder(result, "[[metaObject]]", metaObject.toScript());
			} else {
				AppUtils.replaceAllInBuilder(result, "[[metaObject]]", "");
			}
			AppUtils.replaceAllInBuilder(result, "[[isLogging]]", this.session == null ? "false" : String.valueOf(this.session.isTestMode()));

			try {
				// If the package lookup throws, the exception is caught before replacement and
				// [[AppVersion]] stays in the page as is.
				AppUtils.replaceAllInBuilder(result, "[[AppVersion]]", this.session == null ? "" : this.session.context.getPackageManager().getPackageInfo(this.session.context.getPackageName(), 0).versionName);
			} catch (Exception e) {
				e.printStackTrace();
			}

			AppUtils.replaceAllInBuilder(result, "[[ConfigVersion]]", this.session == null ? "" : this.session.config.configVersion);
			AppUtils.replaceAllInBuilder(result, "[[ServiceVersion]]", this.session == null ? "" : this.session.config.serviceVersion);
			// The close action is passed as its enum ordinal, not its name.
			AppUtils.replaceAllInBuilder(result, "[[CloseRequestDefault]]", this.session == null ? "" : String.valueOf(this.session.config.closeViewAction.ordinal()));
			AppUtils.replaceAllInBuilder(result, "[[SystemVersion]]", Build.VERSION.RELEASE);

			html = result.toString();
		}

		// When called on the thread that ran the constructor, this runnable is queued behind
		// attachBridge's runnable, so webView already exists when it runs.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				ScriptLogBridge scriptLogBridge = new ScriptLogBridge(WebScriptingController.this.metaView, WebScriptingController.this.metaObject);
				// A second interface, created from the current view and object, is added before
				// loading, because WebView interfaces added later only show up after the next page
				// load.
				webView.addJavascriptInterface(scriptLogBridge, "dashfaceNativeLog");
				// The asset base URL lets relative references in the template resolve to bundled
				// assets, and "about:blank" is what history records.
				webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", "about:blank");
			}
		});
	}

	/**
	 * A HTML code generator.
	 * @param view the View definition to parse
	 * @param session the Session to parse view for
	 * @return HTML code.
	 */
	public static StringBuilder buildHtml(ViewDefinition view, DataRepository session) throws IOException {
		// load the html template matching the view type
		StringBuilder builder = new StringBuilder();
		AssetManager assets;
		InputStream input;
		// Picks the base asset by view type: detail types use detailView, list, search and select
		// types use searchView, and the calendar types use calendarView.
		if (view.viewType == ViewDefinition.ViewType.DETAIL || view.viewType == ViewDefinition.ViewType.DETAIL_WITH_LIST) {
			assets = DashfaceApplication.instance.getAssets();
			input = assets.open("ScriptingEngine/detailView.html");
		} else if (view.viewType == ViewDefinition.ViewType.LIST
				|| view.viewType == ViewDefinition.ViewType.LISTSEARCH
				|| view.viewType == ViewDefinition.ViewType.LISTSEARCHEXT
				|| view.viewType == ViewDefinition.ViewType.METASEARCH
				|| view.viewType == ViewDefinition.ViewType.EXTSEARCHSELECT
				|| view.viewType == ViewDefinition.ViewType.EXTSEARCHSELECTMULTI
				|| view.viewType == ViewDefinition.ViewType.SEARCHSELECT
				|| view.viewType == ViewDefinition.ViewType.SEARCHSELECTMULTI
				|| view.viewType == ViewDefinition.ViewType.SELECTLIST
				|| view.viewType == ViewDefinition.ViewType.SELECTLISTMULTI) {
			assets = DashfaceApplication.instance.getAssets();
			input = assets.open("ScriptingEngine/searchView.html");
		} else if(view.viewType == ViewDefinition.ViewType.CALENDAR
				|| view.viewType == ViewDefinition.ViewType.METASEARCHCALENDAR) {
			assets = DashfaceApplication.instance.getAssets();
			input = assets.open("ScriptingEngine/calendarView.html");
		} else {
			// Any other view type gets an empty builder; nothing is written to storage, and
			// loadTemplate then loads an empty page.
			return builder;
		}
		// The whole asset is read into a buffer sized by available() with a single read; new
		// String decodes it with the platform default charset.
		byte[] buffer = new byte[input.available()];
		input.read(buffer);
		input.close();

		builder.append(new String(buffer));

		// insert the view's event scripts
		AppUtils.replaceAllInBuilder(builder, "[[onCreateView]]", view.scripts.containsKey("onCreateView") ? view.scripts.get("onCreateView") : "");
		// Each event marker gets the view's script of the same name, or an empty string when the
		// view has none, so none of these markers survive into the page.
		AppUtils.replaceAllInBuilder(builder, "[[onViewIsShown]]", view.scripts.containsKey("onViewIsShown") ? view.scripts.get("onViewIsShown") : "");
		AppUtils.replaceAllInBuilder(builder, "[[onFieldChanged]]", view.scripts.containsKey("onFieldChanged") ? view.scripts.get("onFieldChanged") : "");
		AppUtils.replaceAllInBuilder(builder, "[[onLoadedDataFromUri]]", view.scripts.containsKey("onLoadedDataFromUri") ? view.scripts.get("onLoadedDataFromUri") : "");
		AppUtils.replaceAllInBuilder(builder, "[[onNetworkStateChanged]]", view.scripts.containsKey("onNetworkStateChanged") ? view.scripts.get("onNetworkStateChanged") : "");
		AppUtils.replaceAllInBuilder(builder, "[[onStartEditing]]", view.scripts.containsKey("onStartEditing") ? view.scripts.get("onStartEditing") : "");
		AppUtils.replaceAllInBuilder(builder, "[[onSave]]", view.scripts.containsKey("onSave") ? view.scripts.get("onSave") : "");
		AppUtils.replaceAllInBuilder(builder, "[[onSaveFinished]]", view.scripts.containsKey("onSaveFinished") ? view.scripts.get("onSaveFinished") : "");
		AppUtils.replaceAllInBuilder(builder, "[[onDelete]]", view.scripts.containsKey("onDelete") ? view.scripts.get("onDelete") : "");
		AppUtils.replaceAllInBuilder(builder, "[[onMessageAnswered]]", view.scripts.containsKey("onMessageAnswered") ? view.scripts.get("onMessageAnswered") : "");

		AppUtils.replaceAllInBuilder(builder, "[[onKeyDown]]", view.scripts.containsKey("onKeyDown") ? view.scripts.get("onKeyDown") : "");
		AppUtils.replaceAllInBuilder(builder, "[[onSublistKeyDown]]", view.scripts.containsKey("onSublistKeyDown") ? view.scripts.get("onSublistKeyDown") : "");

		AppUtils.replaceAllInBuilder(builder, "[[onSearch]]", view.scripts.containsKey("onSearch") ? view.scripts.get("onSearch") : "");
		AppUtils.replaceAllInBuilder(builder, "[[onSearchCompleted]]", view.scripts.containsKey("onSearchCompleted") ? view.scripts.get("onSearchCompleted") : "");
		AppUtils.replaceAllInBuilder(builder, "[[onLocationRequestFinished]]", view.scripts.containsKey("onLocationRequestFinished") ? view.scripts.get("onLocationRequestFinished") : "");
		AppUtils.replaceAllInBuilder(builder, "[[onScriptSearchCompleted]]", view.scripts.containsKey("onScriptSearchCompleted") ? view.scripts.get("onScriptSearchCompleted") : "");
		AppUtils.replaceAllInBuilder(builder, "[[onSublistLoadCompleted]]", view.scripts.containsKey("onSublistLoadCompleted") ? view.scripts.get("onSublistLoadCompleted") : "");
		AppUtils.replaceAllInBuilder(builder, "[[onSublistItemDeleted]]", view.scripts.containsKey("onSublistItemDeleted") ? view.scripts.get("onSublistItemDeleted") : "");
		AppUtils.replaceAllInBuilder(builder, "[[onScriptSaveCompleted]]", view.scripts.containsKey("onScriptSaveCompleted") ? view.scripts.get("onScriptSaveCompleted") : "");
		AppUtils.replaceAllInBuilder(builder, "[[onActionIconClicked]]", view.scripts.containsKey("onActionIconClicked") ? view.scripts.get("onActionIconClicked") : "");

		AppUtils.replaceAllInBuilder(builder, "[[onSerialInterfaceInitialized]]", view.scripts.containsKey("onSerialInterfaceInitialized") ? view.scripts.get("onSerialInterfaceInitialized") : "");
		AppUtils.replaceAllInBuilder(builder, "[[onSerialInterfaceAnswerReceived]]", view.scripts.containsKey("onSerialInterfaceAnswerReceived") ? view.scripts.get("onSerialInterfaceAnswerReceived") : "");
		AppUtils.replaceAllInBuilder(builder, "[[onSerialInterfaceCancelled]]", view.scripts.containsKey("onSerialInterfaceCancelled") ? view.scripts.get("onSerialInterfaceCancelled") : "");
		AppUtils.replaceAllInBuilder(builder, "[[onSerialInterfaceUserCancelled]]", view.scripts.containsKey("onSerialInterfaceUserCancelled") ? view.scripts.get("onSerialInterfaceUserCancelled") : "");
		AppUtils.replaceAllInBuilder(builder, "[[onRFIDChipScanned]]", view.scripts.containsKey("onRFIDChipScanned") ? view.scripts.get("onRFIDChipScanned") : "");

		AppUtils.replaceAllInBuilder(builder, "[[onDateChanged]]", view.scripts.containsKey("onDateChanged") ? view.scripts.get("onDateChanged") : "");
		AppUtils.replaceAllInBuilder(builder, "[[onSynchronisationCompleted]]", view.scripts.containsKey("onSynchronisationCompleted") ? view.scripts.get("onSynchronisationCompleted") : "");
		AppUtils.replaceAllInBuilder(builder, "[[onSublistFieldChanged]]", view.scripts.containsKey("onSublistFieldChanged") ? view.scripts.get("onSublistFieldChanged") : "");
		AppUtils.replaceAllInBuilder(builder, "[[onPrintRequested]]", view.scripts.containsKey("onPrintRequested") ? view.scripts.get("onPrintRequested") : "");
		AppUtils.replaceAllInBuilder(builder, "[[onCloseRequested]]", view.scripts.containsKey("onCloseRequested") ? view.scripts.get("onCloseRequested") : "");
		AppUtils.replaceAllInBuilder(builder, "[[onBeaconRangeUpdate]]", view.scripts.containsKey("onBeaconRangeUpdate") ? view.scripts.get("onBeaconRangeUpdate") : "");
		AppUtils.replaceAllInBuilder(builder, "[[onEnterBeaconRegion]]", view.scripts.containsKey("onEnterBeaconRegion") ? view.scripts.get("onEnterBeaconRegion") : "");
		AppUtils.replaceAllInBuilder(builder, "[[onExitBeaconRegion]]", view.scripts.containsKey("onExitBeaconRegion") ? view.scripts.get("onExitBeaconRegion") : "");


		// Inserts the session configuration script, or an empty string without a session.
		AppUtils.replaceAllInBuilder(builder, "[[userPlaceholder]]", session == null ? "" : session.config.toScriptConfig());

		String viewIconUrl = view.iconUrl;
		// File tags in the icon URL are replaced by the Base64 content of the named file under
		// "offlineFiles"; a file that cannot be read becomes an empty string.
		if (FileLinkResolver.containsFileTag(view.iconUrl)) {
			StringBuilder inline = new StringBuilder(view.iconUrl);
			Matcher matcher = FileLinkResolver.filePattern.matcher(inline);
			StringBuffer sb = new StringBuffer();

			while (matcher.find()) {
				String refdFile = matcher.group(1);
				// The match is replaced with "" and the content is appended directly, which keeps
				// it out of appendReplacement's handling of $ and backslashes.
				matcher.appendReplacement(sb, "");

				String fileContent = "";
				try {
					fileContent = Base64Codec.encodeFile(DashfaceApplication.instance.getFilesDir() + File.separator + "offlineFiles" + File.separator + refdFile);
				} catch (IOException e) {
					e.printStackTrace();
				}
				sb.append(fileContent);
			}
			matcher.appendTail(sb);

			viewIconUrl = sb.toString();
		}

		// The ids and the icon URL go inside quotes unescaped, while the description, name and
		// subname pass through jsString; the view type is its enum ordinal.
		AppUtils.replaceAllInBuilder(builder, "[[metaViewModel]]",
				String.format("$.metaView ={" +
						"   metaViewId : \"%s\"," +
						"   metaObjectId : \"%s\"," +
						"   iconURL : \"%s\"," +
						"   viewType : %d," +
						"   description : %s," +
						"   name : %s," +
						"   subname : %s};",
						view.id, view.metaObjectId, viewIconUrl, view.viewType.ordinal(), jsString(view.description), jsString(view.name), jsString(view.subname)));

		// fill template with all meta object's data
		if (builder.indexOf("[[metaObjectTemplate]]") == -1 || view.getMetaObjectId().equals("")) {
			// The meta object template is skipped when the page has no marker for it or the view
			// has no meta object id.
			AppUtils.replaceAllInBuilder(builder, "[[metaObjectTemplate]]", "");
		} else {
			Map<String, MetaObject> templates = null;

			// Without a session, templates stays null and the marker is cleared.
			if (session != null) {
				session.loadTemplates();
				templates = session.templates;
			}

			if (templates == null) {
				AppUtils.replaceAllInBuilder(builder, "[[metaObjectTemplate]]", "");
			} else {
				session.loadTemplates();
				if (session.templates.isEmpty()) {
					AppUtils.replaceAllInBuilder(builder, "[[metaObjectTemplate]]", "");
				} else {
					session.loadTemplates();
					MetaObject found = null;

					// Looks up the template for the view's meta object id; a missing entry clears
					// the marker.
					if (session.templates.containsKey(view.getMetaObjectId())) {
						found = session.templates.get(view.getMetaObjectId());
					}

					if (found == null) {
						AppUtils.replaceAllInBuilder(builder, "[[metaObjectTemplate]]", "");
					} else {
						// A JSONException partway through is caught, and whatever keys were
						// already put are still emitted.
						JSONObject newTemplate = new JSONObject();
						try {
							newTemplate.put("metaObjectId", found.metaObjectId);
							newTemplate.put("name", found.name);
							newTemplate.put("canCreate", found.canCreate);
							newTemplate.put("canDelete", found.canDelete);
							newTemplate.put("canModify", found.canModify);
							newTemplate.put("numResults", found.numResults);

							JSONObject fields = new JSONObject();

							// Fields are keyed by name, so a later field with the same name
							// replaces an earlier one; a field whose toJson fails is skipped.
							if (found.fields != null
									&& found.fields.size() >= 1) {
								Collection<MetaField> metaFields = found.fields.values();
								for (MetaField metaField : metaFields) {
									try {
										fields.put(metaField.name,
												metaField.toJson());
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}
							newTemplate.put("fields", fields);

						} catch (JSONException e) {
							e.printStackTrace();
						}

						// Emitted as an assignment without a trailing semicolon, so the template
						// must place the marker where that is valid.
						String metaObjectTemplate = "$.metaObjectTemplate =" + newTemplate.toString();
						AppUtils.replaceAllInBuilder(builder, "[[metaObjectTemplate]]", metaObjectTemplate);
					}
				}
			}
		}

		if (builder.indexOf("[[global]]") != -1) {
			// The global script is inserted only when the page has the marker.
			AppUtils.replaceAllInBuilder(builder, "[[global]]", view.scripts.containsKey("global") ? view.scripts.get("global") : "");
		}

		String content;
		// File links anywhere in the built page are resolved to their contents before caching.
		content = FileLinkResolver.inlineFileContents(builder);

		// store prepared template for later use in buffered local storage.
		try {
			// Written after inlining, so the cached file is a complete page under the name
			// loadTemplate reads; a write failure is ignored and the content is still returned.
			String fileName = String.format("PreparedScripting_%s_%s.template", view.id, view.getMetaObjectId());
			FileOutputStream output = DashfaceApplication.instance.openFileOutput(fileName, Context.MODE_PRIVATE);
			output.write(content.getBytes());
			output.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return new StringBuilder(content);
	}

	/**
	 * Report a script to the web view via evaluateJavascript, or append to list of scripts to report when it becomes ready.
	 * @param script the JavaScript to evaluate
	 */
	@Override
	public void report(final String script) {
		// Before the page is ready, the script is queued and sent later by onPageFinished.
		if (!pageLoaded) {
			// append to list to execute when the page becomes ready
			pendingScripts.add(script);
			return;
		}

		// validate global runtime
		if ((RootViewActivity) DashfaceApplication.instance.currentActivity == null) {
			return;
		}

		try {
			// Evaluation is posted to the main looper, so report() can be called from any thread
			// that can reach this controller.
			new Handler(Looper.getMainLooper()).post(() -> {
				if (webView != null) {
					// In test mode each call is logged with the view name and the primary key, or
					// "" without a meta object.
					if (session.isTestMode()) {
						DatabaseLogger.getInstance().logAsync(LogLevel.ScriptingCall, String.format("View: %s, PK: %s", metaView.name, metaObject != null ? metaObject.primaryKey: ""), script);
					}
					// The result of the evaluation is ignored.
					webView.evaluateJavascript(script, null);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Quotes any value as a JSON string literal, escaping quotes and backslashes; for example a"b
	 * becomes "a\"b", and null becomes "null" in quotes.
	 */
	private static String jsString(Object value) {
		return JSONObject.quote(String.valueOf(value));
	}

	public void notifySearchCompleted(final int resultCount, final int loadedCount, final boolean canLoadMore) {
		// For example, (25, 10, true) produces onSearchCompleted(25,10,true).
		report(String.format("onSearchCompleted(%d,%d,%b)", resultCount, loadedCount, canLoadMore));
	}

	/**
	 * Calls the web bridge and creates new value in the numeric array.
	 * @param valueCount count of values in array
	 * @param payload value to add
	 */
	public void addSearchResultItem2(int valueCount, String payload) {
		// The payload is Base64-encoded so that any characters it holds fit safely inside the
		// double-quoted argument.
		payload = app.util.Base64Codec.encode(payload.getBytes());
		report(String.format("addSearchResultItem(%d,\"%s\")", valueCount, payload));
	}

	/**
	 * Calls the web bridge and creates new value in the numeric array.
	 * @param key name of the meta field
	 * @param valueCount count of values in array
	 * @param payload value to add
	 */
	public void addSublistSearchResultItem2(String key, int valueCount, String payload) {
		// The key is quoted with jsString, while the payload is Base64-encoded as in
		// addSearchResultItem2.
		payload = app.util.Base64Codec.encode(payload.getBytes());
		report(String.format("addSublistSearchResultItem(%s, %d,\"%s\")", jsString(key), valueCount, payload));
	}

	public void notifyMessageAnswered(String field, Object value) {
		String result;

		// value must be non-null, since getClass is called on it; the branch depends on its exact
		// runtime class.
		if (value.getClass().equals(Boolean.class)) {
			// A Boolean is passed as a bare true or false literal.
			if (Boolean.valueOf(value.toString())) {
				result = String.format("onMessageAnswered(%s,%b)", jsString(field), true);
			} else {
				result = String.format("onMessageAnswered(%s,%b)", jsString(field), false);
			}
		} else {
			if (value.getClass().equals(JSONArray.class)) {
				StringBuilder strValues = new StringBuilder();
				// Elements are joined with commas, for example [1,"a",true] becomes 1,a,true, and
				// the joined text is then Base64-encoded.
				JSONArray values = (JSONArray) value;
				for (int i = 0; i < values.length(); i++) {
					try {
						strValues.append(values.get(i).toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
					strValues.append(",");
				}
				// strip the trailing separator; an empty array yields an empty list
				String listValues = strValues.length() == 0 ? "" : strValues.substring(0, strValues.length() - 1).trim();
				result = String.format("onMessageAnswered(%s,\"%s\")", jsString(field), Base64Codec.encode(listValues.getBytes()));
			} else if (value instanceof Calendar) {
				// A Calendar is sent as its epoch milliseconds in quotes, with a third argument of
				// true that marks it as a date.
				result = String.format("onMessageAnswered(%s,\"%s\", true)", jsString(field), ((Calendar) value).getTimeInMillis());
			} else {
				String contentValue = String.valueOf(value.toString());
				// Any other value is sent as its toString() text, Base64-encoded.
				result = String.format("onMessageAnswered(%s,\"%s\")", jsString(field), Base64Codec.encode(contentValue.getBytes()));
			}
		}

		report(result);
	}

	public void notifyKeyDown(String field, String pk, int keyCode) {
		// The field and the key are quoted with jsString, so a null key reaches the page as
		// "null".
		String result = String.format("onKeyDown(%s,%s, %d)", jsString(field), jsString(pk), keyCode);
		report(result);
	}

	public void notifyKeyDownDetailed(String field, String pk, int keyCode, String cursorStart, String cursorEnd) {
		// The cursor positions are passed as quoted strings, not numbers.
		String result = String.format("onKeyDown(%s,%s, %d, %s,%s)", jsString(field), jsString(pk), keyCode, jsString(cursorStart), jsString(cursorEnd));
		report(result);
	}

	public void notifyFieldChanged(String pk, String field, String value) {
		// Nulls become "" so that the page receives empty strings rather than "null"; for example,
		// (null, "qty", "5") sends "" and "qty" together with the Base64 of "5".
		if (value == null) {
			value = "";
		}
		if (field == null) {
			field = "";
		}
		if (pk == null) {
			pk = "";
		}
		value = app.util.Base64Codec.encode(value.getBytes());
		report(String.format("onFieldChanged(%s,%s,\"%s\")", jsString(pk), jsString(field), value));
	}

	public void notifySublistFieldChanged(String sublistName, String pk, String childKey, String field, String value) {
		if (value == null) {
			value = "";
		}
		if (field == null) {
			field = "";
		}
		if (pk == null) {
			pk = "";
		}
		// Only the value, field, key and child key are defaulted; a null sublistName still reaches
		// the page as "null".
		if (childKey == null) {
			childKey = "";
		}
		value = app.util.Base64Codec.encode(value.getBytes());
		report(String.format("onSublistFieldChanged(%s, %s, %s,%s,\"%s\")", jsString(sublistName), jsString(pk), jsString(childKey), jsString(field), value));
	}

	public void notifySublistKeyDown(String sublistName, String pk, String childKey, String field, String value, String cursorPos, int keyCode) {
		// Unlike the field-change calls, the value is sent quoted through jsString rather than
		// Base64-encoded.
		report(String.format("onSublistKeyDown(%s,%s,%s,%s,%s,%s, %d)", jsString(sublistName), jsString(pk), jsString(childKey), jsString(field), jsString(value), jsString(cursorPos), keyCode));
	}

	public void notifyLoadedDataFromUri(String uri, String data, boolean success) {
		// The loaded data is quoted through jsString, which escapes it into one string literal.
		report(String.format("onLoadedDataFromUri(%s,%s,%b)", jsString(uri), jsString(data), success));
	}

	public void notifyNetworkStateChanged(boolean isOnline) {
		report(String.format("onNetworkStateChanged(%b)", isOnline));
	}

	public void notifyLocationRequestFinished(boolean success, double lng, double lat) {
		// Locale.US keeps the decimal separator a dot; %f prints six decimals, so 13.4 becomes
		// 13.400000, with longitude before latitude.
		report(String.format(Locale.US, "onLocationRequestFinished(%b,%f,%f)", success, lng, lat));
	}

	public void notifySaveFinished(boolean success, String pk, boolean isNew) {
		// For example, (true, "42", false) produces onSaveFinished(true,"42", false).
		report(String.format("onSaveFinished(%b,%s, %b)", success, jsString(pk), isNew));
	}

	public void notifyBeaconRangeUpdate(String updateDataString) {
		// The update data is Base64-encoded and sent as one quoted argument.
		updateDataString = Base64Codec.encode(updateDataString.getBytes());
		report(String.format("onBeaconRangeUpdate(\"%s\")", updateDataString));
	}
}
