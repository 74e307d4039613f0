/*
 * Hosts the contact pages in a ViewPager that appears to loop endlessly. The adapter reports 12000
 * pages and the pager starts at page 6000, so the user can swipe a long way in either direction.
 * Each position maps to a fragment by taking the position modulo the page count: four pages when a
 * collision URL is configured, otherwise three.
 */
package com.EvlaLor.iDriveApp;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;

import com.EvlaLor.ToyotaPlano.R;

public class ContactUsPagerActivity extends HomeRootActivity {

    ViewPager mPager;
    MyAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_pager);

        mAdapter = new MyAdapter(getSupportFragmentManager(), getString(R.string.CollisionContactUrl));
        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(mAdapter);
        // 6000 is half of getCount; 6000 % 4 and 6000 % 3 are both 0, so the first page shown is
        // always the service page.
        mPager.setCurrentItem(6000);// start in the middle of the page range

        setupTabsView(3);

        getSupportActionBar().setTitle("Contact Us");

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.contact_us_menu, menu);
        return (true);
    }


    public static class MyAdapter extends FragmentPagerAdapter {
        String collisionUrl;

        public MyAdapter(FragmentManager fm, String CollisionUrl) {
            super(fm);
            collisionUrl = CollisionUrl;
        }

        @Override
        public int getCount() {
            // A large fixed count makes the modulo cycle look endless; it must stay even with the
            // start position for the middle start to hold.
            return (12000);
        }

        @Override
        public Fragment getItem(int position) {
            int page = 0;

            // if we have a value for the collision url, account for that.
            // then don't otherwise

            if (collisionUrl != null) {
                if (collisionUrl.length() > 0) {
                    // With a collision URL, position 6003 gives 6003 % 4 = 3, the collision page;
                    // with no collision URL, 6003 % 3 = 0, the service page again, so page 3 never
                    // appears.
                    page = position % 4;
                } else {
                    page = position % 3;
                }
            } else {
                page = position % 3;
            }

            // Every page value from 0 to 3 is handled by the switch, so f is never returned as
            // null.
            Fragment f = null;

            switch (page) {
                case 0:

                    f = new ContactServiceFragment();
                    break;

                case 1:

                    f = new ContactSalesFragment();
                    break;

                case 2:

                    f = new ContactPartsFragment();
                    break;

                case 3:

                    f = new ContactCollisionFragment();
                    break;
            }

            return (f);


        }
    }
}
