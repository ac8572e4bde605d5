package privateAPI.models.configuration;

/**
 * Where the account service lives (remote config "endpoint_config").
 */
public class EndpointConfig {
    public String baseUrl;
    public String webLoginUrl;
}
