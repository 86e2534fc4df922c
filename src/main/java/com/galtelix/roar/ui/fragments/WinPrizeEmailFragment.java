/*
 * Shows an instant-win screen that blocks touches to the views beneath it and, on request, shares
 * a composited screenshot by email. Tapping the snapshot button sets snapshotPending and asks
 * MainActivity for a bitmap, passing this fragment as the callback. onBitmapReady clears the flag
 * and hands that bitmap, plus a capture of this window's root view, to shareSnapshot.
 * shareSnapshot draws the capture over the bitmap, writes it as a PNG and sends it through Gmail
 * or any app that accepts it. remoteConfig is set in onActivityCreated and later supplies the
 * recipient, the subject and the terms link URL.
 */
package com.galtelix.roar.ui.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.tornerix.androidsdk.aggregator.b;
import com.galtelix.roar.SwVodkaApplication;
import com.galtelix.roar.analytics.AnalyticsTracker;
import com.galtelix.roar.render.FrameCaptureTask;
import com.galtelix.roar.ui.activities.MainActivity;
import com.galtelix.roar.ui.urls.CustomTabLauncher;
import com.galtelix.roar.ui.urls.SpanUtils;
import com.galtelix.roar.ui.urls.UserStageUtils;
import com.galtelix.roar.settings.PrefsHelper;
import com.smithworks.scanner.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class WinPrizeEmailFragment extends Fragment implements FrameCaptureTask.BitmapCallback {


    private View fragmentView;
    private FirebaseRemoteConfig remoteConfig;
    /**
     * True from the snapshot request until onBitmapReady runs; while it is set, every button tap
     * is ignored.
     */
    private boolean snapshotPending;

    public Bitmap captureRootView(View screen) {
        View rootView = screen.getRootView();
        // The drawing cache holds the root view's current rendering, so the capture includes the
        // whole window and not just this fragment.
        rootView.setDrawingCacheEnabled(true);
        return rootView.getDrawingCache();
    }

    public void shareSnapshot(Bitmap rootScreen, Bitmap fgImage) {

        try {
            // Drawing onto rootScreen needs a mutable bitmap; if the canvas cannot be made, the
            // outer catch logs the error and nothing is shared.
            Canvas canvas = new Canvas(rootScreen);
            // The overlay goes at the top-left corner without scaling, so both bitmaps line up
            // only when they are the same size.
            canvas.drawBitmap(fgImage, 0, 0, null);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value of 100 has no effect.
            rootScreen.compress(Bitmap.CompressFormat.PNG, 100, bytes);
            File f = new File(getContext().getExternalFilesDir(null)
                    + "/snapshot.png");
            // The file name is fixed, so each share replaces the image from the previous one.
            if (f.exists()) {
                f.delete();
            }
            f.createNewFile();
            FileOutputStream fo = new FileOutputStream(f);
            fo.write(bytes.toByteArray());
            fo.close();

            // The authority must match a FileProvider declared by the app; a mismatch throws, and
            // the outer catch handles it.
            Uri uriFile = FileProvider.getUriForFile(getContext(), "com.smithworks.scanner.fileprovider", f);
            Intent shareIntent = new Intent();
            shareIntent.addCategory(Intent.CATEGORY_DEFAULT);
            shareIntent.setAction(Intent.ACTION_SEND);
            // Lets the receiving app read the content URI without holding storage permission
            // itself.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.setType("image/png");
            shareIntent.setPackage("com.google.android.gm");
            shareIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{remoteConfig.getString("sw_vodka_email_link")});
            shareIntent.putExtra(Intent.EXTRA_TEXT, "Here's the shared image");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, remoteConfig.getString("sw_vodka_email_subject"));
            shareIntent.putExtra(Intent.EXTRA_STREAM, uriFile);

            Bundle bundle = new Bundle();
            bundle.putString("VALUE", PrefsHelper.getUserId(getContext()));
            // This event is logged before any share attempt, so it is recorded even when no app
            // can take the intent.
            FirebaseAnalytics.getInstance(getContext()).logEvent("IW_REALIZED", bundle);

            try {
                startActivity(Intent.createChooser(shareIntent, "Share snapshot"));
                // The flow state and the "winner" user id change only after startActivity returns
                // without an exception.
                UserStageUtils.setIwFlow(false);
                PrefsHelper.setUserId(getContext(), "winner");
            } catch (ActivityNotFoundException ex) {
                // Gmail is missing: let the user pick any app that can send the image
                shareIntent.setPackage(null);
                try {
                    startActivity(Intent.createChooser(shareIntent, "Share snapshot"));
                    UserStageUtils.setIwFlow(false);
                    PrefsHelper.setUserId(getContext(), "winner");

                } catch (Exception e) {
                    Toast.makeText(getContext(), "No App Available", Toast.LENGTH_SHORT).show();
                }
            }

        } catch (Exception e) {
            Log.e("WinPrizePopUpFragment", "createImage", e);
        }

        // The passed-in bitmap is recycled on every path, so the caller must not use it after this
        // call.
        rootScreen.recycle();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AnalyticsTracker.trackScreen(getActivity(), "INSTANT_WIN");
        b.a("INSTANT_WIN", null, null);
        // This cast requires the hosting application to be SwVodkaApplication, and the button and
        // link handlers depend on this field being set here.
        remoteConfig = ((SwVodkaApplication) getActivity().getApplication()).getRemoteConfig();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.send_email_for_win_prize_fragment, container, false);
        fragmentView.setOnTouchListener((v, event) -> consumeTouch(v, event));
        fragmentView.findViewById(R.id.btn_take_screenshot).setOnClickListener(buttonListener);
        fragmentView.findViewById(R.id.btn_close).setOnClickListener(buttonListener);

        TextView termsText = fragmentView.findViewById(R.id.tv_sm_tos);
        termsText.setMovementMethod(LinkMovementMethod.getInstance());
        SpannableStringBuilder text = new SpannableStringBuilder(termsText.getText());
        // Only the first underline span becomes a link. The terms text must carry at least one, or
        // reading index 0 of the empty array throws.
        SpanUtils.replaceUnderlineWithLink(text, text.getSpans(0, text.length(), UnderlineSpan.class)[0], new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                CustomTabLauncher.openUrl(getActivity(), remoteConfig.getString("sw_vodka_merch_link"));
            }
        });
        termsText.setText(text);

        return fragmentView;
    }


    // swallows every touch so it does not reach the views below
    private static boolean consumeTouch(View view, MotionEvent event) {
        return true;
    }

    private View.OnClickListener buttonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (snapshotPending) {
                return;
            }
            Bundle bundle = new Bundle();
            if (v.getId() == R.id.btn_take_screenshot) {
                bundle.putString("BUTTON", "SEND_SNAPSHOT");
                MainActivity activity = (MainActivity) getActivity();
                if (activity != null) {
                    // The flag is set only when an activity is attached, so a tap made while
                    // detached can be retried.
                    snapshotPending = true;
                    activity.takeSnapshot(WinPrizeEmailFragment.this);
                }
            } else {
                bundle.putString("BUTTON", "CLOSE");
                getActivity().onBackPressed();
                b.a("CLICK_ON", bundle);

            }

        }
    };

    @Override
    public void onBitmapReady(Bitmap bitmap) {
        // Cleared before sharing, so the buttons work again even if the share fails.
        snapshotPending = false;
        Log.d("WinPrizePopUpFragment", "setSnapshot: " + bitmap);
        // The activity's bitmap becomes the background, and this window's root view capture is
        // drawn over it.
        shareSnapshot(bitmap, captureRootView(fragmentView));
    }
}
