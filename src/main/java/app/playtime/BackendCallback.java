/*
 * Sorts a backend response and sends it to one handler. An error status or a transport failure
 * goes to onError, a body that parses as a JSON object or array goes to its JSON handler, and
 * anything else goes to onStringResponse. Subclasses override the handlers they need. The default
 * onError throws, so unless it is overridden a failed response turns into an exception in the
 * caller of onResponse. The default content handlers only log.
 */
package app.playtime;

import android.content.Context;

import androidx.annotation.NonNull;

import core.ResponseInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives a backend response, sorted by the kind of its body
 */
public abstract class BackendCallback {

    public final Context context;

    public BackendCallback(Context context) {
        this.context = context;
    }

    /**
     * The client's entry: an HTTP error status or a transport failure goes to onError, a JSON
     * object or array body to its handler and any other text to onStringResponse
     */
    public void onResponse(@NonNull ResponseInfo info) {
        // The failure is checked first, because a transport failure carries status 0, which would
        // pass the status check.
        if (info.failure != null || info.statusCode >= 400) {
            onError(info);
            return;
        }
        // Only the first non-blank character picks the parser; " {…}" is still treated as an
        // object.
        String body = info.body == null ? "" : info.body.trim();
        try {
            if (body.startsWith("{")) {
                onJsonObjectResponse(new JSONObject(body));
                return;
            }
            if (body.startsWith("[")) {
                onJsonArrayResponse(new JSONArray(body));
                return;
            }
        } catch (JSONException e) {
            // A body that starts like JSON but does not parse is logged and then falls through to
            // onStringResponse.
            Logger.warn("AppBackend", "Response is not valid JSON", e);
        }
        // Receives the original body, untrimmed and possibly null, not the trimmed copy.
        onStringResponse(info.body);
    }

    /**
     * Always throws: HttpStatusException for an HTTP error status, else the transport failure
     */
    public void onError(@NonNull ResponseInfo info) {
        // Example: status 404 with no failure throws HttpStatusException "HTTP 404: " plus the
        // body. A checked IOException is wrapped in a RuntimeException.
        if (info.failure == null) {
            throw new HttpStatusException(info.statusCode, info.body);
        }
        if (info.failure instanceof RuntimeException) {
            throw (RuntimeException) info.failure;
        }
        throw new RuntimeException(info.failure);
    }

    public void onStringResponse(String response) {
        Logger.debug("AppBackend", "String " + response);
    }

    public void onJsonArrayResponse(@NonNull JSONArray result) {
        Logger.debug("AppBackend", "JSONArray " + result);
    }

    public void onJsonObjectResponse(@NonNull JSONObject result) {
        Logger.debug("AppBackend", "JSONObject " + result);
    }
}
