package privateAPI.models.output;

import privateAPI.models.output.FalconFeed.FalconUserShortOutput;

/**
 * A user's profile as the account service answers it.
 */
public class FalconUserFullOutput extends FalconUserShortOutput {

    public boolean isConsistent() {
        return getPk() != null && !getPk().isEmpty() && getUsername() != null && !getUsername().isEmpty();
    }
}
