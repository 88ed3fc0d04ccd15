package de.bralevel.dashface.downloadcenter;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import de.infonova.ifas.R;

import app.fragment.base.SectionFragment;

/**
 * Activity that displays the pending detail fragment of the download center.
 */
public class DetailActivity extends FragmentActivity {

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setTheme(R.style.DashfaceTheme_Light);
    setContentView(R.layout.root_view);

    // get fragment and clear pendingFragment
    final SectionFragment fragment = DownloadCenterActivity.pendingDetailFragment;
    DownloadCenterActivity.pendingDetailFragment = null;

    // be sure that we have a fragment to display
    if (fragment == null) {
      // With nothing pending, the layout shows only what the fragment manager restored in
      // super.onCreate, if anything.
      return;
    }

    // add fragment
    final FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
    trans.add(R.id.fragment_content, fragment, "detail");
    trans.commit();
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onStop() {
    super.onStop();
  }
}
