package privateAPI.models.configuration;

import java.util.Map;

/**
 * Extra headers sent with every account service request (remote config "header_config").
 */
public class HeaderConfig {
    public Map<String, String> headers;
}
