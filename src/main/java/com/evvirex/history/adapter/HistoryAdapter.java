/*
 * Shows an account's action history in a RecyclerView grid of three cells per row, paging older
 * entries in from the Room history table as the user scrolls. bindRow splits each row into three
 * list positions. It also queues refreshes for users missing a name or picture, and for some
 * subtypes it checks on a background thread whether the same media was liked or the same user
 * followed. Each cell then goes to bindItem, which fills its views on the UI thread. Cells carry
 * their entry as a view tag so a late bind can tell that the cell was recycled. mergeEntries keeps
 * the shared list sorted newest first, which loadMore relies on when it asks for entries older
 * than the last one.
 */
package com.evvirex.history.adapter;

import android.graphics.Point;
import android.os.Handler;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evvirex.App;
import com.evvirex.Util.AppUtils;
import com.evvirex.Util.CircleCropTransform;
import com.evvirex.Util.ProfileLinks;
import com.evvirex.activities.BaseActivity;
import com.evvirex.backgroundtasks.automation.AutomationScheduler;
import com.evvirex.fragments.BaseListFragment;
import com.squareup.picasso.Picasso;

import appDataRoom.model.entity.HistoryEntry;

import de.hdodenhof.circleimageview.CircleImageView;

import followerchief.app.R;

import java.text.DateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import privateAPI.models.appdata.DirectMessageContainer;
import privateAPI.services.AccountApiService;

/**
 * The item count is in rows, not entries, so every position passed to bindRow is a row index.
 */
public class HistoryAdapter extends RecyclerView.Adapter {
    private List<HistoryEntry> entries;
    BaseActivity activity;
    private int sourceType;
    String accountName;
    /**
     * Indexed by HistoryEntry.actionType, so action types run from 0 to 6. Index 4 reuses the
     * liked label, and describeAction reads indices 0 and 1 to append the liked and followed
     * labels.
     */
    public static int[] actionLabels = { R.string.liked, R.string.followed, R.string.commented, R.string.unfollowed, R.string.liked, R.string.dmmed, R.string.story_viewed};
    BaseListFragment host;
    /**
     * Set while a page query runs, so later binds of the trigger row start no second load.
     * reachedEnd is set once a page comes back short and stops loading for good.
     */
    private boolean loadingMore = false;
    private boolean reachedEnd = false;
    /**
     * Number of user refreshes queued or in flight. It is raised before each request is scheduled
     * and also sets how far apart the requests are spaced.
     */
    public AtomicInteger pendingRequests = new AtomicInteger();
    public HistoryAdapter(BaseActivity activity, List<HistoryEntry> entries, String accountName, int sourceType, BaseListFragment host) {
        this.activity = activity;
        this.entries = entries;
        this.accountName = accountName;
        this.sourceType = sourceType;
        this.host = host;
    }


    // Builds the explanation text of an entry; empty when its target can't be described.
    private String describeAction(HistoryEntry entry, boolean likedBackFollower, boolean followedBackUser) {
        String action = getActivity().getString(actionLabels[entry.actionType]);
        // bindItem passes its likedMedia result into likedBackFollower and its likedBackFollower
        // result into followedBackUser, so these extras follow those lookups. For example,
        // actionType 1 with likedBackFollower true gives the followed label, a comma and the liked
        // label.
        if(entry.actionType == 1 && likedBackFollower)
            action += ", " + getActivity().getString(actionLabels[0]);

        if(entry.actionType == 2 && followedBackUser)
            action += ", " + getActivity().getString(actionLabels[1]);

        if(entry.actionType == 2 && likedBackFollower)
            action += ", " + getActivity().getString(actionLabels[0]);

        // Story views are counted, so the count goes in front of the label, for example 5 followed
        // by the story-viewed label.
        if(entry.actionType == 6) {
            action = entry.count + " " +  action;
        }

        String comment = "";
        // Comments always show their text. Type 5 entries show it only when it is non-null and not
        // the literal string "null". The text goes on its own line in quotes.
        if(entry.actionType == 2 || (entry.actionType == 5 && entry.text != null && !entry.text.equals("null")))
            comment = "\n\"" + entry.text + "\"";



        String who = "";
        // The target type decides who the action was aimed at: 40 a hashtag, 50 a location, 60 and
        // 70 a user's followers or followings, and 100 plus a DirectMessageFor value a DM
        // audience. Type 80 and unknown types give no target.
        if(entry.targetType == 40) {
            if(entry.hashtag == null)
                who = "";
            else who = "#" + entry.hashtag.getName();
        } else if(entry.targetType == 50) {
            if(entry.location == null)
                who = "";
            else if(entry.location.getName() != null) {
                who += getActivity().getResources().getString(R.string.location_info, entry.location.getName());
            }else if(entry.location.getAddress() != null) {
                who += getActivity().getResources().getString(R.string.location_info, entry.location.getAddress());
            }
        } else if(entry.targetType == 60) {
            if(entry.targetUser == null)
                who = "";
            else who += getActivity().getResources().getString(R.string.s_followers, entry.targetUser.getUsername());
        } else if(entry.targetType == 70) {
            if(entry.targetUser == null)
                who = "";
            else who += getActivity().getResources().getString(R.string.s_followings, entry.targetUser.getUsername());
        } else if(entry.targetType == 80) {
            who = "";
        } else if(entry.targetType == 100 + DirectMessageContainer.DirectMessageFor.ALL_FOLLOWERS.getValue()) {
            who += getActivity().getResources().getString(R.string.all_followers_dm).toLowerCase();
        }else if(entry.targetType == 100 + DirectMessageContainer.DirectMessageFor.NEW_FOLLOWERS.getValue()) {
            who += getActivity().getResources().getString(R.string.new_followers_dm).toLowerCase();
        }else if(entry.targetType == 100 + DirectMessageContainer.DirectMessageFor.ALL_FOLLOWINGS.getValue()) {
            who += getActivity().getResources().getString(R.string.all_followings_dm).toLowerCase();
        }else if(entry.targetType == 100 + DirectMessageContainer.DirectMessageFor.NEW_FOLLOWINGS.getValue()) {
            who += getActivity().getResources().getString(R.string.new_followings_dm).toLowerCase();
        }else {
            who = "";
        }


        // Without a target there is nothing to explain, and bindItem hides the explanation view.
        if(who.equals(""))
            return "";


        return getActivity().getResources().getString(R.string.action_text_history, action, who, comment);
    }

    private void bindItem(HistoryEntry entry, HistoryViewHolder.ActionItemViews item, boolean likedMedia, boolean likedBackFollower) {

        // For subtypes 11 and 12 the caller is a background thread, so view work is posted to the
        // UI thread. When called from the UI thread, runOnUiThread runs it at once.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A cell recycled for another entry before this bind ran keeps its new entry.
                if (item.root.getTag() != entry)
                    return;
                Display display = getActivity().getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                // The cell image is square: a third of the screen width after subtracting
                // AppUtils.dpToPx(10).
                int width = (size.x - AppUtils.dpToPx(10)) / 3;

                // For example, a 1080 px wide screen where dpToPx(10) gives 30 px leaves (1080 -
                // 30) / 3 = 350 px per side.
                item.mediaImage.getLayoutParams().width = width;
                item.mediaImage.getLayoutParams().height = width;
                Date date = new Date(entry.timestamp);
                item.dateText.setText(DateFormat.getDateTimeInstance().format(date));
                // Both branches set the avatar, the name and the click listener, so a reused cell
                // shows nothing of its previous user.
                if (entry.user != null) {
                    Picasso.with(getActivity()).load(entry.user.getProfilePicUrl()).placeholder(R.drawable.user).into(item.avatar);
                    item.userNameText.setText(entry.user.getUsername());
                    item.userLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ProfileLinks.openProfile(entry.user.getUsername(), getActivity());
                        }
                    });
                } else {
                    Picasso.with(getActivity()).load(R.drawable.user).into(item.avatar);
                    item.userNameText.setText("");
                    item.userLayout.setOnClickListener(null);
                }
                // The media slot shows, in order of preference, the media image, then the user's
                // picture cropped to a circle with the small avatar hidden, then the no-data
                // drawable.
                if (entry.media != null && entry.media.getImageUrl() != null && !"".equals(entry.media.getImageUrl())) {
                    Picasso.with(getActivity()).load(entry.media.getImageUrl()).placeholder(R.drawable.nodata).resize(width, width).into(item.mediaImage);
                    item.mediaImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ProfileLinks.openMedia(entry.media.getCode(), getActivity());
                        }
                    });
                    if (entry.user != null) {
                        item.avatar.setVisibility(View.VISIBLE);
                    }
                } else if (entry.user != null) {
                    item.avatar.setVisibility(View.GONE);
                    item.mediaImage.setVisibility(View.VISIBLE);
                    Picasso.with(getActivity()).load(entry.user.getProfilePicUrl()).placeholder(R.drawable.user).transform(new CircleCropTransform()).into(item.mediaImage);
                    item.mediaImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ProfileLinks.openProfile(entry.user.getUsername(), getActivity());
                        }
                    });
                } else {
                    Picasso.with(getActivity()).load(R.drawable.nodata).into(item.mediaImage);
                    item.mediaImage.setOnClickListener(null);
                }


                // An empty description hides the explanation view. Otherwise the text is built a
                // second time for display.
                if(describeAction(entry, likedMedia, likedBackFollower).equals("")) {
                    item.explanationText.setVisibility(View.GONE);
                }else {
                    item.explanationText.setVisibility(View.VISIBLE);

                    item.explanationText.setText(describeAction(entry, likedMedia, likedBackFollower));
                }
            }
        });
    }

    private BaseActivity getActivity() {
        return activity;
    }

    // Each row shows three entries.
    @Override
    public int getItemCount() {
        if (entries.size() == 0) return 0;
        // Ceiling of size / 3. For example, 7 entries make 3 rows, and the last row holds entry 6
        // while bindRow hides its other two cells.
        return (entries.size() + 2) / 3;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createRow(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindRow((HistoryViewHolder) holder, position);
    }



    public void bindRow(HistoryViewHolder holder, int position) {
        // Binding the row two before the last full row starts the next page: with 30 entries,
        // binding row 8 of rows 0 to 9 loads more. With fewer than six entries the target row is
        // negative, so no bind starts a load.
        if(entries.size() != 0 && position == entries.size() / 3 - 2 && !loadingMore && !reachedEnd)
            loadMore();
        for(int i = 0 ; i< 3; i ++) {
            final HistoryViewHolder.ActionItemViews item = holder.items[i];
            // Row 2, for example, covers entries 6, 7 and 8.
            int itemPos = position * 3 + i;
            if (itemPos < entries.size()) {
                item.root.setVisibility(View.VISIBLE);
                final HistoryEntry entry = entries.get(itemPos);
                // The tag lets bindItem's posted work skip cells that have since been bound to a
                // different entry.
                item.root.setTag(entry);
                // Users with missing details are fetched again, with the requests spread out in time.
                if(entry.user != null && entry.user.id != null && !entry.refreshing  && (entry.user.getProfilePicUrl() == null || entry.user.getUsername() == null)) {
                    // refreshing keeps later binds of the same entry from queueing a second
                    // request while one is pending.
                    entry.refreshing = true;
                    pendingRequests.incrementAndGet();
                    // The delay uses the counter after the increment: the first pending request
                    // waits 2 s and the third waits 6 s, so requests queued together go out 2 s
                    // apart.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Skipped when the activity is finishing or the host fragment is
                            // inactive, so no request is made for a screen that is going away.
                            if(activity.isFinishing() || !host.isActive())
                                return;
                            // On failure only the counter is lowered. refreshing stays true, so
                            // this entry object is not fetched again.
                            AccountApiService.getInstance().getUserInfo(entry.user.id, accountName, result -> {
                                entry.user = HistoryEntry.fromUser(result.getUser());
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Room disallows database writes on the main thread by
                                        // default, so the refreshed entry is saved from a new
                                        // thread.
                                        App.getInstance().getDatabase().historyDao().update(entry);
                                        entry.refreshing = false;
                                        // Redraws only when the count left is a multiple of three,
                                        // such as 3 or 0, which batches notifyDataSetChanged calls
                                        // across many refreshes.
                                        if (pendingRequests.decrementAndGet() % 3 == 0) {
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    notifyDataSetChanged();
                                                }
                                            });
                                        }
                                    }

                                }).start();
                            }, error -> pendingRequests.decrementAndGet());
                        }
                    }, pendingRequests.get() * 1000L * 2L);
                }



                // Subtypes 11 and 12 need database lookups, which run off the UI thread. Other
                // subtypes are bound directly, and only subType 10 counts as liked media there.
                if(entry.subType == 11 || entry.subType == 12) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            boolean likedMedia = false;
                            // For subType 11 this stays true without a lookup. Only subType 12
                            // checks for a recorded follow of the same user from the same account.
                            boolean likedBackFollower = true;
                            if (entry.media != null)
                                likedMedia = App.getInstance().getDatabase().historyDao().countLiked(entry.accountId, entry.media.getId()) > 0;
                            if (entry.subType != 11)
                                likedBackFollower = entry.user != null
                                        && App.getInstance().getDatabase().historyDao().countFollowed(entry.accountId, entry.user.id) > 0;
                            bindItem(entry, item, likedMedia, likedBackFollower);
                        }
                    }).start();

                }else {
                    bindItem(entry, item, entry.subType == 10, false);

                }
            } else {
                // INVISIBLE rather than GONE keeps the empty cells' space, so the remaining cells
                // keep their place in the row.
                item.root.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Adds entries not already present and re-sorts. It does not notify the RecyclerView, so
     * callers must refresh it themselves.
     */
    public void mergeEntries(List<HistoryEntry> newEntries) {
        // An empty adapter adopts the given list object itself, unsorted and without duplicate
        // checks.
        if(entries == null || entries.size() == 0) {
            entries = newEntries;
        } else {
            for(HistoryEntry newEntry : newEntries) {
                boolean gotIt = false;
                for(HistoryEntry oldEntry : entries) {
                    // Entries match when both timestamp and accountId are equal. Accepted entries
                    // join the list at once, so duplicates within newEntries are dropped too. The
                    // scan compares every new entry against every old one.
                    if(oldEntry.timestamp.equals(newEntry.timestamp) && oldEntry.accountId.equals(newEntry.accountId)) {
                        gotIt = true;
                        break;
                    }
                }
                if(!gotIt)
                    entries.add(newEntry);

            }
            // Newest first.
            Collections.sort(entries, new Comparator<HistoryEntry>() {
                @Override
                public int compare(HistoryEntry a1, HistoryEntry a2) {
                    return a2.timestamp.compareTo(a1.timestamp);
                }
            });
        }
    }

    public class HistoryViewHolder extends RecyclerView.ViewHolder {
        /**
         * Cells 0 to 2 map to item_1, item_2 and item_3 of the row layout, matching itemPos =
         * position * 3 + i in bindRow.
         */
        ActionItemViews[] items = new ActionItemViews[3];
        View itemView;

        public HistoryViewHolder(View v) {
            super(v);
            itemView = v;
            items[0] = new ActionItemViews(v.findViewById(R.id.item_1));
            items[1] = new ActionItemViews(v.findViewById(R.id.item_2));
            items[2] = new ActionItemViews(v.findViewById(R.id.item_3));
        }

        public class ActionItemViews {
            View root;
            TextView dateText;
            RelativeLayout userLayout;
            CircleImageView avatar;
            TextView userNameText;
            ImageView mediaImage;
            TextView explanationText;
            public ActionItemViews(View v) {
                root = v;
                 dateText = v.findViewById(R.id.tv_date);
                 userLayout = v.findViewById(R.id.rel_user);
                 avatar = v.findViewById(R.id.profile_pic);
                 userNameText = v.findViewById(R.id.user_name);
                 mediaImage = v.findViewById(R.id.iv_item);
                explanationText = v.findViewById(R.id.tv_explanation);

            }
        }

    }
    public HistoryViewHolder createRow(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_history_action, parent, false);

        return new HistoryViewHolder(v);
    }


    // Loads the next page of entries older than the last one shown.
    private void loadMore() {
        // Set before the thread starts, so the next bind on the UI thread already sees a load in
        // progress.
        loadingMore = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                if(activity.isFinishing() || !host.isActive())
                    return;
                // Asks for up to 30 entries older than the last, and so oldest, shown entry,
                // passing the source type both raw and mapped by AutomationScheduler. A page
                // shorter than 30 means no older entries remain.
                final List<HistoryEntry> newEntries =  App.getInstance().getDatabase().historyDao().getOlderEntries(accountName, sourceType, AutomationScheduler.mapSourceType(sourceType), entries.get(entries.size() - 1).timestamp, 30);
                if(newEntries.size() < 30)
                    reachedEnd = true;
                // Checked again because the query may finish after the screen has started closing.
                if(activity.isFinishing() || !host.isActive())
                    return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Appending on the UI thread keeps the list from changing in the middle of
                        // a bind. loadingMore is cleared only after the redraw.
                        entries.addAll(newEntries);
                        notifyDataSetChanged();
                        loadingMore = false;
                    }
                });
            }
        }).start();
    }
}
