package com.evvirex.activities.homepage;

import android.os.Bundle;

import com.evvirex.Util.AppUtils;
import com.evvirex.activities.BaseActivity;

import followerchief.app.R;

/**
 * The home page, where login lands.
 */
public class HomePageActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) {
            return;
        }
        setContentView(R.layout.activity_home);
        String errorMessage = getIntent().getStringExtra("errorMessage");
        if (errorMessage != null) {
            AppUtils.showMessage(errorMessage, R.drawable.cross_2, this);
        }
    }
}
