package kd.bos.db;

/**
 * Stand-in for the platform: names a database; the in-memory store has one.
 */
public class DBRoute {
    private final String name;

    private DBRoute(String name) {
        this.name = name;
    }

    public static DBRoute of(String name) {
        return new DBRoute(name);
    }
}
