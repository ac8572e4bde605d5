/*
 * Wraps a failed reply as a VolleyError that carries the service's error code as its message, plus
 * an optional challenge page. fromResponse parses the body once and reads both fields through
 * field(), which tolerates a body that did not parse, a missing key and a JSON null.
 */
package privateAPI.services;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;

/**
 * A refusal by the account service, or one the app makes itself; getMessage() is the error code
 * (e.g. "not_found"). challengeUrl is set when the service asks for a challenge.
 */
public class MyVolleyError extends VolleyError {
    private final String message;
    /**
     * Public and mutable: fromResponse fills it after construction, and the public constructor
     * leaves it null.
     */
    public String challengeUrl;

    public MyVolleyError(String message, NetworkResponse response) {
        super(response);
        this.message = message;
    }

    /**
     * Reads "message" and "challenge_url" from a JSON error answer; a body that is not JSON gives a null message.
     */
    static MyVolleyError fromResponse(NetworkResponse response) {
        JsonObject body = null;
        // If the body fails to parse, body stays null, so both fields come out null instead of the
        // parse error escaping.
        try {
            body = JsonParser.parseString(new String(response.data, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception ignored) {
        }
        MyVolleyError error = new MyVolleyError(field(body, "message"), response);
        error.challengeUrl = field(body, "challenge_url");
        return error;
    }

    private static String field(JsonObject body, String name) {
        JsonElement value = body == null ? null : body.get(name);
        // A missing key and an explicit JSON null both give null.
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    @Override
    public String getMessage() {
        return message;
    }
}
