package privateAPI.models.output;

import java.util.List;

import privateAPI.models.output.FalconFeed.FalconUserShortOutput;

/**
 * One page of a follower or following list; big_list marks that next_max_id leads to another page.
 */
public class FollowersFalconOutput {
    private List<FalconUserShortOutput> users;
    private Boolean big_list;
    private String next_max_id;

    public List<FalconUserShortOutput> getUsers() {
        return users;
    }

    public Boolean getBig_list() {
        return big_list;
    }

    public String getNext_max_id() {
        return next_max_id;
    }
}
