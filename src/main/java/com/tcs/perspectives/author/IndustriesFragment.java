/*
 * Shows a checklist of preference options taken from the application-wide recent-items list and
 * posts the chosen option ids to a server. Users tick rows one by one or use a select-all box and
 * a reset box. savePreferences merges this fragment's selectedIds with two id lists held by
 * MyApplication into one optionList and sends it through PrcpClient; the reply goes to
 * handleSaveResponse and failures go to handleVolleyError. Every select-all or reset click sets
 * selectedIds to every option or none and rebuilds the adapter; until the first such click, the
 * bind step adds the id of each row stored as selected. onAttach must run before onCreateView,
 * because initViews reads the stored context.
 */
package com.tcs.perspectives.author;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;

import com.tcs.perspectives.MyApplication;
import com.tcs.perspectives.R;
import com.tcs.perspectives.activity.DownTimeActivity;
import com.tcs.perspectives.activity.InFocusActivity;
import com.tcs.perspectives.adapter.AbstractListAdapter;
import com.tcs.perspectives.helper.HelperUtils;
import com.tcs.perspectives.helper.PrcpClient;
import com.tcs.perspectives.helper.SessionState;
import com.tcs.perspectives.model.PreferenceOption;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IndustriesFragment extends Fragment {

    private static final String TAG = IndustriesFragment.class.getSimpleName();
    /**
     * Option ids kept as strings and filled both while rows are bound and when rows are tapped;
     * each entry must parse as an int, because savePreferences converts them with
     * Integer.parseInt.
     */
    private final ArrayList<String> selectedIds = new ArrayList<>();
    Context context;
    View view;
    /**
     * Checked together with the activity's finishing state before the error layout is shown for a
     * failure that has no network response.
     */
    boolean destroyed = false;
    private RecyclerView recyclerView;
    private CheckBox selectAllBox, resetBox;
    private ArrayList<PreferenceOption> industries;
    private CoordinatorLayout rootView;
    private HelperUtils networkHelper;
    private RelativeLayout errorLayout, dataLayout;
    private Button retryButton;
    private SharedPreferences prefs;
    /**
     * Becomes true on the first click of either box and is not reset in this class, so from then
     * on rebuilt adapters ignore each option's stored selected value.
     */
    boolean userChanged = false;
    /**
     * Set when a 403 has fetched a new CSRF token for the save under way; a second 403 then shows
     * the error panel instead of fetching again. Each save the user starts clears it.
     */
    boolean tokenRefreshed = false;

    /**
     * The two boxes behave as an exclusive pair: clicking one ticks it, unticks the other, then
     * rebuilds the list in the matching mode.
     */
    private void setupListeners() {
        selectAllBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Must be set before selectAll(), which passes userChanged to setupAdapter;
                // otherwise the rebuild would fall back to each option's stored state instead of
                // ticking every row.
                userChanged = true;
                selectAllBox.setChecked(true);
                selectAllBox.setSelected(true);
                resetBox.setChecked(false);
                resetBox.setSelected(false);
                selectAll();

            }
        });

        resetBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before deselectAll() for the same reason: with false, the rebuild would
                // restore the stored flags rather than clearing every row.
                userChanged = true;
                selectAllBox.setChecked(false);
                selectAllBox.setSelected(false);
                resetBox.setChecked(true);
                resetBox.setSelected(true);
                deselectAll();
            }
        });

    }

    /**
     * Swaps the data panel for the error panel; the retry button rebuilds and resends the whole
     * payload from the current lists, and the listener is replaced on each call, so repeated
     * errors leave a single handler.
     */
    private void showErrorLayout() {
        dataLayout.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tokenRefreshed = false;
                savePreferences();
            }
        });
    }

    /**
     * Appends each locally selected id as an int; a non-numeric id makes Integer.parseInt throw
     * NumberFormatException, which savePreferences does not catch since it only handles
     * JSONException.
     */
    private void addSelectedIds(JSONArray selectedIdArray) {

        //add the preference ids that were tagged
        if (selectedIds.size() > 0) {
            for (String id : selectedIds) {
                selectedIdArray.put(Integer.parseInt(id));
            }
        }
    }

    /**
     * Appends the ids from MyApplication's role list in the same int form; an empty list adds
     * nothing.
     */
    private void addAuthorListIds(JSONArray array) {

        if (MyApplication.getInstance().getRoleList().size() > 0) {
            for (String id : MyApplication.getInstance().getRoleList()) {
                array.put(Integer.parseInt(id));
            }
        }
    }

    /**
     * Appends the ids from MyApplication's topic list; no de-duplication happens across the three
     * lists, so an id present in two of them appears twice in optionList.
     */
    private void addTopicListIds(JSONArray selectedIdArray) {
        if (MyApplication.getInstance().getTopicList().size() > 0) {
            for (String id : MyApplication.getInstance().getTopicList()) {
                int optionID = Integer.parseInt(id);
                selectedIdArray.put(optionID);
            }
        }
    }

    private void cancelAndFinish() {

        /*
         * Creating the intent to send to the calling activity
         */
        Intent intent = new Intent();
        // SET_PREFERENCE is sent as the string "false", with the same result code 2 used by the
        // non-logged-in success path in handleSaveResponse, so the caller tells cancel from save
        // by this extra alone.
        intent.putExtra("SET_PREFERENCE", "false");

        /*
         * Sending the data to calling activity and closing the current activity
         */
        getActivity().setResult(2, intent);
        getActivity().finish();
    }

    private void bindCheckState(PreferenceOption eachOption, IndustryViewHolder viewHolder) {
        // The selected flag is a string compared case-insensitively; any value other than "true",
        // such as "1", shows the row unchecked.
        if (eachOption.getSelected().equalsIgnoreCase("true")) {
            viewHolder.checkBox.setSelected(true);
            viewHolder.checkBox.setChecked(true);
        } else {
            viewHolder.checkBox.setSelected(false);
            viewHolder.checkBox.setChecked(false);
        }
    }

    /**
     * Receives the CSRF fetch response as the token; a null or empty token ends here with no
     * message, and the cast requires the attached context to be an Activity.
     */
    private void retryPreferenceSave(String token) {
        if (!HelperUtils.isNullOrEmpty(token)) {

            if (networkHelper.isNetworkAvailable()) {

                savePreferences();

            } else {
                if (!((Activity) context).isFinishing()) {
                    showNoInternetMessage();
                }
            }
        }
    }

    /**
     * A 403 fetches a fresh CSRF token and retries the save; any other HTTP status shows the error
     * panel; a failure with no response, such as a timeout, shows it only while the activity is
     * alive. A retry that gets 403 again shows the error panel, as any other status does.
     */
    private void handleVolleyError(VolleyError error) {
        if (error.networkResponse != null) {
            if (error.networkResponse.statusCode == 403 && !tokenRefreshed) {
                tokenRefreshed = true;

                PrcpClient prcpClient = new PrcpClient(getActivity());
                prcpClient.fetchCsrfToken(new PrcpClient.ResponseCallback() {
                    @Override
                    public void onError(VolleyError error) {
                        // A failed token fetch is only logged; the user sees neither the error
                        // panel nor a message.
                        Log.e(TAG, "Volley Error");
                    }

                    @Override
                    public void onSuccess(String response) {
                        retryPreferenceSave(response);
                    }
                });

            } else {
                showErrorLayout();
            }
        } else if (!((Activity) context).isFinishing() && !destroyed) {
            showErrorLayout();
        }
    }

    private void reloadIndustries() {
        // Replaces the list with the application's industry options and rebuilds the adapter; the
        // adapter bound moments earlier in initViews over the empty list is discarded.
        industries = MyApplication.getInstance().getIndustryOptions();
        setupAdapter(userChanged);
    }

    private void initViews(View view) {
        dataLayout = view.findViewById(R.id.lyt_prefdata);
        errorLayout = view.findViewById(R.id.lyt_something_went_wromg);
        retryButton = view.findViewById(R.id.something_btn_retry);

        selectAllBox = view.findViewById(R.id.checkBox_select_all);
        resetBox = view.findViewById(R.id.checkBox_reset);
        // The same file supplies UID in savePreferences
        // and receives PREFERENCE_SET in handleSaveResponse.
        prefs = context.getSharedPreferences("PREFS_NAME", Context.MODE_PRIVATE);
        recyclerView = view.findViewById(R.id.industries_list);
        rootView = view.findViewById(R.id.root_view);

        // Starts empty so the first setupAdapter call has a non-null list to size and compare
        // against.
        industries = new ArrayList<>();
        /*
         *  Initializing objects
         */
        networkHelper = new HelperUtils(getContext());
        /*
         * Creating a layout manager for the recycler view
         */
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());

        /*
         * Setting the layout manager to the recycler view
         */
        recyclerView.setLayoutManager(mLayoutManager);

        /*
         * Setting some default animation effect
         */
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        /*
         *  Calling method to setup the click listener on the checkboxes
         */
        setupListeners();

        /*
         *  Calling method to setup an adapter
         */
        setupAdapter(userChanged);

        // Runs while userChanged is still false, so the real rows show each option's stored
        // selected flag.
        reloadIndustries();

    }

    /**
     * A reply lacking "success" but carrying exceptionCode "-11" opens DownTimeActivity and
     * finishes; the method then still reaches getString("success"), which throws JSONException on
     * the missing key, so only a log line follows. A reply lacking both keys ends at that same
     * exception with nothing shown. A reply that comes after the user has left the screen, with
     * the fragment detached, is dropped.
     */
    private void handleSaveResponse(String response) {
        if (!isAdded()) {
            return;
        }
        try {
            JSONObject responseObj = new JSONObject(response);
            if (!responseObj.has("success")) {
                if (responseObj.has("exceptionCode")) {
                    if (responseObj.getString("exceptionCode").equalsIgnoreCase("-11")) {
                        Intent downTimeIntent = new Intent(getActivity(), DownTimeActivity.class);
                        startActivity(downTimeIntent);
                        getActivity().finish();
                    }
                }
            }
            JSONObject jsonObj = new JSONObject(response);
            // getString throws if "success" or "message" is absent, skipping every step below,
            // including finishing the activity.
            String status = jsonObj.getString("success");
            String message = jsonObj.getString("message");
            if (status.equalsIgnoreCase("true")) {
                dataLayout.setVisibility(View.VISIBLE);
                SessionState.setPreferencesSaved(true);
                if (isAdded()) {
                    if (context != null) {

                        HelperUtils.showSnackbar(rootView, message, getResources().getColor(R.color.snackbarBackGround_success), getResources().getColor(R.color.snackBartext));
                        //Editor from the shared preference to make necessary change
                        SharedPreferences.Editor editor = context.getSharedPreferences("PREFS_NAME", Context.MODE_PRIVATE).edit();
                        // If "preferences_set" is missing, the exception jumps to the catch after
                        // the snackbar has appeared and before the activity is finished or the
                        // result is set.
                        editor.putString("PREFERENCE_SET", jsonObj.getString("preferences_set"));
                        editor.apply();
                        editor.commit();
                        InFocusFragment.isAdapterReady = true;
                        errorLayout.setVisibility(View.GONE);
                    }

                }
            } else {
                //If any error occurs
                showErrorLayout();
                return;
            }
            // Runs after a success only: a failure leaves the error panel, with its retry button,
            // on screen. Logged-in users are sent to InFocusActivity; otherwise result code 2 with
            // "true" reports a completed save to the caller.
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
            SessionState.setPreferencesSubmitted(true);
            if (SessionState.isLoggedIn()) {
                Intent intent = new Intent(getActivity(), InFocusActivity.class);
                startActivity(intent);
            } else {
                Intent intent = new Intent();
                intent.putExtra("SET_PREFERENCE", "true");
                getActivity().setResult(2, intent);
            }
            getActivity().finish();
        } catch (JSONException e) {
            Log.e("Exception", "JSON Exception");
        }
    }

    private void savePreferences() {

        try {

            // Payload shape is {"uid": int, "tok": string, "optionList": [ints]}; for example,
            // selectedIds ["3","7"], topic list ["7"] and role list ["9"] give optionList
            // [3,7,7,9].
            JSONObject postJsonObj = new JSONObject();

            JSONArray optionList = new JSONArray();

            addSelectedIds(optionList);
            addTopicListIds(optionList);
            addAuthorListIds(optionList);

            // A missing UID sends 0; a missing token gives null, and JSONObject.put with a null
            // value removes the key, so "tok" is then left out entirely.
            postJsonObj.put("uid", prefs.getInt("UID", 0));
            postJsonObj.put("tok", SessionState.getToken());
            postJsonObj.put("optionList", optionList);
            String postJson = postJsonObj.toString();


            PrcpClient prcpClient = new PrcpClient(getActivity());

            // Failures go to handleVolleyError, where a 403 can lead back here through
            // retryPreferenceSave; successes go to handleSaveResponse.
            prcpClient.sendRequest(postJson, getResources().getString(R.string.sub_url_SET_PREFERENCE_LIST), true, new PrcpClient.ResponseCallback() {
                @Override
                public void onError(VolleyError error) {
                    handleVolleyError(error);
                }

                @Override
                public void onSuccess(String response) {
                    Log.i("VOLLEY", response);
                    handleSaveResponse(response);
                }
            });


        } catch (JSONException e) {
            Log.e("IMAGE_URL", "JSON Exception");
        }
    }

    /**
     * This method implements onClick method of each checking method check and uncheck it along with its status
     */
    private void setupAdapter(final boolean userChanged) {

        /*
         * Instantiating adapter for the populate the items in the view
         */
        AbstractListAdapter<PreferenceOption> adapter =
                new AbstractListAdapter<PreferenceOption>(getActivity(), industries) {
                    //To inflate the industries_card view.
                    @Override
                    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
                        // Inflated with attachToRoot false because the RecyclerView attaches row
                        // views itself.
                        View itemView = LayoutInflater.from(getActivity())
                                .inflate(R.layout.industries_card, parent, false);
                        return new IndustryViewHolder(itemView);
                    }

                    @Override
                    public void bindItem(RecyclerView.ViewHolder viewHolder, final PreferenceOption eachOption) {
                        final IndustryViewHolder view = (IndustryViewHolder) viewHolder;

                        view.checkBox.setText(eachOption.getOptionName()); // to show the name of each preference

                        /*
                         *  Setting the checkbox status for all those preference options that are right now selected
                         *  i.e there value is true and adding their optionId in the arraylist.
                         */
                        if (!userChanged && eachOption.getSelected().equalsIgnoreCase("true")
                                && !selectedIds.contains(eachOption.getOptionId())) {
                            // Added once: a row bound again, by scrolling back, adds no second
                            // copy; after a box click the stored flags no longer count.
                            selectedIds.add(eachOption.getOptionId());
                        }


                        /*
                         * If all the options are selected then setting select all checkbox status to 'true'
                         */
                        if (industries.size() == selectedIds.size()) {
                            selectAllBox.setChecked(true);
                            selectAllBox.setSelected(true);
                        }

                        // After a box click the stored flags are overridden: the click has set
                        // selectedIds to every option or none, and each row shows whether its id
                        // is there, so rows ticked or unticked since keep their state when bound
                        // again.
                        if (userChanged) {
                            view.checkBox.setSelected(selectedIds.contains(eachOption.getOptionId()));
                            view.checkBox.setChecked(selectedIds.contains(eachOption.getOptionId()));
                        } else {
                            //If user has not clicked 'select all' or 'reset' then binding the checkbox status to all the options
                            bindCheckState(eachOption, view);
                        }


                        /*
                         * Adding click listener for all the options available
                         */
                        view.checkBox.setOnClickListener(new View.OnClickListener() {
                            // A row tap unticks both boxes first; onItemChecked then re-ticks
                            // select-all only if every option is now selected, while the reset box
                            // stays unticked.
                            @Override
                            public void onClick(View v) {
                                selectAllBox.setChecked(false);
                                selectAllBox.setSelected(false);
                                resetBox.setChecked(false);
                                resetBox.setSelected(false);
                                //Calling onItemChecked()
                                onItemChecked((CheckBox) v, eachOption);
                                Log.i("TAG", "" + selectedIds.size());
                            }
                        });

                        /*
                         * Handing the selected ids to the application
                         */

                        MyApplication.getInstance().setTagList(selectedIds);
                    }
                };
        // Each call installs a fresh adapter, so every visible row is bound again using the
        // current selectedIds and the userChanged value passed in.
        recyclerView.setAdapter(adapter);
    }

    /**
     * This method runs every time user taps or un-tap any item and manage its business logic
     */
    private void onItemChecked(CheckBox checkBox, PreferenceOption option) {

        /*
         * If the box is checked the preference id is added to 'selectedIds',
         * else it is removed from the list.
         */
        if (checkBox.isChecked()) {
            // The CheckBox has already toggled before its click listener runs, so isChecked()
            // reports the state the user just chose.
            selectedIds.add(option.getOptionId());
        } else {

            for (int i = selectedIds.size() - 1; i >= 0; i--) {
                // Ids are compared case-insensitively, and each match found in the pass is
                // removed; going backwards, a removal skips no entry.
                if (selectedIds.get(i).equalsIgnoreCase(option.getOptionId())) {
                    selectedIds.remove(i);
                }
            }
        }

        /**
         * As soon as an item is checked or unchecked, 'select-all' check box is handled
         */
        if (industries.size() == selectedIds.size()) {
            // For example, six options and six ids tick select-all; unticking one row leaves five
            // ids and clears it.
            selectAllBox.setChecked(true);
            selectAllBox.setSelected(true);
        } else {
            selectAllBox.setChecked(false);
            selectAllBox.setSelected(false);
        }
    }

    private void showNoInternetMessage() {
        // Shown both when saving and when cancelling without a connection.
        HelperUtils.showSnackbar(rootView, getResources().getString(R.string.msg_no_internet_connection),
                getResources().getColor(R.color.snackbarBackGround),
                getResources().getColor(R.color.snackBartext));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.menu_done:
                // Done saves only when a network is available; the activity closes later, from
                // handleSaveResponse, once the server replies.
                if (networkHelper.isNetworkAvailable()) {
                    // Save the preference data to the server and then Sending the data to calling activity and finishing the activity if the
                    // the request was successful.

                    tokenRefreshed = false;
                    savePreferences();
                } else {
                    //If there is no internet connection then showing 'no internet message' and not sending request to server.
                    showNoInternetMessage();
                }
                return true;
            case R.id.menu_cancel:
                // Cancel also requires a network, even though cancelAndFinish only sets a result
                // and finishes.
                if (networkHelper.isNetworkAvailable()) {
                    cancelAndFinish();
                } else {
                    showNoInternetMessage();
                }
                return true;
        }
        // Items other than done and cancel go to the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // view is assigned in onCreateView, so this relies on the view having been created before
        // the fragment resumes.
        view.announceForAccessibility(getString(R.string.title_Industries));
    }

    /**
     * This method handles clicks on 'reset'.
     * All the options are deselected.
     */
    public void deselectAll() {
        // Also reachable from outside the reset click; if userChanged is still false then, the
        // rebuild only restores each option's stored flag.
        selectedIds.clear();
        setupAdapter(userChanged);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for the shared preferences and the Activity casts used when network results arrive.
        this.context = context;
    }

    /**
     * This method handles the click on 'select-all'.
     * All the options are selected
     */
    public void selectAll() {
        Log.e("onClickSelectAll", "yes");
        // selectedIds gets every option id once; with userChanged true, the rebuild ticks every row.
        selectedIds.clear();
        for (PreferenceOption eOpt : industries) {
            selectedIds.add(eOpt.getOptionId());
        }
        setupAdapter(userChanged);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required for onCreateOptionsMenu and onOptionsItemSelected to be called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Clearing first drops any items added by the host activity; getItem(0) and getItem(1)
        // require the inflated menu to hold at least two items, otherwise an
        // IndexOutOfBoundsException is thrown.
        menu.clear();
        inflater.inflate(R.menu.main, menu);
        MenuItem item = menu.getItem(0);
        item.setTitle(R.string.title_selct_menu);
        item = menu.getItem(1);
        item.setTitle(R.string.title_cancel_menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.frag_perspectives, container, false);
        initViews(view);
        // Marked loaded only after initViews has built the views and bound the adapter.
        SessionState.getInstance().setLoaded(true);
        return view;
    }

    /**
     * Holds the checkbox of one industries_card row; bindItem casts every holder to this type, so
     * createViewHolder must keep returning it.
     */
    public class IndustryViewHolder extends RecyclerView.ViewHolder {
        public final CheckBox checkBox;

        public IndustryViewHolder(View itemView) {
            super(itemView);
            this.checkBox = itemView.findViewById(R.id.checkbox_check);

        }
    }

}
