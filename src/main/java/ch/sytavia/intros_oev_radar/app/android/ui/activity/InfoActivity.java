package ch.sytavia.intros_oev_radar.app.android.ui.activity;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import ch.sytavia.intros_oev_radar.app.android.R;

import java.util.HashSet;

public class InfoActivity extends AbstractActivity {

    NavController navController;
    AppBarConfiguration appBarConfiguration;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set main layout for the info menu android component.
        setContentView(R.layout.activity_info);

        // This method loads the Toolbar to the activity.
        Toolbar toolbar= findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Get the navigation controller as interface to control current fragment in activity
        NavHostFragment navHostFragment = (NavHostFragment)
                getSupportFragmentManager().findFragmentById(R.id.infoContainer);
        // Throws if the layout has no NavHostFragment with id infoContainer.
        navController = navHostFragment.getNavController();

        // Set up ActionBar (with home button and headline) with navigation controller
        appBarConfiguration = new AppBarConfiguration.Builder(new HashSet<Integer>()).build();
        NavigationUI.setupActionBarWithNavController(this, navController, appBarConfiguration);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Falls back to the default Up handling when the navigation controller has nothing to pop.
        return NavigationUI.navigateUp(navController, appBarConfiguration) || super.onSupportNavigateUp();
    }
}
