/*
 * Main screen once an account is logged in: a ViewPager over seven follow-list pages and the
 * history page, a refresh button that starts a follower sync of the current account, and an
 * accounts dialog opened from the options menu. Local broadcasts keep it current. "USER_CHANGED",
 * "COUNT_CHANGE_BROADCAST" and the sync's end broadcast reload every page that has a view, the end
 * broadcast also hides the progress line, and a broadcast with "newUser" set starts a sync that
 * clears stored data. The accounts dialog's receiver is registered only while that dialog is open.
 */
package com.evvirex.activities.homepage;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.evvirex.CustomView.AddAccountDialog;
import com.evvirex.Util.AppUtils;
import com.evvirex.accounts.AccountsAdapter;
import com.evvirex.activities.BaseActivity;
import com.evvirex.activities.falconwebview.FalconLoginWebViewActivity;
import com.evvirex.fragments.FollowListFragment;
import com.evvirex.history.HistoryFragment;

import java.util.ArrayList;
import java.util.List;

import followerchief.app.R;
import privateAPI.callbacks.ProgressCallback;
import privateAPI.models.appdata.UserContext;
import privateAPI.social.FollowersSync;

/**
 * The home page, where login lands: a pager of the list pages, the refresh that syncs the current
 * account (at once for a new account), and the list reloads when the data or the account changes.
 */
public class HomePageActivity extends BaseActivity {

    /**
     * addPage fills both lists in the same order, so an index into pages matches the same index
     * into titles.
     */
    private final List<Fragment> pages = new ArrayList<>();
    private final List<CharSequence> titles = new ArrayList<>();
    private TextView syncProgress;
    /**
     * Running totals of the sync's progress; startSync resets them and showSyncProgress displays
     * them.
     */
    private int followersLoaded;
    private int followingLoaded;

    private final BroadcastReceiver reloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A sync's end hides the progress line. Any other broadcast with "newUser" set starts
            // a sync that clears stored data first. Every case then reloads the lists.
            if ("AYSNC_TASK_ENDED_BROADCAST".equals(intent.getAction())) {
                syncProgress.setVisibility(View.GONE);
            } else if (intent.getBooleanExtra("newUser", false)) {
                startSync(true);
            }
            reloadLists();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // BaseActivity has already finished the screen when no account is logged in, so building
        // the layout would be wasted.
        if (isFinishing()) {
            return;
        }
        setContentView(R.layout.activity_home);
        String errorMessage = getIntent().getStringExtra("errorMessage");
        if (errorMessage != null) {
            AppUtils.showMessage(errorMessage, R.drawable.cross_2, this);
        }

        // The pages of the pager, in order.
        addPage(FollowListFragment.newInstance(1), R.string.list_unfollowers);
        addPage(FollowListFragment.newInstance(2), R.string.list_fans);
        addPage(FollowListFragment.newInstance(3), R.string.list_new_unfollowers);
        addPage(FollowListFragment.newInstance(4), R.string.list_whitelist);
        addPage(FollowListFragment.newInstance(6), R.string.list_friends);
        addPage(FollowListFragment.newInstance(7), R.string.list_ghost_followers);
        addPage(FollowListFragment.newInstance(8), R.string.list_ghost_followings);
        addPage(new HistoryFragment(), R.string.history_title);

        ViewPager pager = findViewById(R.id.pager);
        // Keeps every page's view alive, so reloadLists, which only reaches fragments that have a
        // view, reaches all of them and not just the neighbours of the current page.
        pager.setOffscreenPageLimit(pages.size());
        // Returns the prebuilt fragment instances; getCount reads the list directly, so the pages
        // must not change after this.
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return pages.get(position);
            }

            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles.get(position);
            }
        });

        syncProgress = findViewById(R.id.tv_sync_progress);
        // A manual refresh keeps the stored data (deleteAll is false); only a new account starts
        // with true.
        findViewById(R.id.bt_refresh).setOnClickListener(v -> startSync(false));

        IntentFilter filter = new IntentFilter("USER_CHANGED");
        filter.addAction("COUNT_CHANGE_BROADCAST");
        filter.addAction("AYSNC_TASK_ENDED_BROADCAST");
        // Registered in onCreate and unregistered in onDestroy, so the lists also reload while the
        // screen is in the background.
        LocalBroadcastManager.getInstance(this).registerReceiver(reloadReceiver, filter);

        // A login with a new account lands here with "newUser" set and syncs at once, clearing
        // stored data.
        if (getIntent().getBooleanExtra("newUser", false)) {
            startSync(true);
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(reloadReceiver);
        // Removing the last account closes this page while the accounts dialog is still open.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(userAddedReceiver);
        super.onDestroy();
    }

    private void addPage(Fragment page, int titleRes) {
        pages.add(page);
        titles.add(getString(titleRes));
    }

    private void reloadLists() {
        // Goes through the fragment manager, not the pages list, and skips fragments without a
        // view, because a page whose view does not exist yet has no list to fill.
        for (Fragment page : getSupportFragmentManager().getFragments()) {
            if (page instanceof FollowListFragment && page.getView() != null) {
                ((FollowListFragment) page).reloadData();
            } else if (page instanceof HistoryFragment && page.getView() != null) {
                ((HistoryFragment) page).reload();
            }
        }
    }

    /**
     * Syncs the current account in the sync service; the two counts show how far it got.
     */
    private void startSync(boolean deleteAll) {
        // Both counts start at zero and the line is shown at once, so totals from an earlier sync
        // never appear.
        followersLoaded = 0;
        followingLoaded = 0;
        showSyncProgress();
        syncProgress.setVisibility(View.VISIBLE);
        // The first callback counts followers and the second counts following. Each onProgress
        // adds one batch; for example, batches of 50 and 30 followers show 80. onFinished does
        // nothing, because the end broadcast hides the line.
        FollowersSync.startSyncService(UserContext.getInstance().getCurrentUser(), deleteAll, new ProgressCallback() {
            @Override
            public void onProgress(int count) {
                followersLoaded += count;
                showSyncProgress();
            }

            @Override
            public void onFinished() {
            }
        }, new ProgressCallback() {
            @Override
            public void onProgress(int count) {
                followingLoaded += count;
                showSyncProgress();
            }

            @Override
            public void onFinished() {
            }
        });
    }

    private void showSyncProgress() {
        // The string resource takes the followers count and then the following count as its two
        // format arguments.
        syncProgress.setText(getString(R.string.sync_progress, followersLoaded, followingLoaded));
    }

    /**
     * Set each time the accounts dialog opens. userAddedReceiver uses it, so that receiver is
     * registered only while a dialog exists.
     */
    private AccountsAdapter accountsAdapter;

    /** Refreshes the accounts dialog when an account was added or logged in again. */
    private final BroadcastReceiver userAddedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            accountsAdapter.notifyDataSetChanged();
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // This is the only menu item, so onOptionsItemSelected opens the accounts dialog without
        // checking which item was chosen.
        menu.add(R.string.accounts).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        showAccountsDialog();
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A web login started from the add-account dialog ends like a form login there.
        if (requestCode == FalconLoginWebViewActivity.LOGIN_REQUEST_CODE && data != null && data.getBooleanExtra("loginsuccess", false)) {
            AddAccountDialog.notifyUserAdded();
        }
    }

    void showAccountsDialog() {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_accounts);
        RecyclerView list = dialog.findViewById(R.id.rv_accounts);
        list.setLayoutManager(new LinearLayoutManager(this));
        accountsAdapter = new AccountsAdapter(this, dialog);
        list.setAdapter(accountsAdapter);
        // Registered for each dialog and removed when the dialog is dismissed; opening the dialog
        // again registers it again.
        LocalBroadcastManager.getInstance(this).registerReceiver(userAddedReceiver, new IntentFilter("USER_ADDED"));
        dialog.setOnDismissListener(d -> LocalBroadcastManager.getInstance(this).unregisterReceiver(userAddedReceiver));
        dialog.show();
    }
}
