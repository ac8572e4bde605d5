/*
 * Lets the user choose how many accounts to process and in what order, then starts
 * MassUnfollowForegroundService with those choices. The constructor only stores the activity,
 * mode, follower count and action type; initViews builds and wires the views, and show displays
 * the dialog full width. The seek bar is capped at the follower count and at a limit of 200, or
 * 100 for the block types. The four order labels share one click listener that records the chosen
 * tag. Starting is refused with a message while another mass unfollow is running.
 */
package com.evvirex.CustomView;

import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.evvirex.Util.AppUtils;
import com.evvirex.activities.BaseActivity;
import com.evvirex.backgroundtasks.automation.AutomationController;
import com.evvirex.backgroundtasks.services.MassUnfollowForegroundService;

import followerchief.app.R;

import privateAPI.models.appdata.UserContext;
import privateAPI.services.UnfollowService;

public class MassUnfollowDialog extends Dialog {
    /**
     * Default cap of 200; initViews lowers it to 100 for BLOCK and BLOCK_UNBLOCK before the seek
     * bar is sized.
     */
    private int maxUnfollowCount = 200;
    /**
     * Holds the tag of the selected order label, 10 to 13. The default of 10 matches the
     * from-bottom label, so not tapping a label still sends a valid order.
     */
    int unfollowTypeTag = 10;
    BaseActivity activity;
    int mode;
    private int followerCount;
    MassUnfollowType unfollowType;

    public MassUnfollowDialog(BaseActivity activity, int mode , int followerCount , MassUnfollowType unfollowType) {
        super(activity);
        this.activity = activity;
        this.mode = mode;
        this.followerCount  = followerCount;
        this.unfollowType = unfollowType;
    }

    final void startServiceCompat(Intent intent) {
        // On Android O and above a service started this way has to promote itself to the
        // foreground, and the plain startService call is used only on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            activity.startForegroundService(intent);
        } else {
            activity.startService(intent);
        }
    }


    public void initViews() {
        // It must be requested before setContentView or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(false);
        setContentView(R.layout.dialog_mass_unfollow);
        if(unfollowType == MassUnfollowType.BLOCK){
            maxUnfollowCount = 100;
        }else if(unfollowType == MassUnfollowType.BLOCK_UNBLOCK){
            maxUnfollowCount = 100;
        }

        final TextView seekBarText =  findViewById(R.id.seekbar_tv);
        SeekBar seekBar =  findViewById(R.id.seekBar1);
        TextView maxCountText = findViewById(R.id.id200);

        // The seek bar maximum is the smaller of the follower count and the cap. For example, 150
        // followers with UNFOLLOW gives 150, and the BLOCK type gives 100. With zero followers the
        // maximum is 0, so the button can never be enabled.
        seekBar.setMax(followerCount>=maxUnfollowCount ? maxUnfollowCount : followerCount );
        maxCountText.setText( String.valueOf(followerCount>=maxUnfollowCount ? maxUnfollowCount : followerCount) );

        final Button unfollowButton =  findViewById(R.id.mass_unfollow_);
        final RelativeLayout unfollowLayout = findViewById(R.id.ly_unfollow);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                seekBarText.setText(String.valueOf(progress));
                // Only a count above zero enables the button and switches to the active
                // background.
                if(progress > 0){
                    unfollowButton.setEnabled(true);
                    unfollowLayout.setBackground(ContextCompat.getDrawable(activity,R.drawable.insta_red_mass ));
                }else {
                    unfollowButton.setEnabled(false);
                    unfollowLayout.setBackground(ContextCompat.getDrawable(activity,R.drawable.insta_red_mass_disabled ));

                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


        // The button starts disabled because the seek bar starts at zero and onProgressChanged has
        // not fired yet.
        unfollowButton.setEnabled(false);
        unfollowLayout.setBackground(ContextCompat.getDrawable(activity,R.drawable.insta_red_mass_disabled  ));

        final TextView fromBottomText =  findViewById(R.id.from_bottom);
        final TextView fromMiddleText =  findViewById(R.id.from_middle);
        final TextView randomText =  findViewById(R.id.random);
        final TextView fromTopText =  findViewById(R.id.from_top);


        fromBottomText.setTag(10);
        fromMiddleText.setTag(11);
        randomText.setTag(12);
        fromTopText.setTag(13);
        View.OnClickListener typeClickListener = new View.OnClickListener() {
            public void onClick(View view) {
                // All four labels are dimmed, then the tapped one is highlighted, so exactly one
                // appears selected after any tap.
                fromBottomText.setAlpha(0.4f);
                fromMiddleText.setAlpha(0.4f);
                randomText.setAlpha(0.4f);
                fromTopText.setAlpha(0.4f);
                view.setAlpha(0.8f);
                unfollowTypeTag = (int) view.getTag();
            }
        };

        fromBottomText.setOnClickListener(typeClickListener);
        fromMiddleText.setOnClickListener(typeClickListener);
        randomText.setOnClickListener(typeClickListener);
        fromTopText.setOnClickListener(typeClickListener);

        unfollowButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if(!AutomationController.isMassUnfollowRunning()) {
                    // The extras carry the mode, order tag, chosen count, current user, and the
                    // action type enum serialized into the intent.
                    int seekBarProgress = seekBar.getProgress();
                    final Intent intent = new Intent(activity, MassUnfollowForegroundService.class);
                    intent.setAction(MassUnfollowForegroundService.ACTION_START);
                    intent.putExtra("mode", mode);
                    intent.putExtra("unfollowtype", unfollowTypeTag);
                    intent.putExtra("count", seekBarProgress);
                    intent.putExtra("pk", UserContext.getInstance().getCurrentUser());
                    intent.putExtra("type",unfollowType);

                    // Modes 7 and 8 fetch a time first and pass it to the service
                    if(mode != 7 && mode != 8 ){
                        startServiceCompat(intent);
                    }else {
                            // The service starts only when this asynchronous fetch succeeds, and
                            // the fetched value is added as the time extra.
                            UnfollowService.fetchUnfollowTime(UserContext.getInstance().getCurrentUser(), (successResult -> {
                                startWithTime(intent, successResult);
                            }));
                    }
                }else {

                    AppUtils.showMessage(activity.getString(R.string.mass_unfollow_running), R.drawable.cross_2,activity);
                }

                // The dialog closes in every branch, including before the time fetch returns; that
                // callback still starts the service through the stored activity.
                dismiss();
            }

            private void startWithTime(Intent intent, Long successResult) {
                intent.putExtra("time",successResult);
                startServiceCompat(intent);

            }
        });

    }

    public void show() {
        // Showing a dialog over a finishing activity can fail with a window token error, so in
        // that case nothing is shown.
        if (!activity.isFinishing()) {
            super.show();
            Window window = getWindow();
            if (window != null) {
                // Full width, height fitting the content. getWindow() exists only after show().
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
    }

    /**
     * BLOCK and BLOCK_UNBLOCK lower the seek bar cap to 100; the chosen value is also passed to
     * the service as the type extra.
     */
    public enum MassUnfollowType{
        UNFOLLOW ,
        UNFOLLOW_UNFOLLOWERS,
        BLOCK,
        BLOCK_UNBLOCK
    }
}
