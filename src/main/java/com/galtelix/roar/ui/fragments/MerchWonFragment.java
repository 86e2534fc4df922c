/*
 * Pop-up for the merchandise prize, added over the viewer by RoarViewerFragment. Its root view
 * swallows touches so that the viewer below cannot be used while it is shown. The Next and close
 * buttons both call the activity's back press. The claim button opens the merch link from Remote
 * Config and then calls UserStageUtils.markGeneralFlow. Each click ends with b.a("CLICK_ON", …),
 * which receives the button label.
 */
package com.galtelix.roar.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.tornerix.androidsdk.aggregator.b;
import com.galtelix.roar.SwVodkaApplication;
import com.galtelix.roar.analytics.AnalyticsTracker;
import com.galtelix.roar.ui.urls.CustomTabLauncher;
import com.galtelix.roar.ui.urls.SpanUtils;
import com.galtelix.roar.ui.urls.UserStageUtils;
import com.smithworks.scanner.R;

public class MerchWonFragment extends Fragment {

    private FirebaseRemoteConfig remoteConfig;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Both the text link and the claim button read this, so it must be set before either is
        // tapped.
        remoteConfig = ((SwVodkaApplication) getActivity().getApplication()).getRemoteConfig();
        AnalyticsTracker.trackScreen(getActivity(), "MERCH");
        b.a("MERCH", null, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.merchendise_won_fragment, container, false);
        // Without this, touches on empty parts of the pop-up would pass through to the viewer
        // controls below it.
        rootView.setOnTouchListener((v, event) -> consumeTouch(v, event));
        rootView.findViewById(R.id.btn_next).setOnClickListener(clickListener);
        rootView.findViewById(R.id.btn_close).setOnClickListener(clickListener);
        rootView.findViewById(R.id.btn_claim).setOnClickListener(clickListener);

        TextView textView = rootView.findViewById(R.id.tv_sm_tos);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        SpannableStringBuilder spannable = new SpannableStringBuilder(textView.getText());
        // The tv_sm_tos text must contain at least one underlined range, or indexing [0] throws.
        UnderlineSpan span = spannable.getSpans(0, spannable.length(), UnderlineSpan.class)[0];
        SpanUtils.replaceUnderlineWithLink(spannable, span, new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                CustomTabLauncher.openUrl(getActivity(), remoteConfig.getString("sw_vodka_merch_link"));
            }
        });

        textView.setText(spannable);

        return rootView;
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Bundle params = new Bundle();
            switch (v.getId()) {
                case R.id.btn_next:
                    params.putString("BUTTON", "SCAN_AGAIN");
                    // Next and close do the same thing and differ only in the label they pass on.
                    getActivity().onBackPressed();
                    break;
                case R.id.btn_close:
                    params.putString("BUTTON", "CLOSE");
                    getActivity().onBackPressed();
                    break;
                case R.id.btn_claim:
                    params.putString("BUTTON", "CLICK_TO_WIN");
                    CustomTabLauncher.openUrl(getActivity(), remoteConfig.getString("sw_vodka_merch_link"));
                    // The stage is changed after the link has been launched, on every claim tap,
                    // including repeat taps.
                    UserStageUtils.markGeneralFlow(getContext());
                    break;
            }
            b.a("CLICK_ON", params);
        }
    };

    // Swallows all touches so they do not reach the views underneath
    private static boolean consumeTouch(View v, MotionEvent event) {
        return true;
    }
}
