package kd.bos.dataentity.resource;

/**
 * Stand-in for the platform's language resources: the text as written.
 */
public final class ResManager {
    private ResManager() {
    }

    /**
     * Key and project are ignored here; the platform picks the text by key for the user's
     * language.
     */
    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
