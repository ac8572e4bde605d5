package privateAPI.models.output;

import privateAPI.models.output.Containers.UserStoryFeedOutput;

/**
 * The stories of a hashtag or a location; story is null when there are none.
 */
public class TagFeedOutput {
    private UserStoryFeedOutput.Reel story;

    public UserStoryFeedOutput.Reel getStory() {
        return story;
    }
}
