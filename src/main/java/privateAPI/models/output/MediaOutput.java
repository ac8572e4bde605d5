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

        public String getId() {
            return id;
        }
    }
}
