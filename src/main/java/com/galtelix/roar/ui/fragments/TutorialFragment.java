/*
 * Permission screen shown after the age gate on newer devices. Its Next button asks for the camera
 * and location permissions together. Once both are already granted, it dismisses itself through
 * the activity's back press. A "powered by" link opens an address read from Remote Config. The
 * permission list and remoteConfig are filled in onActivityCreated, which runs before the user can
 * tap anything.
 */
package com.galtelix.roar.ui.fragments;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.tornerix.androidsdk.aggregator.b;
import com.galtelix.roar.SwVodkaApplication;
import com.galtelix.roar.analytics.AnalyticsTracker;
import com.galtelix.roar.location.LocationController;
import com.galtelix.roar.ui.urls.CustomTabLauncher;
import com.galtelix.roar.ui.urls.SpanUtils;
import com.smithworks.scanner.R;

public class TutorialFragment extends Fragment {
    public final static String TAG = "TutorialFragment";
    private Button nextButton;
    /**
     * Holds the location permissions followed by CAMERA. Both request branches ask for this whole
     * list.
     */
    private String[] permissions;
    private FirebaseRemoteConfig remoteConfig;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AnalyticsTracker.trackScreen(getActivity(), "PERMISSIONS");
        b.a("PERMISSIONS", null, null);

        // Location permissions followed by the camera permission
        permissions = new String[LocationController.LOCATION_PERMISSIONS.length + 1];
        System.arraycopy(LocationController.LOCATION_PERMISSIONS, 0, permissions, 0, LocationController.LOCATION_PERMISSIONS.length);
        permissions[LocationController.LOCATION_PERMISSIONS.length] = Manifest.permission.CAMERA;
        remoteConfig = ((SwVodkaApplication) getActivity().getApplication()).getRemoteConfig();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.tutorial_fragment, container, false);
        // The background is set in code to the primary color, so the screen is opaque over the
        // views it is added on top of.
        rootView.setBackgroundColor(getResources().getColor(R.color.colorPrimary));

        nextButton = rootView.findViewById(R.id.btn_next);
        nextButton.setOnClickListener(clickListener);

        TextView textView = rootView.findViewById(R.id.tv_powered_by_roar);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        SpannableStringBuilder spannable = new SpannableStringBuilder(textView.getText());
        // The text must contain at least one underlined range, or indexing [0] throws.
        UnderlineSpan span = spannable.getSpans(0, spannable.length(), UnderlineSpan.class)[0];
        SpanUtils.replaceUnderlineWithLink(spannable, span, new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                CustomTabLauncher.openUrl(getActivity(), remoteConfig.getString("powered_by_roar_link"));
            }
        });

        textView.setText(spannable);
        return rootView;
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Bundle params = new Bundle();
            if (v.getId()  == R.id.btn_next ) {
                // The camera is checked first, then location. Either missing one triggers a
                // request for the full list, and the two cases differ only in the event they log.
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    AnalyticsTracker.trackEvent("CAMERA_PERMISSIONS", "CLICK_ON", "ALLOW");
                    // 4353 is the request code that the activity receives with the permission
                    // result.
                    ActivityCompat.requestPermissions(getActivity(), permissions, 4353);
                } else if (!LocationController.hasLocationPermission(getContext(), false)) {
                    AnalyticsTracker.trackEvent("GEO_PERMISSIONS", "CLICK_ON", "ALLOW");
                    ActivityCompat.requestPermissions(getActivity(), permissions, 4353);
                } else {
                    // With both permissions granted, the back press removes this screen.
                    getActivity().onBackPressed();
                }
            }

            // "NEXT" is sent on every click, whichever branch ran above.
            params.putString("BUTTON", "NEXT");
            b.a("CLICK_ON", params);
        }
    };
}
