/*
 * RecyclerView adapter for a FollowListFragment page. loadData reads every cached user of the
 * current account, keeps those that match the fragment's listType and the search text, sorts by
 * changeTime, trims ghost lists to the page size, and swaps the rows in on the main thread before
 * calling back. toggleSortOrder only reverses the rows already loaded, and sortOrder makes later
 * loads keep that order. setSearchQuery and setPageSize take effect on the next loadData.
 */
package com.evvirex.accounts;

import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evvirex.App;
import com.evvirex.fragments.FollowListFragment;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import appDataRoom.db.users.CachedUser;
import followerchief.app.R;
import privateAPI.models.appdata.UserContext;
import privateAPI.models.output.FalconUserFullOutput;

/**
 * The rows of one list page: the current account's cached users of the page's list type, newest
 * change first (oldest first when reversed), filtered by the search query.
 */
public class UserListAdapter extends RecyclerView.Adapter<UserListAdapter.UserHolder> {

    /**
     * 0, the default, means newest first.
     */
    public static final int SORT_REVERSED = 1;

    private final FollowListFragment fragment;
    /**
     * Replaced only on the main thread inside loadData, so binding always sees a complete list.
     */
    private List<CachedUser> users = new ArrayList<>();
    private String searchQuery = "";
    private int sortOrder;
    /**
     * Starts at 0, so a ghost list (types 7 and 8) with any rows shows none until setPageSize is
     * called.
     */
    private int pageSize;

    public UserListAdapter(FollowListFragment fragment) {
        this.fragment = fragment;
    }

    public void setSearchQuery(String query) {
        // Folded with Locale.ROOT to match matchesSearch; a null query throws.
        searchQuery = query.trim().toLowerCase(Locale.ROOT);
    }

    public void toggleSortOrder() {
        sortOrder = sortOrder == SORT_REVERSED ? 0 : SORT_REVERSED;
        // Reverses the loaded rows in place without reloading, so it stays in step with sortOrder.
        Collections.reverse(users);
        notifyDataSetChanged();
    }

    public int getSortOrder() {
        return sortOrder;
    }

    /**
     * How many rows a ghost list shows (the page size dropdown exists on those lists only).
     */
    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    /**
     * Reads the list; the rows change and the callback runs on the main thread (at once when
     * called there).
     */
    public void loadData(FollowListFragment.DataLoadedCallback callback) {
        int type = fragment.listType;
        List<CachedUser> result = new ArrayList<>();
        for (CachedUser user : App.getInstance().getDatabase().cachedUserDao().getUsers(UserContext.getInstance().getCurrentUser())) {
            if (isInList(user, type) && matchesSearch(user)) {
                result.add(user);
            }
        }
        // Newest changeTime first, with null times at the end; reversing then puts the null times
        // first.
        result.sort(Comparator.comparing((CachedUser user) -> user.changeTime, Comparator.nullsLast(Comparator.reverseOrder())));
        if (sortOrder == SORT_REVERSED) {
            Collections.reverse(result);
        }
        // For example, pageSize 50 with 120 ghost rows keeps the first 50 in the current order;
        // other list types are never cut, and the copy frees the list from the full result.
        List<CachedUser> rows = (type == 7 || type == 8) && result.size() > pageSize ? new ArrayList<>(result.subList(0, pageSize)) : result;
        Runnable deliver = () -> {
            users = rows;
            callback.onDataLoaded();
        };
        // Off the main thread the swap is posted, so users never changes while RecyclerView reads
        // it.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliver.run();
        } else {
            new Handler(Looper.getMainLooper()).post(deliver);
        }
    }

    /**
     * The definitions of CachedUserDao's id lists; a ghost liked none of the recent media. Nothing
     * in the app adds a user to the whitelist (4), so it stays empty.
     */
    private static boolean isInList(CachedUser user, int type) {
        boolean follower = isSet(user.isFollower);
        boolean following = isSet(user.isFollowing);
        switch (type) {
            case 1:
                // Followed by the owner but not following back.
                return following && !follower;
            case 2:
                // Follows the owner but is not followed back.
                return follower && !following;
            case 3:
                // Unfollowers stay listed whatever their follow flags are now.
                return isSet(user.isUnfollower);
            case 6:
                return following;
            case 7:
                // Ghost followers; the two ghost cases are the only ones cut to the page size.
                return follower && !isSet(user.isLiker);
            case 8:
                return following && !isSet(user.isLiker);
            default:
                // Any other type yields an empty list.
                return false;
        }
    }

    private static boolean isSet(Integer flag) {
        // Only exactly 1 counts, so a null flag or the sync's 2 both read as unset; unlike the SQL
        // tests, !follower here is true for null too.
        return flag != null && flag == 1;
    }

    private boolean matchesSearch(CachedUser user) {
        // An empty query matches everyone; otherwise the text must appear within the username or
        // the full name, case-folded.
        return searchQuery.isEmpty()
                || (user.username != null && user.username.toLowerCase(Locale.ROOT).contains(searchQuery))
                || (user.fullName != null && user.fullName.toLowerCase(Locale.ROOT).contains(searchQuery));
    }

    @NonNull
    @Override
    public UserHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new UserHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_user, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull UserHolder holder, int position) {
        CachedUser user = users.get(position);
        holder.fullName.setText(user.fullName);
        holder.username.setText(user.username);
        // A null URL shows the placeholder.
        Picasso.with(holder.itemView.getContext()).load(user.profilePicUrl).placeholder(R.drawable.user).into(holder.picture);
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    static class UserHolder extends RecyclerView.ViewHolder {
        final ImageView picture;
        final TextView fullName;
        final TextView username;

        UserHolder(View view) {
            super(view);
            picture = view.findViewById(R.id.profile_pic);
            fullName = view.findViewById(R.id.full_name);
            username = view.findViewById(R.id.user_name);
        }
    }

    /**
     * Lets a caller follow a full-profile fetch: first the start, then the loaded user.
     */
    public interface UserFetchListener {
        void onFetchStarted();

        void onUserLoaded(FalconUserFullOutput user);
    }
}
