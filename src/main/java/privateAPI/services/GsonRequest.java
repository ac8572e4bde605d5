/*
 * Sends a JSON body with the caller's headers over Volley and turns the reply into an object of
 * the requested class, which deliverResponse hands to the listener. parseNetworkResponse treats
 * any reply whose "status" is not "ok" as a failure built by MyVolleyError.fromResponse.
 * parseNetworkError does the same for error replies that carry a response, so error listeners read
 * the service's error code through getMessage().
 */
package privateAPI.services;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.evvirex.Util.AppUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * A JSON request to the account service whose answer is read into type. An answer whose "status"
 * is not "ok", or a non-2xx answer, becomes a MyVolleyError.
 */
public class GsonRequest<T> extends Request<T> {

    private final Class<T> type;
    private final String body;
    private final Map<String, String> headers;
    private final Response.Listener<T> listener;

    public GsonRequest(int method, String url, String body, Map<String, String> headers, Class<T> type,
                       Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.body = body;
        this.headers = headers;
        this.type = type;
        this.listener = listener;
        // Every request goes to the network; a stored answer is never served for it.
        setShouldCache(false);
    }

    @Override
    public Map<String, String> getHeaders() {
        return headers;
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public byte[] getBody() {
        // A null body sends no body bytes at all.
        return body == null ? null : body.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // A reply that is not a JSON object, such as an array or an HTML page, throws here and
            // ends as a ParseError in the catch below. A failure of the mapping at the success
            // line ends the same way.
            JsonObject json = JsonParser.parseString(new String(response.data, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonElement status = json.get("status");
            // A missing status, a JSON null status and any other text all take the error path. For
            // example, {"status":"fail","message":"login_required"} gives a MyVolleyError whose
            // getMessage() is "login_required".
            if (status == null || status.isJsonNull() || !"ok".equals(status.getAsString())) {
                return Response.error(MyVolleyError.fromResponse(response));
            }
            return Response.success(AppUtils.jsonMapper.fromJson(json, type), HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected VolleyError parseNetworkError(VolleyError error) {
        // Volley failures with no response, such as a timeout or no connection, pass through
        // unchanged.
        return error.networkResponse != null ? MyVolleyError.fromResponse(error.networkResponse) : error;
    }

    @Override
    protected void deliverResponse(T response) {
        listener.onResponse(response);
    }
}
