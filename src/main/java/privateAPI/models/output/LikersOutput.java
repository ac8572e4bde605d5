package privateAPI.models.output;

import java.util.List;

import privateAPI.models.output.FalconFeed.FalconUserShortOutput;

/**
 * The users who liked a post.
 */
public class LikersOutput {
    private List<FalconUserShortOutput> users;

    public List<FalconUserShortOutput> getUsers() {
        return users;
    }
}
