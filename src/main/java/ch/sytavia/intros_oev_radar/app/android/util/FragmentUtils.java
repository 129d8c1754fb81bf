/*
 * Helpers that fragments use for location lookups and for opening links. requestCurrentLocation
 * checks, in order, whether GPS is enabled and whether fine-location permission is granted. It
 * reports the outcome through the status listener first. It then either shows a dialog leading to
 * location settings, asks for the permission, or requests a single fine-accuracy fix delivered to
 * the caller's LocationListener. openUrl launches a browsable view intent.
 */
package ch.sytavia.intros_oev_radar.app.android.util;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import ch.sytavia.intros_oev_radar.app.android.R;

public class FragmentUtils {
  /**
   * Outcomes reported by requestCurrentLocation, exactly one per call.
   */
  public enum LocationRequestStatus {
    PROVIDER_DISABLED,
    PERMISSION_REVOKED,
    SUCCESS,
  }

  public interface LocationRequestListener {
    void onStatusChanged(FragmentUtils.LocationRequestStatus status);
  }

  // request current location and show pop-ups, if location services aren't turned on or if location access isn't granted
  public static void requestCurrentLocation(final Fragment fragment, final LocationListener onLocationFetchedCb, FragmentUtils.LocationRequestListener onLocationRequestStateChangedCb) {
    // The fragment must be attached, since getActivity is used throughout.
    final LocationManager locationManager = (LocationManager) fragment.getActivity().getSystemService(Context.LOCATION_SERVICE);
    // GPS is checked before the permission, so a device with GPS off reports PROVIDER_DISABLED
    // even if the permission is also missing.
    if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
      onLocationRequestStateChangedCb.onStatusChanged(LocationRequestStatus.PROVIDER_DISABLED);

      AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(fragment.getActivity());
      // The dialog cannot be cancelled and has only the settings button, so it closes only through
      // that button.
      dialogBuilder.setTitle(fragment.getResources().getString(R.string.enableStationLocationDialogTitle))
        .setMessage(fragment.getResources().getString(R.string.enableStationLocationDialogMessage))
        .setCancelable(false)
        .setPositiveButton(fragment.getResources().getString(R.string.dialogLocationSettings),
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // request location services from user manually
              Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
              // Started from the activity, so the result for request code 10 reaches the activity
              // rather than the fragment.
              fragment.getActivity().startActivityForResult(intent, 10);
            }
          });

      AlertDialog dialog = dialogBuilder.create();
      dialog.show();
    } else if (ContextCompat.checkSelfPermission(fragment.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
      != PackageManager.PERMISSION_GRANTED) {
      onLocationRequestStateChangedCb.onStatusChanged(LocationRequestStatus.PERMISSION_REVOKED);

      // request required permissions from user
      String[] permissions = new String[]{
        Manifest.permission.ACCESS_FINE_LOCATION
      };

      // Asks through the activity with request code 11. Nothing here fetches the location after
      // the user answers.
      ActivityCompat.requestPermissions(fragment.getActivity(), permissions, 11);
    } else {
      onLocationRequestStateChangedCb.onStatusChanged(LocationRequestStatus.SUCCESS);

      // retrieve current location
      Criteria criteria = new Criteria();
      criteria.setAccuracy(Criteria.ACCURACY_FINE);
      // With a null Looper the callback runs on the calling thread's looper, so this call needs a
      // thread that has one, such as the main thread.
      locationManager.requestSingleUpdate(criteria, onLocationFetchedCb, null);
    }
  }

  public static void openUrl(Fragment fragment, String url) {
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    // The browsable category limits handlers to activities that accept links; startActivity throws
    // if no app can handle the URL.
    intent.addCategory(Intent.CATEGORY_BROWSABLE);
    fragment.startActivity(intent);
  }
}
