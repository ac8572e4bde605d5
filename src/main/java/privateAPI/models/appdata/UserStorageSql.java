package privateAPI.models.appdata;

public class UserStorageSql {

    public static void deleteUsers(String appUser) {
        // TODO(issue 7)
    }
}
