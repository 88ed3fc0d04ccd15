package app.views;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import de.infonova.ifas.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The tab strip that RootViewActivity shows as the action bar's custom view. RootViewActivity.addTab
 * registers each tab with its listener and index and adds a TabView to tabContainer; a click on a
 * TabView selects its tab: the old tab's listener gets onTabUnselected, the new one's onTabSelected,
 * each with its own transaction, which the listeners commit themselves.
 */
public class TabBar extends FrameLayout {
    public final Map<ActionBar.Tab, ActionBar.TabListener> listeners = new HashMap<>();
    public final Map<ActionBar.Tab, Integer> tabIndexes = new HashMap<>();
    public final LinearLayout tabContainer;
    public TabClickListener clickListener;
    public ActionBar.Tab selectedTab;
    public int selectedIndex = -1;

    public TabBar(Context context) {
        super(context);
        this.tabContainer = new LinearLayout(context);
        this.tabContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(this.tabContainer, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Sets the height of the tabs; 0 (action bar not measured yet) keeps them filling the bar. */
    public void setContentHeight(int height) {
        if (height > 0) {
            this.tabContainer.getLayoutParams().height = height;
            this.tabContainer.requestLayout();
        }
    }

    public ActionBar.Tab getSelectedTab() {
        return this.selectedTab;
    }

    public int getSelectedTabIndex() {
        return this.selectedIndex;
    }

    /** The registered tabs in index order. */
    public List<ActionBar.Tab> getTabs() {
        List<ActionBar.Tab> tabs = new ArrayList<>();
        for (int i = 0; i < this.tabContainer.getChildCount(); i++) {
            View child = this.tabContainer.getChildAt(i);
            if (child instanceof TabView) {
                tabs.add(((TabView) child).tab);
            }
        }
        return tabs;
    }

    /** Marks the tab view at the given index as selected (the highlight only). */
    public void setTabSelected(int index) {
        this.selectedIndex = index;
        for (int i = 0; i < this.tabContainer.getChildCount(); i++) {
            this.tabContainer.getChildAt(i).setSelected(i == index);
        }
    }

    /** Hands the selection of tab to the registered listeners. */
    public void selectTab(ActionBar.Tab tab) {
        FragmentActivity activity = (FragmentActivity) getContext();
        if (this.selectedTab == tab) {
            if (tab != null) {
                this.listeners.get(tab).onTabReselected(tab, activity.getSupportFragmentManager().beginTransaction());
            }
            return;
        }
        if (this.selectedTab != null) {
            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
            this.listeners.get(this.selectedTab).onTabUnselected(this.selectedTab, ft);
        }
        this.selectedTab = tab;
        if (tab != null) {
            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
            this.listeners.get(tab).onTabSelected(tab, ft);
        }
    }

    /** One tab in the strip: the tab's custom view, or its text when it has none. */
    public class TabView extends LinearLayout {
        public final ActionBar.Tab tab;

        public TabView(Context context, ActionBar.Tab tab, boolean forList) {
            super(context);
            this.tab = tab;
            setGravity(Gravity.CENTER);
            // The background tells the selected tab apart.
            setBackgroundResource(R.drawable.tab_background);
            View custom = tab.getCustomView();
            if (custom != null) {
                if (custom.getParent() instanceof ViewGroup) {
                    ((ViewGroup) custom.getParent()).removeView(custom);
                }
                addView(custom, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            } else {
                TextView text = new TextView(context);
                text.setText(tab.getText());
                text.setSingleLine(!forList);
                addView(text);
            }
        }
    }

    /** Selects the tab of the clicked TabView. */
    public class TabClickListener implements View.OnClickListener {
        /** The argument is unused (RootViewActivity passes null). */
        public TabClickListener(Object unused) {
        }

        @Override
        public void onClick(View view) {
            ActionBar.Tab tab = ((TabView) view).tab;
            Integer index = tabIndexes.get(tab);
            setTabSelected(index != null ? index : -1);
            selectTab(tab);
        }
    }
}
