/*
 * Each public method picks an HTTP method, a path, an optional JSON body and the answer class,
 * then hands them to send. send reads the four static configs set by the setters, builds the URL
 * and headers, signs when a key is set, and queues a GsonRequest on one lazily made Volley queue.
 * Configs can be swapped at any time and take effect from the next send on. Login and challenge
 * calls carry no account.
 */
package privateAPI.services;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.Volley;
import com.evvirex.App;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import privateAPI.models.configuration.EndpointConfig;
import privateAPI.models.configuration.HeaderConfig;
import privateAPI.models.configuration.RequestConfig;
import privateAPI.models.configuration.SigningConfig;
import privateAPI.models.input.SignatureData;
import privateAPI.models.output.ChallengeStateOutput;
import privateAPI.models.output.Containers.UserInfoContainerFalconOutput;
import privateAPI.models.output.Containers.UserStoryFeedOutput;
import privateAPI.models.output.FalconFeed.FalconFollowUnfollowOutput;
import privateAPI.models.output.FalconFeed.FalconFriendshipStatusOutput;
import privateAPI.models.output.FollowersFalconOutput;
import privateAPI.models.output.LikersOutput;
import privateAPI.models.output.MediaOutput;
import privateAPI.models.output.TagFeedOutput;

/**
 * The account service's requests. Each one is sent on behalf of an account (header X-Account) and
 * answers on the main thread through its listeners.
 */
public class AccountApiService {
    /**
     * Built eagerly; all callers share it and its single request queue.
     */
    private static final AccountApiService instance = new AccountApiService();

    /**
     * Static and unsynchronized: set from remote config and read on each send, so a change applies
     * only to requests sent afterwards; until an endpoint is set every request fails with
     * no_endpoint.
     */
    private static EndpointConfig endpointConfig;
    private static HeaderConfig headerConfig;
    private static SigningConfig signingConfig;
    private static RequestConfig requestConfig;

    /**
     * Made on first use by getQueue.
     */
    private RequestQueue queue;

    public static AccountApiService getInstance() {
        return instance;
    }

    /**
     * Null is allowed for each config and turns its feature off: no extra headers, no signature,
     * the request's own retry policy; a null endpoint stops all requests.
     */
    public static void setEndpointConfig(EndpointConfig config) {
        endpointConfig = config;
    }

    public static void setHeaderConfig(HeaderConfig config) {
        headerConfig = config;
    }

    public static void setSigningConfig(SigningConfig config) {
        signingConfig = config;
    }

    public static void setRequestConfig(RequestConfig config) {
        requestConfig = config;
    }

    /**
     * Sends no X-Account, so the request goes as nobody; username and password travel in the JSON
     * body and, when signing is on, are part of the signed text.
     */
    public void login(SignatureData signatureData, Response.Listener<UserInfoContainerFalconOutput> listener, Response.ErrorListener errorListener) {
        send(Request.Method.POST, "accounts/login/", json("username", signatureData.getUsername(), "password", signatureData.getPassword()),
                null, UserInfoContainerFalconOutput.class, listener, errorListener);
    }

    /**
     * Arguments are target first, then the acting account; getFriendshipStatus, blockUser and
     * unblockUser take them the other way round.
     */
    public void getUserInfo(String targetPk, String accountPk, Response.Listener<UserInfoContainerFalconOutput> listener, Response.ErrorListener errorListener) {
        send(Request.Method.GET, "users/" + targetPk + "/info/", null, accountPk, UserInfoContainerFalconOutput.class, listener, errorListener);
    }

    /**
     * Pass a null or empty cursor for the first page and next_max_id from the previous page after
     * that; e.g. targetPk 7 and cursor Q1 give friendships/7/followers/?max_id=Q1.
     */
    public void getFollowers(String targetPk, String cursor, String accountPk, Response.Listener<FollowersFalconOutput> listener, Response.ErrorListener errorListener) {
        send(Request.Method.GET, "friendships/" + targetPk + "/followers/" + query("max_id", cursor), null, accountPk, FollowersFalconOutput.class, listener, errorListener);
    }

    /**
     * Same paging as getFollowers, on the following list.
     */
    public void getFollowing(String targetPk, String cursor, String accountPk, Response.Listener<FollowersFalconOutput> listener, Response.ErrorListener errorListener) {
        send(Request.Method.GET, "friendships/" + targetPk + "/following/" + query("max_id", cursor), null, accountPk, FollowersFalconOutput.class, listener, errorListener);
    }

    public void getUserStories(String targetPk, String accountPk, Response.Listener<UserStoryFeedOutput> listener, Response.ErrorListener errorListener) {
        send(Request.Method.GET, "feed/user/" + targetPk + "/story/", null, accountPk, UserStoryFeedOutput.class, listener, errorListener);
    }

    /**
     * The location id is percent-encoded so every character stays inside one path segment, unlike
     * the pk arguments, which go in raw.
     */
    public void getLocationTagFeed(String locationId, String accountPk, Response.Listener<TagFeedOutput> listener, Response.ErrorListener errorListener) {
        send(Request.Method.GET, "feed/location/" + Uri.encode(locationId) + "/", null, accountPk, TagFeedOutput.class, listener, errorListener);
    }

    /**
     * The tag is encoded into the path; rank_token is added only when it is non-empty.
     */
    public void getHashtagFeed(String rankToken, String tag, String accountPk, Response.Listener<TagFeedOutput> listener, Response.ErrorListener errorListener) {
        send(Request.Method.GET, "feed/tag/" + Uri.encode(tag) + "/" + query("rank_token", rankToken), null, accountPk, TagFeedOutput.class, listener, errorListener);
    }

    /**
     * json() with no pairs sends the empty object {} as the body.
     */
    public void followUser(String targetPk, String accountPk, Response.Listener<FalconFollowUnfollowOutput> listener, Response.ErrorListener errorListener) {
        send(Request.Method.POST, "friendships/create/" + targetPk + "/", json(), accountPk, FalconFollowUnfollowOutput.class, listener, errorListener);
    }

    public void unfollowUser(String targetPk, String accountPk, Response.Listener<FalconFollowUnfollowOutput> listener, Response.ErrorListener errorListener) {
        send(Request.Method.POST, "friendships/destroy/" + targetPk + "/", json(), accountPk, FalconFollowUnfollowOutput.class, listener, errorListener);
    }

    public void getFriendshipStatus(String accountPk, String targetPk, Response.Listener<FalconFriendshipStatusOutput> listener, Response.ErrorListener errorListener) {
        send(Request.Method.GET, "friendships/show/" + targetPk + "/", null, accountPk, FalconFriendshipStatusOutput.class, listener, errorListener);
    }

    public void blockUser(String accountPk, String targetPk, Response.Listener<FalconFriendshipStatusOutput> listener, Response.ErrorListener errorListener) {
        send(Request.Method.POST, "friendships/block/" + targetPk + "/", json(), accountPk, FalconFriendshipStatusOutput.class, listener, errorListener);
    }

    public void unblockUser(String accountPk, String targetPk, Response.Listener<FalconFriendshipStatusOutput> listener, Response.ErrorListener errorListener) {
        send(Request.Method.POST, "friendships/unblock/" + targetPk + "/", json(), accountPk, FalconFriendshipStatusOutput.class, listener, errorListener);
    }

    /**
     * Sends the same GET as fetchChallengeState; nothing separate is started.
     */
    public void requestChallenge(String username, Response.Listener<ChallengeStateOutput> listener, Response.ErrorListener errorListener) {
        fetchChallengeState(username, listener, errorListener);
    }

    public void fetchChallengeState(String username, Response.Listener<ChallengeStateOutput> listener, Response.ErrorListener errorListener) {
        // Challenge calls go without X-Account and name the account by its encoded username in the
        // path.
        send(Request.Method.GET, "challenge/" + Uri.encode(username) + "/", null, null, ChallengeStateOutput.class, listener, errorListener);
    }

    /**
     * method "0" sends the code to the phone, "1" to the email address.
     */
    public void selectVerifyMethod(String method, String username, Response.Listener<ChallengeStateOutput> listener, Response.ErrorListener errorListener) {
        send(Request.Method.POST, "challenge/" + Uri.encode(username) + "/select/", json("choice", method), null, ChallengeStateOutput.class, listener, errorListener);
    }

    /**
     * The code is sent as a JSON string under security_code, so leading zeros stay intact.
     */
    public void submitSecurityCode(String code, String username, Response.Listener<ChallengeStateOutput> listener, Response.ErrorListener errorListener) {
        send(Request.Method.POST, "challenge/" + Uri.encode(username) + "/code/", json("security_code", code), null, ChallengeStateOutput.class, listener, errorListener);
    }

    /**
     * reel and its items list must not be null; the body is {"reel_id": id, "item_ids": [each item
     * id in list order]}, and an empty list sends an empty array.
     */
    public void markStoriesSeen(String accountPk, UserStoryFeedOutput.Reel reel, Response.Listener<FalconFollowUnfollowOutput> listener, Response.ErrorListener errorListener) {
        JsonObject body = json("reel_id", reel.getId());
        JsonArray itemIds = new JsonArray();
        for (UserStoryFeedOutput.Item item : reel.getItems()) {
            itemIds.add(item.getId());
        }
        body.add("item_ids", itemIds);
        send(Request.Method.POST, "media/seen/", body, accountPk, FalconFollowUnfollowOutput.class, listener, errorListener);
    }

    public void getUserMedia(String targetPk, String accountPk, Response.Listener<MediaOutput> listener, Response.ErrorListener errorListener) {
        send(Request.Method.GET, "feed/user/" + targetPk + "/", null, accountPk, MediaOutput.class, listener, errorListener);
    }

    /**
     * mediaId goes into the path unencoded.
     */
    public void getMediaLikers(String mediaId, String accountPk, Response.Listener<LikersOutput> listener, Response.ErrorListener errorListener) {
        send(Request.Method.GET, "media/" + mediaId + "/likers/", null, accountPk, LikersOutput.class, listener, errorListener);
    }

    /**
     * Takes names and values in alternating order: json("choice", "1") gives {"choice":"1"}. An
     * odd count throws ArrayIndexOutOfBoundsException when reading the missing last value; a null
     * value is stored as JSON null.
     */
    private static JsonObject json(String... namesAndValues) {
        JsonObject body = new JsonObject();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            body.addProperty(namesAndValues[i], namesAndValues[i + 1]);
        }
        return body;
    }

    /**
     * Returns the whole query part with its leading ?, or "" for a null or empty value; e.g.
     * ("max_id", "a b") gives "?max_id=a%20b". It builds a single parameter, and callers append it
     * at the very end of the path.
     */
    private static String query(String name, String value) {
        return value == null || value.isEmpty() ? "" : "?" + name + "=" + Uri.encode(value);
    }

    /**
     * Sends path (relative to the endpoint's base URL) as accountPk, or as nobody when accountPk is null.
     * Without an endpoint nothing is sent and errorListener hears "no_endpoint".
     */
    private <T> void send(int method, String path, JsonObject body, String accountPk, Class<T> type,
                          Response.Listener<T> listener, Response.ErrorListener errorListener) {
        if (endpointConfig == null || endpointConfig.baseUrl == null || endpointConfig.baseUrl.isEmpty()) {
            // The error is posted, not called directly, so it arrives later on the main thread as
            // Volley's answers do, and never inside the caller's own stack.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (errorListener != null)
                    errorListener.onErrorResponse(new MyVolleyError("no_endpoint", null));
            });
            return;
        }
        // resolve follows URI rules: a base ending in .../api/ gives .../api/users/5/info/, while
        // .../api without the slash drops api and gives .../users/5/info/. A malformed base throws
        // IllegalArgumentException here.
        URI uri = URI.create(endpointConfig.baseUrl).resolve(path);
        String json = body == null ? null : body.toString();

        // Configured headers go in first, so X-Account and X-Signature set below replace any
        // configured header of the same name.
        Map<String, String> headers = new HashMap<>();
        if (headerConfig != null && headerConfig.headers != null)
            headers.putAll(headerConfig.headers);
        if (accountPk != null)
            headers.put("X-Account", accountPk);
        if (signingConfig != null && signingConfig.key != null && !signingConfig.key.isEmpty()) {
            // The signature covers a method word, the raw, still-encoded path and query, and the
            // body JSON or "" for none; any method but GET is labelled POST. E.g. a GET of
            // users/5/info/ under .../api/ signs "GET /api/users/5/info/\n".
            String pathAndQuery = uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
            // The signed body is the same json string that is passed on to the request.
            headers.put("X-Signature", sign((method == Request.Method.GET ? "GET " : "POST ") + pathAndQuery + "\n" + (json == null ? "" : json)));
        }

        GsonRequest<T> request = new GsonRequest<>(method, uri.toString(), json, headers, type, listener, errorListener);
        // Volley's DefaultRetryPolicy adds the timeout times the multiplier after each failure, so
        // 1f doubles it: timeoutMs 5000 with 2 retries waits 5000, 10000, then 20000 ms. Without a
        // request config the request keeps the policy it was built with.
        if (requestConfig != null)
            request.setRetryPolicy(new DefaultRetryPolicy(requestConfig.timeoutMs, requestConfig.retries, 1f));
        // Once queued, the request runs on Volley's own threads.
        getQueue().add(request);
    }

    /**
     * Lower-case hex HmacSHA256 of text under the signing key.
     */
    private static String sign(String text) {
        // Each byte becomes two hex digits, so the 32-byte MAC gives 64 characters; %02x keeps
        // leading zeros, e.g. byte 0x0a gives 0a.
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            // signingConfig is read again here; send only calls this after checking the key is
            // non-empty, which SecretKeySpec requires.
            mac.init(new SecretKeySpec(signingConfig.key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            // Any failure escapes as an unchecked exception out of send, on the caller's thread,
            // before anything is queued.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Synchronized so two first calls from different threads cannot build two queues.
     */
    private synchronized RequestQueue getQueue() {
        if (queue == null) {
            queue = Volley.newRequestQueue(App.getInstance());
        }
        return queue;
    }
}
