package privateAPI.models.output.Containers;

import java.util.List;

import privateAPI.models.output.FalconFeed.FalconUserShortOutput;

/**
 * A user's current stories; reel is null when there are none.
 */
public class UserStoryFeedOutput {
    private Reel reel;

    public Reel getReel() {
        return reel;
    }

    /**
     * seen is when the acting account last saw this reel, latest_reel_media when it last changed.
     */
    public static class Reel {
        private String id;
        private List<Item> items;
        private long seen;
        private long latest_reel_media;

        public String getId() {
            return id;
        }

        public List<Item> getItems() {
            return items;
        }

        public long getSeen() {
            return seen;
        }

        public long getLatest_reel_media() {
            return latest_reel_media;
        }
    }

    public static class Item {
        private String id;
        private FalconUserShortOutput user;
        private long taken_at;

        public String getId() {
            return id;
        }

        public FalconUserShortOutput getUser() {
            return user;
        }

        public long getTaken_at() {
            return taken_at;
        }
    }
}
