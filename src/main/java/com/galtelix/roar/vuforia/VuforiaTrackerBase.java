/*
 * Runs the generic lifecycle steps for Vuforia's object tracker and hands the tracker-specific
 * work to abstract hooks. Each step fetches the object tracker from the TrackerManager singleton
 * and passes it to the matching hook, whose result becomes the step's result. reset chains stop,
 * unload and load. onInitARDone reports the outcome of AR initialization to the registered
 * TrackerCallback. The callback field is shared with subclasses.
 */
package com.galtelix.roar.vuforia;

import android.util.Log;

import com.galtelix.roar.vuforia.data.Metadata;
import com.vuforia.ObjectTracker;
import com.vuforia.State;
import com.vuforia.Tracker;
import com.vuforia.TrackerManager;

/**
 * Base class for the tracker lifecycle.
 * It runs the generic steps on the object tracker and leaves
 * the tracker-specific work to the abstract methods of subclasses.
 */

public abstract class VuforiaTrackerBase implements TrackerLifecycle {
    private static final String TAG = "VuforiaTrackerBase";

    /**
     * May be null. onInitARDone does nothing until setCallback has supplied one.
     */
    protected TrackerCallback callback;

    // called with the tracker returned by initTracker
    protected abstract boolean onTrackerInitialized(Tracker trackerBase);

    // deinit the tracker
    protected abstract boolean deinitTrackerManager(TrackerManager trackerManager);

    // load tracker data
    protected abstract boolean loadDataset(Tracker aTracker);

    //starts the tracker
    protected abstract boolean startTracker(Tracker aTracker);

    //stops the tracker
    protected abstract boolean stopTracker(Tracker aTracker);

    //unloads tracker data
    protected abstract boolean unloadDataset(Tracker aTracker);


    public interface TrackerCallback {
        void onInitialized();
        void showErrorDialog(int HUDErrorCode, double distance, boolean appExitOnDismiss);
        void onTrackingUpdate(State state, String targetName, Metadata data);
        void showErrorMessage(String msg);
        void onLoaded();
        void onStarted();
        int getErrorCode();
        void onReleased();
    }

    public void setCallback(TrackerCallback callback) {
        Log.d(TAG, "setCallback");
        this.callback = callback;
    }

    @Override
    public boolean initTrackers() {
        Log.d(TAG,"doInitTrackers");
        TrackerManager tManager  = TrackerManager.getInstance();
        // The hook receives whatever initTracker returns, and its boolean becomes the result of
        // initTrackers.
        Tracker tracker = tManager.initTracker(ObjectTracker.getClassType());
        return onTrackerInitialized(tracker);

    }

    @Override
    public boolean loadTrackersData() {
        Log.d(TAG,"doLoadTrackersData");
       
        // Grab the Tracker Manager instance
        TrackerManager trackerManager = TrackerManager.getInstance();
        Tracker iTracker = trackerManager.getTracker(ObjectTracker.getClassType());
        // When no object tracker exists yet, loading fails with false and loadDataset is not
        // called.
        if (iTracker==null) return false;
        return loadDataset(iTracker);
        
    }

    /**
     * A separate public entry point for starting tracking; it does not override startTrackers from
     * the interface.
     */
    public boolean startObjectTracking() {
        Log.d(TAG,"doStartTrackers");
        Tracker iTracker;
        try {
            TrackerManager trackerManager = TrackerManager.getInstance();
            iTracker = trackerManager.getTracker(ObjectTracker.getClassType());

        } catch (Exception e) {
            Log.e(TAG, "doStartTrackers: ",e );
            // Only an exception returns false here. A null tracker from getTracker still reaches
            // startTracker.
            return false;
        }

        return startTracker(iTracker);

    }

    @Override
    public boolean stopTrackers() {
        Log.d(TAG,"doStopTrackers");
        
        Tracker aTracker = TrackerManager.getInstance().getTracker(ObjectTracker.getClassType());
        // Stop the tracker:
        if (aTracker != null) {
            // The tracker is stopped before the hook runs, so stopTracker gets a tracker that is
            // already stopped, or null.
            aTracker.stop();
        }

        return stopTracker(aTracker);

    }

    @Override
    public boolean unloadTrackersData() {
        Log.d(TAG,"doUnloadTrackersData");
        // A null tracker reaches unloadDataset as null.
        return unloadDataset(TrackerManager.getInstance().getTracker(ObjectTracker.getClassType()));
    }   

    @Override
    public boolean deinitTrackers() {
        Log.d(TAG,"doDeinitTrackers");
      
        TrackerManager tManager = TrackerManager.getInstance();
        return deinitTrackerManager(tManager);

    }

    /**
     * Puts the tracker back to a fresh scanning state: stopped, its data unloaded and loaded
     * again. The caller starts tracking afterwards.
     */
    public boolean reset() {
        Log.d(TAG,"reset");
        // The results of stopping and unloading are ignored; only the reload result is returned.
        // For example, a failed unload followed by a successful load still returns true.
        stopTrackers();
        unloadTrackersData();
        return loadTrackersData();
    }

    @Override
    public void onInitARDone(VuforiaApplicationException e) {
        Log.d(TAG,"onInitARDone");
        if (callback != null) {
            if (e == null) {
                // On success the callback gets onStarted, then onInitialized, then onLoaded, in
                // that fixed order.
                callback.onStarted();
                callback.onInitialized();
                callback.onLoaded();
            } else {
                Log.e(TAG, e.getErrorMessage());
                int HUDErrorCode = callback.getErrorCode();
                // A HUD error code of 0 means no dialog code is available, so the plain error
                // message is shown instead. A nonzero code opens a dialog with distance 10.0 that
                // exits the app when dismissed.
                if (HUDErrorCode != 0) {
                    callback.showErrorDialog(HUDErrorCode, 10.0,true);                    
                } else {
                    callback.showErrorMessage(e.getErrorMessage());
                }
            }
        }
    }

   

}
