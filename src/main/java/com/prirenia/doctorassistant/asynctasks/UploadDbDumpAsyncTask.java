package com.prirenia.doctorassistant.asynctasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.Severity;
import com.prirenia.doctorassistant.db.sqlite.helpers.HealoSQLiteHelper;
import com.prirenia.doctorassistant.utils.Utils;

import java.io.File;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Uploads the current user's local database for debugging, when the login answer asks for it
 * (debug_data_dump). The file goes as it is stored, so the server needs the user's key to read it.
 */
public class UploadDbDumpAsyncTask extends AsyncTask<Void, Void, Integer> {

    private final Context context;

    public UploadDbDumpAsyncTask(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    protected Integer doInBackground(Void... params) {
        // Through the helper, which creates the file on a first login (the upload starts before
        // SessionUtils.createSession opens the database).
        File dbFile = new File(HealoSQLiteHelper.getHelper(context).getDbPath());
        if (!dbFile.exists()) {
            return 0;
        }
        String url = "https://clinic-api.example/api/v3/user/db_dump" + "?auth_token=" + Utils.authToken;
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(url);
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        builder.addPart("db_dump", new FileBody(dbFile));
        httpPost.setEntity(builder.build());
        try {
            HttpResponse response = httpClient.execute(httpPost);
            Log.v("UploadDbDump", EntityUtils.toString(response.getEntity()));
            return response.getStatusLine().getStatusCode();
        } catch (Exception e) {
            Bugsnag.notify(e, Severity.WARNING);
            return 0;
        }
    }
}
