/*
 * Process-wide application object that holds shared in-memory lists and maps (preference options,
 * tags, roles, topics, menu groups), login state and upgrade strings, read and replaced through
 * getters and setters. In onCreate it registers itself for activity lifecycle callbacks, so every
 * resumed activity restarts a countdown and every paused one sets a flag that stops it on its next
 * tick. remainingMillis carries the time left from one run to the next, so a restart after a pause
 * continues from the last tick, not from four minutes. A countdown that reaches zero records time
 * spent in the database, and getResources builds its result once and caches it.
 */
package com.tcs.perspectives;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;

import com.tcs.perspectives.model.MenuGroup;
import com.tcs.perspectives.model.Tag;
import com.tcs.perspectives.model.PreferenceOption;
import com.tcs.perspectives.helper.LocalCache;
import com.tcs.perspectives.helper.ResourcesWrapper;
import com.tcs.perspectives.room.PerspectiveAppDatabase;
import com.tcs.perspectives.room.PerspectiveDatabaseProvider;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class MyApplication extends Application implements Application.ActivityLifecycleCallbacks {

    public static final String TAG = MyApplication.class
            .getSimpleName();
    /**
     * The setters for these three lists empty the old list before storing the new one.
     */
    private ArrayList<PreferenceOption> industryOptions = new ArrayList<>();
    private ArrayList<PreferenceOption> themeOptions = new ArrayList<>();
    private ArrayList<PreferenceOption> roleOptions = new ArrayList<>();

    /**
     * Package-private, and their setters replace the reference without clearing, so a list
     * obtained earlier keeps its contents.
     */
    ArrayList<String> tagList = new ArrayList<>();
    ArrayList<String> roleList = new ArrayList<>();
    ArrayList<String> topicList = new ArrayList<>();
    /**
     * LinkedHashMap keeps insertion order, so iteration follows the order in which sections were
     * put.
     */
    private LinkedHashMap<String, ArrayList<Tag>> sectionMap = new LinkedHashMap<>();
    private LinkedHashMap<String, MenuGroup> itemMap = new LinkedHashMap<>();

    private boolean loggedIn;
    private Resources cachedResources;
    private String upgradeMessage, upgradeType;
    private static MyApplication instance;
    private CountDownTimer idleTimer;
    /**
     * Set by pauseIdleTimer and read by the running timer's onTick, so the timer stops on its next
     * tick, up to a second later, not at once.
     */
    private boolean paused = false;
    private boolean stopped = false;
    /**
     * 1000 * 60 * 4 = 240000 ms. The field is overwritten on every tick and is reset nowhere in
     * the shown code, so later runs start from whatever time was left.
     */
    private long remainingMillis = 1000 * 60 * 4; // 4 minutes interval for idle timer

    /**
     * The running application, assigned once its base context is attached; an object built with
     * new only before that.
     */
    public static synchronized MyApplication getInstance() {

        if (null == instance) {
            instance = new MyApplication();

        }
        return instance;
    }

    public void setRoleList(ArrayList<String> roleList) {
        this.roleList = roleList;
    }

    public void setTopicList(ArrayList<String> topicList) {
        this.topicList = topicList;
    }

    /**
     * Clears the previous list before swapping, so any caller still holding the list from
     * getThemeOptions() sees it empty.
     */
    public void setThemeOptions(ArrayList<PreferenceOption> themeOptions) {
        this.themeOptions.clear();
        this.themeOptions = themeOptions;
    }


    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // From here on getInstance returns this framework-created object.
        instance = this;
    }

    /**
     * Every call cancels the previous timer, then creates and starts a new one from
     * remainingMillis, ticking once per second. Resetting both flags lets it run again after a pause.
     */
    public void startIdleTimer() {
        if (idleTimer != null) {
            idleTimer.cancel();
        }
        paused = false;
        stopped = false;
        idleTimer = new CountDownTimer(remainingMillis, 1000) {
            @Override
            public void onTick(long l) {
                // A pause leaves remainingMillis at the value stored on the last tick before the
                // flag was seen, which is where the next startIdleTimer resumes.
                if (paused || stopped) {
                    //timer has already been stopped
                    this.cancel();
                } else {
                    remainingMillis = l;
                }
            }

            @Override
            public void onFinish() {
                Log.i(TAG, "Timer Completed");
                idleTimer.cancel();
                // Reached only when the countdown ran out with no pause. A zero count from
                // getRowCount() inserts a time-spent row, and any other count marks time spent
                // instead.
                PerspectiveAppDatabase db = PerspectiveDatabaseProvider.getInstance(getApplicationContext()).getDatabase();
                if (db.npsDataDao().getRowCount() == 0) {
                    db.npsDataDao().insertTimeSpent(true);
                } else {
                    db.npsDataDao().setTimeSpent(true);
                }

            }
        };
        idleTimer.start();
    }


    public String getUpgradeMessage() {
        return upgradeMessage;
    }

    public String getUpgradeType() {
        return upgradeType;
    }

    @Override
    public Resources getResources() {
        if (cachedResources == null) {
            // Only API 26 exactly gets the wrapper, and caching makes sure it is built once, not
            // on every call.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
                cachedResources = new ResourcesWrapper(super.getResources());
            } else {
                cachedResources = super.getResources();
            }
        }
        return cachedResources;
    }

    public ArrayList<PreferenceOption> getIndustryOptions() {
        return industryOptions;
    }

    public LinkedHashMap<String, MenuGroup> getItemMap() {
        return itemMap;
    }

    public LinkedHashMap<String, ArrayList<Tag>> getSectionMap() {
        return sectionMap;
    }

    public ArrayList<PreferenceOption> getRoleOptions() {
        return this.roleOptions;
    }

    public ArrayList<String> getTagList() {
        return tagList;
    }

    public ArrayList<String> getRoleList() {
        return roleList;
    }

    public ArrayList<String> getTopicList() {
        return topicList;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Log.d(TAG, activity.getLocalClassName());
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Log.d(TAG, activity.getLocalClassName());
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Pause only raises the flag. The next resume cancels that timer outright and starts a new
        // one.
        pauseIdleTimer();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        startIdleTimer();
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        Log.d(TAG, activity.getLocalClassName());

    }

    @Override
    public void onActivityStarted(Activity activity) {
        Log.d(TAG, activity.getLocalClassName());
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Log.d(TAG, activity.getLocalClassName());
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Registration must happen before any activity resumes, or the pause and resume callbacks
        // that drive the idle timer would never fire.
        registerActivityLifecycleCallbacks(this);
        LocalCache.initialize(this);//initialize local cache
        // Starts counting before any activity exists. The first onActivityResumed cancels this run
        // and restarts from the time left.
        startIdleTimer();
    }

    public ArrayList<PreferenceOption> getThemeOptions() {
        return themeOptions;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public void pauseIdleTimer() {
        paused = true;

    }

    public void setUpgradeMessage(String upgradeMessage) {
        this.upgradeMessage = upgradeMessage;
    }

    public void setUpgradeType(String upgradeType) {
        this.upgradeType = upgradeType;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    public void setIndustryOptions(ArrayList<PreferenceOption> industryOptions) {
        this.industryOptions.clear();
        this.industryOptions = industryOptions;
    }

    /**
     * As with the option lists, a map obtained earlier from getItemMap() becomes empty once this
     * runs.
     */
    public void setItemMap(LinkedHashMap<String, MenuGroup> itemMap) {
        this.itemMap.clear();
        this.itemMap = itemMap;
    }

    /**
     * Clearing happens before the swap, so a sectionMap passed in that is the current map itself
     * ends up empty.
     */
    public void setSectionMap(LinkedHashMap<String, ArrayList<Tag>> sectionMap) {
        this.sectionMap.clear();
        this.sectionMap = sectionMap;
    }

    public void setRoleOptions(ArrayList<PreferenceOption> roleOptions) {
        this.roleOptions.clear();
        this.roleOptions = roleOptions;
    }

    public void setTagList(ArrayList<String> tagList) {
        this.tagList = tagList;
    }
}
