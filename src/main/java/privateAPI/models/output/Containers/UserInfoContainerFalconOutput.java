/*
 * Wraps the user of a login or user-info answer; isUserConsistent also fails when user is absent.
 */
package privateAPI.models.output.Containers;

import privateAPI.models.output.FalconUserFullOutput;

public class UserInfoContainerFalconOutput {
    private FalconUserFullOutput user;

    public FalconUserFullOutput getUser() {
        return user;
    }

    public boolean isUserConsistent() {
        return user != null && user.isConsistent();
    }
}
