/*
 * Screen-recording viewer. A record button toggles a RecordProgressView, and that view's callback
 * starts and stops the screen recorder of the hosting ScannerHost activity. When a recording
 * stops, its video is opened in PreviewRecordedVideoActivity. A Handler posts a delayed second
 * click on the record button once the time limit is reached. The skip, toolbar home and back
 * actions all go through navigateBack, which adds exactly one of three pop-ups to the child
 * fragment manager. The pop-up is chosen by user stage. The host activity must implement
 * ScannerHost and be a MainActivity and an AppCompatActivity, because several methods cast it or
 * dereference recorderHost directly.
 */
package com.galtelix.roar.ui.fragments;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.tornerix.androidsdk.aggregator.b;
import com.galtelix.roar.analytics.AnalyticsTracker;
import com.galtelix.roar.settings.DisplayUtils;
import com.galtelix.roar.settings.PrefsHelper;
import com.galtelix.roar.ui.activities.MainActivity;
import com.galtelix.roar.ui.activities.PreviewRecordedVideoActivity;
import com.galtelix.roar.ui.scanner.ScannerHost;
import com.galtelix.roar.ui.urls.UserStageUtils;
import com.galtelix.roar.ui.views.RecordProgressView;
import com.smithworks.scanner.R;

import java.io.IOException;

public class RoarViewerFragment extends Fragment {
    private Toolbar toolbar;
    private Button skipButton;
    private Button recordButton;
    private RecordProgressView recordProgress;
    private ScannerHost recorderHost;
    private ImageView muteButton;
    private View recordHint;
    private View audioHint;

    /**
     * The file URL is stored in the arguments under "PARAM_SHARING_LINK", so it survives fragment
     * re-creation.
     */
    public static Fragment newInstance(String fileUrl) {
        RoarViewerFragment fragment = new RoarViewerFragment();
        Bundle bundle = new Bundle();
        bundle.putString("PARAM_SHARING_LINK", fileUrl);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * A field initializer, so this Handler is bound to the thread that creates the fragment,
     * normally the main thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            // Message 2 stops the recording by clicking the record button again
            if (msg.what == 2) {
                recordButton.performClick();
            }
        }
    };

    private View.OnClickListener muteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Bundle params = new Bundle();
            if (v.getId() == R.id.menu_mute_sound_btn) {
                params.putString("BUTTON", "MUTE");
                // The selected state means muted. Tapping while unmuted turns audio off in both
                // the recorder and the saved preference.
                if (!v.isSelected()) {
                    recorderHost.getScreenRecorder().setAudioEnabled(false);
                    PrefsHelper.setAudioRecordEnabled(getContext(), false);
                    v.setSelected(true);
                } else {
                    // Unmuting needs RECORD_AUDIO. Without it the fragment asks the host for
                    // permission and returns early, so the button stays muted and no click event
                    // is sent.
                    if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                        if (recorderHost != null) {
                            recorderHost.requestAudioPermission();
                        }
                        return;
                    } else {
                        recorderHost.getScreenRecorder().setAudioEnabled(true);
                        PrefsHelper.setAudioRecordEnabled(getContext(), true);
                        v.setSelected(false);
                    }
                }

            }
            b.a("CLICK_ON", params);
        }
    };

    /**
     * The skip and record buttons share onControlClick, which tells them apart by view id.
     */
    private View.OnClickListener clickListener = this::onControlClick;

    private RecordProgressView.Callback progressCallback = new RecordProgressView.Callback() {
        @Override
        public void onTimeLimitReached() {
            // The stop click comes one second after the limit is reached. onRecordingStopped
            // removes this message if the user stops first, so the button is not toggled twice.
            handler.sendEmptyMessageDelayed(2, 1000);
        }

        @Override
        public void onRecordingStarted() {
            try {
                // If starting throws IOException, the error is only logged and the button stays in
                // its stop state.
                recorderHost.getScreenRecorder().startRecording();
            } catch (IOException e) {
                Log.e("RoarViewerFragment", null, e);
            }
        }

        @Override
        public void onRecordingStopped() {
            // A stop before the time limit's delayed click cancels that click.
            handler.removeMessages(2);
            recorderHost.getScreenRecorder().stopRecording();
        }
    };

    /**
     * The button's selected state stands for "recording". Selecting it starts the progress view,
     * whose callback starts the recorder. Deselecting it stops the progress view before the
     * recorded video's Uri is read, so the recording is already finished when it is passed on.
     */
    private void updateRecordButton(Button view) {
        if (view.isSelected()) {
            recordProgress.setVisibility(View.VISIBLE);
            recordProgress.start();
            view.setText(R.string.record_btn_stop);
        } else {
            recordProgress.setVisibility(View.GONE);
            recordProgress.stop();
            Uri videoFile = recorderHost.getScreenRecorder().getRecordedVideoUri();
            if (videoFile != null) {
                Intent intent = PreviewRecordedVideoActivity.createIntent(getContext(),
                        videoFile,
                        getContext().getString(R.string.app_name));
                // createIntent may return null, in which case no preview opens.
                if(intent != null) {
                    startActivity(intent);
                }
            }
            view.setText(R.string.record_btn_record);
        }
        // While recording, the navigation icon switches to a close icon; otherwise it shows a back
        // icon.
        toolbar.setNavigationIcon(view.isSelected() ? R.drawable.close_btn_selector : R.drawable.back_btn_selector);
    }

    private void onControlClick(View v) {
        Bundle params = new Bundle();
        switch (v.getId()) {
            case R.id.btn_skip:
                params.putString("BUTTON", "SKIP");
                navigateBack();
                break;
            case R.id.record_btn:
                // The selection is flipped first because updateRecordButton decides what to do
                // from the new state.
                v.setSelected(!v.isSelected());
                updateRecordButton((Button) v);
                params.putString("BUTTON", "RECORD");
                break;
        }
        b.a("CLICK_ON", params);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * This back flow sends its own BACK event. Called from the skip button, it runs in addition to
     * the SKIP event from onControlClick.
     */
    private void navigateBack() {
        Bundle params = new Bundle();
        params.putString("BUTTON", "BACK");
        b.a("CLICK_ON", params);

        ((MainActivity) getActivity()).markViewerOpened();

        // The checks run in order: the win-prize flow first, then the merch flow, and the sign-up
        // pop-up otherwise. Only one pop-up is added per call.
        if (UserStageUtils.getIwFlow()) {
            showWinPrizePopUp();
        } else if (UserStageUtils.isMerchFlow(getContext())) {
            showMerchPopUp();
        } else {
            showSignUpPopUp();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the toolbar's home button is handled here. Other menu items go to the default
        // handling.
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }

        navigateBack();
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.roar_viewer_fragment, container, false);
        // Swallows all touches, so that touches on empty parts of this screen do not reach the
        // views underneath.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        recordHint = rootView.findViewById(R.id.record_btn_hint);
        audioHint = rootView.findViewById(R.id.audio_btn_hint);

        toolbar = rootView.findViewById(R.id.toolbar);
        // The toolbar is moved down by the status bar height so that it sits below the status bar.
        toolbar.setY(DisplayUtils.getStatusBarHeight(getContext()));
        recordProgress = rootView.findViewById(R.id.record_counter);
        recordProgress.setCallback(progressCallback);

        recordButton = rootView.findViewById(R.id.record_btn);
        skipButton = rootView.findViewById(R.id.btn_skip);
        skipButton.setText(UserStageUtils.getSkipButtonLabel(getContext()));
        muteButton = rootView.findViewById(R.id.menu_mute_sound_btn);
        muteButton.setOnClickListener(muteClickListener);
        recordButton.setOnClickListener(clickListener);
        skipButton.setOnClickListener(clickListener);
        return rootView;
    }

    /**
     * If a pop-up is on the child back stack, pops the enclosing fragment manager's back stack and
     * returns false. Otherwise it runs the back flow and returns true.
     */
    public boolean handleBackPress() {
        if (getChildFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
            return false;
        }

        navigateBack();
        return true;
    }

    @Override
    public void onPause() {
        // Stopping the progress view stops the scanner's recording through its callback.
        if (recorderHost.getScreenRecorder().isRecording()) {
            recordProgress.stop();
        }

        super.onPause();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        toolbar.setTitle(null);
        // Later calls in this method, the click handlers and onPause all dereference recorderHost
        // without checking for null.
        if (getActivity() instanceof ScannerHost) {
            recorderHost = (ScannerHost) getActivity();
        }
        // Without the audio permission, recording starts muted, and the audio hint shows for 2.5 s
        // and then fades out over 2.5 s.
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            muteButton.setSelected(true); // MUTED
            recorderHost.getScreenRecorder().setAudioEnabled(false);

            audioHint.setAlpha(1f);
            audioHint.animate().alpha(0f).setStartDelay(2500).setDuration(2500).start();
        } else {
            recorderHost.getScreenRecorder().setAudioEnabled(true);
        }

        // The record hint fades out on the same timing in every case.
        recordHint.animate().alpha(0f).setStartDelay(2500).setDuration(2500).start();

        AnalyticsTracker.trackScreen(getActivity(), "VIEWER");
        b.a("VIEWER", null, null);
    }

    @Override
    public void onDetach() {
        // Dropping any pending stop message keeps it from clicking the record button after the
        // fragment has left its activity.
        handler.removeCallbacksAndMessages(null);
        ((AppCompatActivity) getActivity()).setSupportActionBar(null);
        super.onDetach();
    }

    /**
     * Stops any running recording through the progress view before hiding it. The mute button and
     * the audio hint are left as they are.
     */
    private void hideControls() {
        if (recorderHost.getScreenRecorder().isRecording()) {
            recordProgress.stop();
        }
        recordProgress.setVisibility(View.GONE);
        toolbar.setVisibility(View.GONE);
        recordButton.setVisibility(View.GONE);
        skipButton.setVisibility(View.GONE);

        recordHint.setVisibility(View.GONE);
    }

    public void showMerchPopUp() {
        // The tag check keeps repeated back actions from stacking the same pop-up. Putting it on
        // the back stack lets a back press remove it again.
        if (getChildFragmentManager().findFragmentByTag("MerchPopUpFragment") == null) {
            hideControls();
            getChildFragmentManager().beginTransaction().add(R.id.base_scanner_layout, new MerchWonFragment(), "MerchPopUpFragment")
                    .addToBackStack(null)
                    .commit();
        }
    }

    public void showSignUpPopUp() {
        if (getChildFragmentManager().findFragmentByTag("SignUpPopUpFragment") == null) {
            hideControls();
            getChildFragmentManager().beginTransaction().add(R.id.base_scanner_layout, new SubscribeFragment(), "SignUpPopUpFragment")
                    .addToBackStack(null)
                    .commit();
        }
    }

    public void showWinPrizePopUp() {
        if (getChildFragmentManager().findFragmentByTag("WinPrizePopUpFragment") == null) {
            hideControls();
            getChildFragmentManager().beginTransaction().add(R.id.base_scanner_layout, new WinPrizeEmailFragment(), "WinPrizePopUpFragment")
                    .addToBackStack(null)
                    .commit();
        }
    }
}
