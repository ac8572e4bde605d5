package privateAPI.models.appdata;

import privateAPI.models.output.FalconFeed.FalconUserShortOutput;

public class WorkingMemory {

    public static void addUser(String appUser, FalconUserShortOutput user) {
        // TODO(issue 7)
    }

    public static void removerUsers(String appUser) {
        // TODO(issue 7)
    }
}
