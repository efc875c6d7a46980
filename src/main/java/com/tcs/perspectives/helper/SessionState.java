package com.tcs.perspectives.helper;

/**
 * In-memory state of the running session: the CSRF token, the drawer menu selection, the flags of
 * the preferences flow, and (through the singleton) the screen and NPS flags and the app version.
 * Nothing here survives a process restart.
 */
public class SessionState {

    private static SessionState instance;

    private static String token;
    /**
     * The drawer selection: the tag id, the menu group id and the menu label.
     */
    private static String tagId, menuGroupId, menuTitle;
    /**
     * Decides, after a preferences save, whether InFocusActivity opens (showing For You once):
     * set before My Preferences is opened from an article, read and cleared by InFocusActivity.
     */
    private static boolean loggedIn;
    private static boolean preferencesSaved, preferencesSubmitted;

    private boolean loaded, pending, autoSelectAuthor;
    /**
     * The app version name.
     */
    private String version;

    public static synchronized SessionState getInstance() {
        if (instance == null) {
            instance = new SessionState();
        }
        return instance;
    }

    public static void setToken(String token) {
        SessionState.token = token;
    }

    public static String getToken() {
        return token;
    }

    public static void setTagId(String tagId) {
        SessionState.tagId = tagId;
    }

    public static String getTagId() {
        return tagId;
    }

    public static void setMenuGroupId(String menuGroupId) {
        SessionState.menuGroupId = menuGroupId;
    }

    public static String getMenuGroupId() {
        return menuGroupId;
    }

    public static void setMenuTitle(String menuTitle) {
        SessionState.menuTitle = menuTitle;
    }

    public static String getMenuTitle() {
        return menuTitle;
    }

    public static boolean isLoggedIn() {
        return loggedIn;
    }

    public static void setLoggedIn(boolean loggedIn) {
        SessionState.loggedIn = loggedIn;
    }

    /**
     * Step 1 of a preference tab's save: the server accepted it.
     */
    public static void setPreferencesSaved(boolean preferencesSaved) {
        SessionState.preferencesSaved = preferencesSaved;
    }

    /**
     * Step 2 of a preference tab's save: the save is done and the tab is about to close.
     */
    public static void setPreferencesSubmitted(boolean preferencesSubmitted) {
        SessionState.preferencesSubmitted = preferencesSubmitted;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public boolean isPending() {
        return pending;
    }

    public void setAutoSelectAuthor(boolean autoSelectAuthor) {
        this.autoSelectAuthor = autoSelectAuthor;
    }

    public boolean isAutoSelectAuthor() {
        return autoSelectAuthor;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }
}
