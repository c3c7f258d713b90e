/*
 * Performs one HTTP request or one push registration on a background thread and hands the body
 * text and a status code to an AsyncResponse delegate. The action code given at construction picks
 * the operation: 0 is GET, 1 is POST with the given entity, 2 is DELETE and 3 is GCM registration.
 * Only the first url passed to execute is used. requestName and extras pass through unchanged so
 * the delegate can tell responses apart, and onPreExecute reports progress 0 before the request
 * starts. For action 3, gcm and senderId must be set before execute.
 */
package com.prirenia.doctorassistant.asynctasks;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.prirenia.doctorassistant.interfaces.AsyncResponse;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class HealoAsyncTask extends AsyncTask<String, Integer, String>
{
    public AsyncResponse delegate = null;
    public String requestName;
    public Bundle extras = null;
    public GoogleCloudMessaging gcm;
    /**
     * The push sender to register with (action 3); the caller reads it from the gcm_sender_id
     * setting.
     */
    public String senderId;
    /**
     * Holds the HTTP status for actions 0 to 2. Action 3 uses 2000 for success and 4000 for
     * failure instead, and the value stays 0 if the request threw.
     */
    private int responseCode;
    private HttpEntity httpEntity;
    private int action;

    public HealoAsyncTask(HttpEntity httpEntity, int action)
    {
        this.httpEntity = httpEntity;
        this.action = action;
    }

    @Override
    protected String doInBackground(String... urls)
    {
        // urls must hold at least one entry even for action 3, or indexing throws.
        return makeRequest(urls[0]);
    }

    @Override
    protected void onPostExecute(String result)
    {
        if (delegate != null) {
            delegate.processAsyncResponse(result, responseCode, requestName, extras);
        }
    }

    @Override
    protected void onPreExecute()
    {
        if (delegate != null) {
            delegate.progressUpdate(0, requestName);
        }
    }

    @Override
    protected void onProgressUpdate(Integer... progress)
    {
        if (delegate != null) {
            delegate.progressUpdate(progress[0], requestName);
        }
    }

    private String makeRequest(String url)
    {
        HttpClient client = new DefaultHttpClient();
        HttpResponse httpResponse = null;
        // Starts empty, so a caught exception yields an empty body for the delegate.
        String responseEntity = "";

        try {
            HttpPost post;
            switch (action) {
                case 0:
                    httpResponse = client.execute(new HttpGet(url));
                    break;
                case 1:
                    post = new HttpPost(url);
                    post.setEntity(httpEntity);
                    httpResponse = client.execute(post);
                    break;
                case 2:
                    httpResponse = client.execute(new HttpDelete(url));
                    break;
                case 3:
                    // GCM registration: the token itself is the result
                    try {
                        responseEntity = gcm.register(senderId);
                        responseCode = 2000;
                    } catch (IOException ex) {
                        // The failure text travels as the body, tagged by code 4000.
                        responseEntity = "Error :" + ex.getMessage();
                        responseCode = 4000;
                    }
                    break;
                default:
                    break;
            }
            // Action 3 has already set both body and code, and it has no httpResponse to read.
            if (action != 3) {
                responseEntity = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
                responseCode = httpResponse.getStatusLine().getStatusCode();
            }
        } catch (ClientProtocolException e) {
            Log.e("ClientProtocolException", String.valueOf(e.getMessage()));
        } catch (UnsupportedEncodingException e) {
            Log.e("UnsupportedEncodingException", String.valueOf(e.getMessage()));
        } catch (IOException e) {
            Log.e("IOException_async", String.valueOf(e.getMessage()));
        } finally {
            // Runs on every path, including action 3 where no HTTP call was made.
            client.getConnectionManager().shutdown();
        }

        return responseEntity;
    }
}
