/*
 * Shows the user profile. A ViewPager fed by ProfilePagerAdapter holds a ProfileFragment and,
 * unless the config limits the screen to details, a ProfileSettingsFragment behind a tab strip.
 * Edit and view modes are switched from the menu, the custom Done/Discard action bar and the
 * ProfileFragment callback, each through setEditMode, which finds page 0 by the tag
 * FragmentPagerAdapter gives it. Profile update results arrive as EventBus events while resumed
 * and are passed to a weakly held listener; a finished update returns to view mode. No network at
 * resume hides the edit item and turns editing off.
 */
package no.dalletro.mobileticket.ui.phone;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.viewpager.extensions.PagerSlidingTabStrip;
import com.facebook.appevents.AppEventsLogger;

import java.lang.ref.WeakReference;

import app.base.BaseActivity;
import app.config.AppConfig;
import app.ui.args.RouteArgs;
import app.ui.args.SpecialFeeArgs;
import app.listener.OnStateChangedListener;
import app.data.mapping.NetworkUtil;
import app.data.mapping.ToastUtil;
import no.dalletro.mobileticket.flybuss.tide.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ActivityUserProfile extends BaseActivity implements ActionBar.TabListener, View.OnClickListener, ProfileFragment.SwitchProfileViewListener, ProfileFragment.ActionBarProgressListener {
	MenuItem editItem;
	MenuItem logoutItem;
	ActionBar actionBar;
	ViewPager viewPager;
	ProfilePagerAdapter pagerAdapter;
	Bundle intentExtras;
	/**
	 * Set to false only in onResume without a network connection, and never set back to true.
	 */
	boolean editable = true;
	/**
	 * Held weakly so the registered listener isn't kept alive by this activity; null means no
	 * listener was set.
	 */
	private WeakReference<OnStateChangedListener> listenerReference = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setActionBarMode(5);
		setContentView(R.layout.activity_user_profile);

		setupViews();

		actionBar = getSupportActionBar();
		intentExtras = BaseActivity.extractExtras(getIntent());

		final PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.userprofile_tabs);


		// In details-only mode the tab strip is hidden and the adapter reports a single page.
		if (AppConfig.Settings.isProfileDetailsOnly()) {
			LinearLayout tabsLayout = (LinearLayout) findViewById(R.id.linearlayout_tabholder);
			tabsLayout.setVisibility(View.GONE);
		} else {
			tabs.setShouldExpand(true);
			tabs.setTextColorResource(android.R.color.black);
			tabs.setIndicatorColor(getResources().getColor(R.color.flybussen_blue_indicator));
			tabs.setBackgroundColor(getResources().getColor(android.R.color.white));
		}
		viewPager = (ViewPager) findViewById(R.id.ViewPager_UserProfileAct);
		pagerAdapter = new ProfilePagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(pagerAdapter);
		// A 4dp page margin is converted to pixels for this screen's density.
		final int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				4, getResources().getDisplayMetrics());
		viewPager.setPageMargin(pageMargin);
		// The strip is bound after the adapter is set, since it reads the pages and their titles
		// from the pager.
		tabs.setViewPager(viewPager);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.user_profile, menu);

		// Get MenuItems:
		editItem = menu.findItem(R.id.action_edit);
		menu.findItem(R.id.action_main_refresh_ticket_list);
		logoutItem = menu.findItem(R.id.action_main_logout);

		// Set visibility:
		editItem.setVisible(false);

		// The edit item always starts hidden here; showViewMode is what later shows it, according
		// to editable.
		if (!editable) {
			editItem.setVisible(false);
		}

		return super.onCreateOptionsMenu(menu);
	}


	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventProfileUpdateFailed(final SpecialFeeArgs eventArgs) {
		if (this.listenerReference == null) {
			return;
		}

		final OnStateChangedListener listener = this.listenerReference.get();
		if (listener != null) {
			listener.onProfileUpdateFailed(eventArgs.isNoSpecialFee());
		}

	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventProfileUpdateFinished(RouteArgs eventArgs) {
		if (this.listenerReference != null) {
			OnStateChangedListener listener = this.listenerReference.get();
			if (listener != null) {
				listener.onProfileUpdated();
			}
		}

		// Returns to view mode even when no listener is set.
		setEditMode(false);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case android.R.id.home:
				// Closes this activity
				finish();
				return true;

			case R.id.action_edit:
				// Edit mode is entered only from here or from the fragment's switchProfileView
				// callback.
				setEditMode(true);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {

		super.onPause();

        EventBus bus = EventBus.getDefault();
        if (bus.isRegistered(this)) {
            bus.unregister(this);
        }

		// Deactivation here pairs with activateApp in onResume.
		AppEventsLogger.deactivateApp(this);
	}

	@Override
	protected void onResume() {

		super.onResume();

		// Checked on each resume; once offline, editing stays off for the rest of this activity's
		// life.
		if (!NetworkUtil.isNetworkAvailable(this)) {
			ToastUtil.showToast(this, getString(R.string.header_title_error),
					getString(R.string.connection_failed_not_able_to_edit_profile), null);
			if (editItem != null) {
				editItem.setVisible(false);
			}
			editable = false;
		}

		EventBus bus = EventBus.getDefault();
        if (!bus.isRegistered(this)) {
            bus.register(this);
        }
		AppEventsLogger.activateApp(this);
	}

	/**
	 * Sets the editing mode (Edit). See {@link #showViewMode} if you need to revert it.
	 *
	 * @param edit If true, sets the viewpager a edit mode and also set the optionsmenu accordingly.
	 *             If false, shows the viewMode
	 */
	private void setEditMode(boolean edit) {
		// FragmentPagerAdapter tags each page as android:switcher, the pager id and the position;
		// position 0 is the ProfileFragment from getItem. The method returns quietly if that page
		// has not been created yet.
		ProfileFragment frag = (ProfileFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.ViewPager_UserProfileAct + ":0");
		if (frag == null) {
			return;
		}
		if (edit) {
			frag.showEditMode();
			showEditModeActionBar();
		} else {
			frag.showReadOnlyMode();
			showViewMode();
		}
	}

	/**
	 * Sets the viewpager in viewmode, which means disabled editing mode. Also sets the
	 * optionsmenu according to viewmode.
	 */
	public void showViewMode() {
		// The menu items exist only after onCreateOptionsMenu; before that, only the keyboard is
		// hidden.
		if (editItem != null && logoutItem != null) {
			editItem.setVisible(editable);
			logoutItem.setVisible(true);
			// Within the mask, home and title are shown while home-as-up and the custom view are
			// cleared; home-as-up is then turned back on by the next call.
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE,
					ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP
							| ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		// Hides the soft keyboard of whichever view still has focus after editing.
		InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (inputManager != null && this.getCurrentFocus() != null) {
			inputManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(),
					0);
		}
	}

	@Override
	public void toggleActionBarIndeterminate(final boolean busy) {
		showProgress(busy);
		setProgressVisible(busy);
	}

	/**
	 * Changes the custom view to the Done/Discard layout
	 */
	public void showEditActionBar() {
		// The Done and Discard views come from the custom layout, and their clicks go to onClick.
		actionBar.setCustomView(R.layout.actionbar_custom_view_done_discard);

		View customNav = actionBar.getCustomView();

		FrameLayout done = (FrameLayout) customNav.findViewById(R.id.actionbar_done);
		FrameLayout discard = (FrameLayout) customNav.findViewById(R.id.actionbar_discard);

		done.setOnClickListener(this);
		discard.setOnClickListener(this);
	}

	/**
	 * Sets the action bar display for edit mode
	 */
	public void showEditModeActionBar() {
		// Returns when the menu has not been created yet, since both menu items are touched below.
		if (editItem == null) {
			return;
		}
		showEditActionBar();

		editItem.setVisible(false);
		logoutItem.setVisible(false);

		//set the actionbar display
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,
				ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setDisplayHomeAsUpEnabled(false);
	}

	@Override
	public void switchProfileView(boolean editMode) {
		setEditMode(editMode);
	}

	private void discardEditing() {
		ProfileFragment frag = (ProfileFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.ViewPager_UserProfileAct + ":0");
		if (frag != null) {
			frag.clearPasswordFields();
		}
	}

	private boolean confirmChanges() {
		ProfileFragment frag = (ProfileFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.ViewPager_UserProfileAct + ":0");
		// False when the profile page is missing; otherwise the result of the fragment's PIN
		// confirmation.
		return frag != null && frag.requestPinConfirmation();
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
		// Shows the page that belongs to the tab
		viewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	/**
	 * Handles click events (done and discard for editmode)
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.actionbar_done:
				// Done does not leave edit mode itself; that happens when the update-finished
				// event arrives.
				confirmChanges();

				break;

			case R.id.actionbar_discard:
				// Discard clears the password fields first, then returns to view mode.
				discardEditing();
				setEditMode(false);
				break;
			default:
				break;
		}
	}

	public void setListener(OnStateChangedListener listener) {
		if (listener == null) {
			this.listenerReference = null;
		} else {
			this.listenerReference = new WeakReference<OnStateChangedListener>(listener);
		}
	}

	public class ProfilePagerAdapter extends FragmentPagerAdapter {
		/**
		 * Indexed by page position, with one title per page.
		 */
		private final int[] tabTitles = new int[]{R.string.my_profile_tab1_title, R.string.my_profile_tab2_title};

		public ProfilePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			// Only display userDetails fragment (Ticket/Paymentinfo)
			if (AppConfig.Settings.isProfileDetailsOnly()) {
				return 1;
			}

			return 2;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return getString(tabTitles[position]);
		}

		@Override
		public Fragment getItem(int i) {
			// Each page gets the intent extras as its arguments when they are present.
			Fragment fragment = null;

			switch (i) {
				case 0:
					fragment = new ProfileFragment();
					break;
				case 1:
					fragment = new ProfileSettingsFragment();
					break;
			}
			if (intentExtras != null && fragment != null) {
				fragment.setArguments(intentExtras);
			}
			return fragment;
		}
	}
}
