package no.dalletro.mobileticket.ui.phone;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.viewpager.extensions.PagerSlidingTabStrip;

import app.base.BaseActivity;

import no.dalletro.mobileticket.flybuss.tide.R;

/**
 * The main screen: the products to buy and my tickets, with the profile and log out in its menu.
 * Extra fragment_type 1 opens my tickets.
 */
public class ActivityMain extends BaseActivity {

    private ViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new MainPagerAdapter(getSupportFragmentManager()));

        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        tabs.setShouldExpand(true);
        tabs.setTextColorResource(android.R.color.black);
        tabs.setIndicatorColor(ContextCompat.getColor(this, R.color.flybussen_blue_indicator));
        tabs.setViewPager(pager);

        showPage(getIntent());
        downloadTickets();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        showPage(intent);
        downloadTickets();
    }

    private void showPage(Intent intent) {
        pager.setCurrentItem(intent.getIntExtra("fragment_type", 0));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_main_profile) {
            startActivity(new Intent(this, ActivityUserProfile.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class MainPagerAdapter extends FragmentPagerAdapter {

        MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(position == 0 ? R.string.header_title_products : R.string.my_tickets);
        }

        @Override
        public Fragment getItem(int position) {
            return position == 0 ? new ProductsFragment() : new TicketTabsFragment();
        }
    }
}
