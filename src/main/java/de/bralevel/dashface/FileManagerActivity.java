/*
 * Three-tab file browser whose ViewPager pages and action bar tabs stay in step both ways: a swipe
 * selects the matching tab through the page change listener, and a tab tap moves the pager in
 * onTabSelected. The nested adapter maps positions 0, 1 and 2 to the recent, download and upload
 * file fragments and their titles.
 */
package de.bralevel.dashface;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import app.ui.downloads.DownloadsFragment;
import app.ui.downloads.RecentFilesFragment;
import app.ui.downloads.UploadFilesFragment;
import app.model.DataRepository;

import de.infonova.ifas.R;

public class FileManagerActivity extends AppCompatActivity implements ActionBar.TabListener {
	public ViewPager pager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The theme is set before setContentView so the inflated layout uses it.
		setTheme(R.style.DashfaceTheme_Light);

		setContentView(R.layout.activity_file_manager);
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// A DataRepository is constructed when no static instance exists, before any page fragment
		// is created.
		if (DataRepository.instance == null)
			new DataRepository();

		final TabPagerAdapter adapter = new TabPagerAdapter(this.getSupportFragmentManager());

		pager = (ViewPager) findViewById(R.id.container);
		pager.setAdapter(adapter);

		final ActionBar actionBar = getSupportActionBar();

		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				actionBar.setSelectedNavigationItem(position);
			}
		});

		// Tabs for the pager
		for (int i = 0; i < 3; i++) {
			// The three tabs match getCount's three pages; changing the page count means changing
			// this loop and both switch statements together.
			actionBar.addTab(actionBar.newTab().setText(adapter.getPageTitle(i)).setTabListener(this));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				this.finish();
				return false;
		}

		return false;
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// Tab positions equal page indices, so the tab index is used directly as the pager item.
		this.pager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	public class TabPagerAdapter extends FragmentPagerAdapter {

		public TabPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return 3;
		}

		@Override
		public Fragment getItem(int position) {
			// Positions outside 0 to 2 fall through and return null.
			Fragment fragment = null;
			switch (position) {
				case 0:
					fragment = new RecentFilesFragment();
					break;
				case 1:
					fragment = new DownloadsFragment();
					break;
				case 2:
					fragment = new UploadFilesFragment();
					break;
			}
			return fragment;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			CharSequence title = null;
			switch (position) {
				case 0:
					title = FileManagerActivity.this.getString(R.string.cached_files);
					break;
				case 1:
					title = FileManagerActivity.this.getString(R.string.download_files);
					break;
				case 2:
					title = FileManagerActivity.this.getString(R.string.upload_files);
					break;
			}
			return title;
		}
	}
}
