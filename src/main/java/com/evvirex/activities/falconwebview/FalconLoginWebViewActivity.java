/*
 * Logs an account in through a web page. The WebView loads either the "url" extra or the
 * configured web login page, and after every finished page the cookies for that URL are searched
 * for a non-empty ds_user_id. The first id found fetches that user's info and hands the user to
 * LoginHelper.loginWithUser. The screen then finishes with RESULT_OK or RESULT_CANCELED and a
 * "loginsuccess" extra. The loggingIn flag lets only one fetch start, even when later pages carry
 * the same cookie.
 */
package com.evvirex.activities.falconwebview;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.volley.VolleyError;
import com.evvirex.Util.AppSettings;
import com.evvirex.activities.BaseActivity;

import privateAPI.callbacks.ChallengeCallback;
import privateAPI.services.AccountApiService;
import privateAPI.social.LoginHelper;

/**
 * Web login: the network's login page in a WebView. Once a page finishes with the session cookie
 * ds_user_id set, that user is fetched and stored as the current account; the result carries
 * "loginsuccess".
 */
public class FalconLoginWebViewActivity extends BaseActivity {

    /**
     * Callers start this screen with this code; HomePageActivity checks it to tell the add-account
     * dialog that an account was added.
     */
    public static final int LOGIN_REQUEST_CODE = 1201;

    /**
     * Set when the first user id is found and never reset, so pages that finish afterwards start
     * no second fetch.
     */
    private boolean loggingIn;

    @Override
    protected boolean requiresLogin() {
        // This screen opens while no account is logged in, so BaseActivity must not send the user
        // away.
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final WebView webView = new WebView(this);
        setContentView(webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Pages before the login carry no such cookie, so nothing happens until the login
                // has completed.
                String pk = userIdCookie(url);
                if (pk != null && !loggingIn) {
                    loggingIn = true;
                    fetchUser(pk);
                }
            }
        });
        // A session left from an earlier web login would sign that account in again at once.
        CookieManager.getInstance().removeAllCookies(null);
        // A web challenge (BaseActivity.showWebChallenge) names its page; otherwise the login page opens.
        String url = getIntent().getStringExtra("url");
        webView.loadUrl(url != null ? url : AppSettings.getEndpointConfig().webLoginUrl);
    }

    private static String userIdCookie(String url) {
        String cookies = CookieManager.getInstance().getCookie(url);
        if (cookies != null) {
            for (String cookie : cookies.split(";")) {
                // The limit of 2 keeps a value that itself contains "=" whole; for example "
                // ds_user_id=123" trims and splits to "ds_user_id" and "123".
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals("ds_user_id") && !pair[1].isEmpty()) {
                    return pair[1];
                }
            }
        }
        return null;
    }

    private void fetchUser(String pk) {
        // The id is passed as both arguments of getUserInfo. A failed fetch and a failed login
        // both finish the screen with false, and onStarted needs no action.
        AccountApiService.getInstance().getUserInfo(pk, pk,
                output -> LoginHelper.loginWithUser(output.getUser(), true, null, new ChallengeCallback() {
                    @Override
                    public void onStarted() {
                    }

                    @Override
                    public void onError(VolleyError e) {
                        finishWithResult(false);
                    }

                    @Override
                    public void onSuccess(boolean newUser) {
                        finishWithResult(true);
                    }
                }),
                error -> finishWithResult(false));
    }

    private void finishWithResult(boolean success) {
        // The extra is set in both outcomes, so callers can read it without checking the result
        // code.
        setResult(success ? RESULT_OK : RESULT_CANCELED, new Intent().putExtra("loginsuccess", success));
        finish();
    }
}
