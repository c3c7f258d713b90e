package com.prirenia.doctorassistant;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

import java.io.IOException;

/**
 * The status code and body text of an HTTP response, read at once so the connection can be let go
 * before the result is handed to the UI thread.
 */
public class ServerResponse {

    public int statusCode;
    /**
     * Null when the response has no entity.
     */
    public String body;

    /**
     * Reads the whole entity as text, so it throws IOException when the body cannot be read.
     */
    public ServerResponse(HttpResponse response) throws IOException {
        statusCode = response.getStatusLine().getStatusCode();
        HttpEntity entity = response.getEntity();
        body = entity != null ? EntityUtils.toString(entity) : null;
    }
}
