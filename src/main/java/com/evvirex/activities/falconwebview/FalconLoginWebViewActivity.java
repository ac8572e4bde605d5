package com.evvirex.activities.falconwebview;

import com.evvirex.activities.BaseActivity;

public class FalconLoginWebViewActivity extends BaseActivity {

    public static final int LOGIN_REQUEST_CODE = 1201;

    @Override
    protected boolean requiresLogin() {
        return false;
    }
    // TODO(issue 2): the web login page
}
