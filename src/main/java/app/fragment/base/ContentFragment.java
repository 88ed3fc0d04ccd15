/*
 * Base for the content fragments: holds the view definition (config), its template, the selected
 * object and a cached root view. The instance is retained across configuration changes, and
 * inflateRootView reuses the cached view by detaching it from its old parent, so restored
 * fragments keep their view tree. onDestroy drops the cache unless the activity reports an
 * unselected tab. setupHeaderBar shows a titled header bar when the activity has a flex container
 * or this fragment is the tablet detail content, and setConfig also looks up the matching template
 * in the data repository.
 */
package app.fragment.base;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.RootViewActivity;
import de.infonova.ifas.R;

import app.model.DataRepository;
import app.model.MetaObject;
import app.model.MetaObject2;
import app.model.ViewDefinition;
import app.scripting.WebScriptingController;

public abstract class ContentFragment extends Fragment {

	public ViewDefinition config;
	public MetaObject template;
	public int position = -1;
	public MetaObject2 selection;
	public View rootView;

	/**
	 * A reused view that still has a parent cannot be added to the new container, so it is removed
	 * first; clearing the parent's layout transition keeps the removal from animating.
	 */
	public View inflateRootView(LayoutInflater inflater, int resource, ViewGroup container) {
		if(rootView == null) {
			rootView = inflater.inflate(resource, container, false);
		} else {
			if(rootView.getParent() != null && rootView.getParent() instanceof ViewGroup) {
				ViewGroup parent = (ViewGroup) rootView.getParent();
				parent.setLayoutTransition(null);
				parent.removeView(rootView);
			}
		}
		return rootView;
	}

	public void setupHeaderBar(View rootView) {
		RootViewActivity activity = ((RootViewActivity)DashfaceApplication.instance.currentActivity);
		if(activity.hasFlexContainer() || isTabletDetail()) {
			rootView.findViewById(R.id.header_bar).setVisibility(View.VISIBLE);
			((TextView)rootView.findViewById(R.id.titleTextHeader)).setText(config.name);
			final ImageButton overflowButton = rootView.findViewById(R.id.moreOverflowButton);
			overflowButton.setOnClickListener(v -> { onOverflowClick(v); });
			if(!showOverflowButton()) {
				overflowButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returning false hides the overflow button in setupHeaderBar.
	 */
	public boolean showOverflowButton() {
		return true;
	}

	public void onOverflowClick(View v) { }

	/**
	 * True only on tablets, and only when this fragment is the one held in fragment_content.
	 */
	public boolean isTabletDetail() {
		if(DashfaceApplication.instance != null && DashfaceApplication.instance.deviceType == DashfaceApplication.DeviceType.TABLET) {
			Fragment main = getFragmentManager().findFragmentById(R.id.fragment_content);
			if(main != null && main == this) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void onDestroy() {
		Activity activity = DashfaceApplication.instance.currentActivity;
		// The cached view survives while the activity has tabUnselected set, so inflateRootView
		// can reuse it when the tab returns; a null activity clears it.
		if(((RootViewActivity) activity) == null || !(((RootViewActivity) activity).tabUnselected)) {
			rootView = null;
		}
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A retained instance keeps config, selection and rootView when the activity is recreated.
		setRetainInstance(true);
	}

	public abstract WebScriptingController getController();
	public boolean isRefreshable() { return false; }
	public ViewDefinition getConfig() { return config; }

	public void setConfig(ViewDefinition config) {
		this.config = config;
		// A null or empty metaObjectId leaves template as it was, possibly from an earlier config.
		if(config.getMetaObjectId() != null && !config.getMetaObjectId().equals("")) {
			DataRepository ds = DataRepository.instance;
			ds.loadTemplates();
			template = ds.templates.get(config.getMetaObjectId());
		}
	}
}
