/*
 * Mutable holder for the settings that go with one request: a string tag, an int code, a Volley
 * error listener and an ActionCallback. Each field starts out null or zero and is filled through
 * its setter. Nothing here checks or uses the values; the code that reads them decides what they
 * mean.
 */
package com.evvirex.backgroundtasks.automation.models;

import com.android.volley.Response;

public class RequestParams {
    private String tag;
    private int code;
    private Response.ErrorListener errorListener;
    private ActionCallback callback;

    public String getTag() {
        return tag;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setErrorListener(Response.ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    public void setCallback(ActionCallback callback) {
        this.callback = callback;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public ActionCallback getCallback() {
        return callback;
    }

    public Response.ErrorListener getErrorListener() {
        return errorListener;
    }
}
