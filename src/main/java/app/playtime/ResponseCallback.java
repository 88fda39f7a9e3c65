/*
 * Adapts backend responses to a ResultListener: a JSON object response is parsed into a
 * ParsedResponse and delivered to onSuccess, while a string or JSON array response, a
 * JSONException during parsing, or an HTTP error is delivered to onFailure wrapped in an
 * ApiFailure. When the listener is null, nothing is delivered.
 */
package app.playtime;

import android.content.Context;

import androidx.annotation.NonNull;

import api.ApiFailure;
import api.ParsedResponse;
import api.ResultListener;

import core.ResponseInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ResponseCallback extends BackendCallback {

    public final ResultListener callback;

    public ResponseCallback(Context context, ResultListener callback) {
        super(context);
        this.callback = callback;
    }

    @Override
    public final void onError(@NonNull ResponseInfo info) {
        try {
            super.onError(info);
            throw null;
        } catch (HttpStatusException httpError) {
            if (callback != null) {
                String message = "A server error occurred (HTTP " + httpError.getStatusCode() + ")";
                callback.onFailure(new ApiFailure(new ServerErrorException(message, httpError)));
            }
        }
    }

    @Override
    public final void onStringResponse(String response) {
        Logger.info("AppBackend", "Received a raw string response \"" + response + "\" where a JSON object was expected");
        if (callback != null) {
            callback.onFailure(new ApiFailure(new ResponseFormatException("Unexpected server response (string)")));
        }
    }

    @Override
    public final void onJsonArrayResponse(@NonNull JSONArray result) {
        Logger.info("AppBackend", "Received a JSON array response \"" + result + "\" where a JSON object was expected");
        if (callback != null) {
            callback.onFailure(new ApiFailure(new ResponseFormatException("Unexpected server response(JSONArray)")));
        }
    }

    @Override
    public final void onJsonObjectResponse(@NonNull JSONObject response) {
        Logger.debug("AppBackend", "JSONObject " + response);
        if (callback != null) {
            try {
                // Building the ParsedResponse can throw JSONException; the listener then gets a
                // format failure instead of onSuccess, never both.
                ParsedResponse parsedResponse = new ParsedResponse(response);
                callback.onSuccess(parsedResponse);
            } catch (JSONException e) {
                callback.onFailure(new ApiFailure(new ResponseFormatException("Invalid server response", e)));
            }
        }
    }
}
