package com.EvlaLor.iDriveApp;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.EvlaLor.ToyotaPlano.R;

/**
 * The home screen: pages the home buttons and About Us. The pager keeps the page next to the
 * current one, so About Us, which runs the first-run setup or the refresh, starts with the app.
 */
public class HomePagerActivity extends HomeRootActivity {

    ViewPager mPager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_pager);

        mPager = (ViewPager) findViewById(R.id.pager);
        // FragmentPagerAdapter keeps every page fragment it creates in the FragmentManager.
        // getItem runs only when a page's fragment does not exist yet.
        mPager.setAdapter(new MyAdapter(getSupportFragmentManager()));

        // This must come after setContentView, because it moves the content view into a column
        // with the tab bar. The 0 marks the Home tab.
        setupTabsView(0);

        getSupportActionBar().setTitle("Home");
    }

    public static class MyAdapter extends FragmentPagerAdapter {

        public MyAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Page 0 is HomeFragment. Every other position returns AboutUsFragment.
            return (2);
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                return (new HomeFragment());
            }
            return (new AboutUsFragment());
        }
    }
}
