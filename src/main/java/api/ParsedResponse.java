package api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What a ResultListener gets from a JSON object response
 */
public final class ParsedResponse {

    public final JSONObject json;

    public ParsedResponse(JSONObject response) throws JSONException {
        // Reparses the response's text, so json is a separate copy that later changes to the
        // caller's object do not reach.
        this.json = new JSONObject(response.toString());
    }
}
