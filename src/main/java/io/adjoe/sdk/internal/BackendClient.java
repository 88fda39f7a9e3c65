/*
 * Sends collected usage to the backend as a JSON POST. The address is read from the settings on
 * each request. Every outcome, including a missing address, an I/O error or a JSON error, becomes
 * a ResponseInfo and goes to the callback on the calling thread. With BackendCallback's default
 * onError, a failure therefore leaves sendUsage as an exception. A single instance is reached
 * through Companion.getInstance().
 */
package io.adjoe.sdk.internal;

import android.content.Context;

import app.playtime.AppActivityLogEntry;
import app.playtime.BackendCallback;

import core.ResponseInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.SortedSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks to the backend at the address in the setting config_BackendUrl
 */
public final class BackendClient {

    /**
     * Gives callers getInstance() through a static Companion field.
     */
    public static final Companion Companion = new Companion();

    private static final BackendClient INSTANCE = new BackendClient();

    public static final class Companion {

        public BackendClient getInstance() {
            return INSTANCE;
        }
    }

    /**
     * Posts the entries on the calling thread and hands the response, or the failure, to the callback
     */
    public void sendUsage(Context context, SortedSet<AppActivityLogEntry> entries, BackendCallback callback) {
        ResponseInfo info;
        try {
            JSONArray usages = new JSONArray();
            // Entries are sent in the set's order, which for AppActivityLogEntry is start time and
            // then package.
            for (AppActivityLogEntry entry : entries) {
                usages.put(new JSONObject()
                        .put("PackageName", entry.getPackageName())
                        .put("Start", entry.getStartTime())
                        .put("Stop", entry.getStopTime())
                        .put("BatchID", entry.getBatchId())
                        .put("CreationTime", entry.getCreationTime()));
            }
            // The body is {"Usages":[{"PackageName","Start","Stop","BatchID","CreationTime"},…]}.
            info = post(context, new JSONObject().put("Usages", usages));
        } catch (IOException | JSONException e) {
            // Status 0 and a null body mark a failure before any response arrived; onResponse
            // sends it to onError.
            info = new ResponseInfo(0, null, e);
        }
        // Runs on the calling thread, so whatever the callback throws leaves sendUsage.
        callback.onResponse(info);
    }

    private ResponseInfo post(Context context, JSONObject request) throws IOException {
        // Read on each request, so a change to the setting applies to the next send.
        String address = SettingsStore.provider.get(context).getValue("config_BackendUrl", String.class, null);
        if (address == null) {
            throw new IOException("The backend address config_BackendUrl is not set");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // An error status has its body on the error stream, which can be null; that case gives
            // an empty body.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            return new ResponseInfo(status, in == null ? "" : read(in), null);
        } finally {
            // Runs on both success and failure, so the connection is always released.
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // transferTo copies the whole stream, and the bytes are decoded as UTF-8 once at the
            // end.
            stream.transferTo(body);
            return body.toString(StandardCharsets.UTF_8.name());
        }
    }
}
