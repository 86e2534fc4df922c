/*
 * Activity-side callbacks the scanner fragment uses to register itself, toggle flash and
 * autofocus, and ask for permissions.
 */
package com.galtelix.roar.ui.scanner;

import com.galtelix.roar.video.ScreenRecorder;

public interface ScannerHost {
    void attachView(ScannerView scannerView);
    void setFlashOn(boolean enabled);
    void setAutofocusOn(boolean enabled);
    void requestCameraPermission();
    void requestAudioPermission();
    ScreenRecorder getScreenRecorder();
}
