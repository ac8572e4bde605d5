/*
 * Holds the single column that HistoryDao.getActionDone reads back, and builds the history rows
 * that record actions, filling in the embedded audience object that the target type calls for.
 */
package appDataRoom.data.entities;

import appDataRoom.model.entity.HistoryEntry;
import privateAPI.models.output.FalconFeed.FalconUserShortOutput;

/**
 * The newest story time viewed for one author, read from the history.
 */
public class ActionDone {
    /**
     * Null when the account has no story-view entry for that author, because MAX over no rows
     * yields NULL.
     */
    public Long lastSeenStory;

    /**
     * Builds the history entry of one author's viewed stories: user is the author, and tagType and
     * tagValue tell where the stories were found (hashtag, location, or a user's followers or
     * followings by pk).
     */
    public static HistoryEntry create(String accountId, HistoryEntry.Hashtag hashtag, FalconUserShortOutput user, int tagType, int actionType, int code, HistoryEntry.Media media, String tagValue, int count, long takenAt) {
        HistoryEntry entry = new HistoryEntry();
        entry.accountId = accountId;
        entry.user = HistoryEntry.fromUser(user);
        entry.targetType = tagType;
        entry.actionType = actionType;
        entry.sourceType = code;
        entry.media = media;
        entry.count = count;
        entry.storyTime = takenAt;
        // timestamp is when the row was built, while storyTime carries the story's own taken time.
        entry.timestamp = System.currentTimeMillis();
        entry.hashtag = hashtag;
        // A hashtag passed in is kept as is, and one is built from tagValue only when none is
        // given; types other than 40, 50, 60 and 70 leave location and targetUser null.
        if (tagType == 40 && hashtag == null) {
            entry.hashtag = new HistoryEntry.Hashtag();
            entry.hashtag.name = tagValue;
        } else if (tagType == 50) {
            entry.location = new HistoryEntry.Location();
            entry.location.name = tagValue;
        } else if (tagType == 60 || tagType == 70) {
            entry.targetUser = new HistoryEntry.User();
            // tagValue is a pk here, so the pk fills both id and username, and any screen that
            // shows the username shows the pk.
            entry.targetUser.id = tagValue;
            entry.targetUser.username = tagValue;
        }
        return entry;
    }
}
