/*
 * Shows a checkbox list of theme options taken from application-wide lists, lets the user tick
 * rows one by one or through paired select-all and reset boxes, and posts the combined choice to
 * the server. initViews finds the views, builds the adapter and loads the option lists, and each
 * time a row is bound its id may be recorded in selectedIds, which is handed to MyApplication. The
 * done menu item sends tag ids, selectedIds and role ids as one optionList, and the reply either
 * finishes the host activity with a result or shows a retry layout. A 403 reply fetches a CSRF
 * token and then resends the save once, while cancel finishes with SET_PREFERENCE "false".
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

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NetworkResponse;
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

public class ThemesFragment extends Fragment {

    View rootView;
    Context context;

    private RecyclerView recyclerView;
    private static String TAG = "Themes";
    /**
     * Checked in handleVolleyError: when true, a failure that carries no network response is
     * ignored instead of showing the retry layout.
     */
    boolean hasError = false;
    /**
     * Options displayed in the list; loadSelectedData replaces this empty list with the
     * application's theme options.
     */
    private ArrayList<PreferenceOption> themes;
    /**
     * Filled from the application's industry options; only used to collect industryIds.
     */
    private ArrayList<PreferenceOption> industryItems;
    /**
     * Filled from the application's role options; only used to collect roleIds.
     */
    private ArrayList<PreferenceOption> roleItems;
    private HelperUtils networkHelper;
    private SharedPreferences prefs;
    private RelativeLayout dataLayout, errorLayout;
    private CoordinatorLayout coordinatorLayout;
    private CheckBox selectAllCheckBox, resetCheckBox;
    private Button retryButton;
    /**
     * Set to true when either bulk box is clicked and never set back to false, so every later
     * setupAdapter call shows rows from selectedIds instead of following each option's own
     * selected flag.
     */
    private boolean userChanged = false;
    /**
     * Set when a 403 has fetched a new CSRF token for the save under way; a second 403 then shows
     * the retry layout instead of fetching again. Each save the user starts clears it.
     */
    boolean tokenRefreshed = false;
    /**
     * selectedIds holds the ids of ticked options and is sent on save; industryIds and roleIds
     * collect the ids flagged "true" in the recent and saved lists.
     */
    private final ArrayList<String> selectedIds = new ArrayList<>(), industryIds = new ArrayList<>(), roleIds = new ArrayList<>();
    /**
     * Simple ViewHolder
     */
    public class ThemeViewHolder extends RecyclerView.ViewHolder {

        public final CheckBox checkBox;

        public ThemeViewHolder(View itemView) {
            super(itemView);
            // Each row of the industries_card layout carries a single checkbox, whose text and
            // checked state are set in bindItem.
            checkBox = itemView.findViewById(R.id.checkbox_check);
        }
    }


    /**
     * The two bulk boxes act as a radio pair: clicking one forces it checked and the other
     * unchecked, marks the list as user-changed and rebuilds the adapter. The itemView argument is
     * only logged.
     */
    private void setClickListeners(View itemView) {
        selectAllCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Must be set before selectAll or deselectAll runs so that setupAdapter receives
                // changed as true.
                userChanged = true;
                selectAllCheckBox.setChecked(true);
                selectAllCheckBox.setSelected(true);
                resetCheckBox.setChecked(false);
                resetCheckBox.setSelected(false);
                selectAll();
            }
        });

        resetCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                userChanged = true;
                selectAllCheckBox.setChecked(false);
                selectAllCheckBox.setSelected(false);
                resetCheckBox.setChecked(true);
                resetCheckBox.setSelected(true);
                deselectAll();
            }
        });


        Log.d(TAG, " " + itemView);
    }

    public ThemesFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu is not invoked, and the done and cancel actions
        // would not appear.
        setHasOptionsMenu(true);
    }



    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for SharedPreferences lookups and isFinishing checks; initViews reads it, which
        // works because onAttach runs before onCreateView in the fragment lifecycle.
        this.context = context;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frag_perspectives, container, false);
        initViews(rootView);
        return rootView;
    }





    /**
     * Fills selectedIds with every option id once and rebuilds the whole adapter instead of
     * changing rows in place; bindItem then ticks each row.
     */
    public void selectAll() {
        Log.e("onClickSelectAll", "yes");
        selectedIds.clear();
        for (PreferenceOption o : themes) {
            selectedIds.add(o.getOptionId());
        }
        setupAdapter(userChanged);
    }

    /**
     * Empties selectedIds and rebuilds the adapter so bindItem unticks every row.
     */
    public void deselectAll() {
        selectedIds.clear();
        setupAdapter(userChanged);
    }


    @Override
    public void onResume() {
        rootView.announceForAccessibility(getString(R.string.title_theme));
        super.onResume();
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main, menu);
        // Retitles the first two items of the inflated main menu, so that menu must contain at
        // least two items.
        menu.getItem(0).setTitle(R.string.title_selct_menu);
        menu.getItem(1).setTitle(R.string.title_cancel_menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both actions need a connection; without one only a snackbar is shown and the screen
        // stays open.
        switch (item.getItemId()) {
            case R.id.menu_done:
                if (networkHelper.isNetworkAvailable()) {
                    tokenRefreshed = false;
                    savePreferences();
                } else
                    showNoInternet();
                 return true;
            case R.id.menu_cancel:
                if (networkHelper.isNetworkAvailable())
                cancelAndFinish();
                else
                    showNoInternet();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void showNoInternet() {
        HelperUtils.showSnackbar(coordinatorLayout, getString(R.string.msg_no_internet_connection), getResources().getColor(R.color.snackbarBackGround), getResources().getColor(R.color.snackBartext));
    }

    private void cancelAndFinish() {
        Intent intent = new Intent();
        // Finishes with result code 2, the same code a successful save uses, but with
        // SET_PREFERENCE set to "false".
        intent.putExtra("SET_PREFERENCE", "false");
        getActivity().setResult(2, intent);
        getActivity().finish();
    }

    /**
     * Builds one flat optionList of integers in the order tag ids, theme ids, role ids, so ids
     * chosen on other screens and kept in MyApplication go out with this screen's choice. Every
     * stored id must be a decimal integer string for Integer.parseInt. Example: tags ["3"],
     * selectedIds ["7","9"] and no roles give optionList [3,7,9].
     */
    private void savePreferences() {
        String url;
        JSONObject jsonObject;
        String jsonString = "";
        try {
            jsonObject = new JSONObject();
            JSONArray optionArr = new JSONArray();
            if (MyApplication.getInstance().getTagList().size() > 0)
                for (String id : MyApplication.getInstance().getTagList()) {
                    optionArr.put(Integer.parseInt(id));
                }
            if (selectedIds.size() > 0)
                for (String id : selectedIds) {
                    optionArr.put(Integer.parseInt(id));
                }
            if(MyApplication.getInstance().getRoleList().size() > 0)
                for (String id : MyApplication.getInstance().getRoleList()) {
                    optionArr.put(Integer.parseInt(id));
                }
            // uid falls back to 0 when no UID is stored in PREFS_NAME.
            jsonObject.put("uid", prefs.getInt("UID", 0));
            jsonObject.put("tok", SessionState.getToken());
            jsonObject.put("optionList", optionArr);
            jsonString = jsonObject.toString();
            url = getString(R.string.sub_url_SET_PREFERENCE_LIST);
            // The reply arrives asynchronously: failures go to handleVolleyError and response
            // bodies to parseSaveResponse.
            new PrcpClient(getActivity()).sendRequest(jsonString, url, true, new PrcpClient.ResponseCallback() {
                @Override
                public void onError(VolleyError error) {
                    handleVolleyError(error);
                }

                @Override
                public void onSuccess(String response) {
                    parseSaveResponse(response);
                }
            });
        } catch (JSONException ignored) {
            Log.e("Exception", "JSON Exception");
        }
    }

    /**
     * A body without success but with exceptionCode "-11" opens DownTimeActivity and finishes the
     * host. When success is missing, getString below throws, so the catch ends the method and only
     * that redirect can happen. A reply that comes after the user has left the screen, with the
     * fragment detached, is dropped.
     */
    private void parseSaveResponse(String result) {
        Log.i("VOLLEY", result);
        if (!isAdded()) {
            return;
        }
        try {
            JSONObject json = new JSONObject(result);

            if (!json.has("success")) {

                if (json.has("exceptionCode")) {
                    String excepCode = json.getString("exceptionCode");
                    if (excepCode.equalsIgnoreCase("-11")) {

                        Intent downtimeIntent = new Intent(getActivity(), DownTimeActivity.class);
                        startActivity(downtimeIntent);
                        getActivity().finish();
                    }
                }
            }

            JSONObject jsonObject = new JSONObject(result);
            String success = jsonObject.getString("success");
            String msg = jsonObject.getString("message");
            // Success "true" stores preferences_set under PREFERENCE_SET, sets the session flag
            // and InFocusFragment.isAdapterReady, and hides the error layout; any other value
            // shows the retry layout.
            if (success.equalsIgnoreCase("true")) {
                dataLayout.setVisibility(View.VISIBLE);
                SessionState.setPreferencesSaved(true);
                SharedPreferences prefs = context.getSharedPreferences("PREFS_NAME", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putString("PREFERENCE_SET", jsonObject.getString("preferences_set"));
                edit.apply();
                edit.commit();
                InFocusFragment.isAdapterReady = true;
                errorLayout.setVisibility(View.GONE);
            } else {
                showErrorLayout();
                return;
            }
            // Runs after a success only, as a failure leaves the retry layout on screen: the
            // server message appears in a snackbar, the session is marked submitted and the host
            // finishes, first starting InFocusActivity when logged in or otherwise returning code
            // 2 with SET_PREFERENCE "true".
            HelperUtils.showSnackbar(coordinatorLayout, msg, getResources().getColor(R.color.snackbarBackGround_success), getResources().getColor(R.color.snackBartext));
            SessionState.setPreferencesSubmitted(true);
            if (SessionState.isLoggedIn())
                startActivity(new Intent(getActivity(), InFocusActivity.class));
            else {
                Intent intent = new Intent();
                intent.putExtra("SET_PREFERENCE", "true");
                getActivity().setResult(2, intent);
            }
            getActivity().finish();
        } catch (JSONException ignored) {
            Log.e("Exception", "JSON Exception");
        }
    }

    /**
     * The retry button resends the whole save using the current selectedIds, so ticks made before
     * the failure are kept.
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
     * Order matters: the bulk boxes must be found before setClickListeners, and the adapter is
     * first built on the still-empty themes list, then rebuilt once loadSelectedData replaces the
     * lists.
     */
    private void initViews(View view) {
        dataLayout = view.findViewById(R.id.lyt_prefdata);
        errorLayout = view.findViewById(R.id.lyt_something_went_wromg);
        retryButton = view.findViewById(R.id.something_btn_retry);
        coordinatorLayout = view.findViewById(R.id.root_view);
        selectAllCheckBox = view.findViewById(R.id.checkBox_select_all);
        resetCheckBox = view.findViewById(R.id.checkBox_reset);
        // Source of the UID value sent by savePreferences.
        prefs = context.getSharedPreferences("PREFS_NAME", Context.MODE_PRIVATE);
        recyclerView = view.findViewById(R.id.industries_list);
        themes = new ArrayList<>();
        industryItems = new ArrayList<>();
        roleItems = new ArrayList<>();
        networkHelper = new HelperUtils(getContext());
        LinearLayoutManager llm = new LinearLayoutManager(getActivity().getApplicationContext());
        recyclerView.setLayoutManager(llm);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        setClickListeners(view);
        setupAdapter(userChanged);
        loadSelectedData(view);
    }

    /**
     * Takes the three lists from MyApplication and collects the ids whose selected string equals
     * "true", ignoring case. Because themes becomes the displayed list here, the closing
     * setupAdapter call is what fills the screen.
     */
    private void loadSelectedData(View view) {
        themes = MyApplication.getInstance().getThemeOptions();
        industryItems = MyApplication.getInstance().getIndustryOptions();
        roleItems = MyApplication.getInstance().getRoleOptions();
        for (PreferenceOption item : roleItems) {
            if (item.getSelected().equalsIgnoreCase("true"))
                roleIds.add(item.getOptionId());
        }
        for (PreferenceOption item : industryItems) {
            if (item.getSelected().equalsIgnoreCase("true"))
                industryIds.add(item.getOptionId());
        }
        setupAdapter(userChanged);
        Log.d(TAG, " " + view);
    }

    /**
     * A 403 response fetches a CSRF token and, if the token reply is non-empty, resends through
     * retryAfterTokenRefresh; a second 403 and any other status show the retry layout. With no network
     * response at all, nothing is shown when the host is finishing or hasError is set.
     */
    private void handleVolleyError(VolleyError error) {
        NetworkResponse response = error.networkResponse;
        if (response != null) {
            if (response.statusCode == 403 && !tokenRefreshed) {
                tokenRefreshed = true;
                PrcpClient myPrcpClient = new PrcpClient(getActivity());
                myPrcpClient.fetchCsrfToken(new PrcpClient.ResponseCallback() {
                    @Override
                    public void onError(VolleyError error) {
                        Log.e(TAG, "Volley Error");
                    }

                    @Override
                    public void onSuccess(String result) {
                        retryAfterTokenRefresh(result);
                    }
                });
                return;
            }
        } else if (((Activity) context).isFinishing() || hasError) {
            return;
        }
        showErrorLayout();
    }

    /**
     * Only a non-empty token reply leads to a resend; an empty one ends the retry with no message.
     */
    private void retryAfterTokenRefresh(String result) {
        if (!HelperUtils.isNullOrEmpty(result)) {
            if (networkHelper.isNetworkAvailable()) {
                savePreferences();
            } else {
                if (!((Activity) context).isFinishing()) {
                    showNoInternet();
                }
            }
        }
    }

    /**
     * Sets the theme list adapter.
     *
     * @param changed whether the select-all or reset choice is applied to every item
     */
    private void setupAdapter(final boolean changed) {
        // A new adapter is created on every call, so each change of the bulk choice rebinds all
        // visible rows from scratch.
        AbstractListAdapter<PreferenceOption> adapter = new AbstractListAdapter<PreferenceOption>(getActivity(), themes) {
            @Override
            public RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
                final View view =
                        LayoutInflater.from(getActivity())
                                .inflate(R.layout.industries_card, parent, false);
                return new ThemeViewHolder(view);
            }

            @Override
            public void bindItem(RecyclerView.ViewHolder holder, final PreferenceOption option) {
                final ThemeViewHolder rvholder = (ThemeViewHolder) holder;
                rvholder.checkBox.setText(option.getOptionName());

                // An option flagged "true" adds its id when its row is first bound, so selectedIds
                // is built up as rows are bound; a row bound again, by scrolling back, adds no
                // second copy, and after a bulk click the flags no longer count.
                if (!changed && option.getSelected().equalsIgnoreCase("true")
                        && !selectedIds.contains(option.getOptionId())) {
                    selectedIds.add(option.getOptionId());
                }
                // The select-all box is ticked once the id count equals the theme count, for
                // example 4 themes and 4 ids.
                if (themes.size() == selectedIds.size()) {
                    selectAllCheckBox.setChecked(true);
                    selectAllCheckBox.setSelected(true);
                }

                // With changed true the bulk choice overrides each option's own flag: the bulk
                // click has set selectedIds to every option id or none, and the row is ticked when
                // its id is there, so rows ticked or unticked since keep their state when bound
                // again.
                if (changed) {
                    rvholder.checkBox.setSelected(selectedIds.contains(option.getOptionId()));
                    rvholder.checkBox.setChecked(selectedIds.contains(option.getOptionId()));

                } else {
                    // When the bulk boxes were never used, the row follows the option's own
                    // selected flag.
                    updateItemCheck(option, rvholder);
                }
                // A manual tick first clears both bulk boxes; onItemChecked then works out
                // select-all again from the count.
                rvholder.checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectAllCheckBox.setChecked(false);
                        selectAllCheckBox.setSelected(false);
                        resetCheckBox.setChecked(false);
                        resetCheckBox.setSelected(false);
                        CheckBox checkItem = (CheckBox) v;
                        onItemChecked(checkItem, option);

                    }
                });
                // Hands selectedIds to MyApplication after every bind, so the topic list there
                // follows the latest binding.
                MyApplication.getInstance().setTopicList(selectedIds);
            }
        };
        recyclerView.setAdapter(adapter);
    }

    /**
     * The selected string is compared to "true" ignoring case; any other value, including "false",
     * unticks the row.
     */
    private void updateItemCheck(PreferenceOption option, ThemeViewHolder rvholder) {
        if (option.getSelected().equalsIgnoreCase("true")) {
            rvholder.checkBox.setSelected(true);
            rvholder.checkBox.setChecked(true);
        } else {
            rvholder.checkBox.setSelected(false);
            rvholder.checkBox.setChecked(false);
        }
    }

    /**
     * Adds the option id on tick; on untick it removes matching ids by index, backwards so that no
     * entry is skipped, comparing ignoring case. Afterwards select-all is ticked only when the id count equals the theme count, for
     * example 5 themes with 5 ids, and cleared otherwise.
     */
    private void onItemChecked(CheckBox checkBox, PreferenceOption option) {
        if (checkBox.isChecked())
            selectedIds.add(option.getOptionId());
        else {
            for (int i = selectedIds.size() - 1; i >= 0; i--) {
                if (selectedIds.get(i).equalsIgnoreCase(option.getOptionId()))
                    selectedIds.remove(i);
            }
        }
        if (themes.size() == selectedIds.size()) {
            selectAllCheckBox.setChecked(true);
            selectAllCheckBox.setSelected(true);
        } else {
            selectAllCheckBox.setChecked(false);
            selectAllCheckBox.setSelected(false);
        }
        Log.i("TAG", "" + selectedIds.size());
    }
}
