/*
 * Room entity for the history table. The nested value classes are flattened into prefixed columns
 * (hashtag_name, user_id, media_id and so on), and HistoryDao's queries use those names. Rows are
 * built by ActionDone.create and written with save.
 */
package appDataRoom.model.entity;

import androidx.room.Embedded;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import com.evvirex.App;

import privateAPI.models.output.FalconFeed.FalconUserShortOutput;

/**
 * One action done for an account, as the history screen shows it.
 */
@Entity(tableName = "history")
public class HistoryEntry {
    /**
     * Room fills the key on insert, but save returns nothing, so this object keeps the id it had
     * before.
     */
    @PrimaryKey(autoGenerate = true)
    public long id;
    public String accountId;
    /**
     * Index into HistoryAdapter.actionLabels (6: story viewed).
     */
    public int actionType;
    public int subType;
    /**
     * The audience: 40 hashtag, 50 location, 60/70 a user's followers/followings, 100+ DM audiences.
     */
    public int targetType;
    /**
     * The automation request code that made the entry (25: story view).
     */
    public int sourceType;
    public int count;
    public String text;
    /**
     * When the action was done, in ms.
     */
    public Long timestamp;
    /**
     * taken_at of the newest story viewed.
     */
    public Long storyTime;
    /**
     * A null embedded object stores null in all its prefixed columns, and Room reads it back as
     * null when all of those columns are null.
     */
    @Embedded(prefix = "hashtag_")
    public Hashtag hashtag;
    @Embedded(prefix = "location_")
    public Location location;
    @Embedded(prefix = "target_")
    public User targetUser;
    /**
     * Its id column, user_id, is what HistoryDao filters on for follows and story views.
     */
    @Embedded(prefix = "user_")
    public User user;
    /**
     * media_id is what countLiked matches on.
     */
    @Embedded(prefix = "media_")
    public Media media;
    /**
     * Set while the user's profile is being fetched again; not stored.
     */
    @Ignore
    public transient boolean refreshing;

    public static User fromUser(FalconUserShortOutput falconUser) {
        // Copies pk, username and picture URL from the API user; a null argument throws
        // NullPointerException here.
        User user = new User();
        user.id = falconUser.getPk();
        user.username = falconUser.getUsername();
        user.profilePicUrl = falconUser.getProfile_pic_url();
        return user;
    }

    public void save() {
        // Inserts on the calling thread through App's shared database.
        App.getInstance().getDatabase().historyDao().insert(this);
    }

    public static class Hashtag {
        public String name;

        public String getName() {
            return name;
        }
    }

    public static class Location {
        public String name;
        public String address;

        public String getName() {
            return name;
        }

        public String getAddress() {
            return address;
        }
    }

    public static class User {
        public String id;
        public String username;
        public String profilePicUrl;

        public String getUsername() {
            return username;
        }

        public String getProfilePicUrl() {
            return profilePicUrl;
        }
    }

    /**
     * Stored as media_id, media_code and media_imageUrl.
     */
    public static class Media {
        public String id;
        public String code;
        public String imageUrl;

        public String getId() {
            return id;
        }

        public String getCode() {
            return code;
        }

        public String getImageUrl() {
            return imageUrl;
        }
    }
}
