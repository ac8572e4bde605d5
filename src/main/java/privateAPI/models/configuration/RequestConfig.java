package privateAPI.models.configuration;

/**
 * Timeout and retries of account service requests (remote config "request_config").
 */
public class RequestConfig {
    public int timeoutMs;
    public int retries;
}
