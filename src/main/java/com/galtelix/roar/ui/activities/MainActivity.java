/*
 * Runs the AR scanning screen. The tracker callback reports frames, and the first frame that sees
 * a marker sends a message to the UI handler. That handler hides the scanner controls and starts
 * loader 0, which loads content for the current location stage. When content arrives, its scene
 * renderer is handed to the GL renderer, and the end of playback opens a pop-up in the viewer
 * fragment. The flags loaded, markerFound, viewerOpen and overlayVisible are shared by the tracker
 * callbacks, the handler and the lifecycle methods, and they decide whether a frame starts a load,
 * refreshes state or is ignored. onStart fetches the AR session, onResume attaches trackers and
 * initialises them when needed, and onPause and onStop release content and destroy the session.
 */
package com.galtelix.roar.ui.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ar.obritor.tracking.TrackerFactory;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.galtelix.roar.SwVodkaApplication;
import com.galtelix.roar.analytics.AnalyticsTracker;
import com.galtelix.roar.camera.CameraController;
import com.galtelix.roar.location.LocationController;
import com.galtelix.roar.media.Playback;
import com.galtelix.roar.video.ScreenRecorder;
import com.galtelix.roar.model.ArContentHandler;
import com.galtelix.roar.render.FrameCaptureTask;
import com.galtelix.roar.render.VideoPlaybackRenderer;
import com.galtelix.roar.settings.PrefsHelper;
import com.galtelix.roar.ui.dialogs.ErrorDialogFragment;
import com.galtelix.roar.ui.fragments.RoarViewerFragment;
import com.galtelix.roar.ui.loaders.ContentLoader;
import com.galtelix.roar.ui.scanner.ScannerHost;
import com.galtelix.roar.ui.scanner.ScannerView;
import com.galtelix.roar.ui.urls.CustomTabLauncher;
import com.galtelix.roar.ui.urls.PermissionRequester;
import com.galtelix.roar.ui.urls.SpanUtils;
import com.galtelix.roar.ui.urls.UserStageUtils;
import com.galtelix.roar.ui.views.CameraSurfaceView;
import com.galtelix.roar.vuforia.ArSurfaceListener;
import com.galtelix.roar.vuforia.UpdateErrorMessages;
import com.galtelix.roar.vuforia.VuforiaApplicationException;
import com.galtelix.roar.vuforia.VuforiaTrackerBase;
import com.galtelix.roar.vuforia.data.Metadata;
import com.galtelix.roar.vuforia.render.SceneRenderer;
import com.smithworks.scanner.R;
import com.vuforia.CameraDevice;
import com.vuforia.State;

import java.util.concurrent.atomic.AtomicBoolean;

public class MainActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<ArContentHandler>, ScannerHost {
    private static final String TAG = "MainActivity";
    /**
     * Set from the marker-found message until content is released or a load returns null. While it
     * is set, tracking updates only refresh the control state and never start another load.
     */
    public AtomicBoolean loaded = new AtomicBoolean();
    private boolean cameraActive = true;
    private CameraSurfaceView cameraView;
    private ViewGroup surfaceHolder;
    private ScannerView overlayView;
    private VuforiaTrackerBase vuforiaController;
    private ArSurfaceListener vuforiaSession;
    private ScreenRecorder screenRecorder;
    /**
     * Set by the first frame that sees a marker and cleared when the load finishes, whether or not
     * it succeeds, and on pause and resume. While it is set, later frames and release callbacks
     * return at once, so one detection starts one load.
     */
    private AtomicBoolean markerFound = new AtomicBoolean(false);
    private int cameraDirection = CameraDevice.CAMERA_DIRECTION.CAMERA_DIRECTION_BACK;
    private VideoPlaybackRenderer glRenderer;
    private double distanceThreshold;
    private LocationController locationTracker;
    /**
     * Code of the error dialog last shown, so a repeat of the same code is suppressed. It is reset
     * to 0 on resume, and also when a leftover dialog is dismissed while the tracker is ready.
     */
    private int lastErrorCode = 0;
    private CameraController cameraController;
    private FirebaseRemoteConfig remoteConfig;
    private PermissionRequester permissionRequester;
    private View scanLine;
    private TranslateAnimation scanAnimation;
    /**
     * Set when the overlay attaches without camera permission. Once the permission is seen
     * granted, in onResume or in the request result, the activity restarts.
     */
    private boolean cameraPermissionPending;
    /**
     * Set by the result for request 3443, and consumed by the next onResumeFragments, which
     * restarts tracking.
     */
    private boolean settingsReturned;
    /**
     * Finish flag of the last error dialog shown. A back press that leaves through the default
     * path also calls finish when it is set.
     */
    private boolean finishOnExit;
    public ArContentHandler roarModel;
    /**
     * Last active state sent by postActiveState, used to drop repeats. Callers set it to false
     * before posting true when the message must be sent in any case.
     */
    private boolean overlayVisible = false;
    /**
     * Set when playback ends or the viewer reports it is open. It makes tracking updates and
     * release callbacks return early, and it is cleared on pause, on resume and when backing out
     * of loaded content.
     */
    private boolean viewerOpen;
    /**
     * The handler is built with no Looper argument, so it uses the looper of the thread that
     * creates the activity (the main thread). what 0 means marker found, what 1 carries status
     * text in obj, and what 2 carries a Boolean active state in obj.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 0: //marker found - start loading the content
                    if (overlayView != null) {
                        overlayView.setControlsVisible(false);
                    }
                    setScanLineVisible(false);
                    // loaded is set before the content arrives. Once onLoadFinished clears
                    // markerFound, onTrackingUpdate then takes its loaded branch instead of
                    // starting a second load.
                    loaded.set(true);
                    // With overlayVisible true, this queues a what-2 message with false. That
                    // message runs after this case, sees loaded set, and shows the viewer.
                    postActiveState(false);
                    // initLoader reuses an existing loader with id 0 and only creates one when
                    // none exists; forceLoad starts the load either way.
                    getSupportLoaderManager().initLoader(0, null, MainActivity.this).forceLoad();
                    break;
                case 1: //showStatus
                    if (overlayView != null) {
                        overlayView.showScanResult((String) msg.obj);
                    }
                    break;
                case 2: //control attribs - active/enabled
                    boolean active = (Boolean) msg.obj;
                    if (overlayView != null) {
                        overlayView.setControlsVisible(active);
                        // The viewer is shown only when the controls are being turned off after a
                        // marker set loaded. A plain deactivation leaves it hidden.
                        if (!active && loaded.get()) {
                            overlayView.showViewer(true, "");
                        }
                    }
                    if (cameraActive != active) {
                        cameraActive = active;
                    }
                    // The scan line follows the active state, so it sweeps only while scanning
                    // controls are shown.
                    setScanLineVisible(active);
                    break;
            }
        }
    };
    /**
     * onEnded marks the viewer open so tracking stops driving the UI, and detaches itself from the
     * model so it fires once. It then picks one pop-up: the win-prize pop-up when getIwFlow is
     * true, otherwise the merch pop-up when isMerchFlow is true, otherwise the sign-up pop-up.
     * Nothing is shown when the viewer fragment is absent.
     */
    private Playback.PlaybackCallback playbackListener = new Playback.PlaybackCallback() {
        @Override
        public void onEnded() {
            viewerOpen = true;
            roarModel.setListener(null);
            RoarViewerFragment viewer = ((RoarViewerFragment) getSupportFragmentManager()
                    .findFragmentByTag("RoarViewerFragment"));
            if (viewer != null) {
                if (UserStageUtils.getIwFlow()) {
                    viewer.showWinPrizePopUp();
                } else if (UserStageUtils.isMerchFlow(getApplicationContext())) {
                    viewer.showMerchPopUp();
                } else {
                    viewer.showSignUpPopUp();
                }
            }
        }

        @Override
        public void onReady() {
            // do nothing
        }
    };
    private LocationController.LocationUpdateListener locationListener = new LocationController
            .LocationUpdateListener() {
        @Override
        public void onLocationReceived(Location location) {
            overlayView.onLocationUpdate(location);
        }
    };
    /**
     * onInitialized uses cameraView and glRenderer, which are created in onStarted, so onStarted
     * has to come first. onTrackingUpdate and onReleased only act on the flags above, and every UI
     * change they make goes through uiHandler or a post.
     */
    private VuforiaTrackerBase.TrackerCallback trackingListener = new VuforiaTrackerBase
            .TrackerCallback() {
        @Override
        public void onStarted() {
            // create the rendering view
            cameraView = new CameraSurfaceView(getApplicationContext());
            cameraView.configure(true, 16, 0);

            // sets the renderer
            glRenderer = new VideoPlaybackRenderer(getApplicationContext(), vuforiaSession);
            // The renderer gets the ScreenRecorder created in onStart, and takeSnapshot later
            // routes capture callbacks to this same renderer.
            glRenderer.setRecorder(screenRecorder);
            cameraView.setRenderer(glRenderer);
            // Alpha 0 hides the holder's background drawable. onBackPressed sets it back to 255
            // before leaving through the default path.
            surfaceHolder.getBackground().setAlpha(0);
            // start tracking
            startTracking();
        }

        @Override
        public void onInitialized() {
            glRenderer.setActive(true);
            ViewGroup content = findViewById(android.R.id.content);
            // A CameraSurfaceView left at index 0 by an earlier initialisation is removed first,
            // so only one camera view sits in the content frame. Inserting at index 0 places it
            // beneath the inflated layout.
            if (content.getChildCount() > 1) {
                if (content.getChildAt(0) instanceof CameraSurfaceView) {
                    content.removeViewAt(0);
                }
            }
            content.addView(cameraView, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams
                    .MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            // The session starts with cameraDirection, which onStart resets to the back camera.
            startVuforiaSession();
        }

        @Override
        public void onLoaded() {
            // inform the Ui manager
            if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) == PackageManager
                    .PERMISSION_GRANTED) {
                if (overlayView != null) {
                    overlayView.setFlipperChild(false);
                }
            }
            if (overlayView != null) {
                overlayView.restoreControls(getApplicationContext());
            }
        }

        @Override
        public void showErrorDialog(int errorCode, double distance, boolean finish) {
            // The dialog is dropped when the distance is under distanceThreshold + 5.0 or the code
            // equals the last one shown. For a threshold of 10.0, a distance of 12.0 is dropped
            // and 15.0 goes on; a second error with the same code is then dropped until
            // lastErrorCode is reset.
            if ((distance < distanceThreshold + 5.0) || errorCode == lastErrorCode) {
                return;
            }

            lastErrorCode = errorCode;
            finishOnExit = finish;
            // Posted to a view so it runs on the UI thread. The runnable reads lastErrorCode when
            // it runs, and any dialog already showing under the same tag is dismissed so only one
            // stays.
            surfaceHolder.post(new Runnable() {
                @Override
                public void run() {
                    DialogFragment alertDialog = (DialogFragment) getSupportFragmentManager().findFragmentByTag
                            (ErrorDialogFragment.TAG);
                    if (alertDialog != null) {
                        alertDialog.dismiss();
                    }
                    alertDialog = ErrorDialogFragment.newInstance(UpdateErrorMessages.getTitle
                            (getApplicationContext(), lastErrorCode), UpdateErrorMessages
                            .getDescription(getApplicationContext(), lastErrorCode), true);
                    // Show dialog
                    alertDialog.show(getSupportFragmentManager(), ErrorDialogFragment.TAG);
                }
            });
        }

        @Override
        public void showErrorMessage(final String message) {
            // Same replace-then-show step as showErrorDialog, but with the INIT_ERROR title and
            // the given message, and with no dedup.
            surfaceHolder.post(new Runnable() {
                @Override
                public void run() {
                    DialogFragment alertDialog = (DialogFragment) getSupportFragmentManager().findFragmentByTag
                            (ErrorDialogFragment.TAG);
                    if (alertDialog != null) {
                        alertDialog.dismiss();
                    }
                    alertDialog = ErrorDialogFragment.newInstance(getString(R.string.INIT_ERROR), message, true);
                    // Show dialog
                    alertDialog.show(getSupportFragmentManager(), ErrorDialogFragment.TAG);
                }
            });
        }

        @Override
        public void onReleased() {
            // A lost marker is ignored while the viewer is open, while a load is in flight
            // (markerFound set), or when nothing is loaded.
            if (viewerOpen) {
                return;
            }

            if (markerFound.get() || !loaded.get()) {
                return;
            }
            // Runs on the UI thread, since it touches fragments and views. Any exception is logged
            // so the teardown cannot crash the activity.
            uiHandler.post(()-> {
                try {
                    RoarViewerFragment viewer = ((RoarViewerFragment) getSupportFragmentManager()
                            .findFragmentByTag("RoarViewerFragment"));
                    if (viewer != null) {
                        // viewerOpen is checked again because the flag may have changed between
                        // the post and the run. onEnded sets it, so the pop-up opens once.
                        if (!viewerOpen) {
                            playbackListener.onEnded();
                        }
                        stopTracking();
                        loaded.set(false);
                        if (roarModel != null) {
                            roarModel.pause();
                        }
                        glRenderer.clearRenderable();
                    }
                } catch (Exception e) {
                    Log.e(TAG, null, e);
                }
            });
        }

        @Override
        public void onTrackingUpdate(State state, String frameName, Metadata meta) {
            if (viewerOpen) {
                return;
            }

            if (markerFound.get()) {
                return;
            }

            // With content loaded, each frame only refreshes state, for content types 2 and up. A
            // finished video turns the controls back on and shows the empty-roar message;
            // otherwise they stay off. postActiveState sends only on change, so calling it every
            // frame does not flood the handler.
            if (loaded.get()) {
                if (roarModel.getContentType() >= 2) {
                    if (roarModel.isVideoFinished()) {
                        overlayVisible = false;
                        postActiveState(true);
                        postStatusMessage(getString(R.string.empty_roar_error_message));
                    } else {
                        postActiveState(false);
                    }
                }
                return;
            }

            // markerFound is set before the message is sent, so the following frames return at the
            // check above until onLoadFinished clears it. The scene of the previous model is
            // cleared before the new load.
            markerFound.set(true);
            Bundle data = new Bundle();
            Message message = Message.obtain();
            // The Bundle stays empty, because the handler reads only what.
            message.setData(data);
            message.what = 0; //marker found
            if (roarModel != null) {
                SceneRenderer currRenderer = roarModel.getSceneRenderer();
                if (currRenderer != null) {
                    currRenderer.clear();
                }
            }

            uiHandler.sendMessage(message);
        }

        @Override
        public int getErrorCode() {
            return 0;
        }

    };

    /**
     * Lets the viewer stop tracking updates and releases from reacting while it is shown.
     */
    public void markViewerOpened() {
        viewerOpen = true;
    }

    /**
     * Does nothing before onStarted has created the renderer.
     */
    public void takeSnapshot(FrameCaptureTask.BitmapCallback bitmapCallback) {
        if (glRenderer != null) {
            glRenderer.setCaptureCallback(bitmapCallback);
        }
    }

    private void postStatusMessage(String message) {
        Message msg = Message.obtain();
        msg.what = 1; //showStatus msg
        msg.obj = message;
        uiHandler.sendMessage(msg);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On first launch the tutorial opens and this activity finishes. The return skips all
        // setup below.
        if (PrefsHelper.isFirstLaunch(this)) {
            startActivity(new Intent(this, TutorialActivity.class));
            finish();
            return;
        }

        AnalyticsTracker.trackScreen(this, "SCANNER");
        locationTracker = new LocationController(getApplicationContext());
        // bind listeners
        if (LocationController.hasLocationPermission(getApplicationContext(), true)) {
            locationTracker.requestLastLocation(locationListener);
        }

        cameraController = new CameraController();
        permissionRequester = new PermissionRequester(this);
        setContentView(R.layout.activity_main);
        // The tracker gets trackingListener here, before any session work in onStart or onResume.
        vuforiaController = TrackerFactory.createTracker();
        vuforiaController.setCallback(trackingListener);
        surfaceHolder = findViewById(R.id.surface_view_holder);
        setupScanLine();
        remoteConfig = ((SwVodkaApplication) getApplication()).getRemoteConfig();
        TextView slogan = findViewById(R.id.tv_powered_by_roar);
        slogan.setMovementMethod(LinkMovementMethod.getInstance());
        SpannableStringBuilder str = new SpannableStringBuilder(slogan.getText());
        // Takes the first UnderlineSpan of the slogan text, so the text resource must hold at
        // least one; with none, index 0 throws. The clickable span reads the remote-config link on
        // each click, not once here.
        UnderlineSpan underlined = str.getSpans(0, str.length(), UnderlineSpan.class)[0];
        SpanUtils.replaceUnderlineWithLink(str, underlined, new ClickableSpan() {
            @Override
            public void onClick(View view) {
                CustomTabLauncher.openUrl(MainActivity.this, remoteConfig.getString("powered_by_roar_link"));
            }
        });
        slogan.setText(str);
    }

    private void setupScanLine() {
        scanLine = findViewById(R.id.scan_line);
        scanLine.setVisibility(View.GONE);
        // The line moves vertically from the top of its parent (0) to its full height (1.0
        // relative to parent), and x stays at 0. With 4000 ms, infinite repeats and reverse mode,
        // it sweeps down in 4 s and back up in 4 s at a constant speed.
        scanAnimation = new TranslateAnimation(TranslateAnimation.ABSOLUTE, 0, TranslateAnimation
                .ABSOLUTE, 0, TranslateAnimation.RELATIVE_TO_PARENT, 0, TranslateAnimation
                .RELATIVE_TO_PARENT, 1);
        scanAnimation.setDuration(4000);
        scanAnimation.setRepeatCount(Animation.INFINITE);
        scanAnimation.setRepeatMode(Animation.REVERSE);
        scanAnimation.setInterpolator(new LinearInterpolator());
    }

    private void startVuforiaSession() {
        try {
            // A start failure is only logged; nothing retries here.
            vuforiaSession.startSession(cameraDirection);
        } catch (VuforiaApplicationException e) {
            Log.e(TAG, e.getErrorMessage());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The flags are cleared so the next resume starts scanning fresh, and an open viewer
        // fragment is popped. The GL view and the session are then paused, and any loaded content
        // is released.
        viewerOpen = false;
        markerFound.set(false);
        if (getSupportFragmentManager().findFragmentByTag("RoarViewerFragment") != null) {
            getSupportFragmentManager().popBackStack();
        }
        Log.d(TAG, "onPause");
        setScanLineVisible(false);
        if (cameraView != null) {
            cameraView.setVisibility(View.INVISIBLE);
            cameraView.onPause();
        }

        if (vuforiaSession != null) {
            try {
                vuforiaSession.pause();
            } catch (VuforiaApplicationException e) {
                Log.e(TAG, e.getErrorMessage());
            }
        }
        if (roarModel != null) {
            releaseSession();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the newest intent.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        viewerOpen = false;
        markerFound.set(false);
        // Returning with the camera permission just granted restarts the activity so the AR setup
        // runs with the camera. The return skips the resume work below.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                cameraPermissionPending) {
            cameraPermissionPending = false;
            restartActivity();
            return;
        }
        lastErrorCode = 0;
        // vuforiaSession comes from onStart, which the lifecycle runs before onResume.
        vuforiaSession.attachTrackers(vuforiaController);
        if (surfaceHolder != null) {
            surfaceHolder.setBackgroundResource(R.drawable.background);
        }
        try {
            vuforiaSession.resume();
        } catch (VuforiaApplicationException e) {
            Log.e(TAG, e.getErrorMessage());
        }
        // The tracker is initialised only when the session reports it is not ready, for example
        // after onStop destroyed it.
        if (!vuforiaSession.isTrackerReady()) {
            initTracker();
        }

        // Resume the GL view:
        if (cameraView != null) {
            cameraView.setVisibility(View.VISIBLE);
            cameraView.onResume();
        }
        // overlayVisible is set to false first so that postActiveState(true) always sends a
        // message and brings the controls and scan line back.
        overlayVisible = false;
        postActiveState(true);
    }

    /**
     * Sends a what-2 message only when the state changes, and records the new state right away,
     * before the handler runs. Example: with overlayVisible true, postActiveState(true) does
     * nothing, while postActiveState(false) sends false and stores false.
     */
    private void postActiveState(boolean active) {
        if (active != overlayVisible) {
            Message msg = Message.obtain();
            msg.what = 2; //trigger active state change message
            msg.obj = active;
            uiHandler.sendMessage(msg);
            overlayVisible = active;
        }
    }

    /**
     * The order is: stop the trackers, clear loaded, pause the model, clear what the renderer
     * draws, turn the controls back on, then drop the model. glRenderer must already exist.
     */
    private void releaseSession() {
        stopTracking();
        loaded.set(false);
        if (roarModel != null) {
            roarModel.pause();
        }
        glRenderer.clearRenderable();
        postActiveState(true);
        roarModel = null;
    }

    @Override
    public void onBackPressed() {
        AnalyticsTracker.trackEvent("SCANNER", "CLICK_ON", "BACK");
        // Back is ignored while the permission requester needs its rationale.
        if (permissionRequester.isRationaleNeeded()) {
            return;
        }
        RoarViewerFragment viewer = (RoarViewerFragment) getSupportFragmentManager().findFragmentByTag
                ("RoarViewerFragment");
        if (viewer != null) {
            // The viewer handles back first; if it consumes the press, nothing else runs.
            if (viewer.handleBackPress()) {
                return;
            }
            // Content is loaded: clear the status text, and force overlayVisible to false so that
            // releaseSession sends the active state. Then reset the tracker and start tracking
            // again, and clear viewerOpen so frames are processed again.
            if (roarModel != null) { //roar is loaded
                postStatusMessage(null);
                overlayVisible = false;
                releaseSession();
                vuforiaController.reset();
                System.gc();
                startTracking();
                viewerOpen = false;
            }
        } else {
            // No viewer and controls active: restore the holder's background and take the default
            // back path, then finish as well when the last error dialog asked for it.
            if (overlayVisible) {
                surfaceHolder.getBackground().setAlpha(255);
                super.onBackPressed();
                if (finishOnExit) {
                    finish();
                }
            } else {
                // No viewer and controls inactive: clear the status and release, which turns the
                // controls back on instead of leaving the screen.
                postStatusMessage(null);
                releaseSession();
                System.gc();
            }
        }
    }

    @Override
    protected void onResumeFragments() {
        // An error dialog still showing on resume is dismissed. Then either the tracker is
        // initialised again, or lastErrorCode is cleared so the same error can be shown again.
        ErrorDialogFragment errorDialog = (ErrorDialogFragment) getSupportFragmentManager().findFragmentByTag(ErrorDialogFragment
                .TAG);

        if ((errorDialog != null) && (errorDialog.isShowing())) {
            errorDialog.dismiss();
            if (!vuforiaSession.isTrackerReady()) {
                initTracker();
            } else {
                lastErrorCode = 0;
            }
        }
        super.onResumeFragments();
        if (overlayView != null) {
            // The location controller is handed to the overlay again each time fragments resume.
            overlayView.setLocationController(locationTracker);
        }
        if (settingsReturned) {
            settingsReturned = false;
            // Restarts tracking after the 3443 request result.
            startTracking();
        }
    }

    @Override
    public void setFlashOn(boolean active) {
        cameraController.setFlashEnabled(this, active);
    }

    @Override
    public void setAutofocusOn(boolean active) {
        cameraController.setAutofocusEnabled(this, active);
    }

    @Override
    public void attachView(ScannerView scannerView) {
        // Called by the scanner view. Without camera permission it marks the permission pending,
        // so onResume restarts the activity once it is granted.
        overlayView = scannerView;
        if (overlayView != null) {
            if (ActivityCompat.checkSelfPermission(this, Manifest
                            .permission.CAMERA) !=
                    PackageManager.PERMISSION_GRANTED) {
                cameraPermissionPending = true;
                overlayView.setFlipperChild(true); // show camera tab
            }
            overlayView.setLocationController(locationTracker); // update view location
        }
    }

    public void startTracking() {
        vuforiaController.startObjectTracking();
    }

    public void stopTracking() {
        Log.d(TAG, "stopTracking: input");
        Log.d(TAG, "stopTracking: real stop traking");
        vuforiaController.stopTrackers();
        setScanLineVisible(false);
    }

    private void setScanLineVisible(final boolean visibility) {
        // Posted to the view so it runs on the UI thread, whichever thread calls it. Hiding also
        // clears the animation so the sweep stops.
        scanLine.post(new Runnable() {
            @Override
            public void run() {
                if (visibility) {
                    scanLine.setVisibility(View.VISIBLE);
                    scanLine.setAnimation(scanAnimation);
                } else {
                    scanLine.setVisibility(View.GONE);
                    scanLine.clearAnimation();
                }
            }
        });
    }

    @Override
    public void requestCameraPermission() {
        cameraController.requestCameraPermission(this);
    }

    @Override
    public void requestAudioPermission() {
        permissionRequester.showMicrophoneRationale();
    }

    @Override
    public ScreenRecorder getScreenRecorder() {
        return screenRecorder;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        // 4321 results go to the camera controller, and a grant restarts the activity with the
        // pending flag cleared.
        if (requestCode == 4321) {
            // A 4321 result goes to the camera controller, which returns whether it was denied. A
            // grant restarts the activity; the overlay update below still runs and shows the
            // camera tab only when denied.
            boolean denied = cameraController.onCameraPermissionResult(
                    this, permissions, grantResults);
            if (!denied) {
                cameraPermissionPending = false;
                restartActivity();
            }

            if (overlayView != null) {
                overlayView.setFlipperChild(denied);
            }
        } else if (permissionRequester.handlePermissionResult(requestCode, permissions, grantResults)) {
            // handled by the permission requester
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            // For 3443, audio recording is stored as enabled only when the first result is a
            // grant. An empty result array stores false. Tracking then restarts in
            // onResumeFragments.
            if (requestCode == 3443) {
                PrefsHelper.setAudioRecordEnabled(getApplicationContext(), grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                settingsReturned = true;
            }
        }
    }

    /**
     * onStop is called first, so resources are released before a new instance starts and this one
     * finishes.
     */
    private void restartActivity() {
        onStop();
        startActivity(new Intent(getApplicationContext(), MainActivity.class));
        finish();
    }

    /**
     * Attaches the trackers, then initialises AR with this activity. A returned exception is
     * passed to the tracker's onInitARDone.
     */
    private void initTracker() {
        vuforiaSession.attachTrackers(vuforiaController);
        VuforiaApplicationException vuforiaException = vuforiaSession.initAr(this, null);
        if (vuforiaException != null) {
            vuforiaController.onInitARDone(vuforiaException);
        }
    }

    @Override
    protected void onStop() {
        // The recorder is dropped and all queued handler messages are removed, so a pending marker
        // or state message cannot run after the resources are released.
        screenRecorder = null;
        uiHandler.removeCallbacksAndMessages(null);
        releaseResources();
        super.onStop();
    }

    /**
     * The session is destroyed and set to null, so onStart has to fetch it again; if destroy
     * throws, the field keeps the old session. Destroying loader 0 makes the next load build a new
     * loader.
     */
    public void releaseResources() {
        loaded.set(false);
        if (glRenderer != null) {
            glRenderer.clearRenderable();
        }

        if (vuforiaSession != null) {
            try {
                vuforiaSession.destroy();
                vuforiaSession = null;
            } catch (VuforiaApplicationException e) {
                Log.e(TAG, e.getErrorMessage());
            }
        }
        getSupportLoaderManager().destroyLoader(0);
        System.gc();

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each start resets to the back camera, creates a new recorder and attaches the session
        // instance to this activity.
        cameraDirection = CameraDevice.CAMERA_DIRECTION.CAMERA_DIRECTION_BACK;
        screenRecorder = new ScreenRecorder(getApplicationContext(), null);
        vuforiaSession = ArSurfaceListener.getInstance();
        vuforiaSession.attach(this);
    }

    @Override
    public Loader<ArContentHandler> onCreateLoader(int id, Bundle args) {
        // The content folder comes from the stage and the overlay's location state at the moment
        // the loader is created, so the overlay must be attached by then.
        return new ContentLoader(getApplicationContext(), UserStageUtils.getFolderForStage(
                getApplicationContext(), overlayView.getLocationState()));
    }

    @Override
    public void onLoadFinished(Loader<ArContentHandler> loader, ArContentHandler data) {
        // Nothing loaded: the next frame with a marker starts a new load, from a new loader for
        // the stage's folder at that time.
        if (data == null) {
            // Nothing loaded: the next frame with a marker starts a new load, from a new loader for
            // the stage's folder at that time.
            loaded.set(false);
            markerFound.set(false);
            getSupportLoaderManager().destroyLoader(0);
            return;
        }
        // The model is kept and playback end is watched. The controls stay off and the renderer
        // draws the model's scene. Clearing markerFound last sends later frames into the loaded
        // branch of onTrackingUpdate.
        roarModel = data;
        roarModel.setListener(playbackListener);
        loaded.set(true);
        postActiveState(false);
        glRenderer.setRenderable(roarModel.getSceneRenderer());
        if (overlayView != null) {
            overlayView.setProgressVisible(false);
        }
        markerFound.set(false);
    }

    private void handleIntent(Intent intent) {
    }

    @Override
    public void onLoaderReset(Loader<ArContentHandler> loader) {
    }

}
