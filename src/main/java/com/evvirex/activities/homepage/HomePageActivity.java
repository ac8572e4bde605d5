package com.evvirex.activities.homepage;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evvirex.CustomView.AddAccountDialog;
import com.evvirex.Util.AppUtils;
import com.evvirex.accounts.AccountsAdapter;
import com.evvirex.activities.BaseActivity;
import com.evvirex.activities.falconwebview.FalconLoginWebViewActivity;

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
        LocalBroadcastManager.getInstance(this).registerReceiver(userAddedReceiver, new IntentFilter("USER_ADDED"));
        dialog.setOnDismissListener(d -> LocalBroadcastManager.getInstance(this).unregisterReceiver(userAddedReceiver));
        dialog.show();
    }
}
