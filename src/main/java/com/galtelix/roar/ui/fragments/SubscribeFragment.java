/*
 * Sign-up pop-up, added over the viewer by RoarViewerFragment. Its root view swallows all touches.
 * The Next and close buttons both call the activity's back press. The claim button opens the
 * sign-up address from Remote Config. Every click ends with b.a("CLICK_ON", …), passing the button
 * label.
 */
package com.galtelix.roar.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.tornerix.androidsdk.aggregator.b;
import com.galtelix.roar.SwVodkaApplication;
import com.galtelix.roar.analytics.AnalyticsTracker;
import com.galtelix.roar.ui.urls.CustomTabLauncher;
import com.smithworks.scanner.R;

public class SubscribeFragment extends Fragment {
    private FirebaseRemoteConfig remoteConfig;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The claim button reads this, so it must be set before the first tap.
        remoteConfig = ((SwVodkaApplication) getActivity().getApplication()).getRemoteConfig();
        AnalyticsTracker.trackScreen(getActivity(), "FOLLOW_UP");
        b.a("FOLLOW_UP", null, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.subscribe_fragment, container, false);
        // Consuming every touch keeps the viewer controls beneath from reacting to touches outside
        // the buttons.
        view.setOnTouchListener((v, event) -> consumeTouch(v, event));
        view.findViewById(R.id.btn_next).setOnClickListener(clickListener);
        view.findViewById(R.id.btn_close).setOnClickListener(clickListener);
        view.findViewById(R.id.btn_claim).setOnClickListener(clickListener);


        return view;
    }

    // Swallows all touches so they do not reach the views underneath
    private static boolean consumeTouch(View v, MotionEvent event) {
        return true;
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Bundle params = new Bundle();
            switch (v.getId()) {
                case R.id.btn_next:
                    params.putString("BUTTON", "SCAN_AGAIN");
                    // Next and close take the same action and differ only in the label they send.
                    getActivity().onBackPressed();
                    break;
                case R.id.btn_close:
                    params.putString("BUTTON", "CLOSE");
                    getActivity().onBackPressed();
                    break;
                case R.id.btn_claim:
                    params.putString("BUTTON", "LEARN_MORE");
                    // The URL is read on each tap, so it uses whatever value the Remote Config
                    // object holds at that moment.
                    CustomTabLauncher.openUrl(getActivity(), remoteConfig.getString("sw_vodka_signup_link"));
                    break;
                // Any other id leaves params empty, but the event call below still runs.
                default:
                    break;
            }
            b.a("CLICK_ON", params);
        }
    };
}
