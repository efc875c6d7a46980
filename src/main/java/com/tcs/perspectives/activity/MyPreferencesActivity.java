/*
 * Loads the user's preference groups from the server and shows them as a three-tab pager. onCreate
 * starts fetchPreferenceList when a network is available, and its callback hands the body to
 * handleResponse. handleResponse checks for downtime, parses up to three groups into the option
 * lists, publishes those lists to MyApplication and rebuilds the tabs. Failed requests go to
 * handleVolleyError, which may fetch a CSRF token once and repeat the request, show a retry
 * layout, or show a dialog. The tokenRefreshed and dialogShown flags carry state across these
 * asynchronous callbacks.
 */
package com.tcs.perspectives.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

import com.google.android.material.tabs.TabLayout;
import com.tcs.perspectives.MyApplication;
import com.tcs.perspectives.R;
import com.tcs.perspectives.author.IndustriesFragment;
import com.tcs.perspectives.author.RolesFragment;
import com.tcs.perspectives.author.ThemesFragment;
import com.tcs.perspectives.model.PreferenceOption;
import com.tcs.perspectives.helper.SessionState;
import com.tcs.perspectives.helper.PrcpClient;
import com.tcs.perspectives.helper.HelperUtils;
import com.tcs.perspectives.room.PerspectiveAppDatabase;
import com.tcs.perspectives.room.PerspectiveDatabaseProvider;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyPreferencesActivity extends AppCompatActivity {

  private static final String TAG = MyPreferencesActivity.class.getSimpleName();
  private SharedPreferences prefs;
  private PerspectiveAppDatabase database;
  /**
   * Entries 0, 1 and 2 of the server's "data" array fill these lists in that order. They are
   * recreated at the start of every fetch, so after a failed fetch they are empty and hold no
   * older results.
   */
  private ArrayList<PreferenceOption> optionsGroup1, optionsGroup2, optionsGroup3;
  private ArrayList<String> tabTitles;
  private CoordinatorLayout mainContent;
  private HelperUtils networkUtils;
  private RelativeLayout errorLayout;
  private Button retryButton;
  RelativeLayout preferenceLayout;
  ViewPager viewPager;
  /**
   * Set while the null-response dialog is open so that repeated failures don't stack dialogs; only
   * the dialog's Ok button clears it.
   */
  boolean dialogShown=false;
  /**
   * Allows at most one CSRF refresh per fetch chain. Only the retry button clears it, so after one
   * refresh any later 403 goes to the retry layout until retry is tapped.
   */
  boolean tokenRefreshed=false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // On API level 26 the orientation is left unspecified; on other levels it is locked to
    // portrait only when the portrait_only resource is true.
    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    } else if (getResources().getBoolean(R.bool.portrait_only)) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    setContentView(R.layout.frag_myperspectives);

    database = PerspectiveDatabaseProvider.getInstance(getApplicationContext()).getDatabase();
    getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    prefs = getSharedPreferences("PREFS_NAME", Context.MODE_PRIVATE);
    networkUtils = new HelperUtils(this);
    errorLayout = findViewById(R.id.lyt_something_went_wromg);
    retryButton = findViewById(R.id.something_btn_retry);
    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    toolbar.setElevation(0);
    ActionBar actionBar = getSupportActionBar();
    actionBar.setTitle("My Preferences");
    preferenceLayout = findViewById(R.id.relativePref);

    mainContent = findViewById(R.id.main_content);
    SessionState.getInstance().setLoaded(true);

    viewPager = findViewById(R.id.viewpager);
    // With three pages, a limit of 2 keeps every tab's fragment created while the user swipes
    // between them.
    viewPager.setOffscreenPageLimit(2);

    HelperUtils.recordAction(this, "preferences");

    // When offline, only a snackbar is shown; nothing in this path schedules a later fetch.
    if (networkUtils.isNetworkAvailable()) {
      fetchPreferenceList();
    } else{
       if(!isFinishing()) {
         showNoInternetSnackbar();
       }
    }
    // The screen-visit record is written whether or not the fetch runs. An empty table gets a new
    // "Y" status for this screen; otherwise markScreenVisited is called for it.
    if (database.npsDataDao().getRowCount() == 0) {
      database.npsDataDao().saveScreenStatus("My preferences", "Y");
    } else {
      database.npsDataDao().markScreenVisited("My preferences");
    }
  }

  /**
   * Keeps fragments and titles in two parallel lists; addFragment appends to both, so position n
   * pairs the n-th fragment with the n-th title. The resume-only-current behavior lets just the
   * visible page reach the resumed state.
   */
  static class TabPagerAdapter extends FragmentPagerAdapter {

    private final List<Fragment> fragments = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();

    public TabPagerAdapter(FragmentManager fm) {
      super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    @Override
    public int getCount() {
      return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
      return titles.get(position);
    }

    @Override
    public Fragment getItem(int position) {
      return fragments.get(position);
    }

    public void addFragment(Fragment fragment, String title) {
      fragments.add(fragment);
      titles.add(title);
    }
  }

  /**
   * The body is parsed twice, once for the downtime check. A downtime body has no "success" key,
   * so after the redirect getString throws and the catch logs it. The statements after the try run
   * in every case.
   */
  private void handleResponse(String response) {
    try {
      checkDowntime(new JSONObject(response));
      JSONObject jObj = new JSONObject(response);
      if (jObj.getString("success").equalsIgnoreCase("true")) {
        parsePreferenceGroups(jObj);
        errorLayout.setVisibility(View.GONE);
      } else {
        showRetryLayout();
      }
    } catch (JSONException e) {
      Log.e(TAG,"JSON Exception");
    }
    // After a false "success" or a parse error these lists are empty or only partly filled,
    // because fetchPreferenceList cleared them before the request.
    MyApplication.getInstance().setIndustryOptions(optionsGroup1);
    MyApplication.getInstance().setThemeOptions(optionsGroup2);
    MyApplication.getInstance().setRoleOptions(optionsGroup3);
    setupTabs(viewPager);
    TabLayout tabLayout = findViewById(R.id.result_tabs);
    tabLayout.setupWithViewPager(viewPager);

  }

  private void showRetryLayout() {
    mainContent.setVisibility(View.GONE);
    errorLayout.setVisibility(View.VISIBLE);
    // The listener is replaced on each call, so a tap triggers exactly one new fetch, which may
    // refresh the token once more.
    retryButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        tokenRefreshed=false;
        fetchPreferenceList();
      }
    });
  }

  /**
   * Only a body with no "success" key and an "exceptionCode" of "-11", compared case-insensitively
   * as text, opens DownTimeActivity and finishes this one; any other body passes through.
   */
  private void checkDowntime(JSONObject jObj) throws JSONException {
    if (!jObj.has("success") && jObj.has("exceptionCode")) {
      if (jObj.getString("exceptionCode").equalsIgnoreCase("-11")) {
        Intent intent = new Intent(MyPreferencesActivity.this, DownTimeActivity.class);
        startActivity(intent);
        finish();
      }
    }
  }

  /**
   * Sends {"uid": n}, where n is the stored UID, or 0 when none is stored; for UID 42 the body is
   * {"uid":42}. The option lists are reset first, so parsing starts from empty lists.
   */
  private void fetchPreferenceList() {
    optionsGroup1 = new ArrayList<PreferenceOption>();
    optionsGroup2 = new ArrayList<PreferenceOption>();
    optionsGroup3 = new ArrayList<PreferenceOption>();

    try {
      JSONObject jsonBody = new JSONObject();
      jsonBody.put("uid", prefs.getInt("UID", 0));

      String request = jsonBody.toString();
      PrcpClient client = new PrcpClient(this);
      client.sendRequest(request, getResources().getString(R.string.sub_url_GET_PREFERENCE_LIST), true, new PrcpClient.ResponseCallback() {
        @Override
        public void onSuccess(String response) {
          Log.i("VOLLEY", response);
          handleResponse(response);
        }

        @Override
        public void onError(VolleyError error) {
          handleVolleyError(error);
        }
      });
    } catch (JSONException e) {
      Log.e(TAG,"JSON Exception");
    }

  }

  private void handleVolleyError(VolleyError error) {
    NetworkResponse response = error.networkResponse;
    if (response != null) {
      // A 403 triggers a CSRF token fetch and, if that returns a non-empty body, the whole request
      // is sent again; a 403 after that refresh and other status codes show the retry layout.
      if (response.statusCode == HttpURLConnection.HTTP_FORBIDDEN && !tokenRefreshed) {
        tokenRefreshed=true;
        PrcpClient client = new PrcpClient(this);
        client.fetchCsrfToken(new PrcpClient.ResponseCallback() {
          @Override
          public void onSuccess(String response) {
            handleRetryResponse(response);
          }

          @Override
          public void onError(VolleyError error) {
            // A failed token fetch is only logged; neither the retry layout nor the dialog
            // appears, so the screen keeps its current state.
            Log.e(TAG, "Volley Error");
          }
        });
      } else {
        showRetryLayout();
      }
    } else {
      // Without any HTTP response there is no status to check, so the dialog is shown unless one
      // is already open.
      if(!dialogShown)
        showNullResponseDialog();
    }
  }

  /**
   * An empty or null token body ends the chain silently. Otherwise the request is sent again with
   * tokenRefreshed still true, so a second 403 lands on the retry layout instead of looping.
   */
  private void handleRetryResponse(String response) {
    if (!HelperUtils.isNullOrEmpty(response)) {
      if (networkUtils.isNetworkAvailable()) {
        fetchPreferenceList();
      } else {
        showNoInternetSnackbar();
      }
    }
  }

  private void showNoInternetSnackbar() {
    HelperUtils.showSnackbar(preferenceLayout, getResources().getString(R.string.msg_no_internet_connection), getResources().getColor(R.color.snackbarBackGround), getResources().getColor(R.color.snackBartext));
  }

  /**
   * Shows the content area first and reads only the first three groups. Each adds its
   * "preferenceType" as a tab title and its "optionList" entries to the matching list. Example: a
   * two-group "data" array yields two titles, and setupTabs then adds no tabs. A missing key
   * throws out of the loop and leaves earlier groups filled.
   */
  private void parsePreferenceGroups(JSONObject jsonObject) throws JSONException {
    mainContent.setVisibility(View.VISIBLE);
    JSONArray preferenceGroup = jsonObject.getJSONArray("data");
    tabTitles = new ArrayList<String>();
    for (int i = 0; i < preferenceGroup.length(); i++) {
      JSONObject preferenceGroupItem = preferenceGroup.getJSONObject(i);
      if (i == 0) {
        tabTitles.add(preferenceGroupItem.getString("preferenceType"));
        JSONArray optionList = preferenceGroupItem.getJSONArray("optionList");
        for (int j = 0; j < optionList.length(); j++) {
          PreferenceOption itemPreference = parseOption(optionList.getJSONObject(j));
          optionsGroup1.add(itemPreference);
        }

      } else if (i == 1) {
        tabTitles.add(preferenceGroupItem.getString("preferenceType"));
        JSONArray optionList = preferenceGroupItem.getJSONArray("optionList");
        for (int j = 0; j < optionList.length(); j++) {
          PreferenceOption itemPreference = parseOption(optionList.getJSONObject(j));
          optionsGroup2.add(itemPreference);
        }

      } else if (i == 2) {
        tabTitles.add(preferenceGroupItem.getString("preferenceType"));
        JSONArray optionList = preferenceGroupItem.getJSONArray("optionList");
        for (int j = 0; j < optionList.length(); j++) {
          PreferenceOption itemPreference = parseOption(optionList.getJSONObject(j));
          optionsGroup3.add(itemPreference);
        }
      }
    }
  }

  private PreferenceOption parseOption(JSONObject jsonObject) {
    return PreferenceOption.fromJson(jsonObject);
  }

  /**
   * dialogShown is set before the dialog appears and cleared only from the Ok button's handler.
   */
  private void showNullResponseDialog() {
    dialogShown=true;
    AlertDialog.Builder builder = new AlertDialog.Builder(MyPreferencesActivity.this);
    builder.setTitle("TCS Perspectives");
    builder.setMessage(getResources().getText(R.string.NullResponseFromServer));
    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        AlertDialog.Builder aboutAlert = new AlertDialog.Builder(MyPreferencesActivity.this);
        TextView myMsg = new TextView(MyPreferencesActivity.this);
        myMsg.setText("Central");
        myMsg.setGravity(Gravity.CENTER_HORIZONTAL);
        aboutAlert.setView(myMsg);
        dialogShown=false;
      }
    });
    builder.show();
  }

  /**
   * A group's position in "data" decides its fragment. Index 0 goes to IndustriesFragment,
   * matching setIndustryOptions; index 1 goes to ThemesFragment, and index 2 goes to
   * RolesFragment.
   */
  private void setupTabs(ViewPager viewPager) {
    TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
    IndustriesFragment fragmentIndustries = new IndustriesFragment();
    ThemesFragment fragmentThemes = new ThemesFragment();
    RolesFragment fragmentRoles = new RolesFragment();
    // Tabs are added only when exactly three titles were parsed. With any other count, or a null
    // list, the pager gets an adapter with no pages.
    if(tabTitles!=null && tabTitles.size()==3) {
      adapter.addFragment(fragmentIndustries, tabTitles.get(0));
      adapter.addFragment(fragmentThemes, tabTitles.get(1));
      adapter.addFragment(fragmentRoles, tabTitles.get(2));
    }
    viewPager.setAdapter(adapter);
  }
}
