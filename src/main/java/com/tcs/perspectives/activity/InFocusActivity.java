package com.tcs.perspectives.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.VolleyError;

import com.tcs.perspectives.MyApplication;
import com.tcs.perspectives.R;
import com.tcs.perspectives.adapter.AuthorAdapter;
import com.tcs.perspectives.adapter.NavigationExpandableAdapter;
import com.tcs.perspectives.author.AuthorsListFragment;
import com.tcs.perspectives.author.ContactUsFragment;
import com.tcs.perspectives.author.InFocusFragment;
import com.tcs.perspectives.author.InfographicsFragment;
import com.tcs.perspectives.author.MostPopularFragment;
import com.tcs.perspectives.author.ReadingListFragment;
import com.tcs.perspectives.author.RecommendedFragment;
import com.tcs.perspectives.author.SettingsFragment;
import com.tcs.perspectives.author.VideosFragment;
import com.tcs.perspectives.model.MenuItem2;
import com.tcs.perspectives.model.Tag;
import com.tcs.perspectives.helper.DeviceInfo;
import com.tcs.perspectives.helper.HelperUtils;
import com.tcs.perspectives.helper.LocalCache;
import com.tcs.perspectives.helper.PrcpClient;
import com.tcs.perspectives.helper.SessionState;
import com.tcs.perspectives.service.DataSyncService;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main home activity holding the navigation drawer, bottom footer, and primary fragment container.
 * Loads the dynamic menu, handles menu clicks, manages soft/hard launch flows, and coordinates
 * authors list updates via alphabet navigation.
 */
public class InFocusActivity extends AppCompatActivity implements View.OnClickListener, ResultListener, AuthorAdapter.AuthorListener {

	private static final String TAG = InFocusActivity.class.getSimpleName();
	/**
	 * maintains the menu list
	 */
	private ArrayList<String> groupTitles;
	/**
	 * maintains the sub list of menu
	 */
	private ArrayList<Tag> submenuItems;
	/**
	 * maintains the list
	 */
	private LinkedHashMap<String, ArrayList<Tag>> submenuMap;
	/**
	 * to use the expandable list
	 */
	private LinkedHashMap<String, MenuItem2> menuGroupMap;
	/**
	 * Adapter for the menu list
	 */
	private NavigationExpandableAdapter menuAdapter;

	/**
	 * Drawer toggle button used in the navigation drawer
	 */
	ActionBarDrawerToggle drawerToggle;
	
	/**
	 * Shared preferences of the app
	 */
	private SharedPreferences prefs;
	
	/**
	 * drawer layout for navigation drawer
	 */
	private DrawerLayout drawerLayout;
	
	/**
	 * expandable list for navigation drawer
	 */
	private ExpandableListView navigationList;

	/**
	 * maintains the title of current fragment shown on navigation drawer
	 */
	private CharSequence screenTitle;
	/**
	 * Maintains the drawer container
	 */
	private RelativeLayout drawerContainer;
	/**
	 * Maintain the footer for all fragment
	 */
	private LinearLayout footer;
	/**
	 * Layout will Home included in footer in portrait
	 */
	LinearLayout homeFooter;

	/**
	 * Layout will For you included in footer
	 */
	LinearLayout forYouFooter;
	/**
	 * Layout will most popular included in footer
	 */
	LinearLayout popularFooter, readingListFooter;
	/**
	 * Bottom container holding the footer
	 */
	private LinearLayout bottomContainer;
	/**
	 * maintains the toolbar object
	 */
	Toolbar toolbar;
	/**
	 * maintains the variable for triggering the menu service
	 */
	public boolean menuLoaded = false;
	// Set once a 403 on the menu has fetched a fresh token, so that a 403 after it is dropped
	private boolean menuTokenRefreshed = false;

    private HelperUtils helperUtils;
    /**
     * maintains the variable to get version name
     */
    public String appVersion = "0";
    /**
     * maintains the variable which group is been selected
     */
    private int expandedGroup = -1;
    /**
     * Maitain menu data on rotation
     */
    private String savedMenuJson = "";
	/**
	 * variable to maintain soft launch or not
	 */
	private boolean isSoftLaunch = false;

	/**
	 * Handles click actions triggered from the footer layout (For You, Home, Most Popular, Reading List).
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.navigation_footer_for_you_ll:
			onForYouClicked();
			break;
		case R.id.navigation_footer_most_popular_ll:
			onPopularClicked();
			break;
		case R.id.navigation_footer_reading_list_ll:
			onReadingListClicked();
			break;
		case R.id.navigation_footer_home_ll:
			onHomeClicked();
			break;
		}

	}

	/**
	 * Interface definition for a callback to be used by fragments.
	 */
	public interface FragmentListener {
		/**
		 * callback will called from fragment when author clicked in @link AuthorAdapter
		 * @param name select author id
         */
		public void onAuthorIdChanged(String name);
		/**
		 * callback will called from fragment when author clicked in @link AuthorAdapter
		 * @param name select author id
         */
		public void onAuthorNameChanged(String name);
	}
	/**
	 * callback object as an interface for fragment
	 */
	private FragmentListener navigationListener;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getResources().getBoolean(R.bool.portrait_only)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		setContentView(R.layout.activity_main);
		// Initialize toolbar
		setupToolbar();
		initViews();
		footer = (LinearLayout) bottomContainer.findViewById(R.id.footer);
		forYouFooter = (LinearLayout) footer.findViewById(R.id.navigation_footer_for_you_ll);
		forYouFooter.setOnClickListener(this);

		popularFooter = (LinearLayout) footer.findViewById(R.id.navigation_footer_most_popular_ll);
		popularFooter.setOnClickListener(this);
		readingListFooter = (LinearLayout) footer.findViewById(R.id.navigation_footer_reading_list_ll);
		readingListFooter.setOnClickListener(this);
		// The home footer item exists only in the portrait-only layout. Every homeFooter access is
		// guarded by the same resource check.
		if (getResources().getBoolean(R.bool.portrait_only)) {
			homeFooter = (LinearLayout) footer.findViewById(R.id.navigation_footer_home_ll);
			homeFooter.setOnClickListener(this);
		}
		// Set the drawer toggle as the DrawerListener
		drawerLayout.addDrawerListener(drawerToggle);
		setupDrawerToggle();
		// Set the toggle listener
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.menu_button, R.string.delete) {
			/** Hides the keyboard and loads the menu if it is still missing. */
			@Override
			public void onDrawerOpened(View view) {
				super.onDrawerOpened(view);
				try {
					InputMethodManager inputMethodManager = (InputMethodManager) InFocusActivity.this
							.getSystemService(INPUT_METHOD_SERVICE);
					inputMethodManager.hideSoftInputFromWindow(InFocusActivity.this.getCurrentFocus().getWindowToken(),
							0);
				} catch (RuntimeException re) {
					Log.e(TAG, "Run time exception occured");
				}
				if (MyApplication.getInstance().getSectionMap() == null
						|| MyApplication.getInstance().getSectionMap().size() == 0) {
					if (!menuLoaded) {
						loadMenu();
					}
				}
			}
		};
		// Set the drawer toggle as the DrawerListener
		drawerLayout.addDrawerListener(drawerToggle);
		// State is restored only on devices that allow rotation, since onSaveInstanceState writes
		// the menu only there. Portrait-only devices send the launch request again.
		if(savedInstanceState != null && !getResources().getBoolean(R.bool.portrait_only)){
			restoreMenuState(savedInstanceState);
		} else {
			if (helperUtils.isNetworkAvailable()) {
				sendLaunchRequest();
			}
			// Notification extras are handled here only on a fresh start. On a restore they are
			// not read again, which avoids a second read mark.
			handleNotificationIntent(getIntent());
		}
		// Retries the menu load when offline
		retryMenuLoadIfOffline();
		Log.i("DATA_SYNC", "startService");
		 Intent intent = new Intent(this, DataSyncService.class);
		 startService(intent);


	}
	/**
	 * @param savedInstanceState findMenu Data on Rotation
	 */
	private void restoreMenuState(Bundle savedInstanceState) {
		if( MyApplication.getInstance().getSectionMap() == null
				|| MyApplication.getInstance().getSectionMap().size() == 0
				|| !menuLoaded) {
			loadMenu();
			return;
		}
		savedMenuJson = savedInstanceState.getString("saveMenuDataOnRotation");
		if(savedMenuJson!=null && savedMenuJson.length() > 0) {
			loadMenuFromJson(savedMenuJson);
		} else {
			loadMenu();
		}
	}

	/**
	 * method for initializing views
     */
	private void initViews() {
		screenTitle = getTitle();
		MyApplication.getInstance().setLoggedIn(true);
        // This is replaced a few lines below by an instance built on the activity itself.
        helperUtils = new HelperUtils(getApplicationContext());
		bottomContainer = (LinearLayout) findViewById(R.id.container_bottom);
		prefs = getSharedPreferences("PREFS_NAME", Context.MODE_PRIVATE);
		drawerContainer = (RelativeLayout) findViewById(R.id.drawer_linear);
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		navigationList = (ExpandableListView) findViewById(R.id.exp_navigation_drawer);
		navigationList.setChildDivider(getResources().getDrawable(R.color.divider_line));
		navigationList.setDivider(getResources().getDrawable(R.color.divider_line));
		navigationList.setDividerHeight(2);
        helperUtils = new HelperUtils(this);
		if (getIntent() != null) {
			// A soft launch is recorded as an "infocus" action at creation.
			isSoftLaunch = getIntent().getBooleanExtra("isSoftLaunch", false);
		}
		if (isSoftLaunch)
			HelperUtils.recordAction(this, "infocus");
		navigationList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

			@Override
			public void onGroupExpand(int groupPosition) {

				// Only one group stays expanded: a new expansion collapses the previous one. -1
				// means no group has been expanded yet.
				if (expandedGroup != -1 && groupPosition != expandedGroup) {
					navigationList.collapseGroup(expandedGroup);
				}
				expandedGroup = groupPosition;

				Log.i(TAG, "" + expandedGroup);
			}
		});
	}

	/**
	 * sending the Launch request to the server
	 */
	private void sendLaunchRequest() {

		String device_id, nToken;

		nToken = prefs.getString("regId", null);

		device_id = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);

		// Getting version number of app
		try {
			PackageInfo pinfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
			// The version name is stored on the session before the payload is built, because
			// buildLaunchRequest reads it from there.
			SessionState.getInstance().setCount(pinfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "File not found exception");
		}

		try {
			String requestPayload = buildLaunchRequest(nToken, device_id);

			new PrcpClient(this).sendRequest(requestPayload, getResources().getString(R.string.sub_url_LAUNCH), false,
					new PrcpClient.ResponseCallback() {
						@Override
						public void onSuccess(String response) {
							Log.d(TAG, "Launch API " + response);
							try {
								if (response != null) {
									handleLaunchResponse(response);
								} else {
									showHomeFragment();
								}
							} catch (JSONException e) {
								Log.e(TAG, "JSON Exception");
								showHomeFragment();
							}
						}

						@Override
						public void onError(VolleyError error) {
							if (error.networkResponse != null) {
								// A 403 here sends the user to RetryActivity and closes this
								// screen. Other launch errors are ignored and the current content
								// stays.
								if (error.networkResponse.statusCode == 403) {
									Intent intent = new Intent(InFocusActivity.this, RetryActivity.class);
									startActivity(intent);
									finish();
								}
							}
						}
					});
		} catch (JSONException exception) {
			Log.e(TAG, "inside total exceptionJSON error");
		}

	}

	/**
	 * Handles the launch response: opens the down time screen if needed, applies the upgrade
	 * information and shows the menu.
	 */
	private void handleLaunchResponse(String response) throws JSONException {
		JSONObject launchResponse = new JSONObject(response);
		if (!launchResponse.has("success") && launchResponse.has("exceptionCode")
				&& launchResponse.getString("exceptionCode").equalsIgnoreCase("-11")) {
			Intent downTimeIntent = new Intent(this, DownTimeActivity.class);
			startActivity(downTimeIntent);
			finish();
		}
		// The down time branch above does not return. A response without "success" makes getString
		// throw a JSONException, which the launch callback catches by showing the home fragment.
		if (new JSONObject(response).getString("success").equalsIgnoreCase("true")) {
			JSONObject data = new JSONObject(response).getJSONObject("data");
			// A null user name marks the first launch response in this process. Afterwards the
			// user name field holds the upgrade state ("force", "soft" or "no_update") and the
			// session id holds the upgrade message.
			if (MyApplication.getInstance().getUserName() == null) {
				applyUpgradeOnLaunch(data);
			} else {
				applyUpgradeUpdate(data);
			}
		}
		// The drawer is rebuilt from the stored maps only when they are non-empty and this
		// instance has already loaded the menu. Otherwise a fresh menu request is sent.
		if (MyApplication.getInstance().getSectionMap() != null
				&& MyApplication.getInstance().getSectionMap().size() != 0 && menuLoaded) {
			setupExpandableList(MyApplication.getInstance().getSectionMap(), MyApplication.getInstance().getItemMap());
		} else {
			loadMenu();
		}
	}

	/**
	 * Submits the menu load request to server
     */
    private void loadMenu() {
        // All menu collections and the adapter are recreated on every load, so a reload starts
        // from an empty drawer rather than adding to the old groups.
        groupTitles = new ArrayList<>();
        submenuItems = new ArrayList<>();
        submenuMap = new LinkedHashMap<>();
        menuGroupMap = new LinkedHashMap<>();
        menuAdapter = new NavigationExpandableAdapter(InFocusActivity.this, submenuMap, navigationList, drawerLayout, footer, drawerContainer, menuGroupMap);
        navigationList.setAdapter(menuAdapter);
        configureIndicatorBounds();
        prefs = InFocusActivity.this.getSharedPreferences("PREFS_NAME", Context.MODE_PRIVATE);
        try {
            appVersion = InFocusActivity.this.getPackageManager()
                    .getPackageInfo(InFocusActivity.this.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "File not found error");
        }
        if (helperUtils.isNetworkAvailable()) {
            try {
                String requestPayload = buildMenuRequest();

                new PrcpClient(this).sendRequest(
                        requestPayload,
                        InFocusActivity.this.getResources().getString(R.string.sub_url_menu_list),
                        false,
                        new PrcpClient.ResponseCallback() {
                            @Override
                            public void onSuccess(String response) {
                                // menuLoaded is set before parsing, so drawer opens and launch
                                // responses treat the menu as present even if this response turns
                                // out to hold no groups.
                                menuLoaded = true;
                                menuTokenRefreshed = false;
                                loadMenuFromJson(response);
                                savedMenuJson = response;
                                Log.d(TAG, "saveMenuDataOnRotation  " + savedMenuJson);
                                // caching menu with in app to render on no-network
                                LocalCache.setMenuCacheData(response);
                            }

                            @Override
                            public void onError(VolleyError error) {
                                onMenuLoadError(error);
                                // On failure, when nothing has been parsed yet, the drawer is
                                // rebuilt from the maps stored on the application, so an earlier
                                // successful menu still shows.
                                if (submenuMap.size() == 0) {
                                    setupExpandableList(MyApplication.getInstance().getSectionMap(), MyApplication.getInstance().getItemMap());
                                } else {
                                    setupExpandableList(submenuMap, menuGroupMap);
                                }
                            }
                        }
                );
            } catch (JSONException e) {
                Log.e(TAG, "JSON Exception");
            }
        } else {
            // Offline with no cached menu, the drawer keeps the empty adapter set at the top of
            // this method.
            if (LocalCache.getMenuCacheData() != null) {
                loadMenuFromJson(LocalCache.getMenuCacheData());
            }
        }
    }

    /**
     * Requests a new token after a 403 response and reloads the menu once it arrives.
     */
    private void onMenuLoadError(VolleyError error) {
        // Only an error carrying code 403 leads to a token refresh, once until the menu loads. The
        // menu is requested again only if the refresh returns a non-empty response while still
        // online, and every other error is dropped here.
        if (error.networkResponse != null && error.networkResponse.statusCode == 403 && !menuTokenRefreshed) {
            menuTokenRefreshed = true;
            new PrcpClient(this).fetchCsrfToken(new PrcpClient.ResponseCallback() {
                @Override
                public void onSuccess(String response) {
                    if (!HelperUtils.isNullOrEmpty(response) && helperUtils.isNetworkAvailable()) {
                        loadMenu();
                    }
                }

                @Override
                public void onError(VolleyError retryError) {
                    Log.e(TAG, "Volley Error");
                }
            });
        }
    }

    /**
     * Retries menu loading when offline and cached data exists (e.g., after rotation).
     */
	private void retryMenuLoadIfOffline() {
		if (!helperUtils.isNetworkAvailable() && LocalCache.getMenuCacheData() != null) {
			// savedMenuJson starts as "", so this reloads whenever the app is offline with a
			// cached menu. It skips only when a restored bundle gave back null.
			if (savedMenuJson != null || "".equalsIgnoreCase(savedMenuJson)) {
				loadMenu();
			}
		}
	}

	/**
	 * Builds the menu request payload including version and UID.
     */
	private String buildMenuRequest() throws JSONException {
		JSONObject menuRequest = new JSONObject();
		menuRequest.put("projectName", "perspectives");
		// Without a stored UID, 0 is sent.
		menuRequest.put("uid", prefs.getInt("UID", 0));
		menuRequest.put("ver", appVersion);
		return menuRequest.toString();
	}

	/**
	 * Parses menu JSON from server and updates the adapter; shows the home fragment if parsing fails.
     */
	private void loadMenuFromJson(String menuList) {
		try {

			JSONObject menuResponse = new JSONObject(menuList);
			// The down time screen is started but parsing continues. A response without "menu"
			// then throws and reaches the home fallback below.
			if (!menuResponse.has("success") && menuResponse.has("exceptionCode")
					&& menuResponse.getString("exceptionCode").equalsIgnoreCase("-11")) {
				Intent downTimeIntent = new Intent(this, DownTimeActivity.class);
				startActivity(downTimeIntent);
				finish();
			}
			JSONArray list = new JSONObject(menuList).getJSONArray("menu");

			if (list.length() != 0) {
				parseMenuGroups(list);
			}
		} catch (JSONException e) {
			Log.e(TAG, "JSON Exception");
			// The parse failure falls back to the home fragment with a back stack entry, dimming
			// Home as the selected item.
			if (getResources().getBoolean(R.bool.portrait_only)) {
				homeFooter.setAlpha((float) 0.4);
			}
			forYouFooter.setAlpha((float) 1.0);
			popularFooter.setAlpha((float) 1.0);
			readingListFooter.setAlpha((float) 1.0);
			MyApplication.getInstance().setLoggedIn(true);
			Fragment fragment = new InFocusFragment();
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.replace(R.id.content_frame, fragment);
			transaction.addToBackStack(null);
			transaction.commit();
		}
	}

	/**
	 * Parses the raw menu array into groups and submenus.
     */
	private void parseMenuGroups(JSONArray list) throws JSONException {
		for (int i = 0; i < list.length(); i++) {
			JSONObject menuJsonObject = list.getJSONObject(i);
			MenuItem2 menuGroup = parseMenuGroup(menuJsonObject);
			// A fresh list is made for each group before parseSubmenus fills it, so each group
			// keeps its own submenu list. Moving this line after the parse would merge groups.
			submenuItems = new ArrayList<>();
			if (menuJsonObject.has("submenu") && menuJsonObject.getJSONArray("submenu") != null
					&& menuJsonObject.getJSONArray("submenu").length() > 0) {
				parseSubmenus(menuJsonObject);
			}

			if (submenuMap == null) {
				submenuMap = new LinkedHashMap<>();
			}
			// Groups are keyed by title. A repeated title replaces the earlier entry in both maps,
			// while groupTitles still gets both copies.
			submenuMap.put(menuGroup.getItem(), submenuItems);

			if (groupTitles == null) {
				groupTitles = new ArrayList<>();
			}
			groupTitles.add(menuGroup.getItem());
			if (menuGroupMap == null) {
				menuGroupMap = new LinkedHashMap<>();
			}

			menuGroupMap.put(menuGroup.getItem(), menuGroup);

		}
		// The parsed maps are stored on the application so later setups (launch response, load
		// errors, empty maps) can rebuild the drawer without a new request.
		MyApplication.getInstance().setSectionMap(submenuMap);
		MyApplication.getInstance().setItemMap(menuGroupMap);
		setupExpandableList(submenuMap, menuGroupMap);
	}

    /**
     * Parses submenu entries for the current group.
     */
	private void parseSubmenus(JSONObject menuJsonObject) throws JSONException {
		JSONArray subMenuJsonArray = menuJsonObject.getJSONArray("submenu");
		if (subMenuJsonArray.length() != 0) {
			for (int i1 = 0; i1 < subMenuJsonArray.length(); i1++) {
				JSONObject subItem1 = subMenuJsonArray.getJSONObject(i1);
				Tag tag = parseSubmenuItem(subItem1);
				submenuItems.add(tag);
			}
		}
	}

    /**
     * Sets up the expandable list adapter, handles group clicks, and selects the default fragment.
     */
	private void setupExpandableList(final LinkedHashMap<String, ArrayList<Tag>> submenuMap, final LinkedHashMap<String, MenuItem2> menuGroupMap) {
		Log.d(TAG, "Inside prepareExpListData");
		LinkedHashMap<String, ArrayList<Tag>> secMap = submenuMap;
		LinkedHashMap<String, MenuItem2> submnMap = menuGroupMap;
		if (secMap == null || secMap.size() == 0) {
			secMap = MyApplication.getInstance().getSectionMap();
			submnMap = MyApplication.getInstance().getItemMap();
		}
		menuAdapter = new NavigationExpandableAdapter(InFocusActivity.this, secMap, navigationList, drawerLayout, footer, drawerContainer, submnMap);
		navigationList.setAdapter(menuAdapter);
		navigationList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

				String group = (String) menuAdapter.getGroup(groupPosition);
				// Author fragments stay attached only for "My Preferences". Every other group
				// removes them before navigating.
				if (!group.equalsIgnoreCase("My Preferences")) {
					clearAuthorFragments();
				}
				// A null fragment is passed, so titles without their own case reach showFragment
				// with null and only log the error.
				handleMenuSelection(groupPosition,null,group);
				return false;
			}
		});
		selectStartFragment();
	}

	/**
	 * Parses a single menu item into a MenuItem2 model.
     */
	private MenuItem2 parseMenuGroup(JSONObject menuJsonObject) {
		return MenuItem2.fromJson(menuJsonObject);
	}

	/**
	 * Parses a submenu item object into a Tag model.
     */
	private Tag parseSubmenuItem(JSONObject subItem1) {
		return Tag.fromJson(subItem1);
	}

	/**
	 * Clears author-related fragments when navigating away from an author view.
     */
	protected void clearAuthorFragments() {
		SessionState.getInstance().setEnabled(true);
		Fragment authDetail = getSupportFragmentManager().findFragmentById(R.id.frag_auth_list);
		if (authDetail != null) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.remove(authDetail);
			ft.commit();
		}
		Fragment authDetails = getSupportFragmentManager().findFragmentById(R.id.frag_auth_detail);
		if (authDetails != null) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.remove(authDetails);
			ft.commit();
		}
	}

    /**
     * Selects the initial fragment based on session state (recommended vs in-focus).
     */
	private void selectStartFragment() {
		// This session flag is consumed once. The first setup after it is set shows
		// RecommendedFragment and clears it, so later setups fall to the in-focus branch.
		if (SessionState.isLoggedIn()) {
			Fragment fragment = new RecommendedFragment();
			SessionState.setLoggedIn(false);
			if (getResources().getBoolean(R.bool.portrait_only)) {
				setFooterVisibility("Recommended for you");
				homeFooter.setAlpha((float) 1.0);
				forYouFooter.setAlpha((float) 1.0);
				popularFooter.setAlpha((float) 1.0);
				readingListFooter.setAlpha((float) 1.0);
			}
			MyApplication.getInstance().setLoggedIn(false);

			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.replace(R.id.content_frame, fragment);

			transaction.addToBackStack(null);
			transaction.commit();
		} else {
			// A new InFocusFragment is added only when the container is empty. An existing
			// fragment of any kind is left in place, and a non-home fragment clears the
			// application's logged-in flag.
			Fragment currentFragmentOnBackPressed = getSupportFragmentManager().findFragmentById(R.id.content_frame);
			if (currentFragmentOnBackPressed instanceof InFocusFragment || currentFragmentOnBackPressed == null) {
				if (currentFragmentOnBackPressed == null) {
					Fragment fragment = new InFocusFragment();
					if (getResources().getBoolean(R.bool.portrait_only)) {
						setFooterVisibility("Home");
						homeFooter.setAlpha((float) 0.4);
						forYouFooter.setAlpha((float) 1.0);
						popularFooter.setAlpha((float) 1.0);
						readingListFooter.setAlpha((float) 1.0);
					}
					Log.i("TAG", "from prepareExpListData()");
					MyApplication.getInstance().setLoggedIn(true);
					FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
					transaction.replace(R.id.content_frame, fragment);
					transaction.addToBackStack(null);
					transaction.commit();
				}
			} else {
				MyApplication.getInstance().setLoggedIn(false);
			}
		}
	}

    /**
     * Configures the drawer indicator bounds to align with safe padding.
     */
	private void configureIndicatorBounds() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
		int screenWidth = metrics.widthPixels;
		// With a 1080 px wide screen and density 2.0, left = 1080 - 70 = 1010 and right = 1080 -
		// 10 = 1070. The group indicator is drawn in that 60 px band near the right edge.
		int leftIndicatorMargin = screenWidth - dpToPx(35);
		int rightIndicatorMargin = screenWidth - dpToPx(5);
		navigationList.setIndicatorBounds(leftIndicatorMargin, rightIndicatorMargin);

	}

	/**
	 * Converts a dp value to px for current display density.
	 * @param dp The density independent pixel value.
	 * @return pixel value
     */
	public int dpToPx(float dp) {
		float density = getResources().getDisplayMetrics().density;
		// Rounded to the nearest pixel. With density 2.0, dp 35 gives 70 + 0.5 = 70.5, which
		// truncates to 70.
		return (int) (dp * density + 0.5f);
	}

	@Override
	public void setTitle(CharSequence title) {
		screenTitle = title;
		getSupportActionBar().setTitle(screenTitle);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		drawerToggle.syncState();
	}

	@Override
	public void onBackPressed() {
		if (drawerLayout.isDrawerOpen(Gravity.START)) {
			if (getResources().getBoolean(R.bool.portrait_only)) {
				drawerLayout.closeDrawer(navigationList);
			} else {
				drawerLayout.closeDrawer(drawerContainer);
			}
		} else {
			// The application's logged-in flag is set when the home (in-focus) content is shown
			// and cleared by the other screens, so back leaves the app from home and returns to
			// home from elsewhere.
			if (MyApplication.getInstance().isLoggedIn()) {
				// The flag is cleared before finishing, so a new instance requests the menu again.
				menuLoaded = false;
				finish();
				finishAffinity();
			} else {
				showHomeFragment();
			}
		}
	}

	/**
	 * navigating to my preferences activity
	 */
	private boolean openMyPreferences() {
		if (getResources().getBoolean(R.bool.portrait_only)) {
			drawerLayout.closeDrawer(navigationList);
		} else {
			drawerLayout.closeDrawer(drawerContainer);
		}
		if (!helperUtils.isNetworkAvailable()) {
			showNoInternetMessage();
			// A true result makes handleMenuSelection return true as soon as the screen is skipped
			// for lack of network.
			return true;
		} else {
			// The drawer was already closed above, so this second close only applies if it is
			// still open.
			if (drawerLayout.isDrawerOpen(Gravity.START)) {
				if (getResources().getBoolean(R.bool.portrait_only)) {
					drawerLayout.closeDrawer(navigationList);
				} else {
					drawerLayout.closeDrawer(drawerContainer);
				}
			}
			Intent intent = new Intent(InFocusActivity.this, MyPreferencesActivity.class);
			startActivity(intent);
		}
		return false;
	}

	/**
	 * method for sharing the app options
     */
	private void shareApp() {
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		String shareBody = getResources().getString(R.string.msg_share_app_data);
		sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "My application name");
		sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
		startActivity(Intent.createChooser(sharingIntent, "choose one"));
	}

	/**
	 * Navigates to videos fragment.
     */
	private boolean openVideos(int position) {
		if (getResources().getBoolean(R.bool.portrait_only)) {
			drawerLayout.closeDrawer(navigationList);
		} else {
			forYouFooter.setAlpha(1);
			popularFooter.setAlpha(1);
			readingListFooter.setAlpha(1);
			drawerLayout.closeDrawer(drawerContainer);
		}
		if (!helperUtils.isNetworkAvailable()) {
			showNoInternetMessage();
			return true;
		} else {
			Fragment fragment = null;
			MyApplication.getInstance().setLoggedIn(false);
			fragment = new VideosFragment();
			setFooterVisibility("Videos");
			showFragment(fragment, position);
		}
		return false;
	}

	/**
	 * Navigates to infographics fragment.
     */
	private boolean openInfographics(int position) {

		if (getResources().getBoolean(R.bool.portrait_only)) {
			drawerLayout.closeDrawer(navigationList);
		} else {
			forYouFooter.setAlpha((float)0.4);
			popularFooter.setAlpha(1);
			readingListFooter.setAlpha(1);
			drawerLayout.closeDrawer(drawerContainer);
		}
		if (!helperUtils.isNetworkAvailable()) {
			showNoInternetMessage();
			return true;
		} else {
			Fragment fragment = null;
			MyApplication.getInstance().setLoggedIn(false);
			fragment = new InfographicsFragment();
			setFooterVisibility("Infographics");
			showFragment(fragment, position);
			return false;
		}
	}

	/**
     * Navigates to settings fragment.
     */
	private boolean openSettings(int position) {
		if (getResources().getBoolean(R.bool.portrait_only)) {
			drawerLayout.closeDrawer(navigationList);
		} else {
			forYouFooter.setAlpha(1);
			popularFooter.setAlpha(1);
			readingListFooter.setAlpha(1);
			drawerLayout.closeDrawer(drawerContainer);
		}
		if (!helperUtils.isNetworkAvailable()) {
			showNoInternetMessage();
			return true;
		} else {
			Fragment fragment = null;
			MyApplication.getInstance().setLoggedIn(false);
			fragment = new SettingsFragment();
			if (getResources().getBoolean(R.bool.portrait_only)) {
				setFooterVisibility("Settings");
			}
			showFragment(fragment, position);
			HelperUtils.recordAction(this, "setting");
			return false;
		}
	}

	/**
     * Navigates to authors list fragment.
     */
	private boolean openAuthors(int position) {
		if (getResources().getBoolean(R.bool.portrait_only)) {
			drawerLayout.closeDrawer(navigationList);
		} else {
			forYouFooter.setAlpha(1);
			popularFooter.setAlpha(1);
			readingListFooter.setAlpha(1);
			drawerLayout.closeDrawer(drawerContainer);
		}
		if (!helperUtils.isNetworkAvailable()) {
			showNoInternetMessage();
			return true;
		} else {
			MyApplication.getInstance().setLoggedIn(false);
			if (getResources().getBoolean(R.bool.portrait_only)) {
				AuthorsListFragment frag = new AuthorsListFragment();
				setFooterVisibility("Authors");
				showFragment(frag, position);
			} else {
				Intent intent = new Intent(this, AuthorsActivity.class);
				startActivity(intent);
			}
			HelperUtils.recordAction(this, "menu_Authors");
			return false;
		}

	}

	/**
     * Navigates to contact us fragment.
     */
	private boolean openContactUs(int position) {

		if (getResources().getBoolean(R.bool.portrait_only)) {
			drawerLayout.closeDrawer(navigationList);
		} else {
			forYouFooter.setAlpha(1);
			popularFooter.setAlpha(1);
			readingListFooter.setAlpha(1);
			drawerLayout.closeDrawer(drawerContainer);
		}
		if (!helperUtils.isNetworkAvailable()) {
			showNoInternetMessage();
			return true;
		} else {
			Fragment fragment = null;
			MyApplication.getInstance().setLoggedIn(false);
			fragment = new ContactUsFragment();
			if (getResources().getBoolean(R.bool.portrait_only)) {
				setFooterVisibility("Contact Us");
			}
			showFragment(fragment, position);
			HelperUtils.recordAction(this, "contact-us");
			return false;
		}
	}

    /**
     * Navigates to the InFocus/home fragment.
     */
	private void openHome(int position) {
		if (getResources().getBoolean(R.bool.portrait_only)) {
			drawerLayout.closeDrawer(navigationList);
		} else {
			forYouFooter.setAlpha(1);
			popularFooter.setAlpha(1);
			readingListFooter.setAlpha(1);
			drawerLayout.closeDrawer(drawerContainer);
		}
		Fragment fragment = null;
		MyApplication.getInstance().setLoggedIn(true);
		fragment = new InFocusFragment();
		setFooterVisibility("Home");
		showFragment(fragment, position);
		HelperUtils.recordAction(this, "infocus");
	}

    /**
     * Shows the fragment directly for the first group, otherwise with a back stack entry.
     * @param fragment new fragment
	 * @param position group position
     */
    private void showFragment(Fragment fragment, int position) {
        // Position 0 replaces the content without a back stack entry. Other positions add one and
        // also require the network.
        if (position == 0) {
            showFragmentImmediately(fragment, position);
        } else {
            showFragmentWithCommit(fragment, position);
        }
    }

    /**
     * Navigates the user to a fragment commited with a backstack entry, if the network is available.
     * @param fragment new fragment
	 * @param position group position
     */
    private void showFragmentWithCommit(Fragment fragment, int position) {
        if (!helperUtils.isNetworkAvailable()) {
            if (getResources().getBoolean(R.bool.portrait_only)) {
                drawerLayout.closeDrawer(navigationList);
            } else {
                drawerLayout.closeDrawer(drawerContainer);
            }
            showNoInternetMessage();
            return;
        }

        if (getResources().getBoolean(R.bool.portrait_only)) {
            homeFooter.setAlpha((float) 0.4);
        }
        forYouFooter.setAlpha((float) 1.0);
        popularFooter.setAlpha((float) 1.0);
        readingListFooter.setAlpha((float) 1.0);

        if (fragment != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.addToBackStack(null);
            transaction.commit();
            navigationList.setItemChecked(position, true);
            navigationList.setSelection(position);
            if (getResources().getBoolean(R.bool.portrait_only)) {
                drawerLayout.closeDrawer(navigationList);
            } else {
                drawerLayout.closeDrawer(drawerContainer);
            }
        } else {
            Log.e(TAG, "Error in creating fragment");
        }
    }

    /**
     * Navigates the user to a fragment commited.
     * @param fragment new fragment
	 * @param position group position
     */
	private void showFragmentImmediately(Fragment fragment, int position) {
		if (getResources().getBoolean(R.bool.portrait_only)) {
			homeFooter.setAlpha((float) 1.0);
		}
		forYouFooter.setAlpha((float) 1.0);
		popularFooter.setAlpha((float) 1.0);
		readingListFooter.setAlpha((float) 1.0);

		if (fragment != null) {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.replace(R.id.content_frame, fragment);
			// There is no back stack entry here, so back from this screen goes through
			// onBackPressed rather than popping to the previous fragment.
			transaction.commit();

			navigationList.setItemChecked(position, true);
			navigationList.setSelection(position);
			if (getResources().getBoolean(R.bool.portrait_only)) {
				drawerLayout.closeDrawer(navigationList);
			} else {
				drawerLayout.closeDrawer(drawerContainer);
			}
		} else {
			Log.e(TAG, "Error in creating fragment");
		}
	}

	/**
     * Handles menu item clicks and delegates to the appropriate open helper.
     */
	private boolean handleMenuSelection(int position, Fragment fragment,String item) {
		switch (item) {
			case "Home":
				openHome(position);
				break;
			case "Authors":
				if (openAuthors(position)) return true;
				break;
			case "Contact Us":
			case "Connect with Us":
				if (openContactUs(position)) return true;
				break;
			case "Settings":
				if (openSettings(position)) return true;
				break;
			case "Infographics":
				if (openInfographics(position)) return true;
				break;
			case "Videos":
				if (openVideos(position)) return true;
				break;
			case "Share the App":
				shareApp();
			// "Share the App" has no break, so after the chooser opens it falls into these cases
			// and records the action under its own title as well.
			case "Insights":
			case "C-Suite":
			case "Industries":
			case "Blogs":
				HelperUtils.recordAction(this, item);
				break;
			case "My Preferences":
				if (openMyPreferences()) return true;
				break;
			default:
				MyApplication.getInstance().setLoggedIn(false);
				setFooterVisibility("");
				showFragment(fragment, position);
		}
		return false;
	}

	/**
     * Shows the InFocus/home fragment and updates footer state.
     */
	private void showHomeFragment() {
		if (getResources().getBoolean(R.bool.portrait_only)) {
			setFooterVisibility("Home");
			homeFooter.setAlpha((float) 0.4);
			forYouFooter.setAlpha((float) 1.0);
			popularFooter.setAlpha((float) 1.0);
			readingListFooter.setAlpha((float) 1.0);
		}
		Fragment fragment = new InFocusFragment();
		replaceContentFragment(fragment);
		MyApplication.getInstance().setLoggedIn(true);
	}

    /**
     * On new intent updates prefs and refreshes launch using notification payload.
     */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.i("TAG", "inside onNewIntent of InFocusActivity");
		prefs = getSharedPreferences("PREFS_NAME", Context.MODE_PRIVATE);
		sendLaunchRequest();
		handleNotificationIntent(intent);
	}

	/**
     * Opens the recommended fragment if it is not shown yet and the network is available;
     * shows the no-internet message otherwise.
     */
	private void openRecommended() {
		Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
		if (!(currentFragment instanceof RecommendedFragment)) {
			if (helperUtils.isNetworkAvailable()) {
				MyApplication.getInstance().setLoggedIn(false);
				Fragment forYouFragment = new RecommendedFragment();
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				transaction.replace(R.id.content_frame, forYouFragment);
				transaction.commit();
			} else {
				showNoInternetMessage();
			}
		}
	}

    /**
     * Opens the home (in-focus) fragment if not already active.
     */
	private void openHomeFragment() {
		Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
		// This opens without a network check, unlike the other footer targets.
		if (!(currentFragment instanceof InFocusFragment)) {
			MyApplication.getInstance().setLoggedIn(false);
			Fragment fragment = new InFocusFragment();
			HelperUtils.recordAction(this, "infocus");
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.replace(R.id.content_frame, fragment);
			transaction.commit();

		}
	}

    /**
     * Opens the most popular fragment if it is not shown yet and the network is available;
     * shows the no-internet message otherwise.
     */
	private void openPopular() {
		Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
		if (!(currentFragment instanceof MostPopularFragment) || currentFragment instanceof RecommendedFragment) {
			if (helperUtils.isNetworkAvailable()) {
				MyApplication.getInstance().setLoggedIn(false);
				Fragment popularFragment = new MostPopularFragment();
				HelperUtils.recordAction(this, "popular");
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				transaction.replace(R.id.content_frame, popularFragment);
				transaction.commit();
			} else {
				showNoInternetMessage();
			}
		}
	}

    /**
     * Opens the reading list fragment if it is not shown yet and the network is available;
     * shows the no-internet message otherwise.
     */
	private void openReadingList() {
		Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
		if (!(currentFragment instanceof ReadingListFragment)) {
			if (helperUtils.isNetworkAvailable()) {
				MyApplication.getInstance().setLoggedIn(false);
				Fragment listFragment = new ReadingListFragment();
				HelperUtils.recordAction(this, "reading");
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				transaction.replace(R.id.content_frame, listFragment);
				transaction.commit();
			} else {
				showNoInternetMessage();
			}
		}
	}

    /**
     * Shows the no-internet snackbar.
     */
	private void showNoInternetMessage() {
		HelperUtils.showSnackbar(drawerLayout, getResources().getString(R.string.msg_no_internet_connection),
				getResources().getColor(R.color.snackbarBackGround), getResources().getColor(R.color.snackBartext));
	}

    /**
     * Handles clicks on the "For You" item in the footer.
     */
	private void onForYouClicked() {
		if (!helperUtils.isNetworkAvailable()) {
			HelperUtils.showSnackbar(drawerLayout, getResources().getString(R.string.msg_no_internet_connection),
					getResources().getColor(R.color.snackbarBackGround), getResources().getColor(R.color.snackBartext));
			return;
		}

		if (getResources().getBoolean(R.bool.portrait_only)) {
			// 0.4 alpha marks the footer item that is currently selected, and 1.0 marks the
			// others.
			forYouFooter.setAlpha((float) 0.4);
			popularFooter.setAlpha((float) 1.0);
			readingListFooter.setAlpha((float) 1.0);
			homeFooter.setAlpha((float) 1.0);
		} else {
			forYouFooter.setAlpha((float) 0.4);
			popularFooter.setAlpha((float) 1.0);
			readingListFooter.setAlpha((float) 1.0);
			drawerLayout.closeDrawer(drawerContainer);
		}
		openRecommended();
	}

    /**
     * Handles clicks on the "Home" item in the footer.
     */
	private void onHomeClicked() {
		// Home exists only in the portrait layout, so the click does nothing otherwise.
		if (getResources().getBoolean(R.bool.portrait_only)) {
			homeFooter.setAlpha((float) 0.4);
			forYouFooter.setAlpha((float) 1.0);
			popularFooter.setAlpha((float) 1.0);
			readingListFooter.setAlpha((float) 1.0);
			openHomeFragment();
		}
	}

    /**
     * Handles clicks on the "Most Popular" item in the footer.
     */
	private void onPopularClicked() {
		if (!helperUtils.isNetworkAvailable()) {
			HelperUtils.showSnackbar(drawerLayout, getResources().getString(R.string.msg_no_internet_connection),
					getResources().getColor(R.color.snackbarBackGround), getResources().getColor(R.color.snackBartext));
			return;
		}
		if (getResources().getBoolean(R.bool.portrait_only)) {
			forYouFooter.setAlpha((float) 1.0);
			popularFooter.setAlpha((float) 0.4);
			readingListFooter.setAlpha((float) 1.0);
			homeFooter.setAlpha((float) 1.0);
		} else {
			forYouFooter.setAlpha((float) 1.0);
			popularFooter.setAlpha((float) 0.4);
			readingListFooter.setAlpha((float) 1.0);
			drawerLayout.closeDrawer(drawerContainer);
		}
		openPopular();
	}

    /**
     * Handles clicks on the "Reading List" item in the footer.
     */
	private void onReadingListClicked() {
		if (!helperUtils.isNetworkAvailable()) {
			HelperUtils.showSnackbar(drawerLayout, getResources().getString(R.string.msg_no_internet_connection),
					getResources().getColor(R.color.snackbarBackGround), getResources().getColor(R.color.snackBartext));
			return;
		}
		if (getResources().getBoolean(R.bool.portrait_only)) {
			forYouFooter.setAlpha((float) 1.0);
			popularFooter.setAlpha((float) 1.0);
			readingListFooter.setAlpha((float) 0.4);
			homeFooter.setAlpha((float) 1.0);
		} else {
			forYouFooter.setAlpha((float) 1.0);
			popularFooter.setAlpha((float) 1.0);
			readingListFooter.setAlpha((float) 0.4);
			drawerLayout.closeDrawer(drawerContainer);
		}
		openReadingList();
	}

    /**
     * Replaces the content fragment container with the provided fragment instance, tagged with
     * its class name on the back stack, unless the fragment manager already handles that tag.
     * @param fragment The fragment to display in the container.
     */
    private void replaceContentFragment(Fragment fragment) {

        String tag = fragment.getClass().getName();
        FragmentManager fm = getSupportFragmentManager();
        // The tag is the fragment's class name, so a second InFocusFragment request reuses the
        // back stack entry pushed for the first one.
        if (!fm.popBackStackImmediate(tag, 0)) {

            FragmentTransaction transaction = fm.beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.addToBackStack(tag);
            transaction.commit();
        }
    }

    /**
     * Builds the initial launch payload.
     */
    private String buildLaunchRequest(String notificationToken, String deviceId) throws JSONException {
        JSONObject launchRequest = new JSONObject();
        launchRequest.put("device_id", deviceId);
        launchRequest.put("is_android", "Y");
        // A null token is passed straight to JSONObject.put, which removes the key, so the payload
        // then has no "notification_token" at all.
        launchRequest.put("notification_token", notificationToken);
        launchRequest.put("ver", SessionState.getInstance().getCount());
        launchRequest.put("device_OS", "Android");
        launchRequest.put("device_type", DeviceInfo.getModel());
        launchRequest.put("app_type", "AndroidApp");
        Log.d(TAG, "notification_token added to launch request");
        return launchRequest.toString();
    }

    /**
     * Applies upgrade messaging from the first launch response to local app state.
     */
    private void applyUpgradeOnLaunch(JSONObject syncObj) throws JSONException {
        if (syncObj.has("upgrade_type")) {
            String upgradeType = syncObj.getString("upgrade_type");
            if (upgradeType.equalsIgnoreCase("force")) {
                MyApplication.getInstance().setUserName("force");
            } else if (upgradeType.equalsIgnoreCase("soft")) {
                MyApplication.getInstance().setUserName("soft");
            } else {
                // For any type other than force or soft, the session id takes the "none" field
                // when present, or the literal "none" otherwise. "upgrade_message" is not read in
                // that case.
                MyApplication.getInstance().setUserName("no_update");
                if (syncObj.has("none")) {
                    MyApplication.getInstance().setSessionId(syncObj.getString("none"));
                } else {
                    MyApplication.getInstance().setSessionId("none");
                }
                return;
            }
            // Only force and soft reach this line, and both require "upgrade_message" in the data,
            // or a JSONException propagates to the caller.
            MyApplication.getInstance().setSessionId(syncObj.getString("upgrade_message"));
        }
    }

    /**
     * Applies upgrade messaging from launch response to local app state.
     */
    private void applyUpgradeUpdate(JSONObject syncObj) throws JSONException {
        // Once the state equals "normal" (ignoring case), later launch responses no longer change
        // it.
        if (!MyApplication.getInstance().getUserName().equalsIgnoreCase("normal")) {
            if (syncObj.has("upgrade_type")) {
                String upgradeType = syncObj.getString("upgrade_type");
                if (upgradeType.equalsIgnoreCase("force")) {
                    MyApplication.getInstance().setUserName("force");
                } else if (upgradeType.equalsIgnoreCase("soft")) {
                    MyApplication.getInstance().setUserName("soft");
                } else {
                    MyApplication.getInstance().setUserName("no_update");
                    if (syncObj.has("none")) {
                        MyApplication.getInstance().setSessionId(syncObj.getString("none"));
                    } else {
                        MyApplication.getInstance().setSessionId("none");
                    }
                    return;
                }
                MyApplication.getInstance().setSessionId(syncObj.getString("upgrade_message"));
            }
        }
    }

    /**
     * Processes intent data and triggers marking a notification as read when applicable.
     */
    private void handleNotificationIntent(Intent intent) {
        if (intent == null || intent.getExtras() == null) {
            return;
        }
        // Check if notification data is there
        if (intent.getExtras().getString("UNID") != null) {
            markNotificationRead(intent.getExtras().getString("UNID"));
        } else if (intent.getExtras().getString("unID") != null) {
            markNotificationRead(intent.getExtras().getString("unID"));
        }
    }

    /**
     * Sends notification read status to the server.
     */
    private void markNotificationRead(String unId) {
        try {
            JSONObject notificationRead = new JSONObject();
            // Without a stored UID, 0 is sent.
            notificationRead.put("uid", prefs.getInt("UID", 0));
            notificationRead.put("unId", unId);
            String notificationReadObj = notificationRead.toString();
            new PrcpClient(InFocusActivity.this).sendRequest(notificationReadObj, getString(R.string.sub_url_read_notification), false, new PrcpClient.ResponseCallback() {
                @Override
                public void onSuccess(String response) {
                    try {
                        JSONObject jsonResponse = new JSONObject(response);
                        if (!jsonResponse.has("success") && jsonResponse.has("exceptionCode")
                                && jsonResponse.getString("exceptionCode").equalsIgnoreCase("-11")) {
                            Intent intent = new Intent(InFocusActivity.this, DownTimeActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "JSON Exception");
                    }
                }

                @Override
                public void onError(VolleyError error) {
                    Log.e(TAG, getString(R.string.sub_url_read_notification) + " error: Volley Error");
                }
            });
        } catch (JSONException e) {
            Log.e(TAG, getString(R.string.sub_url_read_notification) + " Exception: " + "JSON Exception");
        }
    }

    /**
     * Forwards the selected author id to the {@link FragmentListener}.
     * @param id selected items id
     */
    @Override
    public void onAuthorIdChanged(String id) {
        // Calls are dropped while no listener is registered.
        if (getNavigationListener() != null)
            getNavigationListener().onAuthorIdChanged(id);
    }

    @Override
    public void onAuthorNameChanged(String name) {
        // Calls are dropped while no listener is registered.
        if (getNavigationListener() != null)
            getNavigationListener().onAuthorNameChanged(name);

    }

	/**
	 * Called by the {@link ResultListener}, when an alphabet is selected
	 * @param alpha selected alphabet
     */
	@Override
	public void onResult(String alpha) {
		AuthorsListFragment authorsFragment = (AuthorsListFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame);
		authorsFragment.scrollToLetter(alpha);
	}

    /**
     * Returns the {@link FragmentListener} callback, used to identify selected list data in the list.
     */
    public FragmentListener getNavigationListener() {
        return navigationListener;
    }

    /**
     * Sets the {@link FragmentListener} callback, used to identify selected list data in the list.
     */
    public void setNavigationListener(FragmentListener navigationListener) {
        this.navigationListener = navigationListener;
    }

    /**
     * Updates nav drawer toggle icon
     */
    void setupDrawerToggle() {
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.app_name , R.string.app_name);
        //This is necessary to change the icon of the Drawer Toggle upon state change.
        drawerToggle.syncState();
    }

    /**
     * Setting up toolbar
     */
    void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle("In Focus");
    }

    public void hideKeyboard() {
        if(getCurrentFocus()!=null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Sets the visibility of footer icon depending upon title
     * @param title fragment title
     */
	public void setFooterVisibility(String title) {
		int position = -1;
		switch (title) {
			case "Home":
				position = 0;
				break;
			case "Recommended for you":
				position = 1;
				break;
			case "Authors":
				position = 3;
				break;
			case "Videos":
				position = 4;
				break;
			case "Infographics":
				position = 5;
				break;
			case "Contact Us":
				position = 7;
				break;
			case "Settings":
				position = 6;
				break;
			case "Most Popular":
				position = 2;
				break;
		}
		// Only positions 0 to 5 keep the footer. Settings (6), Contact Us (7) and any title not
		// listed (-1, including "") hide it.
		switch (position) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
				footer.setVisibility(View.VISIBLE);
				break;
			default:
				footer.setVisibility(View.GONE);
		}
	}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(!getResources().getBoolean(R.bool.portrait_only)) {
            Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
            // The current fragment is saved for rotation, together with the last raw menu response
            // that restoreMenuState reads back.
            getSupportFragmentManager().putFragment(outState, "CurrentFragment", currentFragment);
            Log.d(TAG, "saveMenuDataOnRotation  " + savedMenuJson);
            outState.putString("saveMenuDataOnRotation",savedMenuJson);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i(TAG, "inside onStart InFocusActivity");
        hideKeyboard();
    }
}
