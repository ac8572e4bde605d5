/*
 * Presents a sign-in screen that either submits typed credentials through LoginHelper or hands off
 * to a web-view login screen, and on success replaces itself with HomePageActivity. onCreate uses
 * AppSettings to decide which of the two login layouts show, wires the web-login button to start
 * FalconLoginWebViewActivity for a result, and wires the icon to build and send an email from a
 * background thread. userInfo builds a SignatureData from the two fields and calls signIn, whose
 * callback opens the home page or passes the failure to LoginHelper.handleLoginError. Each route
 * that opens the home page also calls finish(), so back does not return to this screen.
 */
package com.evvirex.activities.publicpage;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.evvirex.CustomView.MyProgressDialog;
import com.evvirex.Util.AppSettings;
import com.evvirex.Util.AppUtils;
import com.evvirex.Util.IntentUtils;
import com.evvirex.activities.BaseActivity;
import com.evvirex.activities.falconwebview.FalconLoginWebViewActivity;
import com.evvirex.activities.homepage.HomePageActivity;

import followerchief.app.R;

import privateAPI.callbacks.ChallengeCallback;
import privateAPI.social.LoginHelper;
import privateAPI.models.configuration.ConfigurationToSend;
import privateAPI.models.input.SignatureData;

public class PublicPageActivity extends BaseActivity {

    EditText usernameInput;
    EditText passwordInput;
    CheckBox followUsCheckBox;
    Button loginButton;
    ImageView instaIcon;
    LinearLayout falconRegisterLayout;
    LinearLayout normalLoginLayout;
    Button falconLoginButton;
    TextView connectWithText;
    @Override
    protected boolean requiresLogin() {
        return false;
    }

    /**
     * The progress dialog is shown before the asynchronous login starts, so each callback branch
     * that ends the attempt hides it first.
     */
    private void signIn(final SignatureData signatureData) {
        MyProgressDialog.showProgress(getActivity());

        LoginHelper.login(signatureData, true, new ChallengeCallback() {
            @Override
            public void onStarted() {

            }

            @Override
            public void onSuccess(boolean newUser) {
                MyProgressDialog.hideProgress(getActivity());
                Intent intent = new Intent(getApplicationContext(), HomePageActivity.class);
                intent.putExtra("newUser", newUser);
                startActivity(intent);
                finish();
            }

            @Override
            public void onError(VolleyError exception) {
                MyProgressDialog.hideProgress(getActivity());
                if (AppSettings.getAppStatus().equals("P")) {
                    Intent intent = new Intent(getApplicationContext(), HomePageActivity.class);
                    intent.putExtra("newUser", true);
                    startActivity(intent);
                    finish();
                } else {
                    if (exception != null) {
                        LoginHelper.handleLoginError(PublicPageActivity.this, exception.getMessage(), 0, null, signatureData, true, this);
                    }
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result without an Intent is ignored. Only a result for the web-login request code that
        // carries loginsuccess=true moves on to the home page, flagged as a new user.
        if(data != null) {
            if (requestCode == FalconLoginWebViewActivity.LOGIN_REQUEST_CODE) {
                boolean loginSuccess = data.getBooleanExtra("loginsuccess", false);
                if (loginSuccess) {
                    Intent intent = new Intent(getApplicationContext(), HomePageActivity.class);
                    intent.putExtra("newUser", true);
                    startActivity(intent);
                    finish();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_public_page);

        // Lets the layout draw behind the status bar; on Lollipop and above the bar is also made
        // transparent so the background shows through it.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        usernameInput = findViewById(R.id.Falcon_user_name);
        passwordInput = findViewById(R.id.Falcon_password);
        loginButton = findViewById(R.id.bt_login);
        connectWithText = findViewById(R.id.tv_connect_with);
        followUsCheckBox = findViewById(R.id.cb_follow_us);
        falconRegisterLayout = findViewById(R.id.ly_falcon_register);
        normalLoginLayout = findViewById(R.id.ly_normal_login);
        falconLoginButton = findViewById(R.id.bt_falcon_login);
        // Starts with only the normal login layout visible; the block below changes this only when
        // the app status is not "P".
        falconRegisterLayout.setVisibility(View.GONE);
        normalLoginLayout.setVisibility(View.VISIBLE);
        // Example: status not "P", web login enabled and normal login disabled, so the normal
        // layout and the connect text are hidden and only the register button shows. With both
        // enabled, both layouts and the connect text show. Under "P" the hints and button text
        // keep their layout defaults and the web option stays hidden.
        if(!AppSettings.getAppStatus().equals("P")) {
            usernameInput.setHint(AppUtils.getLoginProviderName() + " " + getString(R.string.public_username));
            passwordInput.setHint(AppUtils.getLoginProviderName() + " " + getString(R.string.public_password));
            loginButton.setText(R.string.public_login_app);
            if(AppSettings.isFalconLoginEnabled()) {
                if(AppSettings.isNormalLoginEnabled()) {
                    connectWithText.setVisibility(View.VISIBLE);
                }else {
                    normalLoginLayout.setVisibility(View.GONE);
                    connectWithText.setVisibility(View.GONE);
                }
                falconRegisterLayout.setVisibility(View.VISIBLE);
                falconLoginButton.setText(getString(R.string.public_falcon_register_app,AppUtils.getLoginProviderName()));
                falconLoginButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getApplicationContext(), FalconLoginWebViewActivity.class);
                        // Uses the same request code that onActivityResult checks, so the web
                        // screen's result is routed back there.
                        startActivityForResult(intent, FalconLoginWebViewActivity.LOGIN_REQUEST_CODE);
                    }
                });
            }
        }
        instaIcon = findViewById(R.id.insta_icon);
        instaIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            // The icon is disabled while the work runs so repeated taps cannot start several
            // threads; it is enabled again on the UI thread once the work ends.
            instaIcon.setClickable(false);
            MyProgressDialog.showProgress(getActivity());
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Building the ciphered configuration runs off the main thread; any
                        // exception from building or starting the chooser ends in
                        // showGenericError.
                        Intent emailIntent = IntentUtils.buildEmailIntent(ConfigurationToSend.getConfigurationCyphered(PublicPageActivity.this));
                        PublicPageActivity.this.startActivity(Intent.createChooser(emailIntent, PublicPageActivity.this.getString(R.string.send_email)));
                    } catch (Exception e) {
                        PublicPageActivity.this.showGenericError();
                    }
                    // Runs after the try/catch, so the progress is hidden and the icon restored
                    // whether sending succeeded or failed.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MyProgressDialog.hideProgress(getActivity());
                            instaIcon.setClickable(true);
                        }
                    });
                }
            }).start();
            }
        });
    }
    public void userInfo(View v) {

        // Under status "P" both fields must be non-blank after trimming, or the missing-parameters
        // message is shown and no login starts. The untrimmed text is what gets sent, so "  bob "
        // keeps its spaces. In any other status the fields go to signIn unchecked, even when
        // empty.
        if(AppSettings.getAppStatus().equals("P")){
            if (!usernameInput.getText().toString().trim().equals("") && !passwordInput.getText().toString().trim().equals("")) {

                SignatureData sign = new SignatureData(usernameInput.getText().toString(), passwordInput.getText().toString());
                signIn(sign);
            } else {
                AppUtils.showMessage(getString(R.string.error_missing_parameters), R.drawable.cross_2, this);
            }
        }else{
            SignatureData sign = new SignatureData(usernameInput.getText().toString(), passwordInput.getText().toString());
            signIn(sign);
        }
    }
}
