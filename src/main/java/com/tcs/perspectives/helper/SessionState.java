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
    private static String username, displayName, role;
    /**
     * Decides, after a preferences save, whether InFocusActivity opens (showing For You once):
     * set before My Preferences is opened from an article, read and cleared by InFocusActivity.
     */
    private static boolean loggedIn;
    private static boolean preferencesSaved, preferencesSubmitted;

    private boolean loaded, pending, enabled;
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

    public static void setUsername(String username) {
        SessionState.username = username;
    }

    public static String getUsername() {
        return username;
    }

    public static void setDisplayName(String displayName) {
        SessionState.displayName = displayName;
    }

    public static String getDisplayName() {
        return displayName;
    }

    public static void setRole(String role) {
        SessionState.role = role;
    }

    public static String getRole() {
        return role;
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

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }
}
