/*
 * A user's posts as parsed from getUserMedia; a media id is what getMediaLikers takes.
 */
package privateAPI.models.output;

import java.util.List;

/**
 * A user's posts.
 */
public class MediaOutput {
    private List<Media> items;

    public List<Media> getItems() {
        return items;
    }

    public static class Media {
        private String id;
        private long taken_at;

        public String getId() {
            return id;
        }

        public long getTaken_at() {
            return taken_at;
        }
    }
}
