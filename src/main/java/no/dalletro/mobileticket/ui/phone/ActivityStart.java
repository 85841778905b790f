/*
 * Start screen for signed-out users: About, Register and Login pages in a ViewPager with a
 * PagerSlidingTabStrip over it. RegisterFragment can switch pages through the RegisterCallback
 * goToPage method. onResume warns when no network is available.
 */
package no.dalletro.mobileticket.ui.phone;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import app.base.BaseActivity;
import app.data.mapping.NetworkUtil;
import app.data.mapping.ToastUtil;

import com.astuetz.viewpager.extensions.PagerSlidingTabStrip;

import no.dalletro.mobileticket.flybuss.tide.R;

public class ActivityStart extends BaseActivity implements RegisterFragment.RegisterCallback, View.OnLongClickListener {

    private ViewPager pager;

    public RegisterFragment registerFragment;
    public LoginFragment loginFragment;

    /**
     * Page indexes follow StartPagerAdapter: 0 About, 1 Register, 2 Login.
     */
    @Override
    public void goToPage(int pageIndex) {
        pager.setCurrentItem(pageIndex);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_start);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setCustomView(R.layout.actionbar_main_logo);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

            // Zero insets let the custom logo view span the toolbar. The cast assumes the custom
            // view's parent is a Toolbar; if it is not, the error is only logged.
            try {
                ((Toolbar) actionBar.getCustomView().getParent()).setContentInsetsAbsolute(0, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        tabs.setShouldExpand(true);
        tabs.setTextColorResource(android.R.color.black);
        tabs.setIndicatorColor(ContextCompat.getColor(this, R.color.flybussen_blue_indicator));
        tabs.setBackgroundColor(ContextCompat.getColor(this, android.R.color.white));

        // Converts 4 dp to pixels; at a density of 2.0 this gives 8.
        final int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, this.getResources().getDisplayMetrics());
        StartPagerAdapter adapter = new StartPagerAdapter(getSupportFragmentManager());

        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(adapter);
        pager.setPageMargin(pageMargin);

        pager.setCurrentItem(0);

        tabs.setViewPager(pager);

        findViewById(R.id.imageview_company_logo).setOnLongClickListener(this);
    }

    protected void onPause() {
        super.onPause();
        com.facebook.appevents.AppEventsLogger.deactivateApp(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Shows the retry hint only when exactly one permission was requested and granted; a
            // cancelled request has empty arrays and shows nothing.
            case 10: {

                // If request is cancelled, the result arrays are empty.
                if (permissions.length == 1 &&
                        permissions.length == grantResults.length && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Toast.makeText(this, "You may now retry exporting the database.", Toast.LENGTH_LONG).show();
                }
                return;
            }
        }
    }

    protected void onResume() {
        super.onResume();

        if (!NetworkUtil.isNetworkAvailable(this)) {
            ToastUtil.showToast(this, getString(R.string.header_title_error), getString(R.string.connection_failed), null);
        }

        com.facebook.appevents.AppEventsLogger.activateApp(this);
    }

    /**
     * Returns false, so the logo's long click is reported as not consumed.
     */
    public boolean onLongClick(View v) {
        return false;
    }

    /**
     * Titles are read from resources when the adapter is built, giving three pages. getItem
     * creates a new fragment per call and stores the Register and Login instances in the
     * activity's public fields; a position past 2 yields null.
     */
    public class StartPagerAdapter extends FragmentPagerAdapter {
        private final String[] titles = {
                getString(R.string.title_about),
                getString(R.string.title_register),
                getString(R.string.title_login)};

        public StartPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        @Override
        public Fragment getItem(int position) {

            switch (position) {
                case 0:
                    return new AboutFragment();
                case 1:
                    registerFragment = new RegisterFragment();
                    return registerFragment;
                case 2:
                    loginFragment = new LoginFragment();
                    return loginFragment;
            }

            return null;
        }
    }
}
