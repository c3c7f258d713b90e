package com.prirenia.doctorassistant.testing;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

/**
 * Robolectric's camera with the pictures a test makes: takePicture hands the app the JPEG in
 * {@link #picture} (the plain shadow hands an empty one), and {@link #showFrame} delivers a preview
 * frame to the preview callback of the camera the app opened last. Tests use it with
 * {@code @Config(shadows = TestCamera.class)}.
 */
@Implements(Camera.class)
public class TestCamera extends ShadowCamera {
    /** The JPEG the next takePicture delivers. */
    public static volatile byte[] picture;
    private static volatile Camera opened;

    @RealObject
    private Camera camera;

    @Implementation
    protected static Camera open(int cameraId) {
        opened = ShadowCamera.open(cameraId);
        return opened;
    }

    @Implementation
    protected static Camera open() {
        return open(0);
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        if (shutter != null) {
            shutter.onShutter();
        }
        if (jpeg != null) {
            jpeg.onPictureTaken(picture, camera);
        }
    }

    /** The camera the app opened last. */
    public static Camera opened() {
        return opened;
    }

    /** Delivers a preview frame (NV21) to the last opened camera's preview callback, if any. */
    public static void showFrame(byte[] nv21) {
        ((ShadowCamera) Shadow.extract(opened)).invokePreviewCallback(nv21);
    }
}
