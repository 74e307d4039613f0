/*
 * Wraps the layout a subclass has already set with setContentView in a vertical column with the
 * tab bar below it, and makes every tab except the current one open its screen. setupTabsView must
 * run after setContentView, because it moves the first child of the content root.
 */
package com.EvlaLor.iDriveApp;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.EvlaLor.ToyotaPlano.R;

/**
 * Base of the app's screens. setupTabsView puts the tab bar under the screen's content with the
 * given tab marked: 0 Home, 1 Inventory, 2 My Garage, 3 Contact Us, 4 More Information.
 */
public class HomeRootActivity extends AppCompatActivity {

    /**
     * The two arrays are parallel: button i opens screen i. Keep their order and length matched,
     * because the loop bounds come from tabButtonIds alone.
     */
    private static final int[] tabButtonIds = {R.id.tabHomeButton, R.id.tabInventoryButton,
            R.id.tabGarageButton, R.id.tabContactButton, R.id.tabMoreButton};
    private static final Class<?>[] tabScreens = {HomePagerActivity.class, InventoryMainActivity.class,
            MyGarageActivity.class, ContactUsPagerActivity.class, MoreInfoActivity.class};

    protected void setupTabsView(int selectedTab) {
        // A view may have only one parent, so the screen is detached from the content root before
        // the column can take it.
        ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
        View screen = content.getChildAt(0);
        content.removeView(screen);

        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        // Height 0 with weight 1 lets the screen fill whatever height the tab bar leaves free.
        column.addView(screen, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // Passing the column without attaching gives the bar LinearLayout params from its layout
        // file; it is added last so it sits at the bottom.
        View tabBar = getLayoutInflater().inflate(R.layout.tab_bar, column, false);
        column.addView(tabBar);
        content.addView(column);

        for (int i = 0; i < tabButtonIds.length; i++) {
            View tab = tabBar.findViewById(tabButtonIds[i]);
            // The current tab gets no listener, so tapping it does nothing. For example,
            // setupTabsView(0) marks Home and wires the other four.
            tab.setSelected(i == selectedTab);
            if (i == selectedTab) continue;
            final Class<?> tabScreen = tabScreens[i];
            tab.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(HomeRootActivity.this, tabScreen);
                    // CLEAR_TOP brings back an existing copy of the screen and finishes whatever
                    // lies above it, rather than stacking another copy.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            });
        }
    }
}
