/*
 * Converts one captured OpenCV frame into a JPEG, rotates it when it came from the front camera,
 * copies the capture's EXIF data back in, and posts it with case and check-in fields as a
 * multipart form on a background thread. Upload progress reaches the delegate activity through
 * updateProgress, which hops to the main looper. The first response carrying sticker data, across
 * all instances, sets the shared CameraActivity.photoProcessor.hasCalibrationResults flag and
 * sends the scaled sticker centre, size and corners to the delegate; later responses skip that
 * step. Up to three attempts are made, and the Mat is released on both the success path and the
 * give-up path.
 */
package com.prirenia.doctorassistant.asynctasks;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.Severity;
import com.google.gson.Gson;
import com.prirenia.doctorassistant.activities.CameraActivity;
import com.prirenia.doctorassistant.computer_vision.geometry.Point;
import com.prirenia.doctorassistant.misc.ProgressHttpEntityWrapper;
import com.prirenia.doctorassistant.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;

import org.apache.commons.imaging.ImageReadException;
import org.apache.commons.imaging.ImageWriteException;
import org.apache.commons.imaging.common.ImageMetadata;
import org.apache.commons.imaging.formats.jpeg.JpegImageMetadata;
import org.apache.commons.imaging.formats.jpeg.exif.ExifRewriter;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.opencv.core.Mat;

public class UploadSFMImageAsyncTask extends AsyncTask<Mat, Integer, Boolean> {
    private String mCheckinSyncToken;
    private int mIndex;
    private long mCaseId;
    /**
     * Counts failed attempts; doInBackground stops retrying once it reaches three.
     */
    private int mAttempts = 0;
    private boolean mIsPrimaryPhoto;
    private String mCalibrationType;
    private ImageMetadata mMetadata;
    private boolean mIsFrontCamera;
    public CameraActivity mDelegate;


    public UploadSFMImageAsyncTask(int index, String checkinSyncToken, long caseId, boolean isPrimaryPhoto, String calibrationType, ImageMetadata metadata, boolean isFrontCamera, CameraActivity delegate) {
        mCheckinSyncToken = checkinSyncToken;
        mIndex = index;
        mCaseId = caseId;
        mDelegate = delegate;
        mAttempts = 0;
        mIsPrimaryPhoto = isPrimaryPhoto;
        mCalibrationType = calibrationType;
        mMetadata = metadata;
        mIsFrontCamera = isFrontCamera;
    }


    @Override
    protected Boolean doInBackground(Mat... params) {

        // Only the first Mat passed to execute is used.
        Mat mat = params[0];
        // The ARGB_8888 bitmap is sized to the Mat so Utils.matToBitmap can fill it pixel for
        // pixel.
        Bitmap bitmap = Bitmap.createBitmap(mat.cols(), mat.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(bitmap, mat); //convert mat to bitmap

        int rotation = 0;
        if (mIsFrontCamera) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.CameraInfo info2 = new Camera.CameraInfo();
            Camera.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_FRONT, info);
            Camera.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, info2);

            // This is the difference of the sensor orientations: for example, front 270 and back
            // 90 give 180. Back-camera shots keep rotation 0 and skip the rotate step.
            rotation = info.orientation - info2.orientation;
        }

        if (rotation != 0) { //rotate front camera image by the orientation difference between the cameras
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            // createBitmap with the matrix yields a new bitmap whose width and height swap for 90
            // or 270 degrees. The scale factor further down uses this rotated size.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // JPEG quality is 70. The compressed bytes carry no capture EXIF, hence the rewrite below.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, bos);
        //write exif data back into the jpeg bytes
        byte[] jpegByteArray = bos.toByteArray();
        if (mMetadata != null) {
            JpegImageMetadata jpegMetadata = (JpegImageMetadata) mMetadata;
            try {
                TiffOutputSet outputSet = jpegMetadata.getExif().getOutputSet();
                bos.flush();
                bos.close();
                ByteArrayOutputStream bos2 = new ByteArrayOutputStream();
                // The lossless rewrite inserts the stored EXIF set into the compressed bytes
                // without re-encoding pixels. If any of the three caught exceptions occurs,
                // jpegByteArray keeps the plain JPEG and the upload goes on.
                new ExifRewriter().updateExifMetadataLossless(jpegByteArray, bos2, outputSet);

                jpegByteArray = bos2.toByteArray();
            } catch (ImageWriteException ex) {
                ex.printStackTrace();
            } catch (IOException ex) {
                ex.printStackTrace();
            } catch (ImageReadException ex) {
                ex.printStackTrace();
            }


        }
        // Built once, outside the loop, so every retry sends the same bytes.
        ByteArrayBody image = new ByteArrayBody(jpegByteArray, "image.jpg");

        // Any exception in an attempt, whether a network failure or an unparsable reply, bumps
        // mAttempts and retries with a new client. The finally block shuts that client's
        // connections down on every path.
        while (mAttempts < 3) {
            HttpClient client = new DefaultHttpClient();
            try {
                HashMap<String, Object> params_ = new HashMap<>();
                params_.put("checkin_sync_token", mCheckinSyncToken);
                params_.put("case_id", mCaseId);
                params_.put("is_primary_photo", mIsPrimaryPhoto);
                params_.put("calibration_type", mCalibrationType);

                // The auth token goes in the query string and is read from the static
                // Utils.authToken on each attempt.
                String urlString = "https://api.woundcare.example/api/v3/form?auth_token=" + Utils.authToken;
                HttpPost post = new HttpPost(urlString);
                MultipartEntityBuilder builder = MultipartEntityBuilder.create();
                builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
                builder.addTextBody("type", "PhotoAnalysisPhoto");
                builder.addTextBody("data", new Gson().toJson(params_));
                builder.addPart("files[][file]", image);


                final HttpEntity entity = builder.build();

                ProgressHttpEntityWrapper.ProgressCallback progressCallback = new ProgressHttpEntityWrapper.ProgressCallback() {
                    @Override
                    public void progress(float progress) {
                        // Divides by 100, so a reported 50 becomes 0.5, the same 0 to 1 scale as
                        // the final 100f/100f call.
                        updateProgress(progress / 100f);
                    }
                };


                ProgressHttpEntityWrapper wrapper = new ProgressHttpEntityWrapper(entity, progressCallback);
                post.setEntity(wrapper); //add entity to request
                HttpResponse response = client.execute(post);


                String resultString = EntityUtils.toString(response.getEntity());
                Log.v("result", resultString);
                JSONObject params__ = new JSONObject(resultString);
                JSONObject result = params__.optJSONObject("result");
                // getBoolean throws if success is absent, which counts as a failed attempt. A
                // reply with success false still leaves the loop and returns true.
                boolean success = params__.getBoolean("success");
                if (success && result != null) { //if server confirms analysis was successful

                    JSONObject sticker = result.optJSONObject("sticker");
                    if (sticker != null && (CameraActivity.cameraActivity != null && !CameraActivity.photoProcessor.hasCalibrationResults)) { //response contains sticker info and no calibration results have been obtained yet
                        // The flag is set before parsing, so even a malformed sticker that throws
                        // below still stops later responses from being used.
                        CameraActivity.photoProcessor.hasCalibrationResults=true; //flag so that later results from the server are ignored
                        try {
                            double[] calibrationResults = new double[4]; //calibrationResults[0] is x coordinate, calibrationResults[1] is y coordinate, calibrationResults[2] is half the diagonal length, calibrationResults[3] is -1

                            if (sticker.getBoolean("found")) {
                                JSONArray center = sticker.getJSONArray("center"); //get center point of sticker (found) for calibration_results context
                                Point temp = new Point((int) center.getDouble(0), (int) center.getDouble(1));
                                double longestDimension = bitmap.getHeight() > bitmap.getWidth() ? bitmap.getHeight() : bitmap.getWidth();

                                // Server coordinates are rescaled to this bitmap. For example,
                                // with a 3000x4000 bitmap and image_height 1000, scaleFactor is
                                // 0.25. A centre of (200,300) then becomes (800,1200), and a
                                // diagonal of 100 becomes 400, halved to 200.
                                double scaleFactor = sticker.getDouble("image_height") / longestDimension;
                                calibrationResults[0] = temp.getX() / scaleFactor; //get x coordinate
                                calibrationResults[1] = temp.getY() / scaleFactor; //get y coordinate
                                calibrationResults[2] = (sticker.getDouble("diagonal_length") / scaleFactor) / 2.0; //get sticker diagonal length for calibration_results context
                                calibrationResults[3] = -1;

                                JSONArray corners = sticker.getJSONArray("corners"); //get corner coordinates of sticker (found) for calibration_results context

                                // The array is sized as the square of the outer array length and
                                // filled row by row, so the corners are read as an n by n grid of
                                // [x,y] pairs. A 2 by 2 grid gives four points in the order
                                // [0][0], [0][1], [1][0], [1][1].
                                Point[] sticker_corners = new Point[(int) Math.pow(corners.length(), 2)]; //create array to store corner points

                                int index = 0;
                                for (int i = 0; i < corners.length(); i++) {
                                    JSONArray  row = corners.getJSONArray(i);
                                    for (int j = 0; j < corners.length(); j++) {
                                        JSONArray item = row.getJSONArray(j); //get associated corner [x,y]
                                        // Each corner gets the same scale as the centre and is
                                        // truncated to int.
                                        int corner_x = (int)(item.getDouble(0) / scaleFactor);
                                        int corner_y = (int)(item.getDouble(1)/ scaleFactor);
                                        sticker_corners[index] = new Point(corner_x, corner_y);
                                        index++;
                                    }
                                }
                                mDelegate.processImageAnalysisResults(calibrationResults, sticker_corners, true); //send calibration_results and sticker_corners to activity
                            } else {
                                // A reply with found false still reports to the delegate, with
                                // null arrays and false.
                                mDelegate.processImageAnalysisResults(null, null,false); //didn't find a sticker
                            }
                        } catch (JSONException ex) {
                            // Sticker parsing errors are reported to Bugsnag and swallowed, and
                            // the upload still returns true.
                            Bugsnag.notify(ex, Severity.WARNING);
                            ex.printStackTrace();
                        }
                    }
                }
                updateProgress(100f/100f);
                mat.release();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                mAttempts++;
            } finally {
                client.getConnectionManager().shutdown();
            }

        }
    // This is reached only after three failed attempts. The successful return above releases
    // the Mat before returning.
    mat.release();
        return false;
    }
    //post the upload progress to the delegate on the main thread
    private void updateProgress(final float progress) {
        // This runs on the background thread, so the UI update is posted to the delegate's main
        // looper. Each call creates a new Handler, and the posts run in order.
        Handler mainHandler = new Handler(mDelegate.getMainLooper());

        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                mDelegate.setUploadProgress(mIndex, progress);
            }
        };

        mainHandler.post(myRunnable);


    }


    /**
     * The result is unused; the delegate learns of progress and calibration only through calls
     * made during doInBackground.
     */
    @Override
    protected void onPostExecute(Boolean aBoolean) {


    }
}
