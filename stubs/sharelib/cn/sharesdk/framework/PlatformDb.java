// Stands in for the share SDK's PlatformDb: the identity a sign-in handed back (user id, access
// token and other named values such as "unionid").
package cn.sharesdk.framework;

import java.util.Map;

public class PlatformDb {
    private final String userId;
    private final String token;
    private final Map<String, String> values;

    public PlatformDb(String userId, String token, Map<String, String> values) {
        this.userId = userId;
        this.token = token;
        this.values = values;
    }

    public String getUserId() {
        return userId;
    }

    public String getToken() {
        return token;
    }

    /** "" when the sign-in gave no such value. */
    public String get(String key) {
        String value = values.get(key);
        return value == null ? "" : value;
    }
}
