/*
 * Fills a RecyclerView inside a host dialog with one row for each account ID held by UserContext,
 * plus a last row that opens the add-account dialog. Tapping an account row logs in with that
 * account's stored signature data through LoginHelper. On success it makes that account current,
 * caches the context, broadcasts "USER_CHANGED" from a worker thread and then dismisses the host
 * dialog on the UI thread. The reset and remove buttons first ask for confirmation, then clear
 * stored data behind a progress overlay in the dialog's rootView and send
 * "COUNT_CHANGE_BROADCAST". Positions are mapped to the live ID list, so after that list changes
 * the code calls notifyDataSetChanged.
 */
package com.evvirex.accounts;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import appDataRoom.db.users.FriendshipDbHelper;

import com.android.volley.VolleyError;
import com.evvirex.App;
import com.evvirex.CustomView.AddAccountDialog;
import com.evvirex.CustomView.MyProgressDialog;
import com.evvirex.activities.BaseActivity;
import com.evvirex.activities.publicpage.PublicPageActivity;
import com.evvirex.backgroundtasks.automation.AutomationController;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import followerchief.app.R;

import privateAPI.callbacks.ChallengeCallback;
import privateAPI.social.LoginHelper;
import privateAPI.models.appdata.AutomationInfo;
import privateAPI.models.appdata.UserContext;
import privateAPI.models.appdata.UserInfo;
import privateAPI.models.appdata.WorkingMemory;
import privateAPI.models.input.SignatureData;
import privateAPI.models.output.FalconUserFullOutput;

public class AccountsAdapter extends RecyclerView.Adapter {

    private BaseActivity activity;
    /**
     * Host dialog: its rootView holds the progress overlay, and it is dismissed after a successful
     * login. The progress calls look it up without a null check, so it must be set before any of
     * them run.
     */
    private Dialog dialog;

    public AccountsAdapter(BaseActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    // One row per account plus a trailing "add account" row
    @Override
    public int getItemCount() {
        return UserContext.getInstance().getUserIDs().size() + 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // All rows use one layout and viewType is ignored; binding decides which half of the row
        // is visible.
        return createAccountViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createAccountViewHolder is the only place holders are made.
        bindAccountViewHolder((AccountViewHolder) holder, position);
    }

    public void bindAccountViewHolder(AccountViewHolder holder, final int position) {
        // The last position is the add row. For example, with 2 accounts getItemCount is 3, so
        // position 2 shows "add account" and positions 0 and 1 map to list indexes 0 and 1.
        if (position == getItemCount() - 1) {
            // Holders are recycled between the two row kinds, so both visibilities are set on
            // every bind.
            holder.accountRow.setVisibility(View.GONE);
            holder.addAccount.setVisibility(View.VISIBLE);

            holder.addAccount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAddAccountDialog();
                }
            });
        } else {
            holder.accountRow.setVisibility(View.VISIBLE);
            holder.addAccount.setVisibility(View.GONE);
            // The user is read once at bind time; reset and remove use this captured user's pk.
            final FalconUserFullOutput user = UserInfo.getInstance(UserContext.getInstance().getUserIDs().get(position)).getUser();
            Picasso.with(getActivity()).load(user.getProfile_pic_url()).placeholder(R.drawable.user).into(holder.profilePic);
            holder.userName.setText(user.getUsername());
            holder.fullName.setText(user.getFull_name());
            holder.accountRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Unlike reset and remove, login reads the ID list again by position at click
                    // time.
                    loginAccount(UserContext.getInstance().getUserIDs().get(position));
                }
            });
            // Set on every bind because a recycled holder may have hidden it.
            holder.resetButton.setVisibility(View.VISIBLE);
            holder.resetButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    confirmResetAccount(user.getPk());
                }
            });
            holder.removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    confirmRemoveAccount(user.getPk());
                }
            });
        }
    }

    /**
     * On "yes", stops automation for the account and shows progress. One second later it deletes
     * the account's friendship data, user info, automation info and working memory, then removes
     * the account from UserContext.
     */
    private void confirmRemoveAccount(final String userId) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        AutomationController.stopAutomation(userId, true);
                        MyProgressDialog.showProgress(AccountsAdapter.this.dialog.findViewById(R.id.rootView));
                        // new Handler() uses the looper of the thread that creates it, here the
                        // dialog click callback's thread, so the cleanup runs there after the
                        // delay.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                FriendshipDbHelper.deleteUserData(userId);
                                UserInfo.remove(userId);
                                AutomationInfo.remove(userId);
                                WorkingMemory.removeUsers(userId);
                                if (UserContext.remove(userId)) {
                                    // The removed account was the current one: switch to the first remaining account
                                    if (UserContext.getInstance().getUserIDs().size() > 0) {
                                        loginAccount(UserContext.getInstance().getUserIDs().get(0));
                                        // The first remaining ID is made current at once, before
                                        // the login started above reports back.
                                        UserContext.getInstance().setCurrentUser(UserContext.getInstance().getUserIDs().get(0));
                                        UserContext.cacheAsync();
                                        notifyDataSetChanged();
                                        MyProgressDialog.hideProgress(AccountsAdapter.this.dialog.findViewById(R.id.rootView));
                                        Intent message = new Intent("COUNT_CHANGE_BROADCAST");
                                        LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(message);
                                    } else
                                        openPublicPage();
                                } else {
                                    // A non-current account was removed, so only the list, the
                                    // progress overlay and the counts need updating.
                                    notifyDataSetChanged();
                                    MyProgressDialog.hideProgress(AccountsAdapter.this.dialog.findViewById(R.id.rootView));
                                    Intent message = new Intent("COUNT_CHANGE_BROADCAST");
                                    LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(message);
                                }

                            }
                        }, 1000);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        break;
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.sure_remove).
                setPositiveButton(R.string.yes, dialogClickListener)
                .setNegativeButton(R.string.no, dialogClickListener).show();
    }

    /**
     * Shows progress and starts a login for userId with the given signature data. The callback
     * hides progress on both error and success.
     */
    private void loginWithSignature(final SignatureData signatureData, final String userId) {
        MyProgressDialog.showProgress(AccountsAdapter.this.dialog.findViewById(R.id.rootView));
        LoginHelper.loginWithUser(userId, true, signatureData, true, new ChallengeCallback() {
            @Override
            public void onStarted() {
            }

            @Override
            public void onError(VolleyError e) {
                MyProgressDialog.hideProgress(AccountsAdapter.this.dialog.findViewById(R.id.rootView));
                if (e != null) {
                    // The handler receives this same callback together with the user and signature
                    // data; a null error only hides the progress.
                    LoginHelper.handleLoginError(getActivity(), e.getMessage(), 2, userId, signatureData, true, this);
                }
            }

            @Override
            public void onSuccess(boolean newUser) {
                MyProgressDialog.hideProgress(AccountsAdapter.this.dialog.findViewById(R.id.rootView));
                // The current user is set and cached synchronously, before the worker thread
                // broadcasts the change.
                UserContext.getInstance().setCurrentUser(userId);
                UserContext.cache();
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Counts as a first run when either the cached followers or the cached
                        // followings for this user are empty. These database reads run on the
                        // worker thread, not on the UI thread.
                        boolean isFirstRun = App.getInstance().getDatabase().cachedUserDao().getFollowers(userId).size() == 0 || App.getInstance().getDatabase().cachedUserDao().getFollowings(userId).size() == 0;
                        broadcastUserChanged(isFirstRun);
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Dismisses only while the activity is not finishing and the
                                // dialog reference exists.
                                if (!AccountsAdapter.this.activity.isFinishing())
                                    if (AccountsAdapter.this.dialog != null)
                                        AccountsAdapter.this.dialog.dismiss();
                            }
                        });
                    }
                });
                t.start();
            }
        });
    }

    /**
     * Sends a local "USER_CHANGED" broadcast with the boolean extra "newUser". It is called here
     * from a worker thread.
     */
    public static void broadcastUserChanged(boolean newUser) {
        Intent intent = new Intent("USER_CHANGED");
        intent.putExtra("newUser", newUser);
        LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
    }

    /**
     * On "yes", a worker thread clears the last day of history and resets friendship data for the
     * account. Separately, after a fixed two seconds, progress is hidden and counts are
     * rebroadcast; that timer does not wait for the thread to finish.
     */
    private void confirmResetAccount(final String userId) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        MyProgressDialog.showProgress(AccountsAdapter.this.dialog.findViewById(R.id.rootView));
                        Thread t = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, which still fits
                                // in an int, so history from the past 24 hours is reset.
                                App.getInstance().getDatabase().historyDao().resetSince(userId, System.currentTimeMillis() - 1000 * 60 * 60 * 24);
                                FriendshipDbHelper.resetUserData(userId);
                            }
                        });
                        t.start();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                MyProgressDialog.hideProgress(AccountsAdapter.this.dialog.findViewById(R.id.rootView));
                                Intent newMessage = new Intent("COUNT_CHANGE_BROADCAST");
                                LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(newMessage);
                            }
                        }, 2000);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        break;
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(getActivity().getString(R.string.sure_reset, UserInfo.getInstance(userId).checkNullAndGetName())).
                setPositiveButton(R.string.yes, dialogClickListener)
                .setNegativeButton(R.string.no, dialogClickListener).show();
    }

    private void loginAccount(String userId) {
        // Login always goes through the stored signature data for this ID.
        SignatureData signatureData = UserInfo.getInstance(userId).getSignatureData(true);
        loginWithSignature(signatureData, userId);
    }

    private BaseActivity getActivity() {
        return activity;
    }

    private void showAddAccountDialog() {
        // This local dialog is separate from the host dialog field; it is shown over the current
        // activity.
        AddAccountDialog dialog = new AddAccountDialog(getActivity());
        dialog.showAddAccount(getActivity());
        dialog.show();
    }

    private void openPublicPage() {
        Intent intent = new Intent(getActivity(), PublicPageActivity.class);
        // NEW_TASK with CLEAR_TASK drops the existing back stack, so the public page becomes the
        // only screen once no accounts remain.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        getActivity().startActivity(intent);
    }

    public AccountViewHolder createAccountViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView attaches row views itself.
        View view = inflater.inflate(R.layout.item_dialog_accounts, parent, false);
        return new AccountViewHolder(view);
    }

    /**
     * Each row layout holds both the account views and the "add account" view, and binding shows
     * one of them.
     */
    public class AccountViewHolder extends RecyclerView.ViewHolder {

        View rootView;
        RelativeLayout accountRow;
        CircleImageView profilePic;
        TextView userName;
        TextView fullName;
        TextView addAccount;
        ImageView resetButton;
        ImageView removeButton;

        public AccountViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            accountRow = itemView.findViewById(R.id.rl_account);
            profilePic = itemView.findViewById(R.id.profile_pic);
            userName = itemView.findViewById(R.id.user_name);
            fullName = itemView.findViewById(R.id.full_name);
            addAccount = itemView.findViewById(R.id.add_account);
            resetButton = itemView.findViewById(R.id.reset_account);
            removeButton = itemView.findViewById(R.id.remove_account);
        }
    }

}
