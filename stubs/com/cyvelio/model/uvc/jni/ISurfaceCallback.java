/*
 * Stand-in for the USB (UVC) camera library's preview callbacks (see SurfaceCamera).
 */
package com.cyvelio.model.uvc.jni;

import android.graphics.Bitmap;

public interface ISurfaceCallback {
    void onError();

    void onStarted();

    void onStoped();

    void onPaused();

    void onResumed();

    void onPreview();

    void onForceClose();

    void onTakePicture(Bitmap image);

    void onStartedEncodeMovie();

    void onCompletedEncodeMovie(String outPath, boolean result);

    void onCaptureKeyPress();
}
