package privateAPI.models.configuration;

/**
 * The key requests are signed with; empty means unsigned (remote config "signing_config").
 */
public class SigningConfig {
    public String key;
}
