/*
 * Sends all image files listed for a case, with the traced outline points and the current check-in
 * token, as one multipart form, then turns the server's measurement statistics into a callback on
 * the main thread. doInBackground builds and posts the request, retrying up to three times, and
 * returns the reply's result object or null. onPostExecute hands length, width and surface area to
 * measurementCallback and tells the delegate to show them. It calls sfmFailed when the result is
 * null or lacks the expected fields.
 */
package com.prirenia.doctorassistant.asynctasks;

import android.os.AsyncTask;
import android.util.Log;

import com.github.gcacace.signaturepad.utils.TimedPoint;
import com.google.gson.Gson;
import com.prirenia.doctorassistant.activities.CameraActivity;
import com.prirenia.doctorassistant.db.sqlite.helpers.HealoSQLiteHelper;
import com.prirenia.doctorassistant.interfaces.MeasurementCallback;
import com.prirenia.doctorassistant.utils.Utils;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadSFMImagesAsyncTask extends AsyncTask<List<String>, Integer, JSONObject> {
    private Long mCaseId;
    private List<TimedPoint> mTracePoints;
    private List<String> mImageList;
    private MeasurementCallback measurementCallback;
    public CameraActivity mDelegate;
    private int mAttempts;
    private boolean isSmartPhoto;

    public UploadSFMImagesAsyncTask(Long caseId, List<TimedPoint> tracePoints, List<String> imageList, CameraActivity delegate, MeasurementCallback _measurementCallback, boolean _isSmartPhoto) {
        mCaseId = caseId;
        mTracePoints = tracePoints;
        mImageList = imageList;
        mDelegate = delegate;
        mAttempts = 0;
        measurementCallback = _measurementCallback;
        isSmartPhoto = _isSmartPhoto;
    }

    @Override
    protected JSONObject doInBackground(List<String>... args) {
        // The execute arguments are ignored; images come from the mImageList given to the
        // constructor. Each exception, such as a network error or a reply without a result object,
        // uses up one of three attempts.
        while (mAttempts < 3) {
            HttpClient client = new DefaultHttpClient();
            try {

                // Copies each TimedPoint into an n by 2 array so Gson writes it as [[x,y],...]. An
                // empty trace list gives [].
                double tracePoints[][] = new double[mTracePoints.size()][2];
                for (int i = 0; i < mTracePoints.size(); i++) {

                    tracePoints[i][0] = mTracePoints.get(i).x;
                    tracePoints[i][1] = mTracePoints.get(i).y;
                }

                HashMap<String, Object> params = new HashMap<>();
                params.put("case_id", mCaseId);
                HealoSQLiteHelper healoSQLiteHelper = HealoSQLiteHelper.getHelper(mDelegate);
                // The check-in token is read from the local database on each attempt.
                String checkinID = healoSQLiteHelper.getCurrentCheckinSyncToken();
                params.put("checkin_id", checkinID);
                params.put("trace_points", tracePoints);

                String urlString = "https://api.woundcare.example/api/v3/form?auth_token=" + Utils.authToken;

                HttpPost post = new HttpPost(urlString);


                MultipartEntityBuilder builder = MultipartEntityBuilder.create();
                builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
                builder.addTextBody("type", "PhotoAnalysis");
                builder.addTextBody("data", new Gson().toJson(params));
                for (String path: mImageList) {
                    File imageFile = new File(path);
                    // Every image is added under the same repeated field name, in list order.
                    builder.addBinaryBody("files[][file]", imageFile);
                }

                // Serialized a second time only for the debug print below.
                String jsonstring = new Gson().toJson(params);

                System.out.print("json debug" + jsonstring);

                post.setEntity(builder.build());
                HttpResponse response = client.execute(post);

                String resultString = EntityUtils.toString(response.getEntity());
                Log.v("result", resultString);

                JSONObject params_ = new JSONObject(resultString);
                // getJSONObject throws when result is missing, which counts as a failed attempt
                // rather than returning null.
                JSONObject result = params_.getJSONObject("result");
                return result;

            } catch (Exception ex) {
                ex.printStackTrace();
                mAttempts++;
            } finally {
                client.getConnectionManager().shutdown();
            }
        }
        // Null after three failed attempts; onPostExecute treats this as failure.
        return null;
    }


    @Override
    protected void onPostExecute(JSONObject jsonObject) {

        try {
            // A missing measurements, statistics or numeric field throws JSONException and also
            // ends in sfmFailed.
            if ((jsonObject != null) && (jsonObject.getJSONObject("measurements") != null)) {
                JSONObject measurements = jsonObject.getJSONObject("measurements").getJSONObject("statistics");
                double length = measurements.getDouble("length");
                double width = measurements.getDouble("width");
                double surfaceArea = measurements.getDouble("surface_area");
                // The values reach the callback before showMeasurementResults is called.
                measurementCallback.receiveMeasurements(length, width, surfaceArea);
                mDelegate.showMeasurementResults();
            } else {
                mDelegate.sfmFailed();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            mDelegate.sfmFailed();
        }
    }
}
