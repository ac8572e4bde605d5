package privateAPI.models.appdata;

public class AutomationInfo {

    public static void remove(String userId) {
        // TODO(issue 6)
    }
}
