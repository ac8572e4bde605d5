/*
 * Room queries over the history table: record and update actions, count earlier likes of a media
 * or follows of a user, page entries newest first for display, and prune old rows. Columns such as
 * media_id and user_id are the prefixed fields that HistoryEntry embeds.
 */
package appDataRoom.model;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

import appDataRoom.data.entities.ActionDone;
import appDataRoom.model.entity.HistoryEntry;

@Dao
public interface HistoryDao {
    /**
     * id is generated, so the entry's id must still be 0 when it is inserted.
     */
    @Insert
    void insert(HistoryEntry entry);

    /**
     * Matches the row by id, so the entry must carry the id it was stored under.
     */
    @Update
    void update(HistoryEntry entry);

    // Action types 0 and 4 are likes.
    @Query("SELECT COUNT(*) FROM history WHERE accountId = :accountId AND media_id = :mediaId AND actionType IN (0, 4)")
    int countLiked(String accountId, String mediaId);

    /**
     * Counts earlier follow entries (action type 1) for this user.
     */
    @Query("SELECT COUNT(*) FROM history WHERE accountId = :accountId AND user_id = :userId AND actionType = 1")
    int countFollowed(String accountId, String userId);

    // One page, newest first, of the entries made by either source type.
    @Query("SELECT * FROM history WHERE accountId = :accountId AND sourceType IN (:sourceType, :mappedSourceType) AND timestamp < :timestamp ORDER BY timestamp DESC LIMIT :limit")
    List<HistoryEntry> getOlderEntries(String accountId, int sourceType, int mappedSourceType, Long timestamp, int limit);

    /**
     * Prunes across all accounts, not just one.
     */
    @Query("DELETE FROM history WHERE timestamp < :time")
    void deleteOlderThan(long time);

    /**
     * Deletes the account's entries from since onward; older entries stay.
     */
    @Query("DELETE FROM history WHERE accountId = :accountId AND timestamp >= :since")
    void resetSince(String accountId, long since);

    @Query("DELETE FROM history WHERE accountId = :accountId")
    void deleteAll(String accountId);

    // The newest story of targetPk that the account has viewed.
    @Query("SELECT MAX(storyTime) AS lastSeenStory FROM history WHERE accountId = :accountId AND user_id = :targetPk AND actionType = 6")
    ActionDone getActionDone(String accountId, String targetPk);
}
