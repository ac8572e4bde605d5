/*
 * Room queries that keep each account's relation flags current and read the lists the screens
 * show. A sync marks current followers and followings with 2, the merge re-inserts the users it
 * sees with 1, and markStale turns the leftover 2s into 0 with the change time, so users missing
 * from the new lists drop out. Unfollowers are flagged at that step and cleared later by
 * clearRefollowers or clearUnfollowers. The ghost queries multiply their seconds argument by 1000:
 * a time of 60 keeps rows with changeTime at or above 60000. IFNULL counts users that setLikers
 * never touched as non-likers.
 */
package appDataRoom.db.users;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

/**
 * Id lists come newest change first. The "Since" queries take the time in seconds (the mass
 * service's default is in seconds) and keep the users whose relation changed at or after it; a
 * ghost is a user with no like on the owner's recent media.
 */
@Dao
public interface CachedUserDao {
    /**
     * REPLACE deletes and rewrites the row for the same (ownerPk, pk), so every field the caller
     * leaves null, such as isUnfollower, is stored as null.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(CachedUser user);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<CachedUser> users);

    // A sync's first step: 2 marks the followers of the last sync until the merge sets 1 again.
    @Query("UPDATE cached_user SET isFollower = 2 WHERE ownerPk = :owner AND isFollower = 1")
    void resetFollowers(String owner);

    /**
     * The same 2 marking for followings, which markStaleFollowing later resolves.
     */
    @Query("UPDATE cached_user SET isFollowing = 2 WHERE ownerPk = :owner AND isFollowing = 1")
    void resetFollowing(String owner);

    // After the merge: followers no longer in the list become unfollowers.
    @Query("UPDATE cached_user SET isFollower = 0, isUnfollower = 1, changeTime = :time WHERE ownerPk = :owner AND isFollower = 2")
    void markStaleFollowers(Long time, String owner);

    /**
     * Unlike followers, dropped followings get no extra flag, and only changeTime records the
     * drop.
     */
    @Query("UPDATE cached_user SET isFollowing = 0, changeTime = :time WHERE ownerPk = :owner AND isFollowing = 2")
    void markStaleFollowing(Long time, String owner);

    /**
     * Returns every row of the owner; UserListAdapter filters them in memory.
     */
    @Query("SELECT * FROM cached_user WHERE ownerPk = :owner")
    List<CachedUser> getUsers(String owner);

    /**
     * Newest drops come first, and rows with a null changeTime sort last under DESC in SQLite.
     */
    @Query("SELECT pk FROM cached_user WHERE ownerPk = :owner AND isUnfollower = 1 ORDER BY changeTime DESC")
    List<String> getUnfollowers(String owner);

    /**
     * Empties the whole unfollower list of the owner, whatever the follow flags are.
     */
    @Query("UPDATE cached_user SET isUnfollower = 0 WHERE ownerPk = :owner")
    void clearUnfollowers(String owner);

    // Unfollowers who follow the owner again.
    @Query("UPDATE cached_user SET isUnfollower = 0 WHERE ownerPk = :owner AND isUnfollower = 1 AND isFollower = 1")
    void clearRefollowers(String owner);

    /**
     * Returns null when the pair has no row.
     */
    @Query("SELECT * FROM cached_user WHERE ownerPk = :owner AND pk = :pk")
    CachedUser getUser(String owner, String pk);

    /**
     * Only 1 counts, so while a sync runs, the users marked 2 are left out until the merge sets
     * them back to 1.
     */
    @Query("SELECT * FROM cached_user WHERE ownerPk = :owner AND isFollower = 1")
    List<CachedUser> getFollowers(String owner);

    @Query("SELECT * FROM cached_user WHERE ownerPk = :owner AND isFollowing = 1")
    List<CachedUser> getFollowings(String owner);

    // Followed, not following back.
    @Query("SELECT pk FROM cached_user WHERE ownerPk = :owner AND isFollowing = 1 AND isFollower = 0 ORDER BY changeTime DESC")
    List<String> getNonFollowerIds(String owner);

    /**
     * All followings whether or not they follow back, with the newest change first.
     */
    @Query("SELECT pk FROM cached_user WHERE ownerPk = :owner AND isFollowing = 1 ORDER BY changeTime DESC")
    List<String> getAllFollowingIds(String owner);

    // Ghost followers the owner follows.
    @Query("SELECT pk FROM cached_user WHERE ownerPk = :owner AND isFollower = 1 AND isFollowing = 1 AND IFNULL(isLiker, 0) = 0 AND changeTime >= :time * 1000 ORDER BY changeTime DESC")
    List<String> getFollowingIdsSince(String owner, Long time);

    // All ghost followers.
    @Query("SELECT pk FROM cached_user WHERE ownerPk = :owner AND isFollower = 1 AND IFNULL(isLiker, 0) = 0 AND changeTime >= :time * 1000 ORDER BY changeTime DESC")
    List<String> getFollowingIdsSinceForBlock(String owner, Long time);

    // Ghost followings that don't follow back.
    @Query("SELECT pk FROM cached_user WHERE ownerPk = :owner AND isFollowing = 1 AND isFollower = 0 AND IFNULL(isLiker, 0) = 0 AND changeTime >= :time * 1000 ORDER BY changeTime DESC")
    List<String> getUnfollowerIdsSince(String owner, Long time);

    // All ghost followings.
    @Query("SELECT pk FROM cached_user WHERE ownerPk = :owner AND isFollowing = 1 AND IFNULL(isLiker, 0) = 0 AND changeTime >= :time * 1000 ORDER BY changeTime DESC")
    List<String> getFollowerIdsSince(String owner, Long time);

    // The likers of the owner's recent media get 1, everyone else 0.
    @Query("UPDATE cached_user SET isLiker = (pk IN (:likers)) WHERE ownerPk = :owner")
    void setLikers(String owner, List<String> likers);

    /**
     * An UPDATE only changes a row that already exists; with no cached row for the pair, nothing
     * is written.
     */
    @Query("UPDATE cached_user SET isFollowing = :following, changeTime = :time WHERE ownerPk = :owner AND pk = :pk")
    void setFollowing(String owner, String pk, int following, long time);

    // After a block-unblock the two no longer follow each other.
    @Query("UPDATE cached_user SET isBlocked = 1, isFollower = 0, isFollowing = 0 WHERE ownerPk = :owner AND pk = :pk")
    int markBlocked(String owner, String pk);

    /**
     * Removing the row takes the user out of every list, the unfollowers included.
     */
    @Query("DELETE FROM cached_user WHERE ownerPk = :owner AND pk = :pk")
    void deleteUser(String owner, String pk);

    /**
     * Drops every relation row of the owner; history rows are kept.
     */
    @Query("DELETE FROM cached_user WHERE ownerPk = :owner")
    void deleteAll(String owner);
}
