package com.prirenia.doctorassistant.push;

import com.prirenia.doctorassistant.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** Reads what the server stand-in holds, as the logged-in user may see it. */
final class OnServer {
    private OnServer() {
    }

    /** GET /api/v3/{path} with the session's token, e.g. "user/restore_session" or "case/101". */
    static JSONObject get(String path) {
        try (InputStream in = url(path).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** POST /api/v3/{path} with the session's token and one form field; the status. */
    static int post(String path, String field, String value) {
        try {
            HttpURLConnection post = (HttpURLConnection) url(path).openConnection();
            post.setDoOutput(true);
            try (OutputStream out = post.getOutputStream()) {
                out.write((field + "=" + URLEncoder.encode(value, "UTF-8")).getBytes(StandardCharsets.UTF_8));
            }
            return post.getResponseCode();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private static URL url(String path) throws IOException {
        return new URL("https://api.example/api/v3/" + path + "?auth_token=" + Utils.authToken);
    }
}
