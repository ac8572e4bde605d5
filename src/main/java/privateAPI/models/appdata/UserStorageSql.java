/*
 * Deletes the stored user rows of one app user, opening a database helper for the call and closing
 * it afterwards.
 */
package privateAPI.models.appdata;

import com.evvirex.App;
import com.evvirex.userdb.UserEntryDbHelper;

public class UserStorageSql {

    public static void deleteUsers(String appUser) {
        UserEntryDbHelper helper = new UserEntryDbHelper(App.getInstance());
        helper.deleteUsersForAppUser(helper.getWritableDatabase(), appUser);
        helper.close();
    }
}
