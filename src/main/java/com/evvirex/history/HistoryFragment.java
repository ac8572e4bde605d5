/*
 * History list page whose view is a bare RecyclerView. reload runs on every resume and from
 * HomePageActivity's broadcasts. It reads up to 30 history rows of the current account for setting
 * 6, passing both 6 and its mapped code 25 to the query, and merges them into a HistoryAdapter.
 * The adapter is rebuilt whenever the current account differs from the one it was made for, so one
 * account's rows never mix with another's.
 */
package com.evvirex.history;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evvirex.App;
import com.evvirex.backgroundtasks.automation.AutomationScheduler;
import com.evvirex.fragments.BaseListFragment;
import com.evvirex.history.adapter.HistoryAdapter;

import java.util.ArrayList;

import privateAPI.models.appdata.UserContext;

/**
 * The home page's history: the current account's recorded actions, newest first, three to a row.
 * The adapter pages in older rows as the list scrolls.
 */
public class HistoryFragment extends BaseListFragment {
    // The story automation's setting type.
    private static final int SOURCE_TYPE = 6;
    private HistoryAdapter adapter;
    private String account;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView list = new RecyclerView(inflater.getContext());
        list.setHasFixedSize(true);
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        return list;
    }

    @Override
    public void onResume() {
        super.onResume();
        reload();
    }

    /**
     * Reads the newest page and merges it into what is shown; after an account change the list starts anew.
     */
    public void reload() {
        // equals is called on the current user, so this expects a logged-in account, which
        // BaseActivity ensures on the home page.
        if (adapter == null || !UserContext.getInstance().getCurrentUser().equals(account)) {
            account = UserContext.getInstance().getCurrentUser();
            adapter = new HistoryAdapter(getBaseActivity(), new ArrayList<>(), account, SOURCE_TYPE, this);
            ((RecyclerView) getView()).setAdapter(adapter);
        }
        // Passes Long.MAX_VALUE as the starting bound and 30 as the count, so the newest rows are
        // requested; for example, setting 6 is queried together with code 25.
        adapter.mergeEntries(App.getInstance().getDatabase().historyDao().getOlderEntries(account, SOURCE_TYPE,
                AutomationScheduler.mapSourceType(SOURCE_TYPE), Long.MAX_VALUE, 30));
        // A full refresh, because the merge may have added or replaced rows anywhere in the list.
        adapter.notifyDataSetChanged();
    }
}
