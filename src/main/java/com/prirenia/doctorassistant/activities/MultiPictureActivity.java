/*
 * Opens the camera, fits a full-screen preview to it, and lets the capture button switch recording
 * on that preview on and off. onCreate first gets the camera. setCamera then sets focus, flash,
 * picture size and preview size, builds the CameraPreview view and starts the preview. Only after
 * that is the view added to the container. A linear-acceleration sensor listener is registered in
 * onCreate and removed in onDestroy, which also releases the camera.
 */
package com.prirenia.doctorassistant.activities;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.prirenia.doctorassistant.R;
import com.prirenia.doctorassistant.utils.Utils;

import java.util.List;

public class MultiPictureActivity extends Activity implements SensorEventListener {
    /**
     * Camera index used only for the display-orientation call in setCamera.
     */
    public int cameraID = 0;

    private Camera mCamera;
    private CameraPreview mPreview;
    private SensorManager mSensorManager;

    /**
     * Tracks whether the preview is recording, so each capture press switches between
     * startRecording and stopRecording.
     */
    private boolean mRecord = false;

    @BindView(R.id.camera_preview) FrameLayout previewContainer;

    /**
     * Returns null instead of throwing when Camera.open fails or finds no camera, so callers must
     * handle a null camera.
     */
    public static Camera getCameraInstance() {
        Camera c = null;
        try {
            c = Camera.open();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return c;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_picture);
        ButterKnife.bind(this);
        // With no camera, setCamera sees null equal to the initial mCamera and returns at once,
        // leaving mPreview null. The null checks below and in capturePressed then keep the
        // activity running without a preview.
        setCamera(getCameraInstance());
        if (mPreview != null) {
            previewContainer.addView(mPreview);
        }


        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        Sensor mGravitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
        mSensorManager.registerListener(this, mGravitySensor, SensorManager.SENSOR_DELAY_GAME);

        Utils.showToast(this, "Move the device in any direction, keeping the target in focus.", getLayoutInflater().inflate(R.layout.toast_layout, (ViewGroup) findViewById(R.id.toast_layout_root)));
    }

    @OnClick(R.id.btn_capture)
    public void capturePressed() {
        if (mPreview == null) {
            return;
        }
        if (mRecord) {
            mPreview.stopRecording();
            mRecord = false;
        } else {
            mPreview.startRecording();
            mRecord = true;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onDestroy() {
        mSensorManager.unregisterListener(this);
        if (mCamera != null) {
            mCamera.release();
        }
        super.onDestroy();
    }

    /**
     * Collects settings in p and applies them with one setParameters call before startPreview. It
     * then enlarges the layout in one dimension so the preview keeps its aspect ratio while
     * covering the screen, centred in the container.
     */
    private void setCamera(Camera camera) {
        if(camera == mCamera){
            return;
        }
        mCamera = camera;

        if(mCamera != null){
            Utils.setCameraDisplayOrientation(this, cameraID, mCamera);

            Camera.Parameters p = mCamera.getParameters();

            List<String> focusModes = p.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }

            List<String> flashModes = p.getSupportedFlashModes();
            if (flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            }

            List<Camera.Size> mSupportedPreviewSizes = mCamera.getParameters().getSupportedPreviewSizes();
            List<Camera.Size> mSupportedVideoSizes = mCamera.getParameters().getSupportedPictureSizes();

            int[] screenDimensions = Utils.getScreenDimensions(this);
            int w = screenDimensions[0];
            int h = screenDimensions[1];
            int videoHeight = mSupportedVideoSizes.get(0).height;
            int videoWidth = mSupportedVideoSizes.get(0).width;

            p.setPictureSize(videoWidth, videoHeight);

            // Arguments go in as (height, width), so inside getOptimalPreviewSize h is the picture
            // height and w is the picture width.
            Camera.Size previewSize = getOptimalPreviewSize(mSupportedPreviewSizes, videoHeight, videoWidth);

            int previewW = previewSize.width;
            int previewH = previewSize.height;

            p.setPreviewSize(previewW, previewH);
            mCamera.setParameters(p);

            // Example: a 1080x1920 screen and a 2000x1000 preview give 2.0 > 1.78, so h becomes
            // 1080/1000*2000 = 2160. A 1280x960 preview (1.33) takes the else branch instead, and
            // w becomes 1920/1280*960 = 1440.
            if(((float)previewW/previewH) > ((float) h/w)){
                h = (int)((float)w/previewH * previewW);
            } else {
                w = (int)((float) h/previewW * previewH);
            }

            FrameLayout.LayoutParams cameraPreviewParams = new FrameLayout.LayoutParams(w, h);
            cameraPreviewParams.gravity = Gravity.CENTER;

            mPreview = new CameraPreview(this, mCamera);
            mPreview.setLayoutParams(cameraPreviewParams);

            mCamera.startPreview();
        }
    }

    /**
     * Among sizes whose width/height is within 0.1 of w/h, picks the one whose height is closest
     * to w, falling back to all sizes when none match. Example: w=4000, h=3000 with 1920x1080,
     * 1440x1080 and 640x480 skips 1920x1080 (1.78) and returns 1440x1080. Returns null for a null
     * or empty list.
     */
    private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int h, int w) {
        final double ASPECT_TOLERANCE = 0.1;
        double targetRatio = (double) w / h;
        if (sizes == null) return null;

        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        for (Camera.Size size : sizes) {
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE)
                continue;
            if (Math.abs(size.height - w) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height - w);
            }
        }

        if (optimalSize == null) {
            minDiff = Double.MAX_VALUE;
            for (Camera.Size size : sizes) {
                if (Math.abs(size.height - w) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - w);
                }
            }

        }
        return optimalSize;
    }
}
