/*
 * Sets up the main screen: a toolbar, a navigation host and a bottom navigation. NavigationUI
 * keeps the action bar title, the Up button and the selected tab in step with the NavController.
 * The menu opens settings inside the navigation graph and the info screen as its own activity. A
 * tab index passed in the launching Intent selects the first tab shown on first creation.
 */
package ch.sytavia.intros_oev_radar.app.android.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import ch.sytavia.intros_oev_radar.app.android.NavMainDirections;
import ch.sytavia.intros_oev_radar.app.android.R;

import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * Launcher activity: hosts the main navigation graph with the radar and the departure board as
 * top-level destinations of the bottom navigation.
 */
public class MainActivity extends AbstractActivity {

    /**
     * Both fields are set in onCreate and read by the menu and Up handling, so those handlers
     * depend on onCreate having run.
     */
    NavController navController;
    AppBarConfiguration appBarConfiguration;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar must be the support action bar before setupActionBarWithNavController, which
        // writes titles and the Up button into it.
        setSupportActionBar(toolbar);

        NavHostFragment navHostFragment = (NavHostFragment)
                getSupportFragmentManager().findFragmentById(R.id.navHostFragment);
        // The NavController comes from the NavHostFragment declared in activity_main.
        navController = navHostFragment.getNavController();

        // The bottom navigation's destinations are top level: they show no Up button.
        appBarConfiguration = new AppBarConfiguration.Builder(R.id.detectorFragment, R.id.departureBoardFragment).build();
        NavigationUI.setupActionBarWithNavController(this, navController, appBarConfiguration);

        BottomNavigationView bottomNavigation = findViewById(R.id.bottomNavigation);
        NavigationUI.setupWithNavController(bottomNavigation, navController);

        // Notifications open the activity with the index of the tab to show.
        int selectedTabIndex = getIntent().getIntExtra("selectedTabIndex", -1);
        // The default -1 means no index was passed, and the range check against the menu size
        // rejects out-of-range indexes. The savedInstanceState check leaves the user's tab
        // untouched when the activity is recreated.
        if (savedInstanceState == null && selectedTabIndex >= 0 && selectedTabIndex < bottomNavigation.getMenu().size()) {
            bottomNavigation.setSelectedItemId(bottomNavigation.getMenu().getItem(selectedTabIndex).getItemId());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_activity_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menuItemSettings) {
            navController.navigate(NavMainDirections.actionOpenSettings());
            return true;
        } else if (item.getItemId() == R.id.menuItemInfo) {
            startActivity(new Intent(this, InfoActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // NavigationUI handles Up for destinations that are not top level; when it does nothing,
        // the default handling runs.
        return NavigationUI.navigateUp(navController, appBarConfiguration) || super.onSupportNavigateUp();
    }
}
