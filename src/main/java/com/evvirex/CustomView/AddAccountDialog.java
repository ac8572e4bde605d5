/*
 * Shows a sign-in form for adding a new account or logging an existing one in again, then runs the
 * login and reports the outcome. showAddAccount or showRelogin inflates the layout and wires the
 * login button; both lead to submitLogin, which sends the typed username and password through
 * LoginHelper.login. On success it shows a message chosen by the relogin flag, broadcasts
 * USER_ADDED locally and closes the dialog. On some builds the form is replaced by a button that
 * opens FalconLoginWebViewActivity.
 */
package com.evvirex.CustomView;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.evvirex.App;
import com.evvirex.Util.AppSettings;
import com.evvirex.Util.AppUtils;
import com.evvirex.activities.BaseActivity;
import com.evvirex.activities.falconwebview.FalconLoginWebViewActivity;

import followerchief.app.R;

import privateAPI.callbacks.ChallengeCallback;
import privateAPI.social.LoginHelper;
import privateAPI.models.appdata.UserInfo;
import privateAPI.models.input.SignatureData;

/**
 * The view fields stay null until showAddAccount or showRelogin has run, because onCreate builds
 * no views.
 */
public class AddAccountDialog extends Dialog {
    TextView falconUserNameField;
    TextView falconPasswordField;
    Button loginButton;
    BaseActivity activity;
    LinearLayout registerLayout;
    LinearLayout normalLoginLayout;
    Button falconLoginButton;
    /**
     * Set to true only by showRelogin; submitLogin reads it to choose between the relogin and the
     * add-account success messages.
     */
    boolean relogin = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public AddAccountDialog(Context context) {
        super(context);
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app process for the
     * USER_ADDED action get it.
     */
    static public void notifyUserAdded() {
        Intent intent = new Intent("USER_ADDED");
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(App.getAppContext()).sendBroadcast(intent);
    }

    /**
     * The progress overlay shown here is hidden in both onError and onSuccess, so every login
     * result that comes back clears it.
     */
    private void submitLogin(SignatureData signatureData) {
        MyProgressDialog.showProgress(getRootView());

        LoginHelper.login(signatureData, false, new ChallengeCallback() {
            @Override
            public void onStarted() {

            }

            @Override
            public void onError(VolleyError result) {
                MyProgressDialog.hideProgress(getRootView());
                // A null error only hides the progress and leaves the dialog open. Otherwise the
                // error goes to handleLoginError along with this same callback, so whatever that
                // handling reports back arrives in these handlers again.
                if (result != null) {
                    LoginHelper.handleLoginError(activity, result.getMessage(), 0, null, signatureData, false, this);
                }

            }

            @Override
            public void onSuccess(boolean result) {
                MyProgressDialog.hideProgress(getRootView());
                if (relogin) {
                    AppUtils.showMessage(activity.getString(R.string.relog_account_done), R.drawable.check, activity);
                } else {
                    AppUtils.showMessage(activity.getString(R.string.add_account_done), R.drawable.check, activity);
                }
                // The broadcast is sent before dismiss so that listeners can refresh their account
                // lists while the dialog is still closing.
                AddAccountDialog.notifyUserAdded();
                dismiss();
            }
        });
    }

    /**
     * Returns null before setContentView has run, because the rootView id exists only in the
     * inflated dialog layout.
     */
    private ViewGroup getRootView() {
        return findViewById(R.id.rootView);
    }

    public void showAddAccount(BaseActivity activity) {
        this.activity = activity;
        // The window feature is requested before setContentView because Android rejects it once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_add_account);
        falconUserNameField = findViewById(R.id.Falcon_user_name);
        falconPasswordField = findViewById(R.id.Falcon_password);
        loginButton = findViewById(R.id.bt_login);
        registerLayout = findViewById(R.id.ly_falcon_register);
        normalLoginLayout = findViewById(R.id.ly_normal_login);
        falconLoginButton = findViewById(R.id.bt_falcon_login);
        // The register section starts hidden here; the branch below then sets both sections
        // explicitly, whichever way the condition goes.
        registerLayout.setVisibility(View.GONE);

        loginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // The fields are read at click time, so edits made after the dialog opened are
                // sent.
                SignatureData signatureData = new SignatureData(falconUserNameField.getText().toString(),
                        falconPasswordField.getText().toString());

                submitLogin(signatureData);
            }
        });
        // The browser-based flow is used only when the build flavor is not "P" and the setting
        // allows it; otherwise the username and password form is shown.
        if (!AppSettings.getFlavor().equals("P") && AppSettings.isFalconLoginEnabled()) {
            // show the Falcon register button instead of the normal login form
            registerLayout.setVisibility(View.VISIBLE);
            normalLoginLayout.setVisibility(View.GONE);
            falconLoginButton.setText(activity.getString(R.string.public_falcon_register_app, (AppUtils.getAppName())));
            falconLoginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, FalconLoginWebViewActivity.class);
                    // The result is delivered to the activity's onActivityResult under
                    // LOGIN_REQUEST_CODE, not to this dialog.
                    activity.startActivityForResult(intent, FalconLoginWebViewActivity.LOGIN_REQUEST_CODE);
                }
            });
        } else {
            registerLayout.setVisibility(View.GONE);
            normalLoginLayout.setVisibility(View.VISIBLE);
        }
    }

    public void showRelogin(BaseActivity activity, String user) {
        this.activity = activity;
        // Set before any click can reach submitLogin, so the success message always matches the
        // relogin mode.
        relogin = true;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_add_account);

        falconUserNameField = findViewById(R.id.Falcon_user_name);
        falconPasswordField = findViewById(R.id.Falcon_password);
        // When stored signature data exists for the user, the username is filled in and locked so
        // the same account is logged in again; without it the field stays empty and editable.
        if (UserInfo.getInstance(user) != null && UserInfo.getInstance(user).getSignatureData() != null) {
            falconUserNameField.setText(UserInfo.getInstance(user).getSignatureData().getUsername());
            falconUserNameField.setEnabled(false);
        }
        // Unlike showAddAccount, this method changes no layout visibility, so the register and
        // normal sections appear as the layout file defines them.
        loginButton = findViewById(R.id.bt_login);
        loginButton.setText(R.string.relogin);

        loginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                SignatureData signatureData = new SignatureData(falconUserNameField.getText().toString(),
                        falconPasswordField.getText().toString());
                submitLogin(signatureData);
            }
        });
    }
}
