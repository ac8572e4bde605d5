/*
 * Room row for one relation between an owning account and another user, keyed on the pair so the
 * same user can appear once for each account.
 */
package appDataRoom.db.users;

import androidx.annotation.NonNull;
import androidx.room.Entity;

/**
 * One user as seen from one account (ownerPk). The flags are 1 or 0; isFollower and isFollowing
 * are 2 for a short time during a sync (see CachedUserDao.resetFollowers). Times are in ms.
 */
@Entity(tableName = "cached_user", primaryKeys = {"ownerPk", "pk"})
public class CachedUser {
    // Together with pk this forms the key, so a REPLACE insert overwrites the whole row for that
    // pair, flags included.
    @NonNull
    public String ownerPk;
    @NonNull
    public String pk;
    // A nullable Integer: SQL tests such as isFollower = 1 skip null rows, and
    // UserListAdapter.isSet treats null as unset.
    public Integer isFollower;
    public Integer isFollowing;
    /**
     * Stopped following the owner (the new unfollowers list).
     */
    public Integer isUnfollower;
    public Integer isBlocked;
    public Integer isRequested;
    /**
     * Liked one of the owner's recent media.
     */
    public Integer isLiker;
    /**
     * When a flag last changed.
     */
    public Long changeTime;
    /**
     * When a sync last saw the user in either list.
     */
    public Long lastSeenTime;
    public String fullName;
    public String username;
    public String profilePicUrl;
}
