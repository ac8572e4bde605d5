package privateAPI.models.appdata;

/**
 * Direct messages sent by the app; a history entry's target type is 100 plus the audience's value.
 */
public class DirectMessageContainer {

    public enum DirectMessageFor {
        ALL_FOLLOWERS(1), NEW_FOLLOWERS(2), ALL_FOLLOWINGS(3), NEW_FOLLOWINGS(4);

        private final int value;

        DirectMessageFor(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
