/*
 * Fills the information screen. It shows the app version from SettingsManager and fixed contact
 * details. Its text links either open web pages through FragmentUtils.openUrl or, for the
 * timetable data sources, move to another screen in the app through the NavController.
 */
package ch.sytavia.intros_oev_radar.app.android.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import ch.sytavia.intros_oev_radar.app.android.R;
import ch.sytavia.intros_oev_radar.app.android.util.FragmentUtils;
import ch.sytavia.intros_oev_radar.app.android.util.SettingsManager;

public class InfoMainFragment extends Fragment {

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_info_main, container, false);
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // The version is read from SettingsManager once each time the view is created.
    SettingsManager settingsManager = SettingsManager.getInstance();
    TextView appVersion = view.findViewById(R.id.infoAppVersion);
    appVersion.setText(settingsManager.getApplicationVersion());

    TextView phoneNumber = view.findViewById(R.id.infoPhoneNumber);
    // The contact details are literal strings in code, not string resources, so they read the same
    // in every locale.
    phoneNumber.setText("+41 00 000 00 00");

    TextView email = view.findViewById(R.id.infoEmail);
    email.setText("support@association.example");

    TextView manualLink = view.findViewById(R.id.infoUserManual);
    manualLink.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Only the user manual address comes from a string resource and can differ per locale; the
        // other links use fixed addresses.
        FragmentUtils.openUrl(InfoMainFragment.this, getResources().getString(R.string.labelInfoUserManualUrl));
      }
    });

    TextView privacyPolicyLink = view.findViewById(R.id.infoPrivacyPolicy);
    privacyPolicyLink.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        FragmentUtils.openUrl(InfoMainFragment.this, "https://association.example/datenschutz");
      }
    });

    TextView infoDisclosureLink = view.findViewById(R.id.infoDisclosure);
    infoDisclosureLink.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        FragmentUtils.openUrl(InfoMainFragment.this, "https://www.association.example/impressum");
      }
    });

    TextView infoDeveloperGraphicsLink = view.findViewById(R.id.infoDeveloperGraphics);
    infoDeveloperGraphicsLink.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        FragmentUtils.openUrl(InfoMainFragment.this, "https://www.illustrator.example");
      }
    });

    TextView infoTimetableDataSourcesLink = view.findViewById(R.id.infoTimetableSources);
    infoTimetableDataSourcesLink.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Timetable data sources open inside the app: the NavController of the hosting navigation
        // graph runs the action from InfoMainFragmentDirections instead of calling openUrl.
        NavController navController = NavHostFragment.findNavController(InfoMainFragment.this);
        navController.navigate(InfoMainFragmentDirections.actionViewTimetableDataSources());
      }
    });
  }
}
