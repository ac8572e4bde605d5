package privateAPI.models.input;

/**
 * The user name and password an account signs in with.
 */
public class SignatureData {
    private String username;
    private String password;

    public SignatureData(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
