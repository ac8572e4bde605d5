package privateAPI.models.output.FalconFeed;

/**
 * The acting account's relation to a target; a flag the answer leaves out is null.
 */
public class FalconFriendshipStatusOutput {
    private String status;
    private Boolean following;
    private Boolean blocking;
    private Boolean outgoing_request;

    public String getStatus() {
        return status;
    }

    public Boolean getFollowing() {
        return following;
    }

    public Boolean getBlocking() {
        return blocking;
    }

    public Boolean getOutgoing_request() {
        return outgoing_request;
    }
}
