/*
 * A SurfaceView tied to the Camera passed to its constructor, which registers itself as its own
 * holder's callback. It records its creation time. startRecording and stopRecording only flip a
 * boolean flag. Of the surface callbacks, only surfaceChanged has a body: an early return when the
 * holder has no surface.
 */
package com.prirenia.doctorassistant.activities;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class CameraPreview extends SurfaceView implements
		SurfaceHolder.Callback {
	public static final String TAG = "CameraPreview";

	private SurfaceHolder mHolder;
	private Camera mCamera;
	private int mCounter = 0;
	private boolean mRecord = false;
	private long mStartTime;

	public CameraPreview(Context context, Camera camera) {
		super(context);
		mCamera = camera;

		mStartTime = System.currentTimeMillis();

		// Install a SurfaceHolder.Callback so we get notified when the
		// underlying surface is created and destroyed.
		mHolder = getHolder();
		mHolder.addCallback(this);
	}

	public void startRecording() {
		mRecord = true;
	}

	public void stopRecording() {
		mRecord = false;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		if (mHolder.getSurface() == null) {
			// preview surface does not exist
			return;	
		}

	}
}
