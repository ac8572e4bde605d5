package com.evvirex.accounts;

import privateAPI.models.output.FalconUserFullOutput;

public class UserListAdapter {

    public interface UserFetchListener {
        void onFetchStarted();

        void onUserLoaded(FalconUserFullOutput user);
    }
}
