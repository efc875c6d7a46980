package com.tcs.perspectives;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.core.widget.NestedScrollView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;
import com.tcs.perspectives.activity.AcceptPoliciesActivity;
import com.tcs.perspectives.stubs.PrcpStubServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The host's part for tests and the start example: the stand-in server, launching and following screens. */
public final class AppHost {

    /** The phone's ANDROID_ID. */
    public static final String DEVICE_ID = "5f2a9c3e7b1d4a60";

    private AppHost() {
    }

    static {
        // mvn test -Dapp.log=true prints the app's log
        if (Boolean.getBoolean("app.log")) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
        }
    }

    /** Starts the backend stand-in at the port of the app's base-URL setting. */
    public static PrcpStubServer startServer() throws Exception {
        String baseUrl = RuntimeEnvironment.getApplication().getString(R.string.base_url);
        return new PrcpStubServer(URI.create(baseUrl).getPort()).start();
    }

    /** Runs the main looper until the condition holds, as Volley's threads post to it. */
    public static boolean waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(10);
        }
        shadowOf(getMainLooper()).idle();
        return condition.getAsBoolean();
    }

    /**
     * The device's part: a phone's ANDROID_ID, and the app's FirebaseInitProvider started as the
     * system starts it with the process.
     */
    public static void device() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, DEVICE_ID);
        FirebaseApp.clearInstancesForTest();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.tcs.perspectives.firebaseinitprovider");
    }

    /** Starts the activity the launcher intent names, on the device. */
    public static Activity launch() {
        device();
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return start(intent);
    }

    /** Creates, starts and resumes the activity an intent names, as the system would. */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The app's preferences file. */
    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("PREFS_NAME", Context.MODE_PRIVATE);
    }

    /** Waits for the next activity the app starts and starts it; null if none comes. */
    public static Activity followNext() throws InterruptedException {
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0] == null ? null : start(next[0]);
    }

    /** The fragment in content_frame, if any. */
    public static Fragment contentFragment(Activity activity) {
        if (!(activity instanceof FragmentActivity)) {
            return null;
        }
        return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Item count of the first list with items in the fragment of content_frame, 0 if none. */
    public static int contentItems(Activity activity) {
        Fragment fragment = contentFragment(activity);
        return fragment == null || fragment.getView() == null ? 0 : listedItems(fragment.getView());
    }

    /** Item count of the first RecyclerView with items under the view, 0 if none. */
    public static int listedItems(View view) {
        if (view instanceof RecyclerView && ((RecyclerView) view).getAdapter() != null
                && ((RecyclerView) view).getAdapter().getItemCount() > 0) {
            return ((RecyclerView) view).getAdapter().getItemCount();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                int count = listedItems(((ViewGroup) view).getChildAt(i));
                if (count > 0) {
                    return count;
                }
            }
        }
        return 0;
    }

    /** The texts of the visible TextViews under the view. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** One screen: the activity, the fragment in content_frame and the visible texts. */
    public static String describe(Activity activity) {
        Fragment fragment = contentFragment(activity);
        return activity.getClass().getSimpleName()
                + (fragment == null ? "" : " [" + fragment.getClass().getSimpleName() + "]")
                + ": " + visibleTexts(activity.getWindow().getDecorView());
    }

    /** The page a WebView was last given through loadData (decoded if base64), or "" if none. */
    public static String loadedHtml(WebView webView) {
        ShadowWebView.LoadData page = shadowOf(webView).getLastLoadData();
        return page == null ? "" : "base64".equals(page.encoding)
                ? new String(Base64.getMimeDecoder().decode(page.data), StandardCharsets.UTF_8) : page.data;
    }

    /** From the launcher to the home screen listing articles; on a first start it taps Agree on the terms, as a user does. */
    public static Activity home() throws InterruptedException {
        launch();
        Activity screen = followNext();
        if (screen instanceof AcceptPoliciesActivity) {
            screen.findViewById(R.id.Agreedisclaimer).performClick();
            screen = followNext();
        }
        Activity home = screen;
        waitUntil(() -> contentItems(home) > 0);
        return home;
    }

    /** Opens the home screen's drawer and taps the group with this title. */
    public static void tapDrawer(Activity home, String title) {
        ((DrawerLayout) home.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        shadowOf(getMainLooper()).idle();
        ExpandableListView list = home.findViewById(R.id.exp_navigation_drawer);
        for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++) {
            if (title.equals(list.getExpandableListAdapter().getGroup(i))) {
                int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(i));
                list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat, i);
            }
        }
        shadowOf(getMainLooper()).idle();
    }

    /** Publishes made-up articles of a category on the stand-in, older than its own, so that its lists fill pages. */
    public static void publish(PrcpStubServer server, String category, int count) throws JSONException {
        for (int i = 0; i < count; i++) {
            server.addArticle(new JSONObject().put("articleId", category + i).put("category", category)
                    .put("title", category + " " + i).put("publishedDate", "2020-01-01 10:00:00")
                    .put("authors", new JSONArray()).put("description", ""));
        }
    }

    /**
     * Scrolls a NestedScrollView to its end, as a user's swipe does, and tells the view tree's
     * scroll listeners as the next drawn frame would (Robolectric draws no frames).
     */
    public static void scrollToBottom(NestedScrollView scroll) throws ReflectiveOperationException {
        scroll.scrollTo(0, scroll.getChildAt(0).getHeight() - scroll.getHeight());
        Method dispatch = ViewTreeObserver.class.getDeclaredMethod("dispatchOnScrollChanged");
        dispatch.setAccessible(true);
        dispatch.invoke(scroll.getViewTreeObserver());
    }

    /** The first TextView under root showing exactly this text, or null. */
    public static View findText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = findText(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
