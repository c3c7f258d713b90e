package com.prirenia.doctorassistant.testing;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

/**
 * The camera of the device under test: Robolectric's camera, except that a picture taken hands
 * the JPEG the test set in {@link #picture} to the picture callback (Robolectric's own hands over
 * no bytes at all). {@link #showFrame} hands a preview frame to the preview callback of the camera
 * the app opened last.
 */
@Implements(Camera.class)
public class ShadowJpegCamera extends ShadowCamera {
    public static byte[] picture;
    private static Camera opened;

    @RealObject
    private Camera camera;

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

    @Implementation
    protected static Camera open(int cameraId) {
        opened = ShadowCamera.open(cameraId);
        return opened;
    }

    @Implementation
    protected static Camera open() {
        return open(0);
    }

    /** The camera the app opened last. */
    public static Camera opened() {
        return opened;
    }

    /** A preview frame (NV21) for the preview callback of the camera the app opened last. */
    public static void showFrame(byte[] nv21) {
        ((ShadowCamera) Shadow.extract(opened)).invokePreviewCallback(nv21);
    }
}
