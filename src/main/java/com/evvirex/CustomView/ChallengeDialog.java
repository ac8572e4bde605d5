/*
 * Walks the user through an account security challenge in three stages and finishes with a login.
 * start stores the account data and callback and builds the views. Each press of Next is
 * dispatched by the current stage: stage one requests a challenge and fetches its state; stage two
 * sends the chosen phone or email method; stage three submits the typed code. showNextStage only
 * ever moves the stage forward and changes the visible sections to match. Every network failure
 * goes to onChallengeError, which either hands the case to a web challenge or shows an error and
 * closes.
 */
package com.evvirex.CustomView;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.content.ContextCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evvirex.Util.AppSettings;
import com.evvirex.Util.AppUtils;
import com.evvirex.activities.BaseActivity;

import followerchief.app.R;

import privateAPI.callbacks.ChallengeCallback;
import privateAPI.social.LoginHelper;
import privateAPI.models.input.SignatureData;
import privateAPI.models.output.ChallengeStateOutput;
import privateAPI.services.AccountApiService;

public class ChallengeDialog extends Dialog {

    private BaseActivity activity;
    private SignatureData signatureData;
    private boolean autoLogin;
    private String challengeUrl;
    private ChallengeCallback listener;
    private TextView headerText;
    private TextView explanationText;
    private LinearLayout methodSelectLayout;
    private LinearLayout codeLayout;
    private RadioGroup methodGroup;
    private EditText codeInput;
    private Button nextButton;
    private TextView step2Label;
    private TextView step3Label;
    private ImageView closeButton;
    /**
     * Changed only in showNextStage and only forward, from PART_1 to PART_2 to PART_3;
     * onNextClicked uses it to pick which request to send.
     */
    private ChallengeStage stage = ChallengeStage.PART_1;
    /**
     * "0" means phone and "1" means email. It is set in stage two and read later by buildCodeHint
     * to word the code prompt.
     */
    private String method = "0";
    /**
     * Shared by every request in the flow, so all failures end in onChallengeError, including the
     * null error passed by loginWithSession.
     */
    private Response.ErrorListener errorListener = (error) -> {
        onChallengeError(error);
    };

    public ChallengeDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void setupViews() {

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Taps outside the dialog do not close it; the only way out is the close icon, which asks
        // for confirmation first.
        setCanceledOnTouchOutside(false);
        setContentView(R.layout.challenge_setup_dialog);

        headerText = findViewById(R.id.top_header);
        explanationText = findViewById(R.id.tv_explanation);
        methodSelectLayout = findViewById(R.id.ly_select_method);
        codeLayout = findViewById(R.id.ly_code);
        methodGroup = findViewById(R.id.radio_group);
        codeInput = findViewById(R.id.et_six_digit);
        nextButton = findViewById(R.id.bt_next);
        step2Label = findViewById(R.id.tv_step2);
        step3Label = findViewById(R.id.tv_step3);
        closeButton = findViewById(R.id.iv_close);

        explanationText.setText(activity.getString(R.string.challenge_exp, AppUtils.getAppName()));

        closeButton.setOnClickListener(v -> confirmClose(v));
        nextButton.setOnClickListener(v -> onNextClicked(v));
    }

    private void onNextClicked(View v) {
        // On the success path the progress overlay is hidden by onChallengeStateLoaded,
        // onPartTwoResponse or the login callback in loginWithSession; on failure it is hidden by
        // onChallengeError.
        MyProgressDialog.showProgress(getRootView());

        if (stage == ChallengeStage.PART_1) {
            // A successful request is followed by a state fetch (loadChallengeState), whose result
            // drives the switch to step two.
            AccountApiService.getInstance().requestChallenge(signatureData.getUsername(), result -> loadChallengeState(result), errorListener);
        } else if (stage == ChallengeStage.PART_2) {
            method = "0";
            // Id 101 is the email button created in showNextStage. Any other selection, including
            // the phone button with id 100, keeps the method at "0".
            if (methodGroup.getCheckedRadioButtonId() == 101) {
                method = "1";
            }
            AccountApiService.getInstance().selectVerifyMethod(method, signatureData.getUsername(), result -> onPartTwoResponse(result), errorListener);
        } else {
            AccountApiService.getInstance().submitSecurityCode(codeInput.getText().toString(), signatureData.getUsername(), result -> loginWithSession(result), errorListener);
        }
    }

    private void onChallengeError(VolleyError error) {
        MyProgressDialog.hideProgress(getRootView());
        // The web fallback hides the progress without closing this dialog here; the dialog is
        // closed later by onReloginFinished. Without the fallback an error message is shown and
        // the dialog closes at once.
        if (AppSettings.isWebChallengeEnabled()) {
            activity.showWebChallenge(activity.getString(R.string.challenge_error_web, signatureData.getUsername(), AppUtils.getAppName()),signatureData.getUsername(), challengeUrl,
                    (result)->{
                        onReloginFinished(result);
                    });
        } else {
            AppUtils.showMessage(activity.getString(R.string.challenge_error), R.drawable.cross_2,activity);
            dismiss();
        }
    }
    private void onLoginFinished(Boolean result) {
        // Whatever result the web challenge returns, the listener is told onError(null) and the
        // dialog closes.
        if (listener != null) listener.onError(null);
        dismiss();
    }
    private void showNextStage(ChallengeStateOutput challengeState) {
        if (stage == ChallengeStage.PART_1) {
            stage = ChallengeStage.PART_2;
            step2Label.setBackground(ContextCompat.getDrawable(activity, R.drawable.green_oval));
            headerText.setText(R.string.select_verify);
            explanationText.setText(activity.getString(R.string.select_verify_exp, AppUtils.getAppName()));
            methodSelectLayout.setVisibility(View.VISIBLE);
            // Each contact option counts only if step data exists and the value is not empty; an
            // option that is missing gets no radio button.
            boolean mailAvailable = challengeState.getStep_data() != null && !AppUtils.isNullOrEmpty(challengeState.getStep_data().getEmail());
            boolean phoneAvailable = challengeState.getStep_data() != null && !AppUtils.isNullOrEmpty(challengeState.getStep_data().getPhone_number());
            if (phoneAvailable) {
                AppCompatRadioButton phoneButton = new AppCompatRadioButton(activity);
                phoneButton.setText(challengeState.getStep_data().getPhone_number());
                phoneButton.setId(100);
                // The phone button is preselected whenever it exists. Email is preselected only
                // when there is no phone, so one option is always checked when at least one is
                // shown.
                phoneButton.setChecked(true);
                phoneButton.setSupportButtonTintList(ContextCompat.getColorStateList(activity, R.color.insta_green));
                methodGroup.addView(phoneButton);
            }
            if (mailAvailable) {
                AppCompatRadioButton emailButton = new AppCompatRadioButton(activity);
                emailButton.setText(challengeState.getStep_data().getEmail());
                emailButton.setId(101);
                emailButton.setChecked(!phoneAvailable);
                emailButton.setSupportButtonTintList(ContextCompat.getColorStateList(activity, R.color.insta_green));
                methodGroup.addView(emailButton);
            }
            // With no contact option the stage has already moved to PART_2, but the flow ends here
            // through the web challenge or an error message.
            if (!phoneAvailable && !mailAvailable) {
                if (AppSettings.isWebChallengeEnabled()) {
                    activity.showWebChallenge(activity.getString(R.string.challenge_error_no_method_web, AppUtils.getAppName()),signatureData.getUsername(), challengeUrl,
                            (result)->{
                                onLoginFinished(result);
                            });
                } else {
                    AppUtils.showMessage(activity.getString(R.string.challenge_error_no_method), R.drawable.cross_2,activity);
                    dismiss();
                }
            }
        } else {
            stage = ChallengeStage.PART_3;
            step3Label.setBackground(ContextCompat.getDrawable(activity, R.drawable.green_oval));
            headerText.setText(R.string.enter_code);
            // The hint comes from the method sent in stage two, for example the formatted phone
            // number when method is "0".
            explanationText.setText(activity.getString(R.string.enter_code_exp, AppUtils.getAppName(), buildCodeHint(challengeState)));
            methodSelectLayout.setVisibility(View.GONE);
            codeLayout.setVisibility(View.VISIBLE);
        }
    }

    private ViewGroup getRootView() {
        return findViewById(R.id.rootView);
    }

    private String buildCodeHint(ChallengeStateOutput challengeState) {
        if (method.equals("0")) {
            // Uses the formatted phone number when the server sent one and falls back to the raw
            // number. Step data must be present here, because it is read without a null check.
            return activity.getString(R.string.phone_number_choice, challengeState.getStep_data().getPhone_number_formatted() != null ? challengeState.getStep_data().getPhone_number_formatted() : challengeState.getStep_data().getPhone_number());
        } else {
            return activity.getString(R.string.email_choice, challengeState.getStep_data().getContact_point());
        }
    }

    private void confirmClose(View view) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // Only the positive button closes the challenge; the cancel button just closes the
                // confirmation and the challenge stays where it was.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    dismiss();
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.sure_to_close_challenge)
                .setPositiveButton(R.string.yes, dialogClickListener)
                .setNegativeButton(R.string.cancel, dialogClickListener)
                .show();
    }

    /**
     * Views are built here rather than in onCreate, so this call is what fills the dialog.
     * autoLogin is only stored and later passed on to LoginHelper.loginWithUser.
     */
    public void start(BaseActivity activity, SignatureData signatureData, String challengeUrl, boolean autoLogin, ChallengeCallback listener) {
        this.signatureData = signatureData;
        this.autoLogin = autoLogin;
        this.activity = activity;
        this.challengeUrl = challengeUrl;
        this.listener = listener;
        setupViews();
    }

    private void onReloginFinished(Boolean result) {
        // Like onLoginFinished, every outcome is reported to the listener as onError(null) before
        // the dialog closes.
        if (listener != null) listener.onError(null);
        dismiss();
    }

    private void loginWithSession(ChallengeStateOutput result) {
        // A response without a logged-in user counts as a failed challenge and goes to the shared
        // error path. With a user, the login is completed and its start, error and success are
        // passed on to the caller's listener.
        if (result.getLogged_in_user() != null) {
            LoginHelper.loginWithUser(result.getLogged_in_user(), autoLogin, signatureData, new ChallengeCallback() {
                @Override
                public void onStarted() {
                    if (ChallengeDialog.this.listener != null) {
                        ChallengeDialog.this.listener.onStarted();
                    }
                }

                @Override
                public void onError(VolleyError result) {
                    MyProgressDialog.hideProgress(getRootView());
                    // The dialog is closed before the listener is told, so the caller's handling
                    // runs with the challenge dialog already gone.
                    ChallengeDialog.this.dismiss();
                    if (ChallengeDialog.this.listener != null) ChallengeDialog.this.listener.onError(null);
                }

                @Override
                public void onSuccess(boolean result) {
                    MyProgressDialog.hideProgress(getRootView());
                    ChallengeDialog.this.dismiss();
                    if (ChallengeDialog.this.listener != null) ChallengeDialog.this.listener.onSuccess(result);
                }
            });
        } else {
            errorListener.onErrorResponse(null);
        }
    }

    private void onPartTwoResponse(ChallengeStateOutput result) {
        MyProgressDialog.hideProgress(getRootView());
        showNextStage(result);
    }

    private void loadChallengeState(ChallengeStateOutput result) {
        // The response to the challenge request itself is not used; the state fetched here is what
        // holds the contact options for stage two.
        AccountApiService.getInstance().fetchChallengeState(signatureData.getUsername(), (state) -> {
            onChallengeStateLoaded(state);
        }, errorListener);
    }

    private void onChallengeStateLoaded(ChallengeStateOutput result) {
        MyProgressDialog.hideProgress(getRootView());
        showNextStage(result);
    }

    public void dismiss() {
        super.dismiss();
    }

    private enum ChallengeStage {
        PART_1,
        PART_2,
        PART_3
    }

}
