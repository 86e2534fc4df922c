/*
 * Supplies the Vuforia object-tracking hooks for a tracker base class. It creates two data sets
 * from the ObjectTracker, loads an app-resource target file into the second and activates it, and
 * later deactivates and destroys both. Each frame update takes one of three paths: it rebuilds the
 * first data set from the image target builder's trackable source when a reconfigure flag is set,
 * or reports the first trackable result's name to the callback, or signals release when nothing is
 * tracked. The two data set fields are state shared by loading, unloading, frame updates and
 * startTrackers.
 */
package com.ar.obritor.tracking;

import android.util.Log;

import com.galtelix.roar.vuforia.VuforiaTrackerBase;
import com.vuforia.DataSet;
import com.vuforia.ImageTarget;
import com.vuforia.ImageTargetBuilder;
import com.vuforia.ObjectTracker;
import com.vuforia.State;
import com.vuforia.TrackableSource;
import com.vuforia.Tracker;
import com.vuforia.TrackerManager;

public class ObjectTrackerHandler extends VuforiaTrackerBase {

    public static final String LOG_TAG = "ObjectTrackerHandler";

    /**
     * Starts empty and is filled in onVuforiaUpdate with a trackable built from the image target
     * builder; unloadDataset tears down only when this is non-null and nulls it afterwards.
     */
    private DataSet dataSet;
    /**
     * Loaded from the bundled XML resource and activated at load time.
     */
    private DataSet localDataSet;

    /**
     * When true, the next frame update replaces the target in dataSet instead of reporting
     * tracking results, then clears the flag.
     */
    private boolean pendingReconfigure = false;

    @Override
    protected boolean onTrackerInitialized(Tracker tracker) {
        boolean result = false;
        // A null tracker means initialization failed, so the result stays false.
        if(tracker == null) {
            Log.d(LOG_TAG, "Failed to initialize ObjectTracker.");
        } else {
            Log.i(LOG_TAG, "Tracker successfully initialized");
            result = true;
        }

        return result;
    }

    @Override
    protected boolean loadDataset(Tracker tracker) {
        boolean result = false;

        Log.d(LOG_TAG, "customLoadTrackersImpl");

        ObjectTracker objectTracker = (ObjectTracker) tracker;

        // Only the local data set below is loaded from a file; this one gets its target later in
        // onVuforiaUpdate.
        dataSet = objectTracker.createDataSet();
        if(dataSet == null) {
            Log.d(LOG_TAG, "Failed to create a new tracking data.");
        } else {
            localDataSet = objectTracker.createDataSet();
            result = localDataSet.load("SwVodka.xml", DataSet.STORAGE_TYPE.STORAGE_APPRESOURCE);
            // Success needs both a successful resource load and a successful activation of the
            // local set; either failure returns false.
            if(localDataSet != null && result && objectTracker.activateDataSet(localDataSet)) {
                result = true;
                Log.d(LOG_TAG, "Successfully loaded and activated data set.");
            } else {
                result = false;
                Log.d(LOG_TAG, "Failed to activate local data set.");
            }
        }

        return result;
    }

    @Override
    protected boolean startTracker(Tracker tracker) {
        boolean result = false;

        Log.d(LOG_TAG, "customStartTrackersImpl");

        if(tracker != null) {
            result = tracker.start();
        }

        return result;
    }

    @Override
    protected boolean stopTracker(Tracker tracker) {
        // Stopping reports success whether or not a tracker is given.
        boolean result = true;

        Log.d(LOG_TAG, "customStopTrackersImpl");

        if(tracker != null) {
            tracker.stop();
        }

        return result;
    }

    @Override
    protected boolean unloadDataset(Tracker tracker) {
        boolean result = true;

        Log.d(LOG_TAG, "customUnloadTrackersData");

        ObjectTracker objectTracker = (ObjectTracker) tracker;

        // Each failing step sets result to false, but the later steps still run.
        if(dataSet != null) {
            // The local set is deactivated only when the tracker has an active data set at index
            // 0.
            if(objectTracker.getActiveDataSet(0) != null && !objectTracker.deactivateDataSet(localDataSet)) {
                Log.d(LOG_TAG, "Failed to destroy the tracking data set because the data set could not be deactivated.");
                result = false;
            }

            if(!objectTracker.destroyDataSet(dataSet)){
                Log.d(LOG_TAG, "Failed to destroy the tracking data set.");
                result = false;
            }

            if(!objectTracker.destroyDataSet(localDataSet)){
                Log.d(LOG_TAG, "Failed to destroy the tracking local data set.");
                result = false;
            }

            Log.d(LOG_TAG, "Successfully destroyed the data set.");
            // Clearing dataSet makes a second unload skip teardown and return true.
            dataSet = null;
        }

        return result;
    }

    @Override
    protected boolean deinitTrackerManager(TrackerManager trackerManager) {

        ObjectTracker objectTracker = (ObjectTracker) trackerManager.getTracker(ObjectTracker.getClassType());
        Log.d(LOG_TAG, "DeInitTrackers");
        if(objectTracker != null) {
            ImageTargetBuilder builder = objectTracker.getImageTargetBuilder();
            if(builder != null) {
                // A scan is stopped only when the builder reports a frame quality other than NONE.
                if(builder.getFrameQuality() != ImageTargetBuilder.FRAME_QUALITY.FRAME_QUALITY_NONE) {
                    Log.d(LOG_TAG, "low quality");
                    builder.stopScan();
                }
            }
            Log.d(LOG_TAG, "high quality");
        }
        // The tracker is deinitialized whether or not it was found, and the method returns true in
        // every case.
        trackerManager.deinitTracker(ObjectTracker.getClassType());

        return true;
    }

    @Override
    public void onVuforiaUpdate(State state) {
        ObjectTracker objectTracker = (ObjectTracker) TrackerManager.getInstance().getTracker(ObjectTracker.getClassType());
        if(pendingReconfigure) {
            // Replace the user-defined target with the one from the image target builder
            boolean isDeativated = objectTracker.deactivateDataSet(objectTracker.getActiveDataSet(0));
            Log.d(LOG_TAG, "isDeativated: " + isDeativated);
            // When the set is full or holds more than one trackable, the first one is destroyed
            // before the new target is added.
            if (dataSet.hasReachedTrackableLimit() || dataSet.getNumTrackables() > 1) {
                boolean isDestroy = dataSet.destroy(dataSet.getTrackable(0));
                Log.d(LOG_TAG, "isDestroy: " + isDestroy);
            }
            TrackableSource source = objectTracker.getImageTargetBuilder().getTrackableSource();
            Log.d(LOG_TAG, " source: " + source);

            // With no source from the builder, no trackable is added, but dataSet is still
            // activated and the flag is still cleared.
            if(source != null) {
                ImageTarget newTarget = (ImageTarget) dataSet.createTrackable(source);
                Log.d(LOG_TAG, "create trackable: " + newTarget.getType() + " : " + newTarget.getName() + " : " + newTarget.getId());
            }

            boolean isActivated = objectTracker.activateDataSet(dataSet);
            Log.d(LOG_TAG, "activated: " + isActivated);
            pendingReconfigure = false;
        } else {
            // Only the first trackable result is reported, and its name is passed with a null
            // third argument.
            if(state.getNumTrackableResults() > 0) {
                String imageName = state.getTrackableResult(0).getTrackable().getName();
                if (callback != null) {
                        callback.onTrackingUpdate(state, imageName, null);
                }
            } else {
                // This fires on every frame that has no results, not just once when tracking is
                // lost.
                if(callback != null) {
                    callback.onReleased();
                }
            }
        }
    }

    // Stops the object tracker and deactivates the user-defined target data set
    @Override
    public boolean startTrackers() {
        // Takes the tracker from the TrackerManager singleton rather than a parameter, and returns
        // true whatever the deactivation result.
        ObjectTracker objectTracker = (ObjectTracker) TrackerManager.getInstance().getTracker(ObjectTracker.getClassType());
        objectTracker.stop();
        boolean isDeativated = objectTracker.deactivateDataSet(dataSet);
        Log.d(LOG_TAG, "isDeativated: " + isDeativated);
        Log.d(LOG_TAG, "stopUdtTracking");
        return true;
    }
}
