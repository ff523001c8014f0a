package kd.bos.redis;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the platform's Redis client: one map shared by the process.
 */
public class JedisClient {
    private static final Map<String, String> VALUES = new ConcurrentHashMap<>();

    public String get(String key) {
        return VALUES.get(key);
    }

    public void set(String key, String value) {
        VALUES.put(key, value);
    }

    public void close() {
    }
}
