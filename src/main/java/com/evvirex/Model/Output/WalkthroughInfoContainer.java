/*
 * A remote-config walkthrough: an id and its pages, shown after the splash only while that id is
 * unmarked in preferences.
 */
package com.evvirex.Model.Output;

import com.evvirex.Util.AppUtils;

import java.util.List;

/**
 * The walkthrough pages the remote configuration names; each container id is shown once after the splash.
 */
public class WalkthroughInfoContainer {
    public int id;
    public List<Page> models;

    public static class Page {
        public String title;
        public String text;
    }

    public boolean showableAfterSplash() {
        // Null or empty pages rule it out too; a new id in the config shows it again, because the
        // preference key includes the id.
        return models != null && !models.isEmpty() && !AppUtils.isWalkthroughShown(id);
    }
}
