/*
 * Scanner screen that draws the camera overlay controls and forwards the user's choices to its
 * host activity. onActivityCreated finds the host and registers this fragment as its view. From
 * then on the host drives the screen through the ScannerView calls: fading controls, progress,
 * scan messages, the viewer fragment and the flipper page. Toggle buttons call into the host and
 * redraw their own label, while permission buttons either ask the host for the camera or open the
 * tutorial screen. Once a location controller is set and permission is granted, each fix updates
 * locationState, which the host reads back through getLocationState.
 */
package com.galtelix.roar.ui.fragments;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.galtelix.roar.analytics.AnalyticsTracker;
import com.galtelix.roar.location.LocationController;
import com.galtelix.roar.settings.PrefsHelper;
import com.galtelix.roar.ui.activities.TutorialActivity;
import com.galtelix.roar.ui.scanner.ScannerHost;
import com.galtelix.roar.ui.scanner.ScannerView;
import com.smithworks.scanner.R;

/**
 * Most ScannerView methods use views bound in onCreateView, so they must not run before it.
 */
public class ScannerFragment extends Fragment implements ScannerView {
    private static final String TAG = "ScannerFragment";
    private Button autofocusButton;
    /**
     * Background of the base scanner layout; its alpha, from 0 to 255, hides or shows the overlay
     * behind the controls.
     */
    private Drawable backgroundDrawable;
    private ImageView geoPermissionButton;
    private Button allowButton;
    private ViewFlipper flipper;
    private Button flashButton;
    private TextView hintText;
    private TextView markerText;
    private Location lastLocation;
    private LocationController locationController;
    private ProgressBar progressBar;
    /**
     * Null until the first fix arrives, so getLocationState returns null before then.
     */
    private String locationState;
    /**
     * Stays null when the hosting activity does not implement ScannerHost.
     */
    private ScannerHost host;
    /**
     * True until the controls are first hidden; showScanResult sets it back to true.
     */
    private boolean awaitingFirstScan = true;
    /**
     * Holds the last applied visibility so setControlsVisible changes alphas only when the value
     * actually changes.
     */
    private boolean controlsVisible = true;
    /**
     * Each fix is stored and mapped to a state string, which getLocationState returns.
     */
    private LocationController.LocationUpdateListener locationListener = new LocationController.LocationUpdateListener() {
        @Override
        public void onLocationReceived(Location location) {
            ScannerFragment.this.lastLocation = location;
            ScannerFragment.this.locationState = locationController.getStateFromLocation(location);
        }
    };

    /**
     * One listener serves both toggle buttons. The new state is the inverse of the view's selected
     * flag, which applyToggleLabel then stores on the view.
     */
    private View.OnClickListener flashAutofocusClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            boolean selected = !view.isSelected();
            int labelRes = 0;
            Bundle bundle = new Bundle();
            int id = view.getId();
            // The id picks which host setting changes, which label is drawn and which BUTTON value
            // goes into the bundle sent below.
            if (id != R.id.autofocus_btn) {
                if (id == R.id.flash_btn) {
                    AnalyticsTracker.logEvent("SCANNER", "CLICK_ON", "FLASH");
                    host.setFlashOn(selected);
                    labelRes = R.string.flashlight_btn_label;
                    bundle.putString("BUTTON", "FLASH");
                }
            } else {
                AnalyticsTracker.logEvent("SCANNER", "CLICK_ON", "AUTOFOCUS");
                host.setAutofocusOn(selected);
                labelRes = R.string.autofocus_btn_label;
                bundle.putString("BUTTON", "AUTOFOCUS");
            }
            applyToggleLabel(view, selected, labelRes);
            com.tornerix.androidsdk.aggregator.b.a("CLICK_ON", bundle);
        }
    };
    /**
     * Camera access is requested through the host, whereas location access opens the tutorial
     * screen, whose permission result relaunches the main screen.
     */
    private View.OnClickListener permissionClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            Bundle bundle = new Bundle();
            int id = view.getId();
            if (id != R.id.allow_btn) {
                if (id == R.id.geo_permission_btn) {
                    startActivity(new Intent(getContext(), TutorialActivity.class));
                    bundle.putString("BUTTON", "ADD_GEO_PERMISSIONS");
                }
            } else {
                host.requestCameraPermission();
                bundle.putString("BUTTON", "ADD_CAMERA_PERMISSIONS");
            }
            com.tornerix.androidsdk.aggregator.b.a("CLICK_ON", bundle);
        }
    };

    /**
     * By this point onCreateView has run, so the host can call back into this fragment's views as
     * soon as it is attached.
     */
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        FragmentActivity activity = getActivity();
        if (activity instanceof ScannerHost) {
            this.host = (ScannerHost) activity;
            this.host.attachView(this);
        }
        AnalyticsTracker.trackScreen(getActivity(), "SCANNER");
        com.tornerix.androidsdk.aggregator.b.a("SCANNER", null, null);
    }

    // Shows the button label with its ON/OFF state and briefly flashes the text
    private void applyToggleLabel(View view, boolean selected, int labelRes) {
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        spannableStringBuilder.append(getString(labelRes));
        // First line is the label at 80% size. Second line is ON or OFF in bold, giving
        // "<label>\nON".
        spannableStringBuilder.setSpan(new RelativeSizeSpan(0.8f), 0, spannableStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.append('\n');
        String stateLabel = getString(selected ? R.string.on_label : R.string.off_label);
        spannableStringBuilder.append(stateLabel);
        spannableStringBuilder.setSpan(new StyleSpan(Typeface.BOLD), spannableStringBuilder.length() - stateLabel.length(), spannableStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ((TextView) view).setText(spannableStringBuilder);
        // Text colour goes from transparent white to opaque white and back over 2500 ms, so the
        // text ends invisible.
        ObjectAnimator.ofObject(
                view,
                "textColor",
                new ArgbEvaluator(),
                Color.argb(0, 255, 255, 255),
                Color.WHITE,
                Color.argb(0, 255, 255, 255)
        ).setDuration(2500).start();
        // The selected flag is stored last; the next click reads it to flip the state again, and
        // onStop clears it.
        view.setSelected(selected);
    }

    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // The root is a ViewFlipper, and setFlipperChild switches between its first and second
        // child.
        this.flipper = (ViewFlipper) layoutInflater.inflate(R.layout.scanner_fragment, viewGroup, false);
        this.hintText = this.flipper.findViewById(R.id.tv_scanner_hint);
        this.backgroundDrawable = this.flipper.findViewById(R.id.base_scanner_layout).getBackground();
        // The overlay background starts fully transparent; restoreControls sets it to 255, and so
        // does setControlsVisible(true) after a hide.
        this.backgroundDrawable.setAlpha(0);
        this.progressBar = this.flipper.findViewById(R.id.progress_bar);
        this.markerText = this.flipper.findViewById(R.id.scanner_layout_marker);
        this.geoPermissionButton = this.flipper.findViewById(R.id.geo_permission_btn);
        this.autofocusButton = this.flipper.findViewById(R.id.autofocus_btn);
        this.flashButton = this.flipper.findViewById(R.id.flash_btn);
        this.allowButton = this.flipper.findViewById(R.id.allow_btn);
        this.autofocusButton.setOnClickListener(this.flashAutofocusClickListener);
        this.flashButton.setOnClickListener(this.flashAutofocusClickListener);
        this.geoPermissionButton.setOnClickListener(this.permissionClickListener);
        this.allowButton.setOnClickListener(this.permissionClickListener);
        return this.flipper;
    }

    /**
     * Hides by alpha rather than visibility, so the controls keep their layout place; allowButton
     * and the progress bar are not touched.
     */
    public void setControlsVisible(boolean visible) {
        // The first hide ends the wait for a first scan, and showing again does not reset it.
        if (this.awaitingFirstScan && !visible) {
            this.awaitingFirstScan = false;
        }
        // Repeated calls with the same value do nothing; for example, two hides in a row change
        // the alphas once.
        if (this.controlsVisible != visible) {
            this.autofocusButton.setAlpha(visible ? 1.0f : 0.0f);
            this.flashButton.setAlpha(visible ? 1.0f : 0.0f);
            this.hintText.setAlpha(visible ? 1.0f : 0.0f);
            this.backgroundDrawable.setAlpha(visible ? 255 : 0);
            this.geoPermissionButton.setAlpha(visible ? 1.0f : 0.0f);
            this.controlsVisible = visible;
        }
    }

    /**
     * Always hides the progress bar. A null or empty message keeps the previous marker text, and
     * any other message replaces it.
     */
    public void showScanResult(String message) {
        this.progressBar.setVisibility(View.GONE);
        if (!TextUtils.isEmpty(message)) {
            AnalyticsTracker.logEvent("SCANNER", "ERROR", "SCANNED_CONTENT");
            this.markerText.setText(message);
        }
        // Re-arms the flag so the next hide counts as the first one again.
        this.awaitingFirstScan = true;
    }

    /**
     * Clears the toggle selection so the buttons read as off after a restart, and restoreControls
     * can click them again when preferences ask for it. The host's flash and autofocus are not
     * changed here.
     */
    public void onStop() {
        this.flashButton.setSelected(false);
        this.autofocusButton.setSelected(false);
        super.onStop();
    }

    /**
     * Uses visibility, while setControlsVisible uses alpha, so the two calls reset different
     * properties.
     */
    public void restoreControls(Context context) {
        this.autofocusButton.setVisibility(View.VISIBLE);
        this.flashButton.setVisibility(View.VISIBLE);
        this.hintText.setVisibility(View.VISIBLE);
        this.backgroundDrawable.setAlpha(255);
        // performClick runs flashAutofocusClickListener, so the host setting, label, animation and
        // analytics follow the same path as a tap. The selected check keeps an already enabled
        // option from being switched off.
        if (PrefsHelper.isAutoFocusEnabled(context) && !this.autofocusButton.isSelected()) {
            this.autofocusButton.performClick();
        }
        if (PrefsHelper.isFlashEnabled(context) && !this.flashButton.isSelected()) {
            this.flashButton.performClick();
        }
    }

    /**
     * Posting to the progress bar's queue lets callers on other threads use this; the change is
     * applied later on the UI thread, not immediately.
     */
    public void setProgressVisible(final boolean visible) {
        this.progressBar.post(new Runnable() {
            public void run() {
                ScannerFragment.this.progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * With show true and state not yet saved, adds the viewer over the surface holder and pushes
     * it onto the back stack. Every other case calls the activity's back press, which pops the
     * back stack entry when there is one.
     */
    public void showViewer(boolean show, String content) {
        // Committing after the state has been saved would throw, so that case falls through to the
        // back press.
        if (show && !this.isStateSaved()) {
            Fragment newInstance = RoarViewerFragment.newInstance(content);
            getFragmentManager().beginTransaction()
                    .add(R.id.surface_view_holder, newInstance, "RoarViewerFragment")
                    .addToBackStack(null)
                    .commit();
            return;
        }
        getActivity().onBackPressed();
    }

    public void setLocationController(LocationController locationController) {
        // A null controller only clears the field and leaves the geo button as it is. Without
        // permission, updates are not started and the button stays visible so the user can reach
        // the tutorial screen.
        if (locationController != null) {
            if (LocationController.hasLocationPermission(this.getContext(), true)) {
                this.geoPermissionButton.setVisibility(View.GONE);
                locationController.startLocationUpdates(this.locationListener);
            } else {
                this.geoPermissionButton.setVisibility(View.VISIBLE);
            }
        }
        this.locationController = locationController;
    }

    public void onPause() {
        if (this.locationController != null) {
            // Updates stop on every pause and restart only when setLocationController is called
            // again.
            this.locationController.stopLocationUpdates();
        }
        super.onPause();
    }

    /**
     * false shows child 0 and true shows child 1.
     */
    public void setFlipperChild(boolean showAlternate) {
        this.flipper.setDisplayedChild(showAlternate ? 1 : 0);
    }

    public void onLocationUpdate(Location location) {
        // Uses the same listener as real updates, so locationState is recomputed. The location
        // controller must already be set.
        this.locationListener.onLocationReceived(location);
    }

    /**
     * Returns the mapped state of the latest fix, or null before any fix.
     */
    public String getLocationState() {
        return this.locationState;
    }
}
