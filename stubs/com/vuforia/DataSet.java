// Stand-in for the AR engine SDK (not served): a data set of image targets, loaded from the data
// set XML (<QCARConfig><Tracking><ImageTarget name="..." size="width height"/>...) in the assets.
package com.vuforia;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DataSet {
    private static final String TAG = "DataSet";

    public static final class STORAGE_TYPE {
        public static final int STORAGE_APPRESOURCE = 1;
    }

    /**
     * A device data set holds at most this many targets.
     */
    private static final int MAX_TRACKABLES = 1000;
    private static int nextId;

    private final List<ImageTarget> trackables = new CopyOnWriteArrayList<>();

    DataSet() {
    }

    /**
     * Reads the targets of the data set XML at path in the app's assets (STORAGE_APPRESOURCE);
     * false when the file is missing or unreadable, or for another storage type.
     */
    public boolean load(String path, int storageType) {
        Context context = Vuforia.getContext();
        // Only STORAGE_APPRESOURCE is read, and only the XML; Vuforia also loads STORAGE_APP and
        // STORAGE_ABSOLUTE paths and needs the matching .dat file.
        if (context == null || storageType != STORAGE_TYPE.STORAGE_APPRESOURCE) {
            return false;
        }
        List<ImageTarget> loaded = new ArrayList<>();
        try (InputStream in = context.getAssets().open(path)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "ImageTarget".equals(parser.getName())) {
                    String[] size = parser.getAttributeValue(null, "size").trim().split("\\s+");
                    loaded.add(new ImageTarget(nextId++, parser.getAttributeValue(null, "name"),
                            Float.parseFloat(size[0]), Float.parseFloat(size[1])));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to load data set " + path, e);
            return false;
        }
        trackables.addAll(loaded);
        return true;
    }

    public int getNumTrackables() {
        return trackables.size();
    }

    public Trackable getTrackable(int index) {
        return index >= 0 && index < trackables.size() ? trackables.get(index) : null;
    }

    public boolean hasReachedTrackableLimit() {
        return trackables.size() >= MAX_TRACKABLES;
    }

    public Trackable createTrackable(TrackableSource source) {
        // Works on an active data set too; Vuforia's createTrackable returns null unless the data
        // set is deactivated first.
        if (source == null || hasReachedTrackableLimit()) {
            return null;
        }
        ImageTarget target = new ImageTarget(nextId++, source.name, source.width, source.height);
        trackables.add(target);
        return target;
    }

    public boolean destroy(Trackable trackable) {
        // Also removes from an active data set, which Vuforia refuses.
        return trackables.remove(trackable);
    }

    ImageTarget find(String name) {
        for (ImageTarget target : trackables) {
            if (target.getName().equals(name)) {
                return target;
            }
        }
        return null;
    }
}
