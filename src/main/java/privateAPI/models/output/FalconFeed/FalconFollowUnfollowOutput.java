/*
 * Answer of follow, unfollow and seen requests: only a status string.
 */
package privateAPI.models.output.FalconFeed;

public class FalconFollowUnfollowOutput {
    private String status;

    public String getStatus() {
        return status;
    }
}
