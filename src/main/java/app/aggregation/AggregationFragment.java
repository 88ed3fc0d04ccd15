/*
 * Shows one aggregation as a row list with a three-page pager: bar chart, line chart and a
 * month-by-month table. On resume it fetches the aggregation through DataRepository, or rebuilds
 * the rows when the year preferences are unchanged. The rows come through the MenuEntryListener
 * callbacks. Clicking a row fills the table and both charts for that row's TurnoverNode, and
 * clicking an ImageView opens a child AggregationFragment. The fragment is retained, so data
 * fields outlive the view while onDestroyView drops the view references. If a reference id is
 * pending, a background task first loads the AggregateNode it names.
 */
package app.aggregation;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.viewpagerindicator.CirclePageIndicator;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.DashfaceApplication.DeviceType;
import de.bralevel.dashface.views.AggregationSectionHeaderView;
import de.bralevel.dashface.views.AggregationTableView;
import de.infonova.ifas.R;

import app.util.AppUtils;
import ui.callbacks.MenuEntry;
import ui.callbacks.MenuEntryListener;
import app.turnover.AggregateNode;
import app.turnover.Category;
import app.turnover.DataPoint;
import app.turnover.TurnoverNode;
import app.model.DataRepository;
import app.net.request.AggregateRequest;
import app.views.BarChartView;
import app.views.LineChartView;
import app.views.WebChartView;
import app.aggregation2.AggregationRowView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AggregationFragment extends Fragment implements MenuEntryListener {
   /**
    * Copied from the aggregate's offlineAggregate flag. When true, loadAggregation shows data even
    * if the repository says not to fetch online.
    */
   public boolean compactLayout;
   /**
    * Set once loadAggregation has shown data. onResume uses it to tell the first load from a later
    * refresh.
    */
   public boolean dataLoaded = false;
   /**
    * Reference id still to be loaded by AggregationLoadTask. While non-null, onResume does no
    * loading, and it is cleared once the task yields an aggregate.
    */
   public String pendingLoadKey;
   public DataRepository dataManager;
   public BarChartView aggregationChartView;
   public WebChartView aggregationBarView;
   public AggregationTableView tableView;
   public LinearLayout rowContainer;
   public LinearLayout sectionContainer;
   /**
    * Row currently highlighted; its tag is used to find the matching new row after the rows are
    * rebuilt in onResume.
    */
   public View selectedView;
   public ViewPager pager;
   public MenuEntry aggregation;
   /**
    * Year and fiscal-start preferences in force at the last load; onResume reloads when they
    * differ from buildPrefsKey().
    */
   public String lastPrefsKey;
   /**
    * Both listeners route into selectRow, which tells a row click from an ImageView click by the
    * view's type.
    */
   public final View.OnClickListener rowClickListener = new View.OnClickListener() {
      public void onClick(final View v) {
         selectRow(v);
      }
   };
   public final View.OnClickListener accessoryClickListener = new View.OnClickListener() {
      public void onClick(final View v) {
         selectRow(v);
      }
   };

   @Override
   public void onCreate(final Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // Retaining the instance keeps aggregation, dataManager and the load flags across
      // configuration changes; only the view fields are rebuilt.
      setRetainInstance(true);
      dataManager = DashfaceApplication.instance.getDataStore();
      lastPrefsKey = buildPrefsKey();
   }

   @Override
   public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

      android.util.DisplayMetrics display = new android.util.DisplayMetrics();
      android.view.WindowManager wm = (android.view.WindowManager) DashfaceApplication.instance.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
      wm.getDefaultDisplay().getMetrics(display);
      
      View view = inflater.inflate(R.layout.aggregation_view, container, false);
      
      if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
         // Table height is screen height minus status bar minus one chart row plus 62dp. For
         // example, 1920 − 72 − (316 + 186 at density 3) gives 1346 px. Both orientation branches
         // use the same formula.
         RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,display.heightPixels-getStatusBarHeight()-(computeRowHeight() + (int) AppUtils.dpToPx(62, getActivity())));
         final AggregationTableView table = (AggregationTableView) view.findViewById(R.id.aggregationTableView);
         table.setLayoutParams(lp);
      }else{
         RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,display.heightPixels-getStatusBarHeight()-(computeRowHeight() + (int) AppUtils.dpToPx(62, getActivity())));
         final AggregationTableView table = (AggregationTableView) view.findViewById(R.id.aggregationTableView);
         table.setLayoutParams(lp);
      }
      
      if (aggregation instanceof AggregateNode) {
         final AggregateNode aggregate = (AggregateNode)aggregation;
      
         // An offline aggregate forces the compact layout and lets loadAggregation run without an
         // online fetch.
         compactLayout = aggregate.offlineAggregate;
      
         final String lastUpdate;
      
         final Object lastUpdateObj = aggregate.properties.get("lastUpdate");
         if (lastUpdateObj != null) {
            lastUpdate = (String)lastUpdateObj;
         }
         else {
            // Shown when the aggregate has no lastUpdate property.
            lastUpdate = "undefined";
         }

         final TextView labelUpdateView = (TextView)view.findViewById(R.id.aggregationLabelUpdate);
      
         labelUpdateView.setText(lastUpdate);
      }
   
      rowContainer = (LinearLayout)view.findViewById(android.R.id.list);
      pager = (ViewPager)view.findViewById(R.id.viewPager);
   
      // The adapter constructor also creates the chart views, tableView and sectionContainer.
      // selectRow and onConfigurationChanged depend on those fields, so they exist only after this
      // point.
      final PagerAdapter adapter = new AggregationPagerAdapter();
   
      pager.setAdapter(adapter);
      
      final CirclePageIndicator indicator = (CirclePageIndicator)view.findViewById(R.id.indicator);
      
      indicator.setViewPager(pager);
   
      return view;
   }
   
   /**
    * Key made from the left year, right year and fiscal-year start preferences, each defaulting to
    * "0", so with nothing stored it is "0_0_0".
    */
   public final String buildPrefsKey() {
      final SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(DashfaceApplication.instance);
      return String.format("%s_%s_%s", prefs.getString("leftYear", "0"), prefs.getString("rightYear", "0"), prefs.getString("beginFiscalYear", "0"));
   }
   
   public final int computeRowHeight() {
      android.util.DisplayMetrics display = new android.util.DisplayMetrics();
      android.view.WindowManager wm = (android.view.WindowManager) DashfaceApplication.instance.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
      wm.getDefaultDisplay().getMetrics(display);
      // Row height is a fixed fraction of screen width. For example, 1080 / 3.41 = 316.7 truncates
      // to 316 px.
      return (int) (display.widthPixels / 3.41);
   }
   
   /**
    * An ImageView click pushes a new fragment for the tagged entry. Any other view clears the
    * table, moves the highlight, rebuilds one table row per month and points both charts at the
    * row's TurnoverNode.
    */
   public final void selectRow(final View view) {
      if (view instanceof ImageView) {
         final MenuEntry item = (MenuEntry)view.getTag();
         
         final AggregationFragment aggregation = new AggregationFragment();
         
         aggregation.aggregation = item;
         aggregation.compactLayout = compactLayout;
         
         final FragmentTransaction transaction = getFragmentManager().beginTransaction();

         // Replaces this fragment in its own container and adds it to the back stack, so Back
         // returns to this aggregation.
         transaction.replace(getId(), aggregation);
         transaction.addToBackStack(null);
         transaction.commit();
         
         return;
      }
      
      // Cleared before the null check, so selectRow(null) still empties the table.
      sectionContainer.removeAllViews();
      
      if (selectedView != null && view != selectedView) {
         selectedView.setBackgroundResource(0);
         selectedView.setSelected(false);
      }

      if (view == null) {
         return;
      }

      view.setBackgroundResource(R.drawable.aggregation_selected_background);

      /* 
       * Fill the table with one row per month, comparing the left and the right year
       */

      final TurnoverNode node = (TurnoverNode)((MenuEntry)view.getTag());
      final Category category = node.category;
      
      final AggregationSectionHeaderView header = (AggregationSectionHeaderView)tableView.findViewById(R.id.aggregationTurnoverHeader);
      header.setTitleText(getString(R.string.aggregationTurnoverHeaderText));
      
      android.util.DisplayMetrics display = new android.util.DisplayMetrics();
      android.view.WindowManager wm = (android.view.WindowManager) DashfaceApplication.instance.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
      wm.getDefaultDisplay().getMetrics(display);
      
      // 15 scaled by screen density, e.g. 30 px at density 2.0.
      int fontSize = (int) (15 * display.density);
      header.setTitleFontSize(fontSize); 
      
      final int valueCountLeft = category.valuesForYear(category.getLeftYear()).size();
      final int valueCountRight = category.valuesForYear(category.getRightYear()).size();
      // The longer of the two years sets the row count; the shorter year shows 0 for its missing
      // months.
      final int valueCount = Math.max(valueCountLeft, valueCountRight);
      
      for (int index = 0; index < valueCount; index++) {
         AggregationRowView row = new AggregationRowView();
         
         if (!row.highlighted) {
            /* title cell */
            
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(row.app);
            // beginFiscalYear is the month index the fiscal year starts at, so table row 0 is that
            // month.
            final int startIndex = Integer.parseInt(prefs.getString("beginFiscalYear", "0"));
            int newIndex = startIndex + index;
            int monthIndex;
            
            // wrap around to the start of the calendar year
            if (newIndex > 11) {
               // For example, a start of 3 and index 10 give 13, shown as month 1.
               monthIndex = newIndex - 12;
            }
            else {
               monthIndex = newIndex;
            }
            row.titleView.setText(AppUtils.getMonthName(monthIndex));
            
            /* value 1 cell */
  
            float value1 = 0f;
            final ArrayList<DataPoint> values1 = (ArrayList<DataPoint>)category.valuesForYear(category.getLeftYear());
            // A month that the year lacks shows 0.
            if(values1.size() > index){
               final DataPoint point1 = values1.get(index);
               value1 = (float) point1.value;
            }
            row.value1View.setText(new DecimalFormat("#,##0.00").format(value1));
            
            /* value 2 cell */
  
            float value2 = 0f;
            final ArrayList<DataPoint> values2 = (ArrayList<DataPoint>)category.valuesForYear(category.getRightYear());
            if(values2.size() > index){
               final DataPoint point2 = values2.get(index);
               value2 = (float) point2.value;
            }
            row.formattedValue = (new DecimalFormat("#,##0.00").format(value2));
            
            /* difference cell */
            
            String difference = "-";
            float diff = 0f;
            if(value2 != 0){
               // Percent change of the left value against the right one. For example, 110 and 100
               // give 110*100/100 − 100 = 10, shown as "10.00 %".
               diff = (value1*100/value2)-100;
            }
            // If either value is 0 the cell keeps "-", which also hides the division-by-zero case.
            if(value1 != 0 && value2 != 0){ 
               difference = new DecimalFormat("0.00").format(diff);
               difference += " %";
            }
            row.percentText = (difference);
            
            //Setting new views
            
            DeviceType deviceType = row.app.deviceType;
            // Tablets show the right value and the percent as separate columns. On phones one
            // action button shows either the percent or the right value, depending on showPercent.
            if(deviceType == DeviceType.TABLET){
               row.value2View.setText(row.formattedValue);
               row.value2View.setVisibility(View.VISIBLE);
               row.value3View.setVisibility(View.VISIBLE);
               row.actionButton.setVisibility(View.GONE);
            }else{
               row.actionButton.setText(row.showPercent ? row.percentText : row.formattedValue);
            }
            row.value3View.setText(row.percentText);
            
            row.colorizeValues(value1, value2);
            row.layoutForDevice(deviceType);
            row.highlighted = (true);
         }
         
         sectionContainer.addView(row);
      }
      
      // Remembered so the next selection can clear this highlight and onResume can find it again
      // by tag.
      selectedView = view;
      
      aggregationChartView.setAggregation(node);
      aggregationBarView.setAggregation(node);
   }

   @Override
   public void onStart() {
      super.onStart();

      // Starts the background load of the referenced aggregate. onResume skips loading until the
      // task clears pendingLoadKey.
      if (pendingLoadKey != null) {
         new AggregationLoadTask(dataManager, pendingLoadKey).execute();
      }
   }

   @Override
   public void onResume() {
      super.onResume();
      
      if (pendingLoadKey == null) { // don't interfere with a load in progress!
         if (dataLoaded) { // only if the data was at least loaded once! don't load automatically the first time
            rowContainer.removeAllViews(); 
            final String currentKey = buildPrefsKey();
            // Same preferences: the rows are rebuilt from the children already held and the
            // previous selection is restored by tag. Otherwise the headers get the new years and
            // the data is reloaded.
            if (lastPrefsKey.equals(currentKey)) {
               // onReorder adds one row per child in order, and adds nothing if the fragment is
               // not visible.
               for (int index = 0; index < aggregation.getChildren().size(); index++) {
                  final MenuEntry child = aggregation.getChildren().get(index);
                  
                  onReorder(aggregation, child, index);
               }
               
               if (selectedView != null) {
                  selectRow(rowContainer.findViewWithTag(selectedView.getTag()));
               }
            }
            else {
               lastPrefsKey = currentKey;
               View view = getView().findViewById(R.id.aggregationTurnoverHeader);
               if (view != null) {
                  AggregationSectionHeaderView sectionHeader = (AggregationSectionHeaderView)view;
                  sectionHeader.updateYears();
               }
               view =  tableView.findViewById(R.id.aggregationTurnoverHeader);
               if (view != null) {
                  AggregationSectionHeaderView sectionHeader = (AggregationSectionHeaderView)view;
                  sectionHeader.updateYears();
               }
               
               loadAggregation();
            }
         }
         else {
            loadAggregation();
         }
      }
      // Resizes the table 250 ms later. Running it after the layout has settled lets the status
      // bar inset be measured; updateTableHeight returns if the fragment has gone by then.
      new Handler().postDelayed(new Runnable() {
         public void run() {
            refreshLayout(AggregationFragment.this);
         }
      }, 250);
   }
   
   /**
    * Static entry used by the delayed runnable in onResume.
    */
   public static void refreshLayout(AggregationFragment f) {
      f.updateTableHeight();
   }
   
   public final void updateTableHeight() {
      if (!isVisible() || getView() == null) {
         return;
      }
      
      android.content.res.Configuration configuration = getResources().getConfiguration();
      
      AggregationTableView v = (AggregationTableView) getView().findViewById(R.id.aggregationTableView);
      android.util.DisplayMetrics display = new android.util.DisplayMetrics();
      android.view.WindowManager wm = (android.view.WindowManager) DashfaceApplication.instance.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
      wm.getDefaultDisplay().getMetrics(display);
      
      RelativeLayout.LayoutParams lp;
      
      if(configuration.orientation == Configuration.ORIENTATION_PORTRAIT){
         // In portrait a further 150 px is taken off the table height computed in onCreateView.
         lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,display.heightPixels-150-getStatusBarHeight()-(computeRowHeight() + (int) AppUtils.dpToPx(62, getActivity())));
      }else{
         lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,display.heightPixels-getStatusBarHeight()-(computeRowHeight() + (int) AppUtils.dpToPx(62, getActivity())));
      }
      
      v.setLayoutParams(lp);
   }
   
   /**
    * The top of the decor view's visible frame is the space the status bar covers. It reads 0
    * until the window has been laid out.
    */
   public final int getStatusBarHeight() { 
      Rect rect= new Rect();
      Window window= getActivity().getWindow();
      window.getDecorView().getWindowVisibleDisplayFrame(rect);
      return rect.top;
   }

   
   
   @Override
   public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
      
      // Portrait uses the phone column layout and landscape the tablet one, whatever the real
      // device is.
      DeviceType deviceType = (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) ? DeviceType.PHONE : DeviceType.TABLET;
      
      applyDeviceType(getView(), rowContainer, deviceType);
      // Row lists and section headers are re-laid out both in the row list and in the table page.
      applyDeviceType(tableView, sectionContainer, deviceType);
      updateTableHeight();
   }

   @Override
   public void onDestroy() {
      super.onDestroy();

      // The instance is retained, so these references are dropped here as well as in
      // onDestroyView.
      dataManager = null;
      aggregation = null;
      aggregationChartView = null;
      aggregationBarView = null;
      tableView = null;
      pager = null;
      
      rowContainer = null;
      sectionContainer = null;
      selectedView = null;
      
      System.gc();
   }

   @Override
   public void onDestroyView() {
      super.onDestroyView();
      
      // rowContainer is set in onCreateView, so this relies on a view having been created. The
      // fields cleared next are rebuilt with the pager adapter in onCreateView.
      rowContainer.removeAllViews();
      aggregationChartView = null;
      aggregationBarView = null;
      tableView = null;
      pager = null;
      rowContainer = null;
      sectionContainer = null;
   }

   /**
    * Needs a repository, an entry and an attached activity. It shows data only if an online fetch
    * is allowed or the layout is compact, passing this fragment as the listener for the entry's
    * callbacks.
    */
   public final void loadAggregation() {
      if (dataManager != null && aggregation != null && getActivity() != null) {
         if (dataManager.shouldFetchOnline() || compactLayout) {
            aggregation.show(getActivity(), dataManager, this);
            dataLoaded = true;
         }
      }
   }

   @Override
   public void onSelect(final MenuEntry entry) {
      if (entry instanceof AggregateNode) {
         final AggregateNode aggregate = (AggregateNode)entry;
         final String lastUpdate;
      
         final Object lastUpdateObj = aggregate.properties.get("lastUpdate");
         if (lastUpdateObj != null) {
            lastUpdate = (String)lastUpdateObj;
         }
         else {
            lastUpdate = "undefined";
         }

         final View view = getView();
         final TextView labelUpdateView = (TextView)view.findViewById(R.id.aggregationLabelUpdate);
      
         labelUpdateView.setText(lastUpdate);
      }
   }

   /**
    * Selects the row tagged with the first child of the current aggregation, whatever entry was
    * collapsed.
    */
   @Override
   public void onCollapse(final MenuEntry entry) {
      if (rowContainer != null) {
         final List<MenuEntry> children = aggregation.getChildren();
         final View item = rowContainer.findViewWithTag((children != null && children.size() > 0) ? children.get(0) : null);
         
         if (item != null) {
            selectRow(item);
         }
      }
   }
   
   @Override
   public void onDrop(MenuEntry parent, MenuEntry entry, int position) {
      // Builds one clickable row bound to the entry and appends it to the end of the list;
      // position is not used.
      final AggregationRowView view = new AggregationRowView();
      view.setOnClickListener(rowClickListener);
      view.getAccessoryView().setOnClickListener(accessoryClickListener);
      view.bindItem((TurnoverNode)entry);
      rowContainer.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
   }

   @Override
   public void onReorder(MenuEntry parent, MenuEntry entry, int position) {
      // Unlike onDrop, does nothing while the fragment is hidden, so a refresh in onResume before
      // it is visible adds no rows.
      if (!isVisible()) {
         return;
      }
      
      final AggregationRowView view = new AggregationRowView();
      view.setOnClickListener(rowClickListener);
      view.getAccessoryView().setOnClickListener(accessoryClickListener);
      view.bindItem((TurnoverNode)entry);
      rowContainer.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
   }

   @Override
   public void onMove(MenuEntry parent, MenuEntry entry, int position) {
      
   }
   
   public final void applyDeviceType(final View parent, final View thisContainer, final DeviceType type) {
      final View turnoverHeader = parent.findViewById(R.id.aggregationTurnoverHeader);
      
      if (turnoverHeader != null) {
         final AggregationSectionHeaderView sectionHeader = (AggregationSectionHeaderView)turnoverHeader;
         sectionHeader.applyColumnWidths(type);
      }
      
      final ViewGroup parentView = (ViewGroup)thisContainer;
      for (int index = 0; index < parentView.getChildCount(); index++) {
         final View view = parentView.getChildAt(index);
         
         if (view instanceof AggregationRowView) {
            AggregationRowView rowView = (AggregationRowView)view;
            rowView.layoutForDevice(type);
         }
      }
   }

   public class AggregationLoadTask extends AsyncTask<Void, Integer, Object> {
      public final AggregateRequest loader;
      
      /**
       * Requests the aggregate of the REFERENCE type for the given id.
       */
      public AggregationLoadTask(final DataRepository dataManager, final String pendingReferenceId) {
         loader = new AggregateRequest(dataManager, AggregateRequest.AggregateType.REFERENCE, pendingReferenceId);
      }
      
      @Override
      protected Object doInBackground(final Void... params) {
         // Runs the request on the background thread; its result is either the decoded map or an
         // Exception.
         loader.submit();
         return loader.result;
      }

      @Override
      protected void onPostExecute(Object result) {
         super.onPostExecute(result);
         
         // a failed request leaves the fragment as it is
         if (result instanceof Exception) {
            return;
         }

         final Map<String, Object> decoded = (Map<String, Object>)result;
         // Only the first parsed aggregate is used. An empty list keeps pendingLoadKey set, so
         // onResume keeps skipping loads.
         final List<AggregateNode> aggregates = AggregateNode.parseAggregates(decoded);

         if (aggregates.size() > 0) {
            aggregation = aggregates.get(0);
            pendingLoadKey = null;
            loadAggregation();
         }
      }
   }
   
   public class AggregationPagerAdapter extends PagerAdapter {
      public final ArrayList<View> pages = new ArrayList<View>();
      
      public AggregationPagerAdapter() {
         // Page 0 is the bar chart, page 1 the line chart and page 2 the table. The chart views
         // are also kept in the fragment fields for selectRow.
         aggregationChartView = new BarChartView(getActivity(), null);
         aggregationChartView.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
         pages.add(aggregationChartView);
         
         aggregationBarView = new LineChartView(getActivity(), null);
         aggregationBarView.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
         pages.add(aggregationBarView);
         
         tableView = new AggregationTableView(getActivity());
         tableView.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
         // Rows built in selectRow go into this list inside the table page.
         sectionContainer = (LinearLayout)tableView.findViewById(android.R.id.list);
         pages.add(tableView);
      }
      
      @Override
      public void destroyItem(View container, int position, Object object) {
         ((ViewPager)container).removeView((View)object);
      }

      @Override
      public void finishUpdate(View container) {}

      @Override
      public int getCount() {
         return pages.size();
      }

      @Override
      public Object instantiateItem(View container, int position) {
         // The pages are created once and kept in the list; instantiateItem only attaches the
         // stored view, and isViewFromObject matches by identity.
         View view = pages.get(position);
         ((ViewPager) container).addView(view);
         return view;
      }

      @Override
      public boolean isViewFromObject(View view, Object object) {
         return view == object;
      }

      @Override
      public void restoreState(Parcelable state, ClassLoader loader) {}

      @Override
      public Parcelable saveState() {
         // Returning null saves no pager state, so the current page is not restored.
         return null;
      }

      @Override
      public void startUpdate(final View container) {}
   }
}
