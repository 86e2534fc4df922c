/*
 * Calls the scanner host makes on its screen; ScannerFragment implements them, and most of them
 * change views, so its view must already exist.
 */
package com.galtelix.roar.ui.scanner;

import android.content.Context;
import android.location.Location;

import com.galtelix.roar.location.LocationController;

public interface ScannerView {
    String getLocationState();

    void restoreControls(Context context);

    void onLocationUpdate(Location location);

    void setLocationController(LocationController locationController);

    void showScanResult(String message);

    void setControlsVisible(boolean visible);

    void showViewer(boolean show, String content);

    void setProgressVisible(boolean visible);

    void setFlipperChild(boolean showAlternate);
}
