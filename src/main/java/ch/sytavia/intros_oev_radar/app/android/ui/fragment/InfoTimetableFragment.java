/*
 * Shows a static information screen about timetable data providers. onCreateView inflates the
 * layout, and onViewCreated then, for each of six providers, writes the provider's web address
 * into a label and makes the surrounding wrapper view open that address through
 * FragmentUtils.openUrl. No state is kept between calls. Every view ID used here must exist in
 * fragment_info_timetable, because findViewById would otherwise return null and the following
 * setText or setOnClickListener call would fail.
 */
package ch.sytavia.intros_oev_radar.app.android.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ch.sytavia.intros_oev_radar.app.android.R;
import ch.sytavia.intros_oev_radar.app.android.util.FragmentUtils;

/**
 * Fragment for information about the timetables and the involved data providers.
 */

public class InfoTimetableFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is not attached here (attachToRoot is false), because the fragment framework
        // adds the returned view to its container itself.
        return inflater.inflate(R.layout.fragment_info_timetable, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Each provider uses the same pair of views: a label that shows the address, and a wrapper
        // view whose click listener opens it.
        TextView infoProviderLinkVVO = view.findViewById(R.id.infoProviderLinkVVO);

        // The address shown in the label and the one passed to openUrl are separate literals, so
        // changing a provider's address means editing both.
        infoProviderLinkVVO.setText("https://www.vvo-online.de");

        view.findViewById(R.id.infoProviderLinkVVOWrapper).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // InfoTimetableFragment.this is needed because a plain this here would refer to
                // the anonymous OnClickListener, not the fragment.
                FragmentUtils.openUrl(InfoTimetableFragment.this, "https://www.vvo-online.de");
            }
        });

        TextView infoProviderLinkSAAR = view.findViewById(R.id.infoProviderLinkSAAR);

        infoProviderLinkSAAR.setText("https://www.saarfahrplan.de");

        view.findViewById(R.id.infoProviderLinkSAARWrapper).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentUtils.openUrl(InfoTimetableFragment.this, "https://www.saarfahrplan.de");
            }
        });

        TextView infoProviderLinkRMV = view.findViewById(R.id.infoProviderLinkRMV);

        infoProviderLinkRMV.setText("https://www.rmv.de");

        view.findViewById(R.id.infoProviderLinkRMVWrapper).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentUtils.openUrl(InfoTimetableFragment.this, "https://www.rmv.de");
            }
        });

        TextView infoProviderLinkVRR = view.findViewById(R.id.infoProviderLinkVRR);

        infoProviderLinkVRR.setText("https://www.vrr.de");

        view.findViewById(R.id.infoProviderLinkVRRWrapper).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentUtils.openUrl(InfoTimetableFragment.this, "https://www.vrr.de");
            }
        });

        TextView infoProviderLinkSBB = view.findViewById(R.id.infoProviderLinkSBB);

        infoProviderLinkSBB.setText("https://www.sbb.ch");

        view.findViewById(R.id.infoProviderLinkSBBWrapper).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentUtils.openUrl(InfoTimetableFragment.this, "https://www.sbb.ch");
            }
        });

        // The last provider follows the same pattern. Adding a provider needs a label and a
        // wrapper with matching IDs in the layout, plus another block like these.
        TextView infoProviderLinkWIEN = view.findViewById(R.id.infoProviderLinkWIEN);

        infoProviderLinkWIEN.setText("https://www.wienerlinien.at");

        view.findViewById(R.id.infoProviderLinkWIENWrapper).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentUtils.openUrl(InfoTimetableFragment.this, "https://www.wienerlinien.at");
            }
        });
    }

}
