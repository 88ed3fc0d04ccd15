/*
 * Shows one record (selection) as a form built from the view definition's section and row map,
 * fills each row by swapping field labels in row templates for record values, and writes edits
 * back. onCreateView builds the rows and fills viewsByField (field name to row), fileRows and
 * searchRefViews (random key to reference row), which the other methods use to find rows, collect
 * edits and answer script callbacks. Edits go from row clicks into pickers and dialogs, then
 * through reportFieldChange to the scripting controller. Saving runs save, then setEditing(false),
 * then the onSave script or saveChanges, then a SaveTask, then handleSaveResult. Reference rows
 * load their objects through a queue of SearchTask instances run one at a time by startNextSearch,
 * and deletion goes through showDeleteConfirm and performDelete.
 */
package app.aggregation;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CalendarContract;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.FullScreenImageActivity;
import de.bralevel.dashface.ImageEditActivity;
import de.bralevel.dashface.RootViewActivity;
import de.bralevel.dashface.dialogs.DateTimePickerDialog;
import de.bralevel.dashface.downloadcenter.DetailActivity;
import de.infonova.ifas.R;

import app.ui.OfflineSettings;
import app.ui.dialog.TextInputDialog;
import app.model.enums.ActionType;
import app.model.enums.CacheState;
import app.model.enums.CellAccessory;
import app.fragment.base.CallbackFragment;
import app.fragment.base.ContentFragment;
import app.util.Base64Codec;
import app.util.AppUtils;
import app.util.ValueHolder;
import app.util.ArrayFormatter;
import ui.callbacks.Closeable;
import ui.callbacks.FlagListener;
import ui.callbacks.ItemListener;
import ui.callbacks.KeyValueListener;
import ui.callbacks.NameListener;
import ui.callbacks.ScanResultListener;
import ui.callbacks.StateListener;
import ui.callbacks.TextListener;
import ui.callbacks.ValueListener;
import app.model.BaseResult;
import app.model.DataRepository;
import app.model.MetaField;
import app.model.MetaFieldOption;
import app.model.MetaObject;
import app.model.MetaObject2;
import app.model.SaveResult;
import app.model.ViewDefinition;
import app.net.request.DeleteRequest;
import app.net.request.SearchRequest;
import app.backup.database.OfflineObjectWriter;
import app.backup.database.SearchDao;
import app.scripting.WebScriptingController;
import app.upload.UploadManager;
import app.views.SectionHeaderView;
import app.location.LocationProvider;
import app.location.NavigateOnClickListener;
import app.offline.sync.OfflineSyncManager;
import app.download.binary.DownloadController;
import app.download.binary.DownloadItem;
import app.task.save.callbacks.SaveTask;
import app.aggregation2.BinaryDetailRow;
import app.aggregation2.DetailRow;
import app.aggregation2.HtmlRow;
import app.aggregation2.ImageRow;
import app.aggregation2.MultiColumnRow;
import app.aggregation2.SearchRow;
import app.aggregation2.SwitchRow;
import app.aggregation2.TextDetailCell;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the callback interfaces so scan results, inline search input, network flags, switch
 * toggles, text edits, popup menu clicks and scanned NFC names all land in this fragment. Most
 * handlers end in reportFieldChange or a direct notify call on syncHelper.
 */
public class MetaViewDetailFragment extends CallbackFragment
		implements ScanResultListener, KeyValueListener, FlagListener, StateListener, TextListener, PopupMenu.OnMenuItemClickListener, NameListener {
	/**
	 * Request code for the image editor started in onRowClicked; onActivityResult acts only when
	 * this code returns with RESULT_OK.
	 */
	private static final int PICK_IMAGE_REQUEST = 111;
	/**
	 * The record's data fields with the form's current values laid over them. It is rebuilt on
	 * every collectChangedValues call, can be extended by script values in saveChanges, and is
	 * dropped after a successful save.
	 */
	public Map<String, String> formValues;
	/**
	 * Values set by scripts through setFieldValue, keyed by field id. saveChanges submits them for
	 * fields the form did not already report as changed. The map is allocated together with the
	 * scripting controller and cleared after each successful save and on refresh.
	 */
	public Map<String, String> formattedLabel;
	/**
	 * Changed values stashed just before navigating to a picker or child detail view. The next
	 * full onCreateView lays them over the record fields and then clears the field, so unsaved
	 * edits survive the round trip.
	 */
	public Map<String, String> confirmDelete;
	/**
	 * Set once a save result asked for a reload. onResume then no longer forces edit mode for
	 * openInEditMode views.
	 */
	public boolean reloadedAfterSave;
	/**
	 * Queue of reference lookups, oldest first. startNextSearch removes and runs the head, and
	 * each SearchTask's onPostExecute calls startNextSearch again, so the lookups run one after
	 * another.
	 */
	public List<SearchTask> pendingSearches;
	/**
	 * Scroll offset captured on each row click. onResume restores it after a picker, dialog
	 * activity or child view returns.
	 */
	public int scrollPosition;
	/**
	 * Scripting controller. initSyncHelper creates it only when the view definition has an event
	 * handler, and refreshDetail destroys and recreates it.
	 */
	public WebScriptingController syncHelper;
	public Location lastLocation;
	/**
	 * Debounce gate for row clicks. rowClickListener closes it and reopens it 300 ms later, and
	 * onResume also reopens it after 300 ms.
	 */
	public boolean clickEnabled;
	/**
	 * True when the view chains a new record after each create (createFollowsCreate) and the shown
	 * record is still cached. handleSaveResult then resets the same selection to a blank new
	 * record.
	 */
	public boolean autoSave;
	/**
	 * Set in onPause and cleared in onResume and onCreateView. While it is set, refreshDetail only
	 * marks refreshPending.
	 */
	public boolean paused;
	public DashfaceApplication application;
	/**
	 * One-shot flag. performDelete sets it so that leaving edit mode neither asks the onSave
	 * script nor submits the form; saveChanges clears it instead of saving.
	 */
	public boolean suppressSave;
	/**
	 * Sorted options of the SELECT field being edited. choiceListener indexes into this list by
	 * the dialog's item position.
	 */
	public List<MetaFieldOption> choices;
	public String selectedText;
	/**
	 * Whether editing is offered at all. onCreate computes it from writable fields and the modify
	 * rights of template and selection, and each refreshDetail can only narrow it further.
	 */
	public boolean canSaveLocally;
	/**
	 * Field name to row. It is null until onCreateView builds the rows and is reset on refresh.
	 * One row can sit under several keys (HTML and binary rows), and reverse lookups use
	 * AppUtils.getKeyForValue or identity scans.
	 */
	public Map<String, DetailRow> viewsByField;
	/**
	 * Every binary row of the current build, in layout order. It is used for attachment file
	 * names, uploads after save and download status checks.
	 */
	public List<BinaryDetailRow> fileRows;
	/**
	 * Reference rows keyed by the random 8-character searchRef given in onCreateView. Picker
	 * results, lookups and dependency updates find their row through this key. The map survives
	 * refreshDetail, so rebuilt forms reuse these rows.
	 */
	public Map<String, SearchRow> searchRefViews;
	public DataRepository repository;
	/**
	 * Text row last clicked or scanned into. Picker, dialog and scan callbacks write their result
	 * into it.
	 */
	public TextDetailCell activeRow;
	/**
	 * Image row handed to the image editor. onActivityResult updates it with the edited picture.
	 */
	public ImageRow imageRow;
	public String selectedLabel;
	public Dialog dialog;
	/**
	 * Set when a save result asks for a reload.
	 */
	public boolean forceReload;
	/**
	 * Set when refreshDetail runs while the fragment is hidden or paused. The next onResume or
	 * onCreateView runs the delayed refresh and clears the flag.
	 */
	public boolean refreshPending;
	/**
	 * Permission flags toggled by script callbacks (onSaveFlag, onBoolSet, onDeleteFlag,
	 * setPrintAllowed). Each one gates a menu item in updateMenuItems and the overflow button.
	 */
	public boolean saveAllowed = true;
	public boolean editAllowed = true;
	public boolean deleteAllowed = true;
	public boolean printAllowed = true;
	/**
	 * While true, handleSaveResult skips its post-save bookkeeping on success. Every result resets
	 * it to false.
	 */
	public boolean inSubmission = false;
	/**
	 * True from save() until the save result or the reload search arrives. It hides the edit menu
	 * item meanwhile.
	 */
	public boolean awaitingSave = false;
	/**
	 * Turned on by the first failed save. From then on edits, scans, search results and resumes
	 * recheck the required fields at once.
	 */
	public boolean validateOnChange = false;
	/**
	 * Set when a script assigns a reference through setRowValue. SearchTask reports onFieldChanged
	 * only while this is set.
	 */
	public boolean pendingSearch = false;
	/**
	 * False while the appointment start lies after its end; it hides the save item.
	 */
	public boolean dateOrderValid = true;

	/**
	 * Shared click handler attached to every row by addRowsToLayout.
	 */
	public final View.OnClickListener rowClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!clickEnabled) {
				return;
			}
			// The gate closes before dispatching, so a fast double tap cannot open two pickers or
			// push two fragments.
			clickEnabled = false;
			onRowClicked(v);
			// ignore further clicks for a short time
			new Handler().postDelayed(() -> clickEnabled = true, 300L);
		}
	};

	/**
	 * Long press offers to clear a value. Reference rows get a delete button (unless required or
	 * empty) and a detail button that opens the referenced object. Editable, optional text and
	 * image rows get a delete button. Every branch returns true, so the long press is always
	 * consumed.
	 */
	public final View.OnLongClickListener rowLongClickListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			AlertDialog.Builder alert;
			if (v instanceof SearchRow) {
				alert = new AlertDialog.Builder(
						MetaViewDetailFragment.this.getActivity());
				alert.setCancelable(false);
				alert.setNegativeButton(android.R.string.cancel, CancelDialogListener.INSTANCE);
				SearchRow sr = (SearchRow) v;
				// Clearing a reference means applying an empty result list to the row's searchRef,
				// which also clears every row that depends on it.
				if (!sr.required && sr.hasRef)
					alert.setPositiveButton(R.string.delete,
							(di, which) -> applySearchResults(new ArrayList<>(), sr.getSearchRef(), false));
				if (sr.hasRef && sr.getReferencedObject() != null) {
					alert.setNeutralButton(R.string.detail,
							(di, which) -> {
								if (sr.hasRef && sr.getReferencedObject() != null) {
									ViewDefinition view = repository.findView(config.id,
											sr.getReferenceObjectId(),
											ViewDefinition.ViewType.DETAIL,
											ViewDefinition.ViewType.DETAIL_WITH_LIST);
									if (view != null) {
										// Current edits are stashed before navigating, so the
										// rebuilt form can restore them when the user comes back.
										confirmDelete = collectChangedValues();
										ContentFragment f;
										if (view.viewType == ViewDefinition.ViewType.DETAIL)
											f = new MetaViewDetailFragment();
										else
											f = new SublistFragment();
										f.setConfig(view);
										f.selection = sr.getReferencedObject();
										// The row becomes the object's item listener, so a child
										// view's save or delete is passed back to this row through
										// onItem.
										sr.getReferencedObject().objectSet = sr;
										application.getDataStore().store.onReplace(MetaViewDetailFragment.this,
												f, true);
									}
								}
							});
				}

			} else if (v instanceof TextDetailCell || v instanceof ImageRow) {
				final DetailRow dr = (DetailRow) v;
				boolean editableTextDetailCell = true;
				if (dr instanceof TextDetailCell) {
					editableTextDetailCell = ((TextDetailCell) dr)
							.getEditable() == 1;
				}

				boolean editableImageRow = true;
				if (dr instanceof ImageRow) {
					editableImageRow = !((ImageRow) dr).readOnly;

				}

				boolean editable = editableTextDetailCell && editableImageRow;
				// Required and read-only rows offer no delete, but the long press is still
				// consumed.
				if (dr.required || !editable)
					return true;
				alert = new AlertDialog.Builder(
						MetaViewDetailFragment.this.getActivity());
				alert.setCancelable(false)
						.setNegativeButton(android.R.string.cancel,
								CancelDialogListener.INSTANCE)
						.setPositiveButton(R.string.delete,
								(di, which) -> {
									if (dr instanceof TextDetailCell) {
										((TextDetailCell) dr)
												.setDetailText("");
									} else {
										((ImageRow) dr).setImageFromBase64("");
									}
									// Clearing goes through reportFieldChange, so live validation
									// and the onFieldChanged script see the empty value.
									reportFieldChange(dr, "");
								});
			} else
				return true;
			alert.create().show();
			return true;
		}
	};

	/**
	 * Handles a pick in the single-choice dialog from showPicker mode 2. The index is checked
	 * against choices first. The option's display value, not its key, is written into the row, and
	 * collectChangedValues maps it back to the key when saving.
	 */
	public final DialogInterface.OnClickListener choiceListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface di, int which) {
			if (choices != null && choices.size() > which) {
				activeRow.setDetailText(choices.get(which).getValue());
				di.dismiss();
				reportFieldChange(activeRow, activeRow.getDetailText());
			}
		}
	};

	/**
	 * This getter and the other calendar and mail getters below share one pattern: a null template
	 * gives an empty string, otherwise replacePlaceholders fills in the record's values.
	 */
	public String getFormattedTitle() {
		return config.eventTemplateTitle == null ? "" : replacePlaceholders(config.eventTemplateTitle, false);
	}

	public String getFormattedTo() {
		return config.textTemplateTo == null ? "" : replacePlaceholders(config.textTemplateTo, false);
	}

	/**
	 * Deletes the shown record. suppressSave is set first so that leaving edit mode does not
	 * submit the form. If the repository reports the object usable and the host is not
	 * DetailActivity, a DeleteTask does the work and pops the back stack on success. Otherwise the
	 * deletion is recorded in the offline save cache or the offline object store, the owning list
	 * or row is told, and the fragment closes. While application.downloading is set, nothing is
	 * deleted and only the back stack is popped.
	 */
	public final void performDelete() {
		suppressSave = true;
		setEditing(false);
		if (!application.downloading) {
			if (repository.isUsableOffline(config.getMetaObjectId())
					&& !(getActivity() instanceof DetailActivity)) {
				new DeleteTask(selection.dataFields,
						config.getMetaObjectId()).execute();
				return;
			}

			// Shows the offline notice, at most once, before the deletion is queued locally.
			showOfflineSaveDialog();

			// The key field's current value identifies the record in the save cache.
			HashMap<String, String> searchFields = new HashMap<>();
			MetaField keyField = this.template.getKeyField();
			if (keyField != null) {
				String keyValue = selection.dataFields.get(keyField.name);
				searchFields.put(keyField.name, keyValue);
			}

			// Objects without offline capability go through the save cache; offline-capable ones
			// go through OfflineObjectWriter.
			if (!this.template.isOfflineCapable()) {
				int saveCacheId = OfflineSyncManager.saveSaveCache(
						config.getMetaObjectId(), this.selection.isNew, true,
						searchFields, keyField.name, config.name,
						config.id);

				if (this.template.isOfflineObject) {
					if (selection.isNew) {
						// object is new: drop the cached save and the offline object
						OfflineSyncManager.deleteSaveCache(saveCacheId);
						OfflineSyncManager.deleteOfflineObject(
								selection.metaObjectId, selection.primaryKey);
					} else
						// object is not new: mark it as deleted
						OfflineSyncManager.markObjectDeleted(
								config.getMetaObjectId(),
								selection.dataFields
										.get(keyField.name), saveCacheId);
				}
			} else {
				OfflineObjectWriter writer = new OfflineObjectWriter(
						repository);

				if (this.selection.isNew) {
					// object was created offline: delete it from the offline store
					writer.deleteObject(template, selection.primaryKey);
				} else {
					// object is not new: mark it as changed and push the deletion
					selection.isDirty = true;
					selection.pushChanges(template, config.id,
							-1, repository);
				}
			}

			// A picker that owns the record is closed, and a list or reference row that owns it is
			// told the object is now dirty so it can refresh.
			ItemListener listener = selection.objectSet;
			if (listener instanceof SearchMetaFragment2)
				((SearchMetaFragment2) listener).close();
			ItemListener itemListener = selection.objectSet;
			if (itemListener instanceof SearchRow || itemListener instanceof ObjectListFragment) {
				selection.isDirty = true;
				selection.objectSet.onItem(selection);
			}
			application.loggedIn = true;

			// Inside DetailActivity the whole activity finishes instead of a fragment being
			// popped.
			if (getActivity() instanceof DetailActivity) {
				getActivity().finish();
				return;
			}
		} else
			application.loggedIn = true;

		getFragmentManager().popBackStack();
	}

	/**
	 * Compares each bound row's content with selection.dataFields and returns only the values to
	 * submit, keyed by field name, with reference rows keyed by their reference field. As a side
	 * effect, formValues is rebuilt as the full record with the form's values applied. SELECT
	 * texts map back to option keys, dates are reparsed into fixed submit formats, switches become
	 * 0 or 1, images Base64 and HTML rows are read from their web view. Before rows exist it
	 * returns an empty map.
	 */
	public Map<String, String> collectChangedValues() {
		if (viewsByField == null || selection == null)
			return new HashMap<>();
		// Starts from a copy, so later puts never touch the record's own map.
		this.formValues = new HashMap<>(selection.dataFields);

		Map<String, String> changedValues = new HashMap<>(
				viewsByField.size());

		for (String field : viewsByField.keySet()) {
			MetaField mf = this.template.fields.get(field);
			// METAOPTION fields are not edited values, and fields without a template entry cannot
			// be mapped, so both are skipped.
			if (mf == null || mf.fieldType == MetaField.FieldType.METAOPTION) {
				continue;
			}
			DetailRow formRow = viewsByField.get(field);
			boolean isSearchRow = formRow instanceof SearchRow;
			String s = "";
			if (isSearchRow) {

				SearchRow sr = (SearchRow) formRow;
				String refValue;
				// A set reference submits the referenced object's key-field value; a cleared one
				// submits an empty string.
				if (sr.hasRef) {
					repository.loadTemplates();
					MetaObject defRef = repository.templates.get(
							sr.getReferenceObjectId());
					// If the referenced template or its key field cannot be resolved, the whole
					// field is skipped rather than submitted.
					try {
						refValue = sr.getReferencedObject().dataFields
								.get(defRef.getKeyField().name);
					} catch (Exception e) {
						continue;
					}
				} else
					refValue = "";

				String currentValue = selection.dataFields.get(field);
				// New records always submit the reference. Existing ones submit it only when it
				// differs from a stored, non-null value.
				if (selection.isNew || (currentValue != null && refValue != null
						&& !currentValue.equals(refValue)))
					changedValues.put(sr.getReferenceField(), refValue);

				this.formValues.put(field, refValue);
			}

			boolean isTextCell = formRow instanceof TextDetailCell;
			// Labeled block. Date and time values break out of it once recorded, which skips the
			// remaining row-type checks but still reaches the formValues update at the end of the
			// loop.
			valueCollected:
			{
				if ((isTextCell && !isSearchRow) || formRow instanceof MultiColumnRow) {
					String detailText;
					if (isTextCell) {
						detailText = ((TextDetailCell) formRow).getDetailText();
					} else {
						detailText = ((MultiColumnRow) formRow).getFieldValue(mf.label);
					}

					String currentRowValue = selection.dataFields.get(field);
					// The stored value may be an option key, so it is translated to its display
					// text before comparing. Example: a stored key "2" with option 2 shown as
					// "High" compares equal to a row showing "High".
					Map<String, MetaFieldOption> n = mf.options;
					if (n != null && n.size() > 0) {
						MetaFieldOption option = n.get(
								currentRowValue);
						if (option != null) {
							currentRowValue = option
									.getValue();
						}
					}

					if (selection.isNew
							|| currentRowValue == null
							|| !currentRowValue.equals(detailText)) {

						// SELECT fields submit the key of the first non-read-only option whose
						// display text matches; with no match nothing is submitted. The continue
						// also skips the formValues update at the loop's end.
						if (mf.fieldType == MetaField.FieldType.SELECT) {
							for (MetaFieldOption o : mf.options != null ? mf.options.values() : Collections.<MetaFieldOption>emptyList()) {
								if (o.readOnly || !o.getValue().equals(detailText))
									continue;
								changedValues.put(field, o.key);
								this.formValues.put(field, o.key);
								break;
							}
							continue;
						}
						// Display text is parsed and reformatted for submission: DATE as
						// MM/dd/yyyy, TIME as HH:mm, other date/time types as MM/dd/yyyy HH:mm:ss.
						// A 19-character text with exactly two slashes is read in that submit
						// pattern directly; anything else is read with the last-update display
						// format. s keeps the display form for formValues.
						if (template.isDateTimeField(mf)) {
							String submitValue;
							if (mf.fieldType == MetaField.FieldType.DATE) {
								Calendar parsedDate = AppUtils.parseDate(detailText, (String) application.getText(R.string.date_format));
								submitValue = AppUtils.formatCalendar(parsedDate, "MM/dd/yyyy");
								s = AppUtils.formatCalendar(parsedDate, (String) application.getText(R.string.date_format));
							} else if (mf.fieldType == MetaField.FieldType.TIME) {
								Calendar parsedTime = AppUtils.parseDate(detailText, "HH:mm");
								submitValue = parsedTime != null ? AppUtils.formatCalendar(parsedTime, "HH:mm") : "";
								if (parsedTime != null)
									s = AppUtils.formatCalendar(parsedTime, "HH:mm");
							} else {
								Calendar parsedDate;
								if (detailText.length() == 19 && ArrayFormatter.countOccurrences(detailText, "/") == 2) {
									parsedDate = AppUtils.parseDate(detailText, "MM/dd/yyyy HH:mm:ss");
								} else {
									parsedDate = AppUtils.parseDate(detailText, (String) application.getText(R.string.last_update_date_format));
								}
								submitValue = AppUtils.formatCalendar(parsedDate, "MM/dd/yyyy HH:mm:ss");
								s = AppUtils.formatCalendar(parsedDate, (String) application.getText(R.string.last_update_date_format));
							}
							// A new record with an empty or unparsable date sends nothing for that
							// field.
							if (selection.isNew && submitValue.length() <= 0)
								continue;
							changedValues.put(field, submitValue);
							break valueCollected;
						}

						changedValues.put(field, detailText);
						this.formValues.put(field, detailText);
					}
				}

				// Switches submit their state as the text "0" or "1".
				if (formRow instanceof SwitchRow) {
					SwitchRow sr = (SwitchRow) formRow;
					String s2 = Integer.toString(sr.getValue());

					String currentValue = selection.dataFields.get(field);
					if (selection.isNew || currentValue == null
							|| !currentValue.equals(s2))
						changedValues.put(field, s2);

					this.formValues.put(field, s2);
				}

				// Images submit their Base64 text whenever it differs from the stored value, for
				// new and existing records alike.
				if (formRow instanceof ImageRow) {
					ImageRow ir = (ImageRow) formRow;
					String s2 = String.format("%s", ir.getBase64StringFromImage());

					String currentValue = selection.dataFields.get(field);

					if (s2 != null && (currentValue == null
							|| !currentValue.equals(s2)))
						changedValues.put(field, s2);

					this.formValues.put(field, s2);
				}

				// Every row type except HTML leaves the loop here, so only HTML and date/time rows
				// reach the formValues update at the end.
				if (!(formRow instanceof HtmlRow))
					continue;

				// read the edited HTML from the web view, waiting up to one second
				HtmlRow hr = (HtmlRow) formRow;
				// A fresh latch for each read. Whether or not it is released within the second,
				// whatever htmlSource holds afterwards is used.
				hr.saveLatch = new CountDownLatch(1);
				// Asks the page to pass the editable div's innerHTML to the HTMLOUT JavaScript
				// interface.
				hr.webView.loadUrl("javascript:window.HTMLOUT.saveHtml(document.getElementById('df_contentEditable_editDiv').innerHTML);");
				try {
					hr.saveLatch.await(1L, TimeUnit.SECONDS);
					s = hr.htmlSource;
				} catch (InterruptedException e) {
					s = hr.htmlSource;
				}

				String currentValue = selection.dataFields.get(field);
				if (s != null && (currentValue == null
						|| !currentValue.equals(s)))
					changedValues.put(field, s);
			}

			this.formValues.put(field, s);
		}

		// Rows with an attachment add their upload file name under the row's filename field,
		// unless the form already supplied a non-empty name.
		for (BinaryDetailRow br : fileRows) {
			if (br.hasAttachment()) {
				if (!changedValues.containsKey(br.getFilenameField())
						|| changedValues.get(br.getFilenameField()).length() == 0) {
					changedValues.put(br.getFilenameField(),
							br.getUploadFilename());
				}
			}
		}

		return changedValues;
	}

	/**
	 * Creates the scripting controller once, and only when the definition has an event handler. It
	 * loads the script template with the current record and registers for PRIMARY_KEY_CHANGED
	 * local broadcasts. formattedLabel is allocated alongside it, since setFieldValue writes into
	 * that map.
	 */
	public final void initSyncHelper() {
		if (config.hasEventHandler() && syncHelper == null) {
			syncHelper = new WebScriptingController(this);
			formattedLabel = new HashMap<>();
			try {
				if (false) {
					throw (IOException) null;
				}
				WebScriptingController controller = syncHelper;
				controller.loadTemplate(repository, selection, config);
				LocalBroadcastManager.getInstance(DashfaceApplication.instance)
						.registerReceiver(controller.primaryKeyChangeReceiver, new IntentFilter("PRIMARY_KEY_CHANGED"));
				controller.syncReceiverRegistered = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Enters edit mode only while visible. The onStartEditing script event fires only on the
	 * switch from viewing to editing, not on repeated calls.
	 */
	public final void startEditing() {
		if (!this.isVisible())
			return;
		boolean wasEditing = editing;
		this.setEditing(true);
		if (syncHelper != null && !wasEditing)
			syncHelper.report("onStartEditing()");
		invalidateMenu();
	}

	/**
	 * Rebuilds the whole form. It destroys the scripting controller, drops sections, row map and
	 * root view, then detaches and reattaches this fragment so onCreateView builds everything
	 * again. A detached fragment is left alone; a hidden or paused one only gets refreshPending
	 * set for later.
	 */
	public void refreshDetail() {
		boolean notAttached = this.isRemoving() || this.getActivity() == null
				|| this.isDetached() || !this.isAdded();

		if (notAttached)
			return;
		if (syncHelper != null) {
			this.syncHelper.destroy();
			this.syncHelper = null;
		}
		if (this.formattedLabel != null)
			this.formattedLabel.clear();
		if (this.isVisible() && !paused) {
			// Nulling rootView makes hadRootView false in onCreateView, which selects the full
			// build there instead of the short branch.
			this.sections = null;
			this.viewsByField = null;
			this.rootView = null;
			this.confirmDelete = null;

			// Rights can only shrink here: if the reloaded record lost its modify right, editing
			// stays off.
			this.canSaveLocally = this.canSaveLocally
					&& this.selection.canModify;

			initSyncHelper();
			FragmentTransaction fragTransaction = getFragmentManager()
					.beginTransaction();
			// Reordering is turned off so the detach and attach actually run in order and the view
			// really gets recreated.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				fragTransaction.setReorderingAllowed(false);
			fragTransaction.detach(this);
			fragTransaction.attach(this);
			fragTransaction.commit();
			return;
		}
		this.refreshPending = true;
	}

	/**
	 * Builds the submit map and starts a SaveTask. collectChangedValues runs first; then key
	 * fields, script-set values from formattedLabel and fields flagged forceSubmit or
	 * submitIfMissing are added from the record. dataFields is then set back to the copy taken
	 * before. While application.downloading is set, a notice appears and no task runs;
	 * suppressSave skips saving once. refreshSections runs on every path.
	 */
	public final void saveChanges() {
		this.selection.saving = true;
		HashMap<String, String> originalFields = new HashMap<>(
				this.selection.dataFields);
		Map<String, String> changedValues = this.collectChangedValues();

		for (String fn : this.selection.dataFields.keySet()) {
			MetaField f = this.template.fields.get(fn);
			if (f == null)
				continue;
			// Non-empty key fields are always sent so the save can identify the record. The first
			// one found also fills primaryKey while it is still null.
			if (f.keyField) {
				String s = selection.dataFields.get(fn);
				if (s != null && !s.equals("")) {
					if (!changedValues.containsKey(fn))
						changedValues.put(fn, s);

					if (selection.primaryKey == null)
						selection.primaryKey = s;
				}
			}
			if (formattedLabel != null && formattedLabel.containsKey(fn)) {
				if (!changedValues.containsKey(fn)) {
					changedValues.put(fn,
							formattedLabel.get(fn));
					formValues.put(fn, formattedLabel.get(fn));
				}
			}
			// forceSubmit sends the stored value every time; submitIfMissing only when nothing
			// else put the field in the map. The stored value is put in as is, even when null.
			if (f.forceSubmit || (f.submitIfMissing && !changedValues.containsKey(fn))) {
				String s = selection.dataFields.get(fn);
				changedValues.put(fn, s);
			}
		}

		this.selection.dataFields = originalFields;
		if (application.downloading) {
			AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
			b.setTitle(R.string.information).setMessage(
					R.string.demo_no_saving)
					.setCancelable(false).setNegativeButton(
					android.R.string.ok,
					(di, which) -> di.cancel());
			b.create().show();
		}

		if (!suppressSave) {
			if (!application.downloading) {

				// A cached record has no stored key yet. An empty key field gets a random UUID,
				// written into both the record and the submit map so later uploads and the reload
				// search use the same key.
				if (this.selection.IsCached) {
					if (this.template.getKeyField() != null) {
						String keyField = this.template
								.getKeyField().name;
						if (!changedValues.containsKey(keyField)
								|| changedValues.get(
								this.template.getKeyField().name)
								.length() <= 0) {
							this.selection.primaryKey = UUID.randomUUID().toString();
							this.selection.dataFields.put(
									this.template.getKeyField().name,
									this.selection.primaryKey);
							changedValues.put(
									this.template.getKeyField().name,
									this.selection.primaryKey);
						} else {
							this.selection.primaryKey = changedValues.get(
									this.template.getKeyField().name);
						}
					}
				} else if (this.template
						.getKeyField() != null)
					this.selection.primaryKey = this.selection.dataFields
							.get(this.template.getKeyField().name);

				// With GPS saving on, the last fix goes in as Latitude and Longitude. Without a
				// fix the fixed values 91 and 181 are sent, both outside the range of real
				// coordinates.
				if (config.enableGpsSave) {
					if (this.lastLocation != null) {
						changedValues.put("Latitude",
								String.valueOf(this.lastLocation.getLatitude()));
						changedValues.put("Longitude",
								String.valueOf(this.lastLocation.getLongitude()));
						Log.d("dashface", "Location: " + lastLocation.toString());
					} else {
						changedValues.put("Latitude", "91");
						changedValues.put("Longitude", "181");
					}
				}

				this.selection.metaObjectId = config.getMetaObjectId();
				SaveTask task = new SaveTask(this.getActivity(), this.template,
						this.selection, config.id, changedValues);
				task.showProgress = true;
				task.cancelable = false;

				// completeListener handles the outcome (menu, reload, scripts); resultListener
				// below refreshes sublists and handles attachment uploads.
				task.completeListener = result -> handleSaveResult(result);

				task.resultListener = (result) -> {
					if (this instanceof SublistFragment) {
						try {
							((SublistFragment) this).refreshLists();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					// After success, each attached file is cached under the record's key. An
					// UploadManager is also started only when the object is usable offline
					// according to the repository.
					if (result.succeeded) {
						String keyName = this.template.getKeyField().name;
						if (this.selection.dataFields.containsKey(keyName)) {
							String key = this.selection.primaryKey;
							for (BinaryDetailRow br : fileRows) {
								if (br.hasAttachment()) {
									if (!repository.isUsableOffline(
											config.getMetaObjectId())) {
										br.cacheAttachment(
												config.getMetaObjectId(),
												key);
										continue;
									}
									br.cacheAttachment(
											config.getMetaObjectId(),
											key);
									new UploadManager(
											getActivity(),
											br.getBinaryFileModel(),
											false).startUpload();
								}
							}
						}
					}
				};
				task.start();

			} else {
				ItemListener listener = this.selection.objectSet;
				if (listener != null)
					listener.onItem(selection);
				awaitingSave = false;
				invalidateMenu();
			}
		} else
			suppressSave = false;

		refreshSections();
	}

	/**
	 * Shows the offline notice at most once. It needs repository.initialized to be false and
	 * manual offline mode, and sets initialized afterwards.
	 */
	public void showOfflineSaveDialog() {
		if (!repository.initialized
				&& application.getSyncHelper().getOfflineMode() == OfflineSettings.OfflineMode.MANUALLY) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.network_disconnected)
					.setMessage(R.string.save_offline).setCancelable(false)
					.setNegativeButton(android.R.string.ok, (di, which) -> di.cancel());
			builder.create().show();
			repository.initialized = true;
		}
	}

	/**
	 * Finds the rows of the appointment start and end fields, parses both with the last-update
	 * display format, and marks them red when the start lies after the end. compareResult starts
	 * at -10, so a missing or unparsable date never counts as start after end. Calendar.compareTo
	 * gives 1 only when the start is later.
	 */
	public final void updateDateOrder() {
		boolean fromFound = false;
		boolean toFound = false;
		DetailRow fromRow = null;
		DetailRow toRow = null;
		Calendar fromDate = null;
		Calendar toDate = null;
		for (String key : viewsByField.keySet()) {
			MetaField field = this.template.fields.get(key);
			if (field == null)
				continue;
			if (field.appointmentStart) {
				fromRow = viewsByField.get(key);
				if (fromRow instanceof TextDetailCell)
					fromDate = AppUtils.parseDate(((TextDetailCell) fromRow)
									.getDetailText(),
							(String) getText(R.string.last_update_date_format));
				fromFound = true;
			}
			if (field.appointmentEnd) {
				toRow = viewsByField.get(key);
				if (toRow instanceof TextDetailCell)
					toDate = AppUtils.parseDate(((TextDetailCell) toRow)
									.getDetailText(),
							(String) getText(R.string.last_update_date_format));
				toFound = true;
			}
		}
		if (!fromFound || fromRow == null)
			return;

		int compareResult = -10;
		if (fromDate != null && toDate != null) {
			compareResult = fromDate.compareTo(toDate);
		}

		// Valid when the start is not later and either an end row exists or the start parsed.
		// Example: start 10:00, end 09:00 on the same day gives 1, so both rows turn red and
		// dateOrderValid hides save.
		if (compareResult != 1 && (toFound || fromDate != null)) {
			dateOrderValid = true;
			setRowHighlight(false, fromRow);
			setRowHighlight(false, toRow);
		} else {
			dateOrderValid = false;
			setRowHighlight(true, fromRow);
			setRowHighlight(true, toRow);
		}
		invalidateMenu();
	}

	/**
	 * Applies a picker or clear result to the reference row registered under searchRef. It resets
	 * the row's texts to their templates, clears every row that depends on its field
	 * (recursively), then binds the first result, or an empty map for an empty list. Dependent
	 * rows become editable only when a result was set and their own dependencies hold. An unknown
	 * searchRef or a null list does nothing.
	 */
	public void applySearchResults(List<MetaObject2> list, String searchRef, boolean notify) {
		if (list == null)
			return;
		if (!this.searchRefViews.containsKey(searchRef))
			return;
		SearchRow sr = this.searchRefViews.get(searchRef);
		// Texts go back to their hidden templates before rebinding, because bindRowValues replaces
		// label placeholders in place and would find none left otherwise.
		sr.setText(sr.getHiddenText());
		sr.setDetailText(sr.getHiddenDetailText());
		repository.loadTemplates();
		MetaObject defRef = repository.templates.get(sr.getReferenceObjectId());
		ArrayList<SearchRow> dependentRows = new ArrayList<>();
		// Dependents are cleared before the new value is bound, so none keeps a reference chosen
		// under the old selection.
		clearDependentRows(sr.getReferenceField(), dependentRows);
		String refFieldValue = "";
		if (list.size() == 0) {
			sr.setHasRef(false);
			sr.setReferencedObject(null);
			bindRowValues(sr, defRef, new HashMap<>());
			if (syncHelper != null && config.hasScript("onFieldChanged")) {
				syncHelper.notifyFieldChanged(sr.getRowId(), sr.getReferenceField(), refFieldValue);
			}
		} else {
			// For inline search a picked result is final, so the multiple-results marker is
			// dropped and an accept accessory shown.
			if (sr.useInlineSearch) {
				sr.setHasMultipleResults(false);
				sr.setAccessoryType(CellAccessory.ACCEPT);
			}
			MetaObject2 sel = list.get(0);
			sr.setHasRef(true);
			sr.setReferencedObject(sel);
			bindRowValues(sr, defRef, sel.dataFields);
			if (sr.hasRef) {
				repository.loadTemplates();
				MetaObject refTemplate = repository.templates.get(sr.getReferenceObjectId());
				// The key lookup fails when the template or its key field is missing; the script
				// is then notified with an empty value.
				try {
					refFieldValue = sr.getReferencedObject().dataFields.get(refTemplate.getKeyField().name);
				} catch (Exception e) {
				}
			}
			if (syncHelper != null && config.hasScript("onFieldChanged")) {
				syncHelper.notifyFieldChanged(sr.getRowId(), sr.getReferenceField(), refFieldValue);
			}
		}
		for (SearchRow dependent : dependentRows) {
			dependent.setEditable(list.size() > 0 && dependent.dependenciesSatisfied(this.searchRefViews) ? 1 : 0);
			dependent.setEditingStyle(editing);
		}
		if (validateOnChange)
			validateRequiredFields();
	}

	/**
	 * Receives a scanned NFC name. If a text input dialog is open, the name is typed into it. An
	 * onRFIDChipScanned script gets it Base64-encoded, which keeps the quoted script argument free
	 * of quote characters.
	 */
	@Override
	public void onName(String name) {
		if (dialog != null && dialog.isShowing()) {
			if (dialog instanceof TextInputDialog) {
				((TextInputDialog) dialog).editText.setText(name);
			}
		}

		if (config.hasScript("onRFIDChipScanned")) {
			String encodedText = Base64Codec.encode(
					name.getBytes());
			syncHelper.report(String.format("onRFIDChipScanned(\"%s\")", encodedText));
		}
	}

	/**
	 * Expands a template by letting config.appendField substitute each template field in turn from
	 * the record; isHTML is passed through for HTML output such as the mail body. Null text gives
	 * an empty string.
	 */
	public final String replacePlaceholders(String text, boolean isHTML) {
		if (text == null)
			return "";
		StringBuilder sb = new StringBuilder(text);

		for (MetaField f : this.template.fields.values()) {
			String name = f.name;
			config.appendField(sb, name, selection.dataFields, f, isHTML);
		}
		return sb.toString();
	}

	/**
	 * Main click handler. Reference rows open a picker while editing and the referenced object's
	 * detail view while viewing. Text rows branch on their row action ordinal; the image inside a
	 * text row offers a barcode scan; image rows open the editor or a full-screen view; binary
	 * rows download or open their file. The scroll offset is saved first so onResume can restore
	 * it.
	 */
	public void onRowClicked(View v) {
		scrollPosition = 0;
		try {
			scrollPosition = this.getView()
					.findViewById(R.id.metaViewDetailViewScrollView)
					.getScrollY();
		} catch (Exception e) {
			e.printStackTrace();
		}

		boolean isSearchRow = v instanceof SearchRow;
		if (isSearchRow) {
			// Edits are stashed so the rebuilt form keeps them after the picker or child view
			// returns.
			confirmDelete = collectChangedValues();
			SearchRow sr = (SearchRow) v;
			if (editing && sr.scriptingAllowsEdit) {
				// An inline search row with a single match needs no picker, and rows without an
				// editing accessory cannot be picked.
				if (sr.useInlineSearch && !sr.getHasMultipleResults())
					return;
				if (sr.getEditingAccessoryType() == CellAccessory.NONE)
					return;
				// The picker type follows the view type: SELECTLIST gives MultiPickerFragment,
				// SEARCHSELECT gives PickerFragment, EXTSEARCHSELECT gives SearchPickerFragment.
				// Each is single-select and carries the row's searchRef so its result can be
				// matched to this row.
				ViewDefinition searchview = repository.findView(config.id,
						sr.getReferenceObjectId(),
						ViewDefinition.ViewType.SELECTLIST,
						ViewDefinition.ViewType.SEARCHSELECT,
						ViewDefinition.ViewType.EXTSEARCHSELECT);
				if (searchview != null) {
					// The same filter value goes in under the key field, under "filter" and under
					// one more generic key. The values of depending fields are added so the picker
					// is narrowed by related selections, and inline rows put their last typed text
					// in place of the generic value.
					String filterValue = repository.getSearchValue(selection,
							config.getMetaObjectId());
					HashMap<String, String> filterFields = new HashMap<>();
					filterFields.put(template.getKeyField().name,
							filterValue);
					filterFields.put("filter", filterValue);
					filterFields.put("", filterValue);
					fillDependingValues(filterFields, sr);
					if (sr.useInlineSearch) {
						filterFields.put("", sr.getLastSearchString());
					}

					SearchMetaFragment2 picker;
					if (searchview.viewType == ViewDefinition.ViewType.SELECTLIST) {
						MultiPickerFragment mp = new MultiPickerFragment();
						picker = mp;
						mp.required = sr.required;
						mp.multiSelect = false;
						mp.searchRef = sr.getSearchRef();
					} else if (searchview.viewType == ViewDefinition.ViewType.SEARCHSELECT) {
						PickerFragment p = new PickerFragment();
						picker = p;
						p.required = sr.required;
						p.multiSelect = false;
						p.searchRef = sr.getSearchRef();
						p.searchString = sr.getLastSearchString();
					} else if (searchview.viewType == ViewDefinition.ViewType.EXTSEARCHSELECT) {
						SearchPickerFragment sp = new SearchPickerFragment();
						picker = sp;
						sp.requireSelection = sr.required;
						sp.selectMultiple = false;
						sp.fieldKey = sr.getSearchRef();
					} else {
						picker = null;
					}
					picker.selectedResult = selection;
					picker.entityName = config.getMetaObjectId();
					picker.setConfig(searchview);
					picker.extraParams = filterFields;
					this.application.currentFragment = this;
					application.getDataStore().store.onReplace(this, picker, false);
				}
			} else if (sr.hasRef && sr.getReferencedObject() != null) {
				// While viewing, the first detail view whose object id matches the reference
				// (ignoring case) opens with the referenced object.
				@SuppressWarnings("unchecked")
				ArrayList<ViewDefinition> results = (ArrayList<ViewDefinition>) repository
						.getViewsOfTypes(
								config.id,
								ViewDefinition.ViewType.DETAIL,
								ViewDefinition.ViewType.DETAIL_WITH_LIST);

				if (results.size() > 0) {
					for (ViewDefinition view : results)
						if (view.getMetaObjectId().equalsIgnoreCase(
								sr.getReferenceObjectId())) {
							ContentFragment f;
							if (view.viewType == ViewDefinition.ViewType.DETAIL)
								f = new MetaViewDetailFragment();
							else
								f = new SublistFragment();
							f.setConfig(view);
							f.selection = sr.getReferencedObject();
							application.getDataStore().store.onReplace(this, f,
									true);
							break;
						}
				}
			}
		}

		// Branches on the row action's ordinal. While viewing, or for a non-editable row: 1 writes
		// a mail, 2 opens the text as a web address, 3 dials the number, 9 offers map or
		// navigation, and the rest do nothing. While editing an editable row: 6 opens a date, time
		// or date-time picker by field type, 7 a choice list, and every other ordinal a free-text
		// dialog.
		if (v instanceof TextDetailCell && !isSearchRow) {
			activeRow = (TextDetailCell) v;
			int ordinal = activeRow.getRowAction().ordinal();
			if (ordinal != 0) {
				if (ordinal != 1) {
					if (ordinal != 2) {
						if (ordinal != 3) {
							if (ordinal == 6) {
								// date, time or date/time picker
								if (editing && activeRow.getEditable() == 1) {
									String key = fieldKeyOf(activeRow);
									if (key == null)
										return;
									MetaField.FieldType type = this.template.fields.get(key).fieldType;
									if (type == MetaField.FieldType.DATE) {
										showPicker(0, AppUtils.parseDateOrNow(
												activeRow.getDetailText(), (String) getText(R.string.date_format), true));
										return;
									}
									if (type == MetaField.FieldType.TIME) {
										showPicker(5, AppUtils.parseDateOrNow(
												activeRow.getDetailText(), "HH:mm", true));
										return;
									}
									showPicker(3, AppUtils.parseDateOrNow(
											activeRow.getDetailText(), (String) getText(R.string.last_update_date_format), true));
								}
								return;
							}
							if (ordinal == 7) {
								// choice list
								if (editing && activeRow.getEditable() == 1) {
									String key = fieldKeyOf(activeRow);
									if (key == null)
										return;
									MetaField optionsField = this.template.fields.get(key);
									choices = optionsField != null ? optionsField.getSortedOptions() : new ArrayList<>();
									selectedLabel = activeRow.getText();
									selectedText = activeRow.getDetailText();
									showPicker(2, null);
								}
								return;
							}
							if (ordinal != 9) {
								if (!editing || activeRow.getEditable() != 1)
									return;
							} else if (!editing || activeRow.getEditable() != 1) {
								showPicker(4, null);
								return;
							}
						} else if (!editing || activeRow.getEditable() != 1) {
							// Empty numbers and devices without a dialer do nothing. Slashes,
							// spaces and dashes are stripped, so "12 / 34-56" dials tel:123456.
							if (!activeRow.getDetailText().equals("")) {
								if (!AppUtils.isActivityAvailable(getActivity(), Intent.ACTION_DIAL))
									return;
								String uri = String.format("tel:%s",
										activeRow.getDetailText()
												.replace("/", "")
												.replace(" ", "")
												.replace("-", ""));
								startActivity(new Intent(Intent.ACTION_DIAL,
										Uri.parse(uri)));
							}
							return;
						}
					} else if (!editing || activeRow.getEditable() != 1) {
						if (activeRow.getDetailText() == null || activeRow.getDetailText().equals(""))
							return;
						String lower = activeRow.getDetailText().toLowerCase(Locale.getDefault());
						String url = lower.startsWith("http://") || lower.startsWith("https://")
								? activeRow.getDetailText()
								: String.format("http://%s", activeRow.getDetailText());
						Intent intent = new Intent(Intent.ACTION_VIEW,
								Uri.parse(url));
						startActivity(intent);
						return;
					}
				} else if (!editing || activeRow.getEditable() != 1) {
					String uri = String.format("mailto:%s",
							activeRow.getDetailText());
					Intent intent = new Intent(Intent.ACTION_SENDTO,
							Uri.parse(uri));
					startActivity(intent);
					return;
				}
			} else if (!editing || activeRow.getEditable() != 1) {
				return;
			}
			selectedLabel = activeRow.getText();
			selectedText = activeRow.getDetailText();
			showPicker(1, null);

		} else if (v instanceof ImageView) {
			// The clicked ImageView sits inside a text row, and that parent becomes the active row
			// so the scan result lands there. barcodeScanReadonly rows can be scanned even when
			// not editable.
			TextDetailCell row = activeRow = (TextDetailCell) v.getParent();
			if ((editing && row.getEditable() == 1)
					|| activeRow.barcodeScanReadonly) {
				// The activity keeps this fragment as barcode result handler, so onScanResult
				// receives the scan started here.
				AlertDialog.Builder alert = new AlertDialog.Builder(
						getActivity());
				alert.setCancelable(false)
						.setPositiveButton(
								R.string.scan_barcode,
								(di, which) -> {
									((RootViewActivity) getActivity()).barcodeResultHandler = this;
									new IntentIntegrator(
											getActivity()).initiateScan();
								}).setNegativeButton(android.R.string.cancel,
						(di, which) -> di.cancel());
				alert.create().show();
			}
		} else if (v instanceof ImageRow) {
			if (editing) {
				ImageRow ir = (ImageRow) v;
				if (!ir.readOnly) {
					// Image data travels through the application object's pendingImageData field,
					// not the intent; onActivityResult reads the edited image back from the same
					// field.
					this.imageRow = ir;
					Intent editCustomImageIntent = new Intent();
					editCustomImageIntent.setClass(this.getActivity(),
							ImageEditActivity.class);
					editCustomImageIntent.putExtra(
							"ImageEditActivity.IMAGE_WIDTH",
							this.imageRow.getMaxImageWidth());
					editCustomImageIntent.putExtra(
							"ImageEditActivity.IMAGE_HEIGHT",
							this.imageRow.getMaxImageHeight());
					editCustomImageIntent.putExtra(
							"ImageEditActivity.EDIT_DEFAULT",
							this.imageRow.getEditDefault());
					DashfaceApplication.instance.pendingImageData = ir
							.getBase64StringFromImage();

					this.startActivityForResult(editCustomImageIntent,
							PICK_IMAGE_REQUEST);
					return;
				}
			}

			Intent showCustomImageIntent = new Intent();
			showCustomImageIntent.setClass(this.getActivity(),
					FullScreenImageActivity.class);
			DashfaceApplication.instance.pendingImageData = ((ImageRow) v)
					.getBase64StringFromImage();

			this.startActivity(showCustomImageIntent);
		} else if (v instanceof BinaryDetailRow) {
			BinaryDetailRow imageDetailRow = (BinaryDetailRow) v;
			// Files neither cached nor uploading are downloaded. New records and downloads already
			// working are ignored. Sources with scheme and host go to the system DownloadManager
			// and are polled; anything else goes through DownloadController. Cached or uploading
			// files are opened from their local path.
			if (imageDetailRow.getBinaryFileModel().state != DownloadItem.State.Cached
					&& imageDetailRow.getBinaryFileModel().state != DownloadItem.State.Uploading) {
				if (selection.isNew
						|| imageDetailRow.getBinaryFileModel().status == DownloadItem.Status.Working)
					return;
				Uri sourceUri = null;
				try {
					sourceUri = Uri.parse(imageDetailRow.getSourcePathFieldValue());
				} catch (Exception e) {
				}
				imageDetailRow.setFileState(CacheState.DOWNLOADING);

				if (sourceUri != null && sourceUri.getScheme() != null && sourceUri.getHost() != null) {
					// The returned id is stored so checkDownloads can query the download's status
					// later.
					imageDetailRow.setDownloadID(AppUtils.enqueueDownload(getActivity(), imageDetailRow.getSourcePathFieldValue(), imageDetailRow.getTitle(), imageDetailRow.getFileName(), true));
					imageDetailRow.pollDownloadStatus();
				} else {
					imageDetailRow.getBinaryFileModel().status = DownloadItem.Status.Working;
					imageDetailRow.getBinaryFileModel().setState(DownloadItem.State.Downloading);
					DownloadController down = new DownloadController(
							getActivity(), imageDetailRow.getBinaryFileModel());
					down.listener = imageDetailRow;
					down.start();
				}
			} else {
				AppUtils.openFile((Context) this.getActivity(), new File(imageDetailRow
						.getBinaryFileModel().localPath));
			}
		}
	}

	/**
	 * Switching on only redraws the sections. Switching off is the save trigger: an onSave script
	 * is asked first and can answer through onSaveAllowed, otherwise saveChanges runs at once.
	 * suppressSave bypasses the script, and saveChanges then skips the save.
	 */
	public void setEditing(boolean edit) {
		this.editing = edit;
		if (edit)
			refreshSections();
		else if (config.hasScript("onSave") && !suppressSave)
			syncHelper.report("onSave()");
		else
			saveChanges();
	}

	/**
	 * True when any of the six event templates is non-empty. Together with !selection.isNew it
	 * decides the add-to-calendar item.
	 */
	public final boolean hasCalendarInfo() {
		return !(config.eventTemplateTitle == null || config.eventTemplateTitle == "" || config.eventTemplateTitle.equals(""))
				|| !(config.eventTemplateDescription == null || config.eventTemplateDescription == "" || config.eventTemplateDescription.equals(""))
				|| !(config.eventTemplateOrganizer == null || config.eventTemplateOrganizer == "" || config.eventTemplateOrganizer.equals(""))
				|| !(config.eventTemplateLocation == null || config.eventTemplateLocation == "" || config.eventTemplateLocation.equals(""))
				|| !(config.eventTemplateStart == null || config.eventTemplateStart == "" || config.eventTemplateStart.equals(""))
				|| !(config.eventTemplateEnd == null || config.eventTemplateEnd == "" || config.eventTemplateEnd.equals(""));
	}

	/**
	 * Only a successful image edit is handled. The edited Base64 image comes back through
	 * pendingImageData and is reported to onFieldChanged under the row's field key, or an empty
	 * key when the row is not in viewsByField.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == PICK_IMAGE_REQUEST
				&& resultCode == Activity.RESULT_OK) {
			this.imageRow.setImageFromBase64(DashfaceApplication.instance.pendingImageData);

			if (syncHelper != null
					&& config.hasScript("onFieldChanged")) {
				String key = viewsByField.containsValue(imageRow)
						? (String) AppUtils.getKeyForValue(viewsByField, imageRow) : "";
				syncHelper.notifyFieldChanged(imageRow.getRowId(), key,
						DashfaceApplication.instance.pendingImageData);
			}
		}
	}

	/**
	 * Gets application and repository. If config and selection are set, canSaveLocally needs at
	 * least one writable field plus modify rights on both template and selection. The scripting
	 * controller is created here so it exists before the first onCreateView.
	 */
	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		application = DashfaceApplication.instance;
		repository = application.getDataStore();
		if (config == null || selection == null) {
			return;
		}
		boolean writable = false;
		for (MetaField f : this.template.fields.values()) {
			if (!f.readOnly) {
				writable = true;
				break;
			}
		}
		this.canSaveLocally = writable && template.canModify
				&& this.selection.canModify;

		this.autoSave = config.createFollowsCreate && this.selection.IsCached;
		initSyncHelper();
		setHasOptionsMenu(true);
	}

	/**
	 * Without a flex container in the current activity, the standard menu is inflated and then
	 * adjusted in onPrepareOptionsMenu. In the flex layout no menu is inflated; the header's
	 * overflow button is shown when at least one menu item's condition holds.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		DashfaceApplication.clearMenu(menu);

		menu.removeItem(R.menu.edit_delete_menu);
		menu.removeGroup(R.menu.edit_delete_menu);

		if (application != null) {
			RootViewActivity act = (RootViewActivity) application.currentActivity;
			// hasFlexContainer picks the menu path; inflating also requires the fragment to be
			// visible.
			if (act != null && !act.hasFlexContainer() && isVisible()) {
				inflater.inflate(R.menu.edit_delete_menu, menu);
				return;
			}
		}

		if (getView() != null)
			((ImageButton) getView()
					.findViewById(R.id.moreOverflowButton)).setVisibility(
					(!editing && canSaveLocally && editAllowed)
							|| (editing
							&& (canSaveLocally || editAllowed)
							&& dateOrderValid
							&& saveAllowed)
							|| (selection.canDelete && deleteAllowed)
							|| hasBodyText()
							|| (hasCalendarInfo() && !selection.isNew)
							|| (!TextUtils.isEmpty(config.printTemplate) && printAllowed)
							? View.VISIBLE
							: View.GONE);
	}

	/**
	 * Three paths. A pending refresh runs now. A missing root view leads to the full build below.
	 * Otherwise the existing rows stay and only global script state is refreshed. The full build
	 * creates sections and rows from config.definitionMap, binds each row type to the record,
	 * fills viewsByField, fileRows and searchRefViews, queues reference lookups, adds everything
	 * to the layout and fires onCreateView once per controller.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		paused = false;
		boolean hadRootView = rootView != null;
		View v = inflateRootView(inflater, R.layout.meta_view_detail_view,
				container);

		if (config == null) {
			return v;
		}

		if (this.refreshPending) {
			this.refreshPending = false;
			this.refreshDetail();
		} else if (!hadRootView) {

			sections = null;
			sections = new ArrayList<>();
			viewsByField = null;
			this.container = (LinearLayout) v.findViewById(
					R.id.metaViewDetailViewLinearLayout);
			// Rows from an earlier build may still be inside, so the container is emptied before
			// new ones are added.
			this.container.removeAllViews();
			@SuppressWarnings("unchecked")
			List<Map<String, Object>> secList = (List<Map<String, Object>>) config.definitionMap
					.get("sections");
			if (secList != null)
				for (Map<String, Object> sec : secList) {
					SectionHeaderView section = new SectionHeaderView(getActivity());
					section.setHeaderTitle((String) sec.get("headerTitle"));
					// SubViewId also serves as the section id; an explicit sectionId, checked
					// afterwards, replaces it.
					if (sec.containsKey("SubViewId")) {
						section.setSubViewId((String) sec.get("SubViewId"));
						section.setSectionId((String) sec.get("SubViewId"));
					}
					if (sec.containsKey("sectionId"))
						section.setSectionId((String) sec.get("sectionId"));
					if (sec.containsKey("sectionIsEditable"))
						section.setSectionIsEditable(Boolean.parseBoolean(
								(String) sec.get("sectionIsEditable")));
					sections.add(section);
					@SuppressWarnings("unchecked")
					List<Map<String, Object>> rows = (List<Map<String, Object>>) sec
							.get("rows");
					if (rows == null)
						continue;
					for (Map<String, Object> row : rows) {
						DetailRow r = DetailRow.createRow(
								(String) row.get("class"));
						// Unknown row classes are skipped without error.
						if (r == null) {
							continue;
						}

						// Multi-column rows need the template to resolve their column fields
						// before their attributes are bound.
						if (r instanceof MultiColumnRow) {
							String id = config.getMetaObjectId();
							DataRepository defrepo = DashfaceApplication.instance
									.getDataStore();
							defrepo.loadTemplates();
							MetaObject meta = defrepo.templates.get(
									id);
							((MultiColumnRow) r).setTemplateModel(meta);
						}

						r.bindFields((Map) row.get("attributes"));
						section.getRows().add(r);
					}
				}

			this.viewsByField = new HashMap<>();
			fileRows = new ArrayList<>();
			// Rows are filled from the record with stashed edits laid over it, so unsaved changes
			// survive a picker round trip.
			Map<String, String> currentFields = new HashMap<>(selection.dataFields);
			if (this.confirmDelete != null) {
				currentFields.putAll(this.confirmDelete);
				confirmDelete = null;
			}

			for (SectionHeaderView section : sections) {
				// Header titles contain field labels as placeholders, which appendField replaces
				// with the record's values. Literal \n sequences then become line breaks and
				// semicolons become spaces.
				if (section.getHeaderTitle() != null
						&& section.getHeaderTitle().length() != 0) {
					for (MetaField f : this.template.fields.values()) {
						String name = f.name;
						if (section.getHeaderTitle().contains(f.label)) {
							String headerTitle = section.getHeaderTitle();
							StringBuilder sb = new StringBuilder(headerTitle);
							config.appendField(sb, name, selection.dataFields,
									f, false);
							section.setHeaderTitle(sb.toString());
						}
					}

					section.setHeaderTitle(section.getHeaderTitle().replace("\\n", "\n"));
					section.setHeaderTitle(section.getHeaderTitle().replace(";", " "));
				}

				for (DetailRow dr : section.getRows()) {

					if (dr instanceof HtmlRow) {
						HtmlRow hrHTMLRow = (HtmlRow) dr;

						for (MetaField f : this.template.fields.values()) {
							String name = f.name;

							// An HTML row goes into viewsByField under every field whose label
							// appears in its source.
							if (hrHTMLRow.getHtmlSource() != null && hrHTMLRow.getHtmlSource().length() != 0
									&& hrHTMLRow.getHtmlSource().contains(f.label)) {
								String htmlSource = hrHTMLRow.getHtmlSource();
								StringBuilder sb = new StringBuilder(htmlSource);
								config.appendField(sb, name,
										selection.dataFields, f, false);
								hrHTMLRow.setHtmlSource(sb.toString());
								this.viewsByField.put(f.name, hrHTMLRow);
							}
						}
					}

					if (dr instanceof SwitchRow) {
						SwitchRow sr = (SwitchRow) dr;

						sr.setChangeDelegate(this);
						for (MetaField f : this.template.fields.values()) {
							String name = f.name;
							String label = f.label;

							// A switch binds to the field whose label equals its parse key
							// exactly. Stored values map as: null or "0" off, "1" on, anything
							// else through Boolean.parseBoolean, so "true" is on and other text
							// off.
							if (sr.getParseKey() != null && sr.getParseKey().length() != 0 && label.length() > 0
									&& label.equals(sr.getParseKey())) {
								sr.setRequired(f.required);
								String value = currentFields.get(name);
								if (value == null || value.equals("0"))
									value = "false";

								if (value.equals("1")) {
									value = "true";
								}

								sr.setValue(
										Boolean.parseBoolean(value) ? 1 : 0);
								if (f.readOnly) {
									sr.setReadonly(true);
								}
								this.viewsByField.put(f.name, sr);
							}

							// Icon templates become either Base64 image bytes for IMAGE fields or
							// a thumbnail URL, loaded only when java.net.URL accepts it.
							if (sr.getRowIcon() != null
									&& sr.getRowIcon().contains(label)) {

								String icon = sr.getRowIcon();
								StringBuilder sb = new StringBuilder(icon);
								config.appendField(sb, name, currentFields, f,
										false);

								if (f.fieldType == MetaField.FieldType.IMAGE) {
									try {
										sr.setImageBytes(Base64Codec.decode(sb.toString(), 0));
									} catch (IOException e) {
										e.printStackTrace();
									}
								} else {
									try {
										new URL(sb.toString());
										sr.loadThumbnail(sb.toString());
									} catch (MalformedURLException e) {
									}
								}
							}

							if (sr.getTitle() != null
									&& sr.getTitle().contains(label)) {
								String detail = sr.getTitle();
								StringBuilder sb = new StringBuilder(detail);
								config.appendField(sb, name, currentFields, f,
										false);
								sr.setText(sb.toString());
							}
						}
					}

					if (dr instanceof ImageRow) {
						ImageRow ir = (ImageRow) dr;

						for (MetaField f : this.template.fields.values()) {
							String name = f.name;

							// Image rows bind to every field whose label occurs in their source
							// template. The expanded template is then decoded as Base64 image
							// data, and the row gets the long-press clear handler.
							if (ir.getSourceField() != null
									&& ir.getSourceField().contains(f.label)) {
								ir.setRequired(f.required);
								if (f.readOnly) {
									ir.setReadonly(true);
								}

								this.viewsByField.put(name, ir);

								String sourceField = ir.getSourceField();
								StringBuilder sb = new StringBuilder(
										sourceField);
								config.appendField(sb, name, currentFields, f,
										false);
								ir.setSourceField(sb.toString());

								ir.setImageFromBase64(ir.getSourceField());

								ir.setOnLongClickListener(this.rowLongClickListener);
							}
						}
					}

					if (dr instanceof BinaryDetailRow) {
						BinaryDetailRow ir = (BinaryDetailRow) dr;

						// Each binary row is listed once in fileRows. Its title, source, path,
						// thumbnail, file name and content-type templates are then expanded from
						// every field label they contain.
						this.fileRows.add(ir);

						for (MetaField f : this.template.fields.values()) {
							String name = f.name;
							String label = f.label;

							if (ir.getTitle() != null
									&& ir.getTitle().contains(label)) {
								String title = ir.getTitle();
								StringBuilder sb = new StringBuilder(title);
								config.appendField(sb, name, currentFields, f,
										false);
								ir.setTitle(sb.toString());
								ir.setText(ir.getTitle());
							}

							if (ir.getSourceField() != null && ir.getSourceField().contains(label)) {
								ir.setRequired(f.required);

								this.viewsByField.put(name, ir);

								ir.setFieldEditable(!f.readOnly);

								String sourceField = ir.getSourceField();
								StringBuilder sb = new StringBuilder(sourceField);
								config.appendField(sb, name, currentFields, f,
										false);
								ir.setSourceFieldValue(sb.toString());
							}

							if (ir.getSourcePathField() != null && ir.getSourcePathField().contains(label)) {
								ir.setRequired(ir.required || f.required);

								this.viewsByField.put(name, ir);

								ir.setFieldEditable(!f.readOnly);

								String sourcePathField = ir.getSourcePathField();
								StringBuilder sb = new StringBuilder(sourcePathField);
								config.appendField(sb, name, currentFields, f, false);
								ir.setSourcePathFieldValue(sb.toString());
							}

							if (ir.getThumbnailField() != null && ir.getThumbnailField().contains(label)) {
								String thumbnailField = ir.getThumbnailField();
								StringBuilder sb = new StringBuilder(thumbnailField);
								config.appendField(sb, name, currentFields, f,
										false);
								ir.setThumbnailField(sb.toString());
								ir.setImageFromBase64Async(ir.getThumbnailField());
							}

							if (ir.getThumbnailPathField() != null && ir.getThumbnailPathField().contains(label)) {
								String thumbnailPathField = ir.getThumbnailPathField();
								StringBuilder sb = new StringBuilder(thumbnailPathField);
								config.appendField(sb, name, currentFields, f,
										false);
								ir.setThumbnailPathField(sb.toString());
							}

							if (ir.getFileName() != null && ir.getFileName().contains(label)) {
								String fileName = ir.getFileName();
								StringBuilder sb = new StringBuilder(fileName);
								config.appendField(sb, name, currentFields, f,
										false);
								ir.setFileName(sb.toString());
							}

							if (ir.getContenttype() != null && ir.getContenttype().contains(label)) {
								String contenttype = ir.getContenttype();
								StringBuilder sb = new StringBuilder(contenttype);
								config.appendField(sb, name, currentFields, f,
										false);
								ir.setContenttype(sb.toString());
							}
						}

						// One DownloadItem per row tracks the file. Not in the cache: it is saved
						// as a waiting download with a fresh id. Cached with offline data for the
						// object: a DownloadController is started. Otherwise the row just shows
						// the cached state.
						DownloadItem item = new DownloadItem();
						ir.setBinaryFileModel(item);
						item.metaObjectId = config.getMetaObjectId();

						item.init(ir, selection);

						if (!item.checkCache()) {
							item.setState(DownloadItem.State.Downloading);
							item.status = DownloadItem.Status.Waiting;
							item.downloadId = UUID.randomUUID().toString();
							item.save();
						} else if (item.state == DownloadItem.State.Cached && repository.hasOfflineData(item.metaObjectId)) {
							DownloadController down = new DownloadController(getActivity(), item);
							down.listener = ir;
							down.start();
						} else {
							ir.setFileState(CacheState.CACHED);
						}
					}

					// A reference row reuses the instance kept in searchRefViews from an earlier
					// build when reference field and object id match. The chosen reference and
					// search text therefore survive a rebuild, and the fresh row is swapped out of
					// the section.
					boolean isSearchRow = dr instanceof SearchRow;
					if (isSearchRow) {
						SearchRow sr = (SearchRow) dr;
						boolean searchRefFound = false;
						if (this.searchRefViews != null) {
							for (SearchRow s : this.searchRefViews.values()) {
								if (s.getReferenceField().equals(
										sr.getReferenceField())
										&& s.getReferenceObjectId().equals(
										sr.getReferenceObjectId())) {
									int detailIndex = section.getRows()
											.indexOf(dr);
									section.getRows().set(detailIndex, s);
									if (this.viewsByField != null && !viewsByField
											.containsKey(s.getReferenceField()))
										this.viewsByField.put(
												s.getReferenceField(),
												s);
									if (s.getLastSearchString() != null)
										s.setSearchString(s.getLastSearchString());
									searchRefFound = true;
									break;
								}
							}
						}

						// New reference rows bind empty values to show their templates, copy the
						// required flag from the owning field, get the SETREF action and a random
						// 8-character searchRef, and look up detail and select views for
						// navigation.
						if (!searchRefFound) {
							repository.loadTemplates();
							MetaObject defRef = repository.templates
									.get(sr.getReferenceObjectId());
							if (defRef != null) {
								this.bindRowValues(sr, defRef,
										new HashMap<>());
							}

							if (this.template.fields.containsKey(
									sr.getReferenceField())) {
								sr.setRequired(this.template.fields
										.get(sr.getReferenceField()).required);
							}

							sr.setRowAction(ActionType.SETREF);
							sr.setSearchRef(AppUtils.randomString(8));
							if (sr.useInlineSearch)
								sr.setSearchDelegate(this);
							if (this.searchRefViews == null)
								this.searchRefViews = new HashMap<>();
							this.searchRefViews.put(
									sr.getSearchRef(), sr);

							ViewDefinition detail = this.repository.findView(
									config.id,
									sr.getReferenceObjectId(),
									ViewDefinition.ViewType.DETAIL,
									ViewDefinition.ViewType.DETAIL_WITH_LIST);

							if (detail != null) {
								sr.setChildDetailViewId(detail.id);
								sr.setHasDetailView(true);
							}

							ViewDefinition list = this.repository.findView(config.id,
									sr.getReferenceObjectId(),
									ViewDefinition.ViewType.SELECTLIST,
									ViewDefinition.ViewType.SEARCHSELECT,
									ViewDefinition.ViewType.EXTSEARCHSELECT);

							if (list != null) {
								if (list.denyEmptySearch) {
									sr.setDenyEmptySearch(true);
								}
								sr.setChildListViewId(list.id);
							}

							if (defRef != null) {
								if (sr.getChildDetailViewId() == null)
									sr.setChildDetailViewId("");

								// A stored non-empty reference value queues a SearchTask to load
								// the referenced object; hasRef is set at once, so the row counts
								// as filled until the lookup answers. An empty value leaves the
								// row empty, and it is enabled only when its dependencies hold.
								if (selection.dataFields
										.containsKey(sr
												.getReferenceField())) {
									String s = selection.dataFields
											.get(sr
													.getReferenceField());
									if (s.length() > 0) {
										HashMap<String, String> values = new HashMap<>();
										values.put("", s);

										SearchTask referencedObject = new SearchTask(
												values,
												sr.getReferenceObjectId(),
												sr.getChildDetailViewId(),
												sr.getSearchRef(), 1, config);
										if (pendingSearches == null) {
											pendingSearches = new ArrayList<>();
										}
										pendingSearches.add(referencedObject);
										sr.setHasRef(true);
									} else {
										sr.setEditable(sr.dependenciesSatisfied(
												searchRefViews) ? 1 : 0);
										sr.setEditingStyle(
												editing);
										updateDependentRows(sr);
									}
								}
							}
						}
					}

					if (dr instanceof TextDetailCell
							&& !isSearchRow) {
						TextDetailCell tdc = (TextDetailCell) dr;
						// Text rows report typing back through onText.
						tdc.setDetailTextChangeDelegate(this);
						bindRowValues(tdc, this.template, currentFields);
					}

					if (dr instanceof MultiColumnRow) {
						MultiColumnRow mcr = (MultiColumnRow) dr;

						if (mcr != null && this.template != null) {
							for (MetaField f : this.template.fields.values()) {
								String name = f.name;
								String label = f.label;

								if (mcr.getRowIcon() != null
										&& mcr.getRowIcon().contains(label)) {

									String icon = mcr.getRowIcon();
									StringBuilder sb = new StringBuilder(icon);
									config.appendField(sb, name, currentFields,
											f, false);

									if (f.fieldType == MetaField.FieldType.IMAGE) {
										try {
											mcr.setImageBytes(
													Base64Codec.decode(sb.toString(), 0));
										} catch (IOException e) {
											e.printStackTrace();
										}
									} else {
										try {
											new URL(sb.toString());
											mcr.loadThumbnail(sb.toString());
										} catch (MalformedURLException e) {
										}
									}
								}

								if (mcr.hasField(label)) {
									String columnText = mcr.getFieldValue(label);
									StringBuilder sb = new StringBuilder(
											columnText);
									config.appendField(sb, name, currentFields,
											f, false);
									mcr.setFieldValue(label, sb.toString());
									mcr.setFieldModel2(label, f);
									this.viewsByField.put(name, mcr);
								}
							}
						}

						// Column edits are forwarded through a RowEventForwarder bound to this
						// fragment, the config and the record.
						mcr.setOnFieldChangedListener(new RowEventForwarder(this, config, selection));
					}
				}
			}

			// Starts the first queued lookup; each finished SearchTask starts the next one.
			startNextSearch();

			// In the flex layout the fragment shows its own header bar with the view name and an
			// overflow button, since no options menu is inflated there.
			RootViewActivity activity = (RootViewActivity) application.currentActivity;
			if (activity != null && activity.hasFlexContainer()) {
				v.findViewById(R.id.header_bar).setVisibility(View.VISIBLE);
				((TextView) v.findViewById(R.id.titleTextHeader))
						.setText(config.name);
				((ImageButton) v.findViewById(R.id.moreOverflowButton))
						.setOnClickListener(this::onOverflowClick);
			}

			addRowsToLayout();
			// viewCreatedReported makes the onCreateView script event fire only once per
			// controller.
			if (config.hasScript("onCreateView")) {
				WebScriptingController controller = syncHelper;
				if (!controller.viewCreatedReported) {
					controller.report("onCreateView()");
					controller.viewCreatedReported = true;
				}
			}
			onLayoutRendered();

		} else {
			// Short branch: the view hierarchy already exists, so only global script state is
			// refreshed and onNoContent is called.
			if (syncHelper != null)
				syncHelper.refreshGlobal();
			this.onNoContent();
		}

		return v;
	}

	/**
	 * The controller is destroyed only when there is no current activity or the activity is not
	 * just changing its configuration.
	 */
	@Override
	public void onDestroy() {
		RootViewActivity activity = (RootViewActivity) DashfaceApplication.instance.currentActivity;
		if (activity == null || !activity.isChangingConfigurations()) {
			if (syncHelper != null) {
				syncHelper.destroy();
			}
		}
		super.onDestroy();
	}

	/**
	 * Handles both the options menu and the overflow popup, which routes here through
	 * onMenuItemClick. Mail recipients are split on comma, semicolon, colon or space, and the body
	 * is the HTML template passed through Html.fromHtml. Calendar times use MM/dd/yyyy HH:mm:ss
	 * when 19 characters long, otherwise the last-update format, and fall back to now when parsing
	 * fails. The method returns true for every item, known or not.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.edit) {
			startEditing();
			return true;
		}
		if (item.getItemId() == R.id.save) {
			save();
			return true;
		}
		if (item.getItemId() == R.id.delete) {
			showDeleteConfirm();
			return true;
		}
		if (item.getItemId() == R.id.print) {
			if (syncHelper != null)
				syncHelper.report("onPrintRequested()");
			return true;
		}
		if (item.getItemId() == R.id.send_mail) {
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.setType("text/html");

			String to = getFormattedTo();
			if (!(to == null) && !to.equals(""))
				emailIntent.putExtra(Intent.EXTRA_EMAIL, to.split("[,;: ]"));

			String cc = getCcRecipients();
			if (!(cc == null) && !cc.equals(""))
				emailIntent.putExtra(Intent.EXTRA_CC, cc.split("[,;: ]"));

			String bcc = getBccRecipients();
			if (!(bcc == null) && !bcc.equals(""))
				emailIntent.putExtra(Intent.EXTRA_BCC, bcc.split("[,;: ]"));

			String subject = config.textTemplateHeader;
			emailIntent.putExtra(
					Intent.EXTRA_SUBJECT,
					subject == null ? "" : replacePlaceholders(subject, false));

			emailIntent.putExtra(Intent.EXTRA_TEXT,
					Html.fromHtml(getBodyHtml()));
			startActivity(Intent.createChooser(emailIntent,
					getText(R.string.as_mail)));

			return true;
		}
		if (item.getItemId() == R.id.add_to_calendar) {

			String eventTitle = getFormattedTitle();
			String eventBody = getEventDescription();
			String organizerEmail = getOrganizerText();

			String start = getStartDateText();
			String end = getEndDateText();
			String eventLocation = getLocationText();

			String s = getAllDayFlag();
			// All-day is on for "1" or "true", ignoring case; any other text, including empty,
			// means a timed event.
			boolean allDay = s.equalsIgnoreCase("1")
					|| s.equalsIgnoreCase("true");

			Calendar beginTime;
			if (start.length() == 19) {
				beginTime = AppUtils.parseDate(start, "MM/dd/yyyy HH:mm:ss");
			} else {
				beginTime = AppUtils.parseDate(start, getString(R.string.last_update_date_format));
			}
			if (beginTime == null)
				beginTime = Calendar.getInstance();

			Calendar endTime;
			if (end.length() == 19) {
				endTime = AppUtils.parseDate(end, "MM/dd/yyyy HH:mm:ss");
			} else {
				endTime = AppUtils.parseDate(end, getString(R.string.last_update_date_format));
			}
			if (endTime == null)
				endTime = Calendar.getInstance();

			Intent calEvent = new Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI)
					.putExtra(CalendarContract.Events.TITLE, eventTitle)
					.putExtra(CalendarContract.Events.DESCRIPTION, eventBody)
					.putExtra(CalendarContract.Events.ORGANIZER, organizerEmail)
					.putExtra(CalendarContract.Events.EVENT_LOCATION, eventLocation)
					.putExtra(CalendarContract.Events.ALL_DAY, (allDay ? 1 : 0))
					.putExtra(
							CalendarContract.EXTRA_EVENT_BEGIN_TIME,
							beginTime.getTimeInMillis())
					.putExtra(CalendarContract.EXTRA_EVENT_END_TIME,
							endTime.getTimeInMillis());
			try {
				startActivity(calEvent);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(getActivity(),
						this.getString(R.string.noActivityFound),
						Toast.LENGTH_SHORT).show();
			}
		}

		return true;
	}

	/**
	 * A delayed refresh runs first and ends the method. Otherwise the fragment registers as NFC
	 * listener, fires onViewIsShown, may enter edit mode, sets the header text from the template,
	 * rechecks required fields when live validation is on, restores the scroll position after 50
	 * ms and reopens row clicks after 300 ms.
	 */
	@Override
	public void onResume() {
		super.onResume();

		paused = false;
		if (this.refreshPending) {
			this.refreshPending = false;
			refreshDetail();
			return;
		}
		invalidateMenu();

		RootViewActivity activity = (RootViewActivity) DashfaceApplication.instance
				.currentActivity;
		if (activity != null) {
			activity.nfcListener = this;
		}
		if (config.hasScript("onViewIsShown"))
			syncHelper.report("onViewIsShown()");

		// Edit mode is entered for records not yet stored (IsCached), for openInEditMode views
		// with edit rights unless a save just caused a reload, and when editing was already on,
		// for example when a picker returns.
		if (this.selection.IsCached
				|| (this.config.openInEditMode
				&& !this.reloadedAfterSave && this.canSaveLocally)
				|| this.editing)
			startEditing();

		Map<String, String> currentFields = selection.dataFields;
		TextView headerTextView = (TextView) getView()
				.findViewById(R.id.titleTextHeader);

		if (headerTextView != null && config.getMetaObjectId() != null) {
			DataRepository repo = DashfaceApplication.instance.getDataStore();
			repo.loadTemplates();
			MetaObject defRef = repo.templates.get(config.getMetaObjectId());

			if (defRef != null)
				headerTextView.setText(config.buildText(defRef, currentFields));
		}

		if (this.validateOnChange) {
			validateRequiredFields();
		}

		if (getView().findViewById(R.id.metaViewDetailViewScrollView) != null && scrollPosition != 0) {
			final View scrollView = getView().findViewById(R.id.metaViewDetailViewScrollView);
			if (scrollView != null) {
				scrollView.postDelayed(() -> scrollView.scrollTo(0, scrollPosition), 50L);
			}
		}
		new Handler().postDelayed(() -> clickEnabled = true, 300L);
	}

	/**
	 * True when a mail body template is set; controls the send-mail item.
	 */
	public final boolean hasBodyText() {
		return !(config.textTemplate == null || config.textTemplate
				.equalsIgnoreCase(""));
	}

	/**
	 * Checks each required field in viewsByField. References must be set, text rows non-empty and
	 * images non-empty, and binary rows on cached records need an attachment. Before rows exist it
	 * returns false.
	 */
	public final boolean validateRequiredFields() {
		if (viewsByField == null) {
			return false;
		}

		boolean valid = true;
		for (String key : viewsByField.keySet()) {
			MetaField field = this.template.fields.get(key);
			if (field == null || !field.required)
				continue;
			DetailRow row = viewsByField.get(key);

			// Each required row is cleared first, so rows fixed since the last check lose their
			// red background.
			setRowHighlight(false, row);

			boolean isSearchRow = row instanceof SearchRow;

			if (isSearchRow) {
				SearchRow sr = (SearchRow) row;
				if (!sr.hasRef) {
					setRowHighlight(true, sr);
					valid = false;
				}
			}

			if (row instanceof TextDetailCell && !isSearchRow
					&& ((TextDetailCell) row).getDetailText().equals("")) {
				setRowHighlight(true, row);
				valid = false;
			}

			if (row instanceof ImageRow) {
				String s = String.format("%s", ((ImageRow) row).getBase64StringFromImage());
				if (s == null || s.equals("")) {
					setRowHighlight(true, row);
					valid = false;
				}
			}

			if (row instanceof BinaryDetailRow) {
				BinaryDetailRow si = (BinaryDetailRow) row;
				if (selection.IsCached && !si.hasAttachment()) {
					setRowHighlight(true, row);
					valid = false;
				}
			}
		}

		for (BinaryDetailRow b : fileRows) {
			MetaField sourceField = this.template.fields.get(b.getSourceField());
			MetaField sourcePathField = this.template.fields.get(b.getSourcePathField());
			if ((sourceField != null && sourceField.required) || sourcePathField == null)
				continue;
			boolean pathRequired = sourcePathField.required;
		}

		return valid;
	}

	public String getAllDayFlag() {
		return config.eventTemplateAllDay == null ? "" : replacePlaceholders(config.eventTemplateAllDay, false);
	}

	public String getBccRecipients() {
		if (config != null && config.textTemplateBcc != null) {
			return replacePlaceholders(config.textTemplateBcc, false);
		}
		return "";
	}

	/**
	 * Entry point for saving. Missing required fields show a dialog and turn on live validation.
	 * Otherwise it leaves edit mode, which submits through setEditing and saveChanges, and sets
	 * awaitingSave. With GPS saving, the location request must answer first so saveChanges can add
	 * the fix.
	 */
	public final void save() {
		if (!validateRequiredFields()) {
			validateOnChange = true;
			AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
			b.setCancelable(true)
					.setMessage(R.string.required_fields_not_set)
					.setPositiveButton(android.R.string.ok,
							(di, which) -> di.cancel());
			b.create().show();
			return;
		}
		if (config.enableGpsSave) {
			// The callback runs whether or not permission was granted; a null location then leads
			// to the fixed out-of-range coordinates in saveChanges.
			new LocationProvider().requestLocation((granted, location) -> {
				lastLocation = location;
				setEditing(false);
				awaitingSave = true;
				invalidateMenu();
			});
		} else {
			setEditing(false);
			awaitingSave = true;
			invalidateMenu();
		}
	}

	public String getCcRecipients() {
		return config.textTemplateCc == null ? "" : replacePlaceholders(config.textTemplateCc, false);
	}

	public String getEventDescription() {
		return config.eventTemplateDescription == null ? "" : replacePlaceholders(config.eventTemplateDescription, false);
	}

	public String getEndDateText() {
		return config.eventTemplateEnd == null ? "" : replacePlaceholders(config.eventTemplateEnd, false);
	}

	public String getLocationText() {
		return config.eventTemplateLocation == null ? "" : replacePlaceholders(config.eventTemplateLocation, false);
	}

	public String getOrganizerText() {
		return config.eventTemplateOrganizer == null ? "" : replacePlaceholders(config.eventTemplateOrganizer, false);
	}

	public String getStartDateText() {
		return config.eventTemplateStart == null ? "" : replacePlaceholders(config.eventTemplateStart, false);
	}

	public String getBodyHtml() {
		return config.textTemplate == null ? "" : replacePlaceholders(config.textTemplate, true);
	}

	/**
	 * Pops this fragment; when its fragment manager is already gone, the current activity's
	 * manager pops instead. Errors are swallowed.
	 */
	@Override
	public void closeView() {
		try {
			if (getFragmentManager() == null) {
				((RootViewActivity) DashfaceApplication.instance.currentActivity).getSupportFragmentManager().popBackStack();
				return;
			}
			getFragmentManager().popBackStackImmediate();
		} catch (Exception e) {
		}
	}

	/**
	 * Outcome of a SaveTask. On success the record stops being cached. closeOnSave without a
	 * reload goes back. needsReload fetches the record again and rebuilds the form; otherwise
	 * lists are told. Then objects are saved for sync and, with autoSave, a blank record starts in
	 * edit mode. On failure edit mode returns and an error dialog shows result.message.
	 */
	public void handleSaveResult(SaveResult result) {
		if (result != null && result.succeeded) {
			if (!inSubmission) {
				this.selection.IsCached = false;
				if (this.formValues != null) {
					this.formValues = null;
				}

				if (selection.closeOnSave && !result.needsReload) {
					((RootViewActivity) this.application.currentActivity).onBackPressed();
					this.selection.closeOnSave = false;
					return;
				}

				if (result.needsReload) {
					forceReload = true;
					reloadedAfterSave = true;
					if (this.searchRefViews != null) {
						this.searchRefViews.clear();
					}
					// With offline data, the reloaded record is fetched by its key, and
					// awaitingSave stays on until that search answers. Without it the current
					// selection is applied as the result.
					if (repository.hasOfflineData(config.getMetaObjectId())) {
						HashMap<String, String> searchFields = new HashMap<>();
						searchFields.put(
								template.getKeyField().name, selection.primaryKey);
						app.mobile.client.task.search.SearchTask searchRef = new app.mobile.client.task.search.SearchTask(
								getActivity(), searchFields, config, 1, true);
						searchRef.listener = (list, isOnline, count) -> {
							awaitingSave = false;
							invalidateMenu();
							if (isOnline)
								attachSearchResults(list, true);
						};
						searchRef.showProgress = true;
						searchRef.start();
					} else {
						ArrayList<MetaObject2> l = new ArrayList<>();
						l.add(this.selection);
						attachSearchResults(l, true);
					}

				} else {
					ItemListener listener = this.selection.objectSet;
					this.selection.isDirty = true;
					if (listener != null)
						listener.onItem(selection);
					Closeable closeListener = this.selection.listQuery;
					if (closeListener != null)
						closeListener.close();
					awaitingSave = false;
					invalidateMenu();
				}

				inSubmission = false;
				if (formattedLabel != null)
					formattedLabel.clear();

				OfflineSyncManager.saveObjectsForSync(getContext(), repository);

				// autoSave chains records: the same selection object is reset to a new cached
				// record with an empty key, and the script learns of it through
				// updateMetaObject(true).
				if (this.autoSave) {
					// start a new object right after saving
					this.selection.isNew = true;
					this.selection.IsCached = true;
					this.selection.newlyCreated = true;
					this.selection.primaryKey = "";
					this.selection.dataFields
							.put(this.template.getKeyField().name, "");
					if (this.syncHelper != null)
						this.syncHelper.report(String.format("updateMetaObject(%b)",
								Boolean.valueOf(this.selection.isNew)));
					if (config.hasScript("onViewIsShown"))
						syncHelper.report("onViewIsShown()");
					startEditing();
				}
			}

			// With a reload, attachSearchResults sends onSaveFinished instead, so it is skipped
			// here.
			if (!result.needsReload && syncHelper != null) {
				syncHelper.notifySaveFinished(result.succeeded,
						Base64Codec.encode(new JSONObject(selection.dataFields)
								.toString().getBytes()),
						false);
			}
			return;
		}

		// Any running submission ends, and setEditing(true) brings the form back into edit mode so
		// the user can correct and resend.
		inSubmission = false;
		awaitingSave = false;
		this.setEditing(true);
		invalidateMenu();
		if (getActivity() == null)
			return;
		ContextThemeWrapper cw = new ContextThemeWrapper(getActivity(),
				R.style.Theme_AppCompat_DayNight_DarkActionBar);
		AlertDialog.Builder builder = new AlertDialog.Builder(cw);
		builder.setTitle(R.string.error_header)
				.setMessage(String.format(
						(String) getActivity().getText(R.string.error_body),
						result.message))
				.setCancelable(false).setNegativeButton(
				android.R.string.ok,
				(di, which) -> di.cancel());
		builder.create().show();
		if (syncHelper != null)
			syncHelper.notifySaveFinished(false,
					Base64Codec.encode(
							new JSONObject(selection.dataFields)
									.toString().getBytes()),
					false);
	}

	/**
	 * Clears each reference row whose depending fields include referenceField, then, recursively,
	 * the rows depending on those. Example: if C depends on B and B on A, clearing A clears B,
	 * then C. Each cleared row loses its object, has its templates rebound with empty values and
	 * reports an empty onFieldChanged. The list gathers each cleared row once for later
	 * re-enabling.
	 */
	public final void clearDependentRows(String referenceField, List<SearchRow> list) {
		for (String key : this.searchRefViews.keySet()) {
			SearchRow sr = this.searchRefViews.get(key);
			if (sr.getDependingFields().contains(referenceField)) {
				sr.setReferencedObject(null);
				sr.setHasRef(false);
				sr.setDetailText(sr.getHiddenDetailText());
				sr.setText(sr.getHiddenText());
				repository.loadTemplates();
				bindRowValues(sr, repository.templates.get(sr.getReferenceObjectId()), new HashMap<>());
				if (!list.contains(sr)) {
					list.add(sr);
				}
				if (syncHelper != null && config.hasScript("onFieldChanged")) {
					syncHelper.notifyFieldChanged(sr.getRowId(), sr.getReferenceField(), "");
				}
				clearDependentRows(sr.getReferenceField(), list);
			}
		}
	}

	/**
	 * Script setter. A timestamp in milliseconds is stored in formattedLabel as MM/dd/yyyy
	 * HH:mm:ss; other values are cut to maxLength, so maxLength 5 turns "abcdefgh" into "abcde",
	 * and null is stored as "". The row is then updated through setRowValue with the cut value, or
	 * the raw milliseconds for timestamps.
	 */
	@Override
	public void setFieldValue(String fieldId, String value, boolean isTimestamp) {
		MetaField f = template.fields.get(fieldId);
		boolean timestamp;
		if (isTimestamp) {
			String formatted = AppUtils.formatMillis(Long.valueOf(Long.parseLong(value)), "MM/dd/yyyy HH:mm:ss", TimeZone.getDefault());
			formattedLabel.put(fieldId, formatted);
			timestamp = true;
		} else {
			timestamp = false;
			if (value != null && f != null && f.maxLength > 0) {
				if (value.length() > f.maxLength) {
					value = value.substring(0, f.maxLength);
				}
			}
			if (value != null) {
				formattedLabel.put(fieldId, value);
			} else {
				formattedLabel.put(fieldId, "");
			}
		}
		setRowValue(fieldId, value, null, timestamp);
	}

	/**
	 * Typing in a text row. It rechecks required fields when live validation is on and reports the
	 * text under the row's field key, skipping rows not bound to a field.
	 */
	@Override
	public void onText(TextDetailCell detailCell, String text) {
		if (this.validateOnChange)
			validateRequiredFields();

		if (config.hasScript("onFieldChanged")) {
			String fieldId = (String) AppUtils.getKeyForValue(viewsByField, detailCell);
			if (fieldId != null && !fieldId.equals(""))
				syncHelper.notifyFieldChanged(detailCell.getRowId(), fieldId, text);
		}
	}

	/**
	 * Switch toggles report "true" or "false" under the row's field key, or an empty key when the
	 * row is not bound.
	 */
	@Override
	public void onState(SwitchRow switchRow, boolean state) {
		if (config.hasScript("onFieldChanged")) {
			String fieldId = (String) AppUtils.getKeyForValue(viewsByField, switchRow);
			fieldId = fieldId == null ? "" : fieldId;
			syncHelper.notifyFieldChanged(switchRow.getRowId(), fieldId, Boolean.toString(state));
		}
	}

	/**
	 * Sets item visibility from the state flags. Menus without the edit item are left alone.
	 * Cached records cannot be deleted, and save also needs a valid date order.
	 */
	public final void updateMenuItems(Menu menu) {
		if (menu.findItem(android.R.id.edit) == null) {
			return;
		}
		menu.findItem(android.R.id.edit).setVisible(
				!editing
						&& canSaveLocally && editAllowed && !awaitingSave);
		menu.findItem(R.id.save).setVisible(
				editing
						&& (canSaveLocally || editAllowed)
						&& dateOrderValid
						&& saveAllowed);
		menu.findItem(R.id.delete).setVisible(
				selection.canDelete && deleteAllowed
						&& !selection.IsCached);
		menu.findItem(R.id.send_mail).setVisible(hasBodyText());
		menu.findItem(R.id.add_to_calendar).setVisible(
				hasCalendarInfo() && !selection.isNew);
		menu.findItem(R.id.print).setVisible(
				!TextUtils.isEmpty(config.printTemplate) && printAllowed);
	}

	/**
	 * Fills a text or reference row from values, using defRef's fields. Each field whose label
	 * occurs in the row id, icon, action icon, detail text or title template is substituted
	 * through appendField. A plain row goes into viewsByField only when exactly one writable field
	 * is bound and no other row claimed it; otherwise it ends up read-only. Reference rows are
	 * always listed under their reference field.
	 */
	public final void bindRowValues(TextDetailCell row, MetaObject defRef, Map<String, String> values) {
		if (row == null || defRef == null || values == null)
			return;
		ArrayList<String> boundFields = new ArrayList<>();
		boolean isSearchRow = row instanceof SearchRow;
		for (MetaField f : defRef.fields.values()) {
			int editable = 0;
			String name = f.name;
			String label = f.label;
			if (row.getRowId() != null && row.getRowId().contains(label)) {
				StringBuilder sb = new StringBuilder(row.getRowId());
				config.appendField(sb, name, values, f, false);
				row.setRowId(sb.toString());
			}
			if (row.getRowIcon() != null && row.getRowIcon().contains(label)) {
				StringBuilder sb = new StringBuilder(row.getRowIcon());
				config.appendField(sb, name, values, f, false);
				if (f.fieldType == MetaField.FieldType.IMAGE) {
					try {
						row.setImageBytes(Base64Codec.decode(sb.toString(), 0));
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					try {
						new URL(sb.toString());
						row.loadThumbnail(sb.toString());
					} catch (MalformedURLException e) {
					}
				}
			}
			if (row.getActionIcon() != null && row.getActionIcon().contains(label)) {
				StringBuilder sb = new StringBuilder(row.getActionIcon());
				config.appendField(sb, name, values, f, false);
				if (f.fieldType == MetaField.FieldType.IMAGE) {
					try {
						byte[] data = Base64Codec.decode(sb.toString(), 0);
						ImageView accessoryImage = row.trailingView;
						if (accessoryImage != null) {
							new Thread(() -> TextDetailCell.setBitmapToView(data, accessoryImage)).start();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					try {
						new URL(sb.toString());
						row.loadImageAsync(sb.toString());
					} catch (MalformedURLException e) {
					}
				}
			}
			if (row.getDetailText() != null && row.getDetailText().contains(label)) {
				// && binds tighter than ||, so this reads required || (f.required &&
				// !isSearchRow): reference rows never take the field's required flag here.
				row.setRequired(row.required || f.required && !isSearchRow);
				if (!isSearchRow) {
					if (!f.readOnly) {
						boundFields.add(f.name);
						// barcodeScanReadonly rows keep their editable state even for writable
						// fields.
						if (!row.barcodeScanReadonly) {
							if (f.fieldType != MetaField.FieldType.METAOPTION) {
								editable = 1;
							}
							row.setEditable(editable);
						}
					} else {
						row.setEditable(editable);
					}
					switch (f.fieldType) {
						case DATE:
						case APPOINTMENT_START:
						case APPOINTMENT_END:
						case TIME:
						case DATETIME:
							row.setRowAction(ActionType.DATEPICKER);
							row.setOnLongClickListener(rowLongClickListener);
							break;
						case SELECT:
							row.setRowAction(ActionType.SELECT);
							row.setOnLongClickListener(rowLongClickListener);
							break;
						case TELEPHONE:
							row.setRowAction(ActionType.CALL);
							break;
						case MAIL:
							row.setRowAction(ActionType.MAIL);
							break;
						case URL:
							row.setRowAction(ActionType.INET);
							break;
						default:
							row.setRowAction(ActionType.NONE);
							break;
					}
				}
				StringBuilder sb = new StringBuilder(row.getDetailText());
				config.appendField(sb, name, values, f, false);
				row.setDetailText(sb.toString());
			}
			if (row.getText() != null && row.getText().contains(label)) {
				StringBuilder sb = new StringBuilder(row.getText());
				config.appendField(sb, name, values, f, false);
				row.setText(sb.toString());
			}
		}
		// A geolocation row always gets the GEOLOCATION action, overriding whatever the field type
		// chose.
		if (row.geolocation) {
			row.setRowAction(ActionType.GEOLOCATION);
		}
		if (boundFields.size() > 1 && !isSearchRow) {
			row.setEditable(0);
		}
		if (isSearchRow) {
			SearchRow sr = (SearchRow) row;
			if (viewsByField != null) {
				viewsByField.put(sr.getReferenceField(), sr);
			}
			return;
		}
		if (boundFields.size() == 1) {
			if (viewsByField != null && !viewsByField.containsKey(boundFields.get(0))) {
				viewsByField.put(boundFields.get(0), row);
				return;
			}
		}
		row.setEditable(0);
	}

	/**
	 * Only multi-column rows that already show a header text accept a new one.
	 */
	@Override
	public void setColumnHeaderText(String rowId, String text) {
		DetailRow row = findRowById(rowId);
		if (row != null && row instanceof MultiColumnRow) {
			MultiColumnRow mcr = (MultiColumnRow) row;
			if (mcr.hasHeaderText()) {
				mcr.setHeaderText(text);
			}
		}
	}

	/**
	 * Applies a record reloaded after save. closeOnSave is carried over from before. With force
	 * and a controller, onSaveFinished is sent and the form is not rebuilt here; otherwise
	 * refreshDetail rebuilds it. An empty list only sends onSaveFinished when forced and the
	 * script exists.
	 */
	public final void attachSearchResults(List<MetaObject2> l, boolean force) {
		if (force) {
			awaitingSave = false;
			invalidateMenu();
		}

		if (l.size() > 0) {
			final MetaObject2 sel = l.get(0);
			boolean closeOnSave = this.selection.closeOnSave;

			// Only a result of another object type on an existing record replaces the selection
			// object. Otherwise the fields are copied into the current instance, so everything
			// holding that instance sees the reloaded data, and its item listener is told.
			if (!this.selection.isNew
					&& !sel.metaObjectId.equalsIgnoreCase(this.selection.metaObjectId)) {
				this.selection = sel;
			} else {
				MetaObject2 current = this.selection;
				if (sel != null) {
					current.dataFields = sel.dataFields;
					current.isNew = sel.isNew;
					current.isDirty = sel.isDirty;
					current.canDelete = sel.canDelete;
					current.canModify = sel.canModify;
					current.timestamp = sel.timestamp;
					current.name = sel.name;
					current.metaObjectId = sel.metaObjectId;
					current.listQuery = sel.listQuery;
					current.closeOnSave = sel.closeOnSave;
					current.summary = sel.buildSummary();
					ItemListener listener = current.objectSet;
					if (listener != null) {
						listener.onItem(current);
					}
				}
			}
			// closeOnSave is the local copy taken before the swap, so a replaced or overwritten
			// selection keeps the earlier value.
			this.selection.closeOnSave = closeOnSave;
			if (force) {
				if (syncHelper != null) {
					syncHelper.notifySaveFinished(true,
							Base64Codec.encode(new JSONObject(selection.dataFields)
									.toString().getBytes()), true);
					return;
				}
			}
			refreshDetail();
		} else if (force && config.hasScript("onSaveFinished")) {
			if (syncHelper != null)
				syncHelper.notifySaveFinished(true,
						Base64Codec.encode(new JSONObject(selection.dataFields)
								.toString().getBytes()), false);
		}
	}

	/**
	 * Blinks a row: a 250 ms fade-in and a fade-out starting 250 ms later, each set to repeat 7
	 * times, so each plays 8 times.
	 */
	@Override
	public void flashRow(String rowId) {
		DetailRow row = findRowById(rowId);
		if (row != null) {
			Animation fadeIn = new AlphaAnimation(0.0F, 1.0F);
			fadeIn.setInterpolator(new DecelerateInterpolator());
			fadeIn.setDuration(250L);
			fadeIn.setRepeatCount(7);
			fadeIn.setRepeatMode(Animation.RESTART);
			Animation fadeOut = new AlphaAnimation(1.0F, 0.0F);
			fadeOut.setInterpolator(new AccelerateInterpolator());
			fadeOut.setStartOffset(250L);
			fadeOut.setDuration(250L);
			fadeOut.setRepeatCount(7);
			fadeOut.setRepeatMode(Animation.RESTART);
			AnimationSet set = new AnimationSet(false);
			set.addAnimation(fadeIn);
			set.addAnimation(fadeOut);
			row.setAnimation(set);
			row.startAnimation(set);
		}
	}

	/**
	 * Inline search typed into a reference row. The typed text, the filter value, the key-field
	 * value and any depending-field values form the search. One hit is taken at once. Several hits
	 * mark the row as having multiple results and, while editing and visible, open the picker. No
	 * hit clears the row and enables or disables its dependents.
	 */
	@Override
	public void onKeyValue(final String s, final SearchRow sr) {

		sr.setLastSearchString(s);

		final ViewDefinition detail = repository.findView(config.id,
				sr.getReferenceObjectId(),
				ViewDefinition.ViewType.SELECTLIST,
				ViewDefinition.ViewType.SELECTLISTMULTI,
				ViewDefinition.ViewType.SEARCHSELECT,
				ViewDefinition.ViewType.SEARCHSELECTMULTI);
		// Without a matching list or search view, a fixed fallback id is passed to the search.
		final String searchViewId = detail != null ? detail.id
				: "00000000-0000-0000-0000-000000000000";

		final String filterValue = repository.getSearchValue(selection,
				config.getMetaObjectId());
		final HashMap<String, String> filterFields = new LinkedHashMap<>();

		if (sr.dependingFields.size() > 0) {
			fillDependingValues(filterFields, sr);
		}

		filterFields.put("", s);
		filterFields.put("filter", filterValue);
		filterFields.put(template.getKeyField().name,
				filterValue);
		final app.mobile.client.task.search.SearchTask search = new app.mobile.client.task.search.SearchTask(getActivity(),
				filterFields, sr.getReferenceObjectId(), searchViewId,
				sr.getSearchRef(), 1, false);
		search.showProgress = true;
		search.listener = (list, online, size) -> {
			repository.loadTemplates();
			MetaObject defRef = repository.templates.get(
					sr.getReferenceObjectId());
			String refFieldValue = "";
			if (list != null && list.size() != 0) {

				// More than one hit shows a disclosure indicator, a single hit an accept mark.
				sr.setHasMultipleResults(size > 1);
				sr.setAccessoryType(sr.getHasMultipleResults() ? CellAccessory.DISCLOSURE_INDICATOR : CellAccessory.ACCEPT);
				if (size > 0) {
					ViewDefinition selectListView = repository.findView(config.id,
							sr.getReferenceObjectId(),
							ViewDefinition.ViewType.SELECTLIST,
							ViewDefinition.ViewType.SEARCHSELECT,
							ViewDefinition.ViewType.EXTSEARCHSELECT);
					if (selectListView != null)
						repository.cacheSearchResults(list, selectListView.id);
					MetaObject2 sel = list.get(0);

					sr.setEditable(sr.dependenciesSatisfied(
							searchRefViews) ? 1 : 0);

					// With one hit, no select view, or a view that does not require a choice, the
					// first hit is taken; otherwise the row stays unset until the user picks.
					if (size == 1 || selectListView == null || !selectListView.requiresSelection) {
						sr.setReferencedObject(sel);
						sr.setText(sr.getHiddenText());
						sr.setDetailText(
								sr.getHiddenDetailText());
						sr.setHasRef(true);

						bindRowValues(sr, defRef,
								sr.getReferencedObject().dataFields);
						try {
							refFieldValue = sr.getReferencedObject().dataFields
									.get(defRef.getKeyField().name);
						} catch (Exception e) {
						}

						if (size == 1) {
							updateDependentRows(sr);
						}
						if (syncHelper != null
								&& config.hasScript("onFieldChanged")) {
							syncHelper.notifyFieldChanged(
									sr.getRowId(),
									sr.getReferenceField(),
									refFieldValue);
						}
					}
					sr.setRowAction(ActionType.SETREF);
					boolean isEditing = editing;
					if (isEditing) {
						sr.setEditingStyle(isEditing);

						// Several hits while editing open the picker right away, but only while
						// the fragment is visible.
						if (sr.getHasMultipleResults() && isVisible()) {
							onRowClicked(sr);
						}
					}
				}
				return;
			}
			// No hit: the row shows its templates again with no reference, a remove accessory and
			// no thumbnail, and the lookup queue continues.
			sr.setText(sr.getHiddenText());
			sr.setDetailText(sr.getHiddenDetailText());
			sr.setHasRef(false);
			sr.setReferencedObject(null);
			sr.setAccessoryType(CellAccessory.REMOVE);
			sr.loadThumbnail("");
			bindRowValues(sr, defRef, new HashMap<>());
			if (syncHelper != null
					&& config.hasScript("onFieldChanged")) {
				syncHelper.notifyFieldChanged(sr.getRowId(),
						sr.getReferenceField(), "");
			}
			updateDependentRows(sr);
			startNextSearch();
		};
		search.start();
	}

	/**
	 * Script setter for any row, by field key or row id. Text rows: value cut to maxLength, or a
	 * timestamp formatted by field type ordinal (1 date format, 13 HH:mm, else the last-update
	 * format; unbound rows always the last-update format); attributes restyle the row and the
	 * change is checked and reported. Reference rows: an empty value clears the reference,
	 * otherwise a lookup is queued. Switches accept true, false or an integer; HTML and image rows
	 * take the value as is.
	 */
	@Override
	public void setRowValue(String rowId, String value, Map<String, Object> attributes, boolean isTimestamp) {
		String newValue = value;
		DetailRow row = findRowById(rowId);
		if (row == null)
			return;
		if (row instanceof TextDetailCell && !(row instanceof SearchRow)) {
			TextDetailCell tdc = (TextDetailCell) row;
			String fieldId = (String) AppUtils.getKeyForValue(viewsByField, tdc);
			if (value != null) {
				if (fieldId != null) {
					MetaField f = template.fields.get(fieldId);
					if (!isTimestamp && f.maxLength > 0) {
						if (value.length() > f.maxLength) {
							newValue = value.substring(0, f.maxLength);
						}
					}
					if (isTimestamp) {
						long timestamp = Long.parseLong(newValue);
						int ordinal = f.fieldType.ordinal();
						String pattern = ordinal != 1
								? ordinal != 13 ? application.getString(R.string.last_update_date_format)
								: "HH:mm" : application.getString(R.string.date_format);
						newValue = AppUtils.formatMillis(timestamp, pattern, TimeZone.getDefault());
					}
				} else if (isTimestamp) {
					long timestamp = Long.parseLong(value);
					String pattern = application.getString(R.string.last_update_date_format);
					newValue = AppUtils.formatMillis(timestamp, pattern, TimeZone.getDefault());
				}
				tdc.setDetailTextPlain(newValue);
			}
			if (attributes != null) {
				if (attributes.containsKey("detailTextAlignment")) {
					tdc.setDetailTextAlignment((Number) attributes.get("detailTextAlignment"));
				}
				if (attributes.containsKey("text")) {
					tdc.setText((String) attributes.get("text"));
				}
				if (attributes.containsKey("textColor")) {
					tdc.setTextColor((String) attributes.get("textColor"));
				}
				if (attributes.containsKey("detailTextColor")) {
					tdc.setDetailTextColor((String) attributes.get("detailTextColor"));
				}
			}
			if (validateOnChange) {
				validateRequiredFields();
			}
			if (fieldId != null && newValue != null && config.hasScript("onFieldChanged")) {
				syncHelper.notifyFieldChanged(tdc.getRowId(), fieldId, newValue);
			}
		} else if (row instanceof SearchRow) {
			SearchRow sr = (SearchRow) row;
			if (value != null) {
				if (value.equals("")) {
					applySearchResults(new ArrayList<>(), sr.getSearchRef(), false);
				} else {
					HashMap<String, String> values = new HashMap<>();
					values.put("", value);
					pendingSearch = true;
					SearchTask task = new SearchTask(values, sr.getReferenceObjectId(),
							sr.getChildDetailViewId(), sr.getSearchRef(), 1, config);
					if (pendingSearches == null) {
						pendingSearches = new ArrayList<>();
					}
					pendingSearches.add(task);
					sr.setHasRef(true);
					// The queue is started only when this is its only entry; with more entries the
					// lookup waits in the queue.
					if (pendingSearches.size() == 1) {
						startNextSearch();
					}
				}
			}
			if (attributes != null) {
				if (attributes.containsKey("detailTextAlignment")) {
					sr.setDetailTextAlignment((Number) attributes.get("detailTextAlignment"));
				}
				if (attributes.containsKey("text")) {
					sr.setText((String) attributes.get("text"));
				}
				if (attributes.containsKey("textColor")) {
					sr.setTextColor((String) attributes.get("textColor"));
				}
				if (attributes.containsKey("detailTextColor")) {
					sr.setDetailTextColor((String) attributes.get("detailTextColor"));
				}
			}
		} else if (row instanceof HtmlRow) {
			((HtmlRow) row).setHtmlSource(value);
		} else if (row instanceof SwitchRow) {
			SwitchRow sw = (SwitchRow) row;
			if (value == null)
				return;
			if (value.equals("true")) {
				sw.setValue(1);
			} else if (value.equals("false")) {
				sw.setValue(0);
			} else {
				sw.setValue(Integer.valueOf(value));
			}
			// The switch reports under its field key, or an empty key when its key cannot be
			// found.
			if (config.hasScript("onFieldChanged") && viewsByField.containsValue(sw)) {
				String fieldId = (String) AppUtils.getKeyForValue(viewsByField, sw);
				syncHelper.notifyFieldChanged(sw.getRowId(), fieldId != null ? fieldId : "", value);
			}
		} else if (row instanceof ImageRow) {
			((ImageRow) row).setImageFromBase64(value);
		}
	}

	/**
	 * Adds the current value of each field ownerRow depends on, but only for fields present in the
	 * record. A reference row for that field gives its object's key-field value. Otherwise a plain
	 * text row gives its text: SELECT labels map to option keys (no match skips the field), and
	 * dates are reparsed from display formats into MM/dd/yyyy or MM/dd/yyyy HH:mm:ss.
	 */
	public final void fillDependingValues(Map<String, String> params, SearchRow ownerRow) {
		dependingFields:
		for (String fieldId : ownerRow.getDependingFields()) {
			for (String fieldKey : selection.dataFields.keySet()) {
				if (fieldKey.equals(fieldId)) {
					boolean found = false;
					for (String key : searchRefViews.keySet()) {
						SearchRow sr = searchRefViews.get(key);
						if (sr.getReferenceField().equals(fieldKey)) {
							repository.loadTemplates();
							MetaObject m = repository.templates
									.get(sr.getReferenceObjectId());
							if (m != null) {
								for (MetaField f : m.fields.values()) {
									if (f.keyField && sr.getReferencedObject() != null) {
										params.put(fieldKey, sr.getReferencedObject().dataFields.get(f.name));
										found = true;
										break;
									}
								}
							}
						}
					}
					if (!found) {
						DetailRow row = findRowById(fieldId);
						MetaField f = this.template.fields.get(fieldId);
						if (row == null)
							continue;
						if (row instanceof TextDetailCell
								&& !(row instanceof SearchRow)) {
							String value = ((TextDetailCell) row).getDetailText().trim();
							MetaField.FieldType type = f.fieldType;
							if (type == MetaField.FieldType.SELECT) {
								MetaFieldOption match = null;
								for (MetaFieldOption option : f.options != null ? f.options.values() : Collections.<MetaFieldOption>emptyList()) {
									if (option.getValue().equals(value)) {
										match = option;
										break;
									}
								}
								if (match == null)
									continue dependingFields;
								value = match.value;
							} else if (type == MetaField.FieldType.DATE
									|| type == MetaField.FieldType.APPOINTMENT_START
									|| type == MetaField.FieldType.APPOINTMENT_END
									|| type == MetaField.FieldType.DATETIME) {
								Calendar parsedDate;
								String resultPattern;
								if (f.fieldType == MetaField.FieldType.DATE) {
									parsedDate = AppUtils.parseDate(value, (String) getText(R.string.dd_MM_yyyy));
									resultPattern = "MM/dd/yyyy";
								} else {
									parsedDate = AppUtils.parseDate(value, (String) getText(R.string.date_time_format));
									resultPattern = "MM/dd/yyyy HH:mm:ss";
								}
								value = AppUtils.formatCalendar(parsedDate, resultPattern);
							}
							params.put(fieldId, value);
						}
					}
					// Once the field has been matched in the record, the scan over the record's
					// keys stops.
					break;
				}
			}
		}
	}

	/**
	 * Opens the editor for activeRow by mode: 0 date, 1 free text, 2 single choice over choices, 3
	 * date and time, 4 map or navigation for the row text, 5 time; others do nothing. Modes 0, 3
	 * and 5 start at selectedDate and need it non-null. Date and time confirmations write the
	 * formatted value, recheck the appointment order and call reportFieldChange.
	 */
	public final void showPicker(int mode, Calendar selectedDate) {
		FragmentActivity ctx = getActivity();

		switch (mode) {
			case 0: {
				int day = selectedDate.get(Calendar.DAY_OF_MONTH);
				int month = selectedDate.get(Calendar.MONTH);
				int year = selectedDate.get(Calendar.YEAR);
				new DatePickerDialog(ctx, (view, year1, monthOfYear, dayOfMonth) -> {
					Calendar c = Calendar.getInstance();
					// Only year, month and day are set; the time of day stays at now, which the
					// date display format leaves out.
					c.set(year1, monthOfYear, dayOfMonth);
					TextDetailCell row = activeRow;
					if (row == null)
						return;
					row.setDetailText(AppUtils.formatCalendar(c, (String) getText(R.string.date_format)));
					updateDateOrder();
					reportFieldChange(activeRow, activeRow.getDetailText());
				}, year, month, day).show();
				break;
			}
			case 1: {
				String key = fieldKeyOf(activeRow);
				if (key == null)
					return;
				MetaField field = template.fields.get(key);
				ValueListener listener = null;
				if (config.hasScript("onKeyDown")) {
					WebScriptingController controller = syncHelper;
					// When an onKeyDown script exists, key presses reach it with the row id and
					// field key.
					listener = (s, s1, i) -> controller.notifyKeyDownDetailed(s, s1, i, activeRow.getRowId(), key);
				}
				// Dialog options: numeric keyboard for NUMBER fields, single-line input when the
				// row shows one detail line, and the field's maxLength as limit.
				Dialog inputDialog = new TextInputDialog(ctx, (name, value) -> {
					activeRow.setDetailTextPlain(value);
					dialog.dismiss();
					reportFieldChange(activeRow, value);
				}, listener, selectedLabel, selectedText, field.fieldType == MetaField.FieldType.NUMBER,
						true, activeRow.getNumberOfDetailTextLines() == 1, field.maxLength);
				// Kept in dialog so onName can type a scanned name into it and the confirm
				// callback can dismiss it.
				dialog = inputDialog;
				inputDialog.show();
				break;
			}
			case 2: {
				AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
				builder.setTitle(selectedLabel);
				CharSequence[] options = new CharSequence[0];
				// -1 leaves no item checked when the current text matches no option.
				int selectedItemIndex = -1;
				if (choices != null) {
					options = new CharSequence[choices.size()];
					for (int i = 0; i < choices.size(); i++) {
						options[i] = choices.get(i).getValue();
						if (options[i].equals(selectedText))
							selectedItemIndex = i;
					}
				}
				builder.setSingleChoiceItems(options, selectedItemIndex,
						choiceListener);
				builder.setNegativeButton(android.R.string.cancel, null);
				builder.create();
				builder.show();
				break;
			}
			case 3: {
				DateTimePickerDialog d = new DateTimePickerDialog(ctx, cal1 -> {
					activeRow.setDetailText(AppUtils.formatCalendar(cal1,
							(String) getText(R.string.last_update_date_format)));
					updateDateOrder();
					reportFieldChange(activeRow, activeRow.getDetailText());
				});
				d.use24HourView();
				int day = selectedDate.get(Calendar.DAY_OF_MONTH);
				int month = selectedDate.get(Calendar.MONTH);
				int year = selectedDate.get(Calendar.YEAR);
				int hour = selectedDate.get(Calendar.HOUR_OF_DAY);
				int minute = selectedDate.get(Calendar.MINUTE);
				d.datePicker.updateDate(year, month, day);
				d.timePicker.setCurrentHour(hour);
				d.timePicker.setCurrentMinute(minute);
				d.show();
				break;
			}
			case 4: {
				Activity activity = getActivity();
				String input = activeRow.getDetailText();
				ContextThemeWrapper cw = new ContextThemeWrapper(activity,
						R.style.Theme_AppCompat_DayNight_DarkActionBar);
				AlertDialog.Builder adb = new AlertDialog.Builder(cw);
				// The two entries offer showing the row text's position on a map or navigating to
				// it; NavigateOnClickListener handles the choice.
				adb.setSingleChoiceItems(
						new CharSequence[]{
								activity.getText(R.string.positionInMap),
								activity.getText(R.string.navigateToPosition)},
						-1, new NavigateOnClickListener(input, activity));
				adb.setNegativeButton(android.R.string.cancel, null);
				adb.create();
				adb.show();
				break;
			}
			case 5: {
				int hourOfDay = selectedDate.get(Calendar.HOUR_OF_DAY);
				int minuteOfHour = selectedDate.get(Calendar.MINUTE);
				new TimePickerDialog(ctx, (view, hour, minute) -> {
					Calendar c = Calendar.getInstance();
					// Today's date remains; only hour and minute, with seconds zeroed, matter for
					// the HH:mm text.
					c.set(Calendar.HOUR_OF_DAY, hour);
					c.set(Calendar.MINUTE, minute);
					c.set(Calendar.SECOND, 0);
					activeRow.setDetailText(AppUtils.formatCalendar(c, "HH:mm"));
					updateDateOrder();
					reportFieldChange(activeRow, activeRow.getDetailText());
				}, hourOfDay, minuteOfHour, true).show();
				break;
			}
			default:
				break;
		}
	}

	/**
	 * True when the row under searchRef holds an object whose key-field value equals s's value for
	 * that field. Unknown refs, empty rows, missing key fields and null values all give false.
	 */
	public boolean isSameReference(MetaObject2 s, String searchRef) {
		if (this.searchRefViews != null
				&& this.searchRefViews.containsKey(searchRef)) {
			SearchRow sr = this.searchRefViews.get(searchRef);
			if (sr != null && sr.getReferencedObject() != null) {
				repository.loadTemplates();
				MetaField primaryKeyField = repository.templates.get(
						sr.getReferenceObjectId()).getKeyField();

				if (primaryKeyField != null) {
					String value1 = sr.getReferencedObject().dataFields
							.get(primaryKeyField.name);
					String value2 = s.dataFields
							.get(primaryKeyField.name);

					if (value1 != null && value1.equals(value2)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Asks before deleting. An onDelete script takes over and can answer through onDeleteAllowed;
	 * otherwise performDelete runs.
	 */
	public final void showDeleteConfirm() {
		AlertDialog.Builder confirm = new AlertDialog.Builder(getActivity());
		confirm.setCancelable(false).setPositiveButton(R.string.delete,
				(di, which) -> {
					if (config.hasScript("onDelete"))
						syncHelper.report("onDelete()");
					else
						performDelete();
				}).setNegativeButton(android.R.string.cancel,
				(di, which) -> di.cancel());
		confirm.create().show();
	}

	/**
	 * Polls the system DownloadManager for each row still downloading. Success stores the local
	 * URI and marks the file cached; failure marks it requested again and shows the numeric reason
	 * as a toast; other states are only logged. A missing cursor or an empty cursor marks the file
	 * missing.
	 */
	public void checkDownloads() {
		System.out.println("download fertig");
		if (this.fileRows == null) {
			return;
		}

		for (BinaryDetailRow row : this.fileRows) {
			if (row.getFileState() == CacheState.DOWNLOADING) {
				Cursor c = AppUtils.getDownloadManager().query(
						new DownloadManager.Query().setFilterById(row
								.getDownloadID()));
				if (c == null) {
					row.setFileState(CacheState.MISSING);
					continue;
				}
				if (!c.moveToFirst()) {
					c.close();
					row.setFileState(CacheState.MISSING);
					continue;
				}

				if (c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
					row.setFileState(CacheState.CACHED);
					row.setLocalUri(Uri.parse(c.getString(c
							.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))));
				} else if (c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_FAILED) {
					row.setFileState(CacheState.REQUESTED);
					Toast.makeText(
							getActivity(),
							String.valueOf(c.getInt(c
									.getColumnIndex(DownloadManager.COLUMN_REASON))),
							Toast.LENGTH_LONG).show();
				} else {
					Log.d("download",
							String.valueOf(c.getInt(c
									.getColumnIndex(DownloadManager.COLUMN_STATUS))));
				}
				c.close();
			}
		}
	}

	/**
	 * Empty here; called at the end of a full build.
	 */
	public void onLayoutRendered() {
	}

	/**
	 * Adds sections and their rows to the container in order, attaching the shared click handler
	 * to every row, the long-press handler to reference rows, and an action-icon handler to text
	 * rows that have an icon.
	 */
	public void addRowsToLayout() {
		for (SectionHeaderView section : sections) {
			// A reused section or row may still sit in an old container, and ViewGroup.addView
			// rejects a child that already has a parent, so it is removed first.
			if (section.getParent() != null)
				((LinearLayout) section.getParent()).removeView(section);
			this.container.addView(section, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			for (DetailRow dr : section.getRows()) {

				dr.setOnClickListener(this.rowClickListener);
				if (dr instanceof TextDetailCell) {
					final TextDetailCell tdc = (TextDetailCell) dr;
					if (tdc.getActionIcon() != null
							&& !tdc.getActionIcon().equals("")) {
						// Icon taps report onActionIconClicked with the row id, the field key
						// found by identity (or empty), and the detail text in Base64.
						tdc.getAccessoryView().setOnClickListener(v -> {
							if (tdc.getActionIcon() == null)
								return;
							String key = "";
							if (!tdc.getActionIcon().equals("")
									&& config.hasScript("onActionIconClicked")) {
								if (viewsByField != null)
									for (String fieldKey : viewsByField
											.keySet()) {
										if (viewsByField
												.get(fieldKey) == tdc) {
											key = fieldKey;
											break;
										}
									}
								syncHelper.report(String.format(
										"onActionIconClicked(\"%s\",\"%s\",\"%s\")",
										tdc.getRowId(),
										key,
										Base64Codec.encode(tdc
												.getDetailText()
												.getBytes())));
							}
						});
					}
				}
				if (dr instanceof SearchRow)
					dr.setOnLongClickListener(this.rowLongClickListener);
				if (dr.getParent() != null)
					((LinearLayout) dr.getParent()).removeView(dr);
				this.container.addView(dr, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			}
		}
	}

	/**
	 * Does nothing while no activity is attached.
	 */
	public final void invalidateMenu() {
		if (getActivity() != null) {
			getActivity().invalidateOptionsMenu();
		}
	}

	/**
	 * Empty here; called on the short branch of onCreateView.
	 */
	public void onNoContent() {
	}

	/**
	 * Removes the oldest queued SearchTask and runs it on the thread pool; an empty or missing
	 * queue does nothing.
	 */
	public final void startNextSearch() {
		if (pendingSearches != null && pendingSearches.size() > 0) {
			SearchTask task = pendingSearches.get(0);
			pendingSearches.remove(0);
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * Reverse lookup from a row to its field key; null for unbound rows.
	 */
	public final String fieldKeyOf(DetailRow dr) {
		return (String) AppUtils.getKeyForValue(viewsByField, dr);
	}

	/**
	 * Writes the scanned contents into the active row and reports the change.
	 */
	@Override
	public void onScanResult(IntentResult result) {
		activeRow.setDetailText(result.getContents());
		reportFieldChange(activeRow, activeRow.getDetailText());
	}

	/**
	 * Common exit for edits. It rechecks required fields when live validation is on and, with an
	 * onFieldChanged script, reports the value under the first field key whose row is this very
	 * instance.
	 */
	public final void reportFieldChange(DetailRow row, String value) {
		if (row == null)
			return;
		if (this.validateOnChange)
			validateRequiredFields();
		if (config.hasScript("onFieldChanged")
				&& syncHelper != null) {
			for (String fieldKey : viewsByField.keySet()) {
				if (viewsByField.get(fieldKey) == row) {
					syncHelper.notifyFieldChanged(row.getRowId(), fieldKey, value);
					return;
				}
			}
		}
	}

	/**
	 * Enables or disables each reference row that depends on changedRow's field, depending on
	 * whether all its dependencies now hold, and restyles it for the current mode. Unlike
	 * clearDependentRows it keeps their values and does not recurse.
	 */
	public final void updateDependentRows(SearchRow changedRow) {
		ArrayList<SearchRow> dependents = new ArrayList<>();
		for (String key : this.searchRefViews.keySet()) {
			SearchRow sr = this.searchRefViews.get(key);
			if (sr.getDependingFields().contains(changedRow.getReferenceField()) && !dependents.contains(sr)) {
				dependents.add(sr);
			}
		}
		for (SearchRow sr : dependents) {
			sr.setEditable(sr.dependenciesSatisfied(this.searchRefViews) ? 1 : 0);
			sr.setEditingStyle(editing);
		}
	}

	/**
	 * Script flag gating the edit menu item.
	 */
	@Override
	public void onBoolSet(Boolean enable) {
		editAllowed = enable;
		invalidateMenu();
	}

	@Override
	public void performRowClick(String rowId) {
		DetailRow row = findRowById(rowId);
		if (row != null) {
			row.performClick();
		}
	}

	@Override
	public void setMultiColumnText(String rowId, int column, String text) {
		DetailRow row = findRowById(rowId);
		if (row != null && row instanceof MultiColumnRow) {
			((MultiColumnRow) row).setColumnValue(column, text, null, false);
		}
	}

	/**
	 * Forwards a message dialog answer to the script. A boolean answer wins; a one-element array
	 * is unwrapped to its string; larger arrays are passed as they are. Without a controller
	 * nothing happens.
	 */
	@Override
	public void onArrayValue(String rowId, Boolean answer, JSONArray results) {
		if (this.syncHelper == null)
			return;

		if (answer != null) {
			this.syncHelper.notifyMessageAnswered(rowId, answer);
			return;
		}
		if (results != null) {
			if (results.length() == 1) {
				try {
					this.syncHelper.notifyMessageAnswered(rowId, results.get(0).toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else
				this.syncHelper.notifyMessageAnswered(rowId, results);
		}
	}

	/**
	 * An unknown row id or a bad color is swallowed without effect.
	 */
	@Override
	public void setRowBackgroundColor(String rowId, String color) {
		DetailRow row = findRowById(rowId);
		try {
			row.setBackgroundColor(color);
		} catch (Exception e) {
		}
	}

	/**
	 * Only multi-column rows can color a single column.
	 */
	@Override
	public void highlightCellWithColor(String cellId, int column, String color) {
		DetailRow row = findRowById(cellId);
		if (row instanceof MultiColumnRow)
			((MultiColumnRow) row).setColumnTextColor(column, color);
	}

	/**
	 * The sublist callbacks act on SublistFragment's lists; a plain detail view has none.
	 */
	@Override
	public void highlightSublistCellWithColor(String sublistId, String rowId, int columnIndex, String color) {
	}

	@Override
	public void highlightSublistRowWithColor(String sublistId, String rowId, String color) {
	}

	@Override
	public void setCanDeleteObject(String listId, String objectId, boolean canDelete) {
	}

	/**
	 * Updates every section with the given id, not just the first; optional attributes set text
	 * color, alignment and style.
	 */
	@Override
	public void setSectionHeader(String sectionId, String title, Map<String, Object> attributes) {
		for (SectionHeaderView section : sections) {
			if (section != null && section.getSectionId() != null && section.getSectionId().equals(sectionId)) {
				section.setHeaderTitle(title);
				if (attributes != null) {
					if (attributes.containsKey("textColor")) {
						section.setHeaderTextColor(AppUtils.parseColor((String) attributes.get("textColor")));
					}
					if (attributes.containsKey("textAlignment")) {
						section.setTextAlignment((Number) attributes.get("textAlignment"));
					}
					if (attributes.containsKey("textStyle")) {
						section.setTextStyle((Integer) attributes.get("textStyle"));
					}
				}
			}
		}
	}

	/**
	 * Each JSON entry names a column and may carry text, textcolor and readonly. Missing text
	 * passes null and missing readonly means false.
	 */
	@Override
	public void setColumnAttributes(String unused, String rowId, JSONArray columns) throws JSONException {
		DetailRow row = findRowById(rowId);
		if (row != null && row instanceof MultiColumnRow) {
			MultiColumnRow mcr = (MultiColumnRow) row;
			for (int i = 0; i < columns.length(); i++) {
				JSONObject object = (JSONObject) columns.get(i);
				int column = object.getInt("column");
				String text = object.has("text") ? object.getString("text") : null;
				String textColor = null;
				if (object.has("textcolor")) {
					textColor = object.getString("textcolor");
				}
				mcr.setColumnValue(column, text, textColor, object.has("readonly") ? object.getBoolean("readonly") : false);
			}
		}
	}

	/**
	 * After new dependencies are set, the row and the rows depending on it are re-enabled or
	 * disabled to match.
	 */
	@Override
	public void setDependingFields(String rowId, List<String> fields) {
		DetailRow row = findRowById(rowId);
		if (row instanceof SearchRow) {
			SearchRow sr = (SearchRow) row;
			try {
				sr.setDependingFields(fields);
			} catch (Exception e) {
				e.printStackTrace();
			}
			sr.setEditable(sr.dependenciesSatisfied(this.searchRefViews) ? 1 : 0);
			sr.setEditingStyle(editing);
			updateDependentRows(sr);
		}
	}

	/**
	 * Reference rows also record that scripting allows editing, which onRowClicked checks before
	 * opening a picker.
	 */
	@Override
	public void setRowEditable(String rowId, boolean editable) {
		DetailRow row = findRowById(rowId);
		if (row instanceof TextDetailCell) {
			if (row instanceof SearchRow) {
				((SearchRow) row).setScriptingAllowsEdit(editable);
			}
			((TextDetailCell) row).setEditable(editable ? 1 : 0);
			row.setEditingStyle(editing);
		} else if (row instanceof SwitchRow) {
			((SwitchRow) row).setReadonly(!editable);
		} else if (row instanceof HtmlRow) {
			((HtmlRow) row).setReadonly(!editable);
		} else if (row instanceof ImageRow) {
			((ImageRow) row).setReadonly(!editable);
		}
	}

	/**
	 * Ignored while hidden; each matching section triggers refreshSections.
	 */
	@Override
	public void setSectionVisible(String sectionId, boolean visible, boolean animated) {
		if (isVisible()) {
			List<SectionHeaderView> sectionList = this.sections;
			if (sectionList != null) {
				for (SectionHeaderView section : sectionList) {
					if (section != null && section.getSectionId() != null && section.getSectionId().equals(sectionId)) {
						section.setIsInvisibleFromScripting(!visible);
						refreshSections();
					}
				}
			}
		}
	}

	public final void setRowHighlight(boolean highlight, DetailRow row) {
		if (row == null)
			return;
		// Red highlights the row; transparent clears it.
		row.setBackgroundColor(highlight ? Color.RED : Color.TRANSPARENT);
	}

	public boolean matchesReference(MetaObject2 s, String searchRef, boolean d) {
		return false;
	}

	@Override
	public void onDeleteFlag(Boolean flag) {
		deleteAllowed = flag;
		invalidateMenu();
	}

	/**
	 * Ignored while hidden; the row is flagged and the sections redrawn.
	 */
	@Override
	public void setRowVisible(String rowId, boolean visible, boolean animated) {
		if (!isVisible())
			return;
		DetailRow row = findRowById(rowId);
		if (row != null) {
			row.setIsInvisibleFromScripting(!visible);
			refreshSections();
		}
	}

	/**
	 * Answer to the onSave script. A false cancel runs saveChanges. A true cancel sets editing
	 * directly without calling setEditing, so the form stays as it is.
	 */
	@Override
	public void onSaveAllowed(boolean cancel) {
		if (!cancel) {
			saveChanges();
		} else {
			editing = true;
			awaitingSave = false;
			invalidateMenu();
		}
	}

	@Override
	public void onSaveIfEditing() {
		if (editing) {
			save();
		}
	}

	/**
	 * Overflow button in the flex layout: builds a popup from the same menu resource, applies
	 * updateMenuItems, and routes clicks through onMenuItemClick.
	 */
	@Override
	public void onOverflowClick(View overflowButton) {
		PopupMenu popupMenu = new PopupMenu(getActivity(), overflowButton);
		popupMenu.setOnMenuItemClickListener(this);
		popupMenu.inflate(R.menu.edit_delete_menu);
		updateMenuItems(popupMenu.getMenu());
		popupMenu.show();
	}

	@Override
	public void onSaveFlag(Boolean flag) {
		saveAllowed = flag;
		invalidateMenu();
	}

	/**
	 * 0 is Color.TRANSPARENT, so this removes any highlight.
	 */
	@Override
	public void clearRowBackground(String rowId) {
		DetailRow row = findRowById(rowId);
		if (row != null) {
			row.setBackgroundColor(0);
		}
	}

	/**
	 * Answer to the onDelete script: a false cancel runs performDelete, otherwise nothing happens.
	 */
	@Override
	public void onDeleteAllowed(boolean cancel) {
		if (!cancel) {
			performDelete();
		}
	}

	/**
	 * Script request to edit, granted only when not already editing and both editing flags allow
	 * it.
	 */
	@Override
	public void onEditRequested() {
		if (!editing && canSaveLocally && editAllowed) {
			startEditing();
		}
	}

	/**
	 * Posted so row positions are final. When the scroll view is above the row it scrolls to the
	 * row's bottom edge, otherwise to its top.
	 */
	@Override
	public void scrollToRow(String rowId) {
		final DetailRow row = findRowById(rowId);
		if (row != null) {
			((View) container.getParent()).post(() -> {
				View parent = (View) container.getParent();
				if (parent.getScrollY() < row.getTop())
					parent.scrollTo(0, row.getTop() + row.getHeight());
				else
					parent.scrollTo(0, row.getTop());
				refreshSections();
			});
		}
	}

	@Override
	public void onRefreshFlag(boolean refresh) {
		if (refresh)
			refreshDetail();
	}

	/**
	 * One full turn around the view's center over 2 seconds, kept at its end state.
	 */
	@Override
	public void animateRefresh() {
		Animation rotation = new RotateAnimation(0.0F, 360.0F,
				getView().getWidth() / 2, getView().getHeight() / 2);
		rotation.setDuration(2000L);
		rotation.setRepeatCount(0);
		rotation.setRepeatMode(Animation.REVERSE);
		rotation.setFillAfter(true);
		getView().setAnimation(rotation);
	}

	@Override
	public void setPrintAllowed(boolean allowed) {
		printAllowed = allowed;
		invalidateMenu();
	}

	@Override
	public void onIdle() {
	}

	/**
	 * Network change: sections are redrawn when visible, and the controller is told whether online
	 * fetching applies now.
	 */
	@Override
	public void onFlag(boolean networkState) {
		if (this.isVisible())
			this.refreshSections();
		if (syncHelper != null)
			syncHelper.notifyNetworkStateChanged(this.repository.shouldFetchOnline());
	}

	/**
	 * Field keys are tried first, then row ids across all sections. Null or empty ids give null.
	 */
	public final DetailRow findRowById(String rowId) {
		if (rowId == null || rowId.equals(""))
			return null;
		if (viewsByField != null && viewsByField.containsKey(rowId))
			return viewsByField.get(rowId);
		if (this.sections != null) {
			for (SectionHeaderView s : sections) {
				for (DetailRow dr : s.getRows()) {
					if (dr.getRowId().equals(rowId)) {
						return dr;
					}
				}
			}
		}
		return null;
	}

	@Override
	public void onDeleteRequested() {
		showDeleteConfirm();
	}

	public boolean isEditingAllowed() {
		return true;
	}

	@Override
	public WebScriptingController getController() {
		return syncHelper;
	}

	public boolean isEditing() {
		return editing;
	}

	/**
	 * Popup clicks share the options-menu handler.
	 */
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		return onOptionsItemSelected(item);
	}

	/**
	 * Lets refreshDetail know it must delay while the fragment is not in front.
	 */
	@Override
	public void onPause() {
		super.onPause();
		paused = true;
	}

	/**
	 * Visibility is recomputed each time the menu is about to be shown.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		updateMenuItems(menu);
	}

	/**
	 * Loads a reference row's object in the background. With offline data for the object it uses a
	 * SearchRequest prepared in the constructor. Otherwise it searches the local store (SearchDao
	 * or OfflineSyncManager), but only when the template is an offline object. onPostExecute
	 * applies the result to the row found by searchRef and moves the queue on, except after a null
	 * result.
	 */
	public class SearchTask extends AsyncTask<Void, Integer, Object> {
		public ProgressDialog progressDialog;
		public Handler handler;
		public Runnable showProgress;
		public final Map<String, String> searchFields;
		public final ViewDefinition metaObject;
		public final String searchRef;
		public final String childViewId;
		public final String objectId;
		public SearchRequest searchLoader;

		public SearchTask(Map<String, String> searchFields, String objectId, String childViewId, String searchRef, int silent,
						  ViewDefinition metaObject) {
			this.searchFields = searchFields;
			this.metaObject = metaObject;
			this.searchRef = searchRef;
			this.childViewId = childViewId;
			this.objectId = objectId;
			// The request is built only when offline data exists; doInBackground checks the same
			// condition again.
			if (repository.hasOfflineData(objectId)) {
				searchLoader = new SearchRequest(repository,
						searchFields, objectId, childViewId, searchRef, silent, true);
			}
		}

		@Override
		public Object doInBackground(Void... params) {
			Object result = null;
			if (repository != null) {
				if (repository.hasOfflineData(objectId)) {
					if (this.searchLoader != null) {
						this.searchLoader.sendSearch();
						result = searchLoader.result;
					}
				} else {
					repository.loadTemplates();
					MetaObject defRef = repository.templates.get(objectId);
					// Without offline data only offline objects can be searched; every other case
					// returns null.
					if (defRef != null && defRef.isOfflineObject) {
						ValueHolder updated = new ValueHolder<>(0);
						if (defRef.isOfflineCapable()) {
							SearchDao dao = new SearchDao(repository);
							result = dao.search(this.searchFields,
									this.childViewId, defRef, 1,
									true, updated);
						} else {
							result = OfflineSyncManager.searchOfflineObjects(
									searchFields, objectId, this.childViewId,
									defRef, 1, defRef.numResults,
									updated);
						}
					}
				}
			}
			return result;
		}

		@Override
		public void onPostExecute(Object result) {
			super.onPostExecute(result);
			// Hash of the search values, passed along when parsing map results.
			String hash = OfflineSyncManager.concatValues(searchFields);
			handler.removeCallbacks(showProgress);
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			// A null result also clears awaitingSave so the menu comes back.
			if (result == null) {
				awaitingSave = false;
				invalidateMenu();
				return;
			}

			if (searchRefViews != null && searchRefViews.containsKey(this.searchRef)) {
				SearchRow sr = searchRefViews.get(this.searchRef);
				repository.loadTemplates();
				MetaObject defRef = repository.templates.get(
						sr.getReferenceObjectId());
				boolean isMap = result instanceof Map;

				// Map results come from the SearchRequest and are parsed by the view definition;
				// list results come from the local store.
				if (isMap || result instanceof List) {
					List<MetaObject2> rl = new ArrayList<>();
					if (repository.hasOfflineData(sr.getReferenceObjectId())
							&& isMap) {
						rl = metaObject.parseSearchResults((Map) result,
								hash);
					} else if (result instanceof List)
						rl = (List<MetaObject2>) result;
					if (rl.size() == 0) {
						sr.setText(sr.getHiddenText());
						sr.setDetailText(sr.getHiddenDetailText());
						sr.setHasRef(false);
						sr.setReferencedObject(null);
						if (sr.useInlineSearch)
							sr.setAccessoryType(CellAccessory.REMOVE);
						sr.loadThumbnail("");

						bindRowValues(sr, defRef, new HashMap<>());
						if (pendingSearch && syncHelper != null && metaObject.hasScript("onFieldChanged")) {
							syncHelper.notifyFieldChanged(sr.getRowId(),
									sr.getReferenceField(), "");
						}
						updateDependentRows(sr);
						startNextSearch();
						return;
					}
					if (rl.size() > 0) {
						repository.cacheSearchResults(rl, this.childViewId);

						MetaObject2 sel = rl.get(0);
						sr.setEditable(sr.dependenciesSatisfied(searchRefViews) ? 1 : 0);
						ViewDefinition list = repository.findView(
								config.id,
								sr.getReferenceObjectId(),
								ViewDefinition.ViewType.SELECTLIST,
								ViewDefinition.ViewType.SEARCHSELECT,
								ViewDefinition.ViewType.EXTSEARCHSELECT);
						// A hit is applied while viewing, when it is the only one, or when the
						// select view does not require a choice; otherwise the row keeps its
						// templates until the user picks.
						if (!editing || rl.size() == 1
								|| (list != null && !list.requiresSelection)) {
							sr.setReferencedObject(sel);
							sr.setText(sr.getHiddenText());
							sr.setDetailText(sr.getHiddenDetailText());
							sr.setHasRef(true);

							bindRowValues(sr, defRef,
									sr.getReferencedObject().dataFields);
							String key = sr.getReferencedObject().primaryKey;

							if (editing && rl.size() == 1) {
								updateDependentRows(sr);
							}
							// pendingSearch limits the onFieldChanged report to lookups after a
							// script assignment, so lookups from onCreateView made before any such
							// assignment stay silent.
							if (pendingSearch && syncHelper != null && metaObject.hasScript("onFieldChanged")) {
								syncHelper.notifyFieldChanged(sr.getRowId(),
										sr.getReferenceField(), key);
							}
						}
						sr.setRowAction(ActionType.SETREF);
						boolean isEditing = editing;
						if (isEditing) {
							sr.setEditingStyle(isEditing);
						}
					}
				}
			}

			startNextSearch();
		}

		/**
		 * The progress dialog is posted 10 ms later and shown only while the fragment is visible;
		 * cancelling it cancels the task. onPostExecute removes the pending post, so a fast search
		 * may never show it.
		 */
		@Override
		public void onPreExecute() {
			showProgress = () -> {
				try {
					progressDialog = new ProgressDialog(
							MetaViewDetailFragment.this.getActivity());
					progressDialog.setCanceledOnTouchOutside(false);
					progressDialog.setCancelable(true);
					progressDialog.setOnCancelListener(di -> cancel(true));
					progressDialog.setButton(
							ProgressDialog.BUTTON_NEGATIVE,
							MetaViewDetailFragment.this.getString(android.R.string.cancel),
							(di, which) -> cancel(true));
					progressDialog.setMessage(MetaViewDetailFragment.this.getText(
							R.string.searching));
					progressDialog.setIndeterminate(true);
					if (MetaViewDetailFragment.this.isVisible()) {
						progressDialog.show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			};
			handler = new Handler();
			handler.postDelayed(showProgress, 10L);
		}
	}

	/**
	 * Sends a DeleteRequest for the record's fields in the background. On a successful Map result
	 * it closes a picker holding the record, tells object lists, removes the record by identity
	 * from the current SublistFragment's lists, marks a holding reference row dirty and pops the
	 * back stack. Failures leave the screen open.
	 */
	public class DeleteTask extends AsyncTask<Void, Integer, Object> {
		public ProgressDialog progressDialog;
		public Handler handler;
		public Runnable showProgress;
		public boolean closeOnSuccess = true;
		public final DeleteRequest deleteRequest;

		public DeleteTask(Map<String, String> fields, String objectId) {
			this.deleteRequest = new DeleteRequest(repository, fields,
					objectId);
		}

		@Override
		public Object doInBackground(Void... params) {
			this.deleteRequest.sendDelete();
			return this.deleteRequest.result;
		}

		@Override
		public void onPostExecute(Object result) {
			super.onPostExecute(result);
			handler.removeCallbacks(showProgress);
			if (progressDialog != null)
				progressDialog.dismiss();

			if (closeOnSuccess && result != null && result instanceof Map) {
				BaseResult response = deleteRequest.deleteResult;
				if (response != null && response.succeeded) {
					application.loggedIn = true;
					ItemListener listener = selection.objectSet;
					if (listener instanceof SearchMetaFragment2) {
						((SearchMetaFragment2) listener).close();
					}
					ItemListener itemListener = selection.objectSet;
					if (itemListener instanceof ObjectListFragment) {
						itemListener.onItem(selection);
					}

					// Matching is by identity, so only this exact object instance is removed from
					// each sublist.
					Fragment f = application.currentFragment;
					if (f instanceof SublistFragment) {
						MetaObject2 deleted = selection;
						// remove the deleted object from the calling sublist
						for (List list : ((SublistFragment) f).sublists.values()) {
							for (int i = 0; i < list.size(); i++) {
								if (list.get(i) == deleted) {
									list.remove(i);
									break;
								}
							}
						}
					}

					// A reference row holding the record is told only when the deleted object type
					// matches the selection's.
					if (deleteRequest.metaObjectId.equals(selection.metaObjectId)) {
						if (selection.objectSet instanceof SearchRow) {
							selection.isDirty = true;
							selection.objectSet.onItem(selection);
						}
					}
					getFragmentManager().popBackStack();
				}
			}
		}

		/**
		 * Unlike SearchTask, this dialog is shown regardless of visibility, with texts taken from
		 * the application object.
		 */
		@Override
		public void onPreExecute() {
			showProgress = () -> {
				try {
					progressDialog = new ProgressDialog(
							MetaViewDetailFragment.this.getActivity());
					progressDialog.setCanceledOnTouchOutside(false);
					progressDialog.setCancelable(true);
					progressDialog.setOnCancelListener(di -> cancel(true));
					progressDialog.setButton(
							ProgressDialog.BUTTON_NEGATIVE,
							DashfaceApplication.instance.getString(android.R.string.cancel),
							(di, which) -> cancel(true));
					progressDialog.setMessage(DashfaceApplication.instance
							.getText(R.string.deleting_Data));
					progressDialog.setIndeterminate(true);
					progressDialog.show();
				} catch (Exception e) {
					System.out.println(e.getMessage());
				}
			};
			handler = new Handler();
			handler.postDelayed(showProgress, 10L);
		}
	}
}
