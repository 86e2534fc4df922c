// Stand-in for the AR engine SDK (not served): the object tracker with its data sets.
package com.vuforia;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Owns the data sets it created; only the active ones are searched for the target in view.
 */
public class ObjectTracker extends Tracker {
    private final List<DataSet> dataSets = new CopyOnWriteArrayList<>();
    private final List<DataSet> activeDataSets = new CopyOnWriteArrayList<>();
    private final ImageTargetBuilder imageTargetBuilder = new ImageTargetBuilder();

    ObjectTracker() {
    }

    public static int getClassType() {
        return 1;
    }

    public DataSet createDataSet() {
        DataSet dataSet = new DataSet();
        dataSets.add(dataSet);
        return dataSet;
    }

    /**
     * Fails for a data set of another tracker and for one that is still active.
     */
    public boolean destroyDataSet(DataSet dataSet) {
        return !activeDataSets.contains(dataSet) && dataSets.remove(dataSet);
    }

    public boolean activateDataSet(DataSet dataSet) {
        if (!dataSets.contains(dataSet) || activeDataSets.contains(dataSet)) {
            return false;
        }
        return activeDataSets.add(dataSet);
    }

    public boolean deactivateDataSet(DataSet dataSet) {
        return activeDataSets.remove(dataSet);
    }

    public DataSet getActiveDataSet(int index) {
        return index >= 0 && index < activeDataSets.size() ? activeDataSets.get(index) : null;
    }

    public ImageTargetBuilder getImageTargetBuilder() {
        return imageTargetBuilder;
    }

    /**
     * The target of that name in an active data set, or null.
     */
    ImageTarget findActiveTarget(String name) {
        for (DataSet dataSet : activeDataSets) {
            ImageTarget target = dataSet.find(name);
            if (target != null) {
                return target;
            }
        }
        return null;
    }
}
