/*
 * Request parameters that also carry one story-feed reel, set and read through a plain setter and
 * getter.
 */
package com.evvirex.backgroundtasks.automation.models;

import privateAPI.models.output.Containers.UserStoryFeedOutput;

public class ReelRequestParams extends RequestParams {
    private UserStoryFeedOutput.Reel reel;

    public void setReel(UserStoryFeedOutput.Reel reel) {
        this.reel = reel;
    }

    public UserStoryFeedOutput.Reel getReel() {
        return reel;
    }
}
