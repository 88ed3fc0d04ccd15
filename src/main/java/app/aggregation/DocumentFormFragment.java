/*
 * Shows a document as a paged form, checks its required fields and saves the document's XML
 * together with key and copied values of the current selection. onCreate finds the document for
 * the configured meta object, and onCreateView builds one PageView per page into a ViewPager. The
 * save item, reached from the options menu or the overflow popup, walks every page, section and
 * field, then builds a value map and sends it either to a background SaveDocumentTask or to the
 * offline save cache. A captured signature comes back through onActivityResult, using a field view
 * and image data held on the application instance.
 */
package app.aggregation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.viewpagerindicator.CirclePageIndicator;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.RootViewActivity;
import de.bralevel.dashface.downloadcenter.DetailActivity;
import de.bralevel.dashface.models.document.DocumentModel;
import de.bralevel.dashface.models.document.DocumentPageModel;
import de.infonova.ifas.R;

import app.fragment.base.ContentFragment;
import app.model.DataRepository;
import app.model.MetaField;
import app.model.MetaObject;
import app.model.MetaObject2;
import app.model.ViewDefinition;
import app.net.request.SaveRequest;
import app.offline.sync.OfflineSyncManager;
import app.util.AppUtils;
import app.scripting.WebScriptingController;
import app.document.view.DocumentFieldView;
import app.document.view.PageView;
import app.document.view.SectionView;
import app.document.view.SignatureFieldView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DocumentFormFragment extends ContentFragment implements PopupMenu.OnMenuItemClickListener {

    public DashfaceApplication app;
    public DocumentModel document;
    /**
     * Assigned only in onCreateView, and only when a document was found, so it is null before the
     * view is created.
     */
    public ViewPager viewPager;
    public app.model.DataRepository dataManager;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Set before getDocument so the lookup receives the selection with the configured meta
        // object id.
        selection.metaObjectId = config.getMetaObjectId();
        document = DocumentModel.getDocument(selection);
        app = DashfaceApplication.instance;
        dataManager = app.getDataStore();
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // apply the captured signature image to the field that requested it
        if (requestCode == AppUtils.REQUEST_CODE_DEFAULT.intValue() && resultCode == Activity.RESULT_OK) {
            DashfaceApplication application = DashfaceApplication.instance;
            // The signature field waiting for an image is kept in the application's
            // downloadManager field. Both it and pendingImageData are cleared after use so a later
            // result does not apply the same image again.
            SignatureFieldView signatureFieldView = application.downloadManager;
            if (signatureFieldView != null) {
                signatureFieldView.setImageFromBase64(application.pendingImageData);
                DashfaceApplication.instance.pendingImageData = null;
                DashfaceApplication.instance.downloadManager = null;
            }
        }
    }

    /**
     * Shows the save item only when both the selection and its meta object template allow changes.
     * The menu must contain R.id.save, which holds for both callers because both inflate
     * document_form_menu first.
     */
    public final void updateSaveMenuItem(Menu menu)
    {
        DataRepository store = DashfaceApplication.instance.getDataStore();
        store.loadTemplates();
        MetaObject obj = store.templates.get(selection.metaObjectId);
        MenuItem save = menu.findItem(R.id.save);
        save.setVisible(selection.canModify && obj.canModify);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        DashfaceApplication.clearMenu(menu);
        // The form menu is inflated only when there is no app, no current activity, or a
        // RootViewActivity without a flex container; otherwise the menu stays as clearMenu left
        // it.
        if (app == null || app.currentActivity == null || !((RootViewActivity)app.currentActivity).hasFlexContainer() ) {
            menu.removeItem(R.menu.document_form_menu);
            menu.removeGroup(R.menu.document_form_menu);

            inflater.inflate(R.menu.document_form_menu, menu);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        updateSaveMenuItem(menu);
    }

    /**
     * Pops this fragment's own manager, or else the current activity's support manager; any
     * exception is swallowed, so a failed pop leaves the form open without notice.
     */
    public final void navigateBack(){
        try {
            if(getFragmentManager()!= null) {
                getFragmentManager().popBackStack();
            }else{
                if(((RootViewActivity)DashfaceApplication.instance.currentActivity).getSupportFragmentManager() != null){
                    ((RootViewActivity)DashfaceApplication.instance.currentActivity).getSupportFragmentManager().popBackStack();
                }
            }
        }catch (Exception e) {}
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items other than save fall through to the final return true, so every item is reported
        // as handled.
        if (item.getItemId() == R.id.save) {
            boolean valid = true;
            // validation
            for (PageView pageView : ((SectionPagerAdapter) viewPager.getAdapter()).sectionViews) {
                for (SectionView sectionView : pageView.getSectionView()) {
                    for (DocumentFieldView fieldView : sectionView.getFieldsViews()) {
                        // detect required fields w/o value and mark background
                        if (fieldView.getFieldModel().isRequired() && ! fieldView.hasValue()){
                            valid = false;
                            fieldView.setBackgroundResource(R.drawable.highlight_background);
                        } else {
                            fieldView.setBackgroundColor(Color.TRANSPARENT);
                        }
                    }
                }
            }

            if (!valid)
            {
                //show popup if mandatory fields are not set correctly
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                alertDialogBuilder
                        .setCancelable(true)
                        .setMessage(R.string.required_fields_not_set)
                        .setPositiveButton(android.R.string.ok, new CancelDialogListener(this));
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();

                //dont save if mandatory fields not set
                return true;
            }
            else
            {
                // clear all values, so we can collect the new ones
                for (PageView sectionPageView : ((SectionPagerAdapter) viewPager.getAdapter()).sectionViews) {
                    for (SectionView sectionView : sectionPageView.sectionViews) {
                        for (DocumentFieldView fieldView : sectionView.fieldViews) {
                            fieldView.clearValues();
                        }
                    }
                }

                // collect the data
                String keyField = null;
                Map<String, String> dataFields = new HashMap<>();
                DataRepository store = DashfaceApplication.instance.getDataStore();
                store.loadTemplates();
                MetaObject metaObject = store.templates.get(selection.metaObjectId);
                app.model.MetaField documentField = null;
                // Field order comes from the template's map. If there are several DOCUMENT fields,
                // the last one seen is used. primaryKey takes the value of the last key field
                // seen, even when that value is null, while keyField names only the last key field
                // that had a value.
                for (Map.Entry<String, app.model.MetaField> metaFieldEntry : metaObject.fields.entrySet()) {
                    app.model.MetaField field = metaFieldEntry.getValue();
                    if (field.fieldType == MetaField.FieldType.DOCUMENT)
                        documentField = field;
                    if (field.keyField) {
                        String s = selection.dataFields.get(field.name);
                        if (s != null) {
                            dataFields.put(field.name, s);
                            keyField = field.name;
                        }
                        selection.primaryKey = s;
                    }
                    // A copy field that already went in as a key field is not added again; foreign
                    // keys are copied whenever the selection holds a value for them.
                    if (field.foreignKey || (field.copyField && !dataFields.containsKey(field.name))) {
                        String s = selection.dataFields.get(field.name);
                        if (s != null)
                            dataFields.put(field.name, s);
                    }
                }
                // Without a DOCUMENT field nothing is saved or pushed, and the form stays open.
                if (documentField == null)
                    return true;

                String xml = document.toXmlString();

                dataFields.put(documentField.name, xml);

                // Stays -1 unless the offline save cache returns an id, and it is passed on to
                // pushChanges either way.
                int id = -1;
                boolean operationNotDoneAfterSave = true;

                boolean isUsableOffLine = dataManager.isUsableOffline(config.getMetaObjectId());

                // Offline-usable objects outside DetailActivity are saved by the background task.
                // Closing the form is then left to the task, which is why
                // operationNotDoneAfterSave is set to false here.
                if (isUsableOffLine && !(getActivity() instanceof DetailActivity))
                {
                    operationNotDoneAfterSave = false;
                    SaveDocumentTask task = new SaveDocumentTask(dataManager, dataFields, config.getMetaObjectId(), config.id, selection.isNew, selection, keyField);
                    task.execute();
                }
                else {
                    // The disconnected notice is shown only while initialized is false. Setting it
                    // to true afterwards keeps later saves from showing the notice again.
                    if (!dataManager.initialized) {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                        alertDialogBuilder
                                .setTitle(R.string.network_disconnected)
                                .setMessage(R.string.save_offline)
                                .setCancelable(false)
                                .setNegativeButton(android.R.string.ok, new CancelDialogListenerB(this));
                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                        dataManager.initialized = true;
                    }

                    if(!metaObject.isOfflineCapable())
                    {
                        // Only objects that are not offline capable are written to the save cache
                        // on this path; the returned id links the cached save to the pushed
                        // changes.
                        id = OfflineSyncManager.saveSaveCache(config.getMetaObjectId(), selection.isNew, false, dataFields, keyField, config.name, config.id);
                    }
                }

                // This runs on both save paths, so the selection holds the new values before the
                // background request has finished.
                selection.mergeDataFields(dataFields);
                selection.parentId = config.id;
                selection.metaObjectId = config.getMetaObjectId();
                selection.pushChanges(metaObject, config.id, id, dataManager);

                // enqueue instant upload
                OfflineSyncManager.scheduleInstantUpload(getContext(), dataManager);

                // Closes right away only on the path without a background task, and only when the
                // view definition asks to close on save.
                if(operationNotDoneAfterSave && getSettings(this).closeDocumentOnSave){
                    navigateBack();
                }

            }
            return true;
        }
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.document_form_fragment_view, container, false);
        // With no document, the layout is returned without a pager, and the back stack is popped
        // after a long toast.
        if (document == null) {
            String error = "No valid document found";
            int duration = Toast.LENGTH_LONG;
            Toast toast = Toast.makeText(getActivity(), error, duration);
            toast.show();
            getActivity().getSupportFragmentManager().popBackStack();
            return rootView;
        }
        TextView title = (TextView) rootView.findViewById(R.id.textView1);
        title.setText(document.getTitle());
        // The adapter builds all page views up front; the indicator is bound only after the pager
        // has its adapter.
        SectionPagerAdapter pagerAdapter = new SectionPagerAdapter(getActivity());
        viewPager = (ViewPager) rootView.findViewById(R.id.viewPager);
        viewPager.setAdapter(pagerAdapter);
        CirclePageIndicator indicator = (CirclePageIndicator)rootView.findViewById(R.id.indicator);
        indicator.setViewPager(viewPager);
        setupHeaderBar(rootView);
        return rootView;
    }

    @Override
    public app.scripting.WebScriptingController getController() {
        // No scripting controller is used by this form.
        return null;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // Popup clicks go through the same handler, so saving and validation behave the same as
        // from the options menu.
        return onOptionsItemSelected(menuItem);
    }

    @Override
    public void onOverflowClick(View overflowButton) {
        // To make sure we open our own menu here
        PopupMenu popup = new PopupMenu(getActivity(), overflowButton);
        popup.setOnMenuItemClickListener(this);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.document_form_menu, popup.getMenu());
        updateSaveMenuItem(popup.getMenu());
        popup.show();
    }

    /**
     * Static so the inner task can reach the view definition through DocumentFormFragment.this.
     */
    public static ViewDefinition getSettings(DocumentFormFragment panel) {
        return panel.config;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forces onPrepareOptionsMenu to run again so the save item matches the current
        // permissions.
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Holds one PageView per document page for the adapter's whole life. Pages are added to and
     * removed from the pager but never rebuilt, so entered values survive paging and the save walk
     * sees every page.
     */
    public class SectionPagerAdapter extends PagerAdapter {

        public final ArrayList<PageView> sectionViews;

        public SectionPagerAdapter(Context context) {
            sectionViews = new ArrayList<>();
            Iterable<DocumentPageModel> pageModels = document.getPages();
            for (DocumentPageModel sectionModel : pageModels) {
                PageView sectionView = new PageView(context, sectionModel);
                sectionViews.add(sectionView);
            }
        }

        @Override
        public int getCount() {
            return sectionViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Matches by identity because instantiateItem returns the kept page view itself.
            return view == object;
        }

        @Override
        public Object instantiateItem(View container, int position) {
            View view = sectionViews.get(position);
            ((ViewPager) container).addView(view);
            return view;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public Parcelable saveState() {
            // Returns null, so the pager keeps no adapter state across recreation.
            return null;
        }

        @Override
        public void restoreState(Parcelable parcelable, ClassLoader classLoader) {
        }

        @Override
        public void startUpdate(View view) {
        }

        @Override
        public void finishUpdate(View view) {
        }
    }

    /**
     * The request is built on the calling thread, sent in doInBackground, and its result is
     * checked on the UI thread in onPostExecute.
     */
    public class SaveDocumentTask extends AsyncTask<Void, Integer, Object> {

        public final SaveRequest request;

        public SaveDocumentTask(app.model.DataRepository dataManager, Map<String, String> dataFields, String metaObject, String listViewId, boolean isNew, MetaObject2 masterSelection, String keyField)
        {
            // The masterSelection passed in is the fragment's selection, so the request sees the
            // same object the fragment changes after it starts the task.
            request = new SaveRequest(dataManager, dataFields, metaObject, listViewId, isNew, masterSelection, keyField);
        }

        @Override
        protected Object doInBackground(Void... params) {
            request.sendSave();
            // Whatever sendSave left in request.result is handed to onPostExecute, where only a
            // Map is treated as a response.
            return request.result;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            // Results that are not a Map produce no toast and do not close the form.
            if (result instanceof Map)
            {
                // Success is read from the request's saveResponse, not from the returned map.
                if (request.saveResponse.succeeded)
                {
                    Toast.makeText(DashfaceApplication.instance, ":-)", Toast.LENGTH_SHORT).show();
                    // A form the user has left already is not closed again.
                    if(isAdded() && getSettings(DocumentFormFragment.this).closeDocumentOnSave){
                        navigateBack();
                    }
                }
                else
                {
                    Toast.makeText(DashfaceApplication.instance, ":'-(", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

}
