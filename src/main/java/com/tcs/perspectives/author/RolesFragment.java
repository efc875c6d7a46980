/*
 * Shows a checkable list of preference options and posts the user's choices to the server. When
 * the view is created, initViews wires the widgets and listeners, and loadSelections pulls the
 * option lists from the MyApplication singleton and rebuilds the RecyclerView adapter over
 * listItems. bindItem, onItemChecked and the two box clicks change the shared checkedIds list. The
 * select-all and reset boxes set checkedIds and then rebuild the adapter.
 * The done menu item calls submitPreferences, and parseSaveResponse handles the reply and closes
 * the screen after a success; on a 403, handleVolleyError fetches a CSRF token and submits again
 * once.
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

public class RolesFragment extends Fragment{

    private static String TAG = RolesFragment.class.getSimpleName();

    private CheckBox resetBox;
    private CheckBox selectAllBox;
    private SharedPreferences prefs;
    private CoordinatorLayout rootLayout;
    private RecyclerView recyclerView;
    /**
     * industriesList and themeItems are only scanned for selected ids, while listItems is the list
     * the adapter displays and the one whose size the select-all checks compare against.
     */
    private ArrayList<PreferenceOption> industriesList;
    private ArrayList<PreferenceOption> listItems;
    private ArrayList<PreferenceOption> themeItems;
    /**
     * Read by handleVolleyError together with the activity's finishing state before it shows the
     * error layout.
     */
    boolean errorShown = false;
    private RelativeLayout dataLayout,errorLayout;
    private Button retryButton;
    private  HelperUtils networkHelper;

    /**
     * Once a select-all or reset click sets this, every later adapter rebuild passes changed=true,
     * so rows follow checkedIds instead of each option's stored selected value.
     */
    private boolean userChanged = false;
    /**
     * Set when a 403 has fetched a new CSRF token for the save under way; a second 403 then shows
     * the error layout instead of fetching again. Each save the user starts clears it.
     */
    boolean tokenRefreshed = false;
    Context context;

    /**
     * selectedIndustryIds and selectedThemeIds are filled once in loadSelections; checkedIds is the
     * live selection that submitPreferences sends.
     */
    private final ArrayList<String> selectedIndustryIds = new ArrayList<>();
    private final ArrayList<String> checkedIds = new ArrayList<>();
    private final ArrayList<String> selectedThemeIds = new ArrayList<>();
    View rootView;


    @Override
    public void onResume() {
        super.onResume();
        // Reads out the roles title so accessibility services announce the screen.
        rootView.announceForAccessibility(getString(R.string.title_roles));
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.frag_perspectives, container, false);
        initViews(rootView);
        SessionState.getInstance().setLoaded(true);

        return rootView;
    }

    private void setupListeners(View v) {

        // Select-all and reset act as a mutually exclusive pair: each click checks its own box,
        // unchecks the other, and rebuilds the list.
        selectAllBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                userChanged = true;
                // A click toggles the box before onClick runs, so checking it again here keeps
                // select-all checked even when an already checked box is clicked.
                selectAllBox.setChecked(true);
                selectAllBox.setSelected(true);
                resetBox.setChecked(false);
                resetBox.setSelected(false);
                selectAll();
            }
        });

        // Reset mirrors select-all: its click empties checkedIds and rebuilds every row
        // unchecked.
        resetBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                userChanged = true;
                selectAllBox.setChecked(false);
                selectAllBox.setSelected(false);
                resetBox.setChecked(true);
                resetBox.setSelected(true);

                clearSelection();
            }
        });


        Log.d(TAG," "+v);

    }

    /**
     * Hides the option list and shows the error layout; the retry button sends the whole
     * preference request again.
     */
    private void showError() {
        dataLayout.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                tokenRefreshed = false;
                submitPreferences();

            }
        });

    }

    /**
     * Closes with result code 2, the same code as a successful save, so the caller tells the two
     * apart by the SET_PREFERENCE extra, "false" here.
     */
    private void cancelAndReturn() {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("SET_PREFERENCE",
                    "false");
            getActivity().setResult(2, returnIntent);
            getActivity().finish();
    }

    /**
     * Replaces the empty lists created in initViews with the application's lists and records which
     * industry and role options are already marked selected, comparing the string "true" without
     * regard to case.
     */
    private void loadSelections(View v) {

        industriesList =  MyApplication.getInstance().getIndustryOptions();
        listItems = MyApplication.getInstance().getRoleOptions();
        themeItems = MyApplication.getInstance().getThemeOptions();

        for (PreferenceOption option : industriesList) {
            if (option.getSelected().equalsIgnoreCase("true")) {
                selectedIndustryIds.add(option.getOptionId());
            }
        }

        for (PreferenceOption option : themeItems) {
            if (option.getSelected().equalsIgnoreCase("true")) {
                selectedThemeIds.add(option.getOptionId());
            }
        }
        // Rebuilds the adapter because listItems now points at the role options, not the empty list
        // the first adapter was built on.
        setupAdapter(userChanged);
        Log.d(TAG," "+v);
    }
    /**
     * Uses context, which onAttach sets, so this must run after the fragment is attached;
     * onCreateView is the only caller.
     */
    private void initViews(View v)
    {
        dataLayout = v.findViewById(R.id.lyt_prefdata);
        errorLayout = v.findViewById(R.id.lyt_something_went_wromg);
        retryButton = v.findViewById(R.id.something_btn_retry);

        selectAllBox = v.findViewById(R.id.checkBox_select_all);
        resetBox = v.findViewById(R.id.checkBox_reset);

        prefs = context.getSharedPreferences("PREFS_NAME", Context.MODE_PRIVATE);
        recyclerView=v.findViewById(R.id.industries_list);
        rootLayout = v.findViewById(R.id.root_view);

        // Empty lists let the setupAdapter call below build an adapter before loadSelections swaps
        // in the real data.
        industriesList=new ArrayList<>();
        themeItems = new ArrayList<>();

        listItems = new ArrayList<>();

        networkHelper = new HelperUtils(getContext());


        LinearLayoutManager  mLayoutManager= new LinearLayoutManager(getActivity().getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator( new DefaultItemAnimator());
        setupListeners(v);
        setupAdapter(userChanged);
        loadSelections(v);

    }

    /**
     * A 403 response triggers a CSRF token fetch and, on success, a resubmit; a second 403 and any
     * other HTTP status show the error layout; an error with no network response shows it only
     * while the activity is not finishing. A failed token fetch is only logged.
     */
    private void handleVolleyError(final VolleyError error) {
        int code;
        if (error.networkResponse != null ) {
            code = error.networkResponse.statusCode;
            if (code == 403 && !tokenRefreshed) {
                tokenRefreshed = true;
                PrcpClient client = new PrcpClient(getActivity());
                client.fetchCsrfToken(new  PrcpClient.ResponseCallback() {
                    @Override
                    public void onSuccess(String response) {
                        retrySubmit(response);
                    }

                    @Override
                    public void onError(VolleyError error) {
                        Log.e(TAG,"Volley Error");
                    }
                });
            }else{
                showError();
            }
        } else {
            if (!((Activity) context).isFinishing()&&!errorShown) {

                showError();
            }
        }
    }
    /**
     * The token is only checked for null or empty; a usable token leads to resending the full
     * request when the network is up, and an empty one does nothing.
     */
    private void retrySubmit(String token) {


        if(!HelperUtils.isNullOrEmpty(token)){

            if (networkHelper.isNetworkAvailable()) {
                submitPreferences();

            } else {
                if (!((Activity) context).isFinishing()) {
                    showNoInternet();
                }
            }
        }



    }



    /**
     * Parses the save reply twice. The first pass checks for a downtime marker (no "success" key
     * and exceptionCode "-11") and opens DownTimeActivity. In that case the later
     * getString("success") throws, so the catch block ends processing. A reply that comes after
     * the user has left the screen, with the fragment detached, is dropped.
     */
    private void parseSaveResponse(String serverResponse) {

        if (!isAdded()) {
            return;
        }
        try {
            JSONObject errorObj = new JSONObject(serverResponse);
            if (!errorObj.has("success") && errorObj.has("exceptionCode")
                    && errorObj.getString("exceptionCode").equalsIgnoreCase("-11")) {
                Intent intent = new Intent(getActivity(), DownTimeActivity.class);
                startActivity(intent);
                getActivity().finish();
            }

            JSONObject obj = new JSONObject(serverResponse);
            // A missing "success" or "message" key throws JSONException, which skips every step
            // below, including finishing the screen.
            String responseStatus = obj.getString("success");
            String msg = obj.getString("message");
            if (responseStatus.equalsIgnoreCase("true")) {
                dataLayout.setVisibility(View.VISIBLE);
                SessionState.setPreferencesSaved(true);
                HelperUtils.showSnackbar(rootLayout, msg, getResources().getColor(R.color.snackbarBackGround_success), getResources().getColor(R.color.snackBartext));
                SharedPreferences prefs = context.getSharedPreferences("PREFS_NAME", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                // Stores the server's preferences_set value under PREFERENCE_SET so later screens
                // can read whether preferences exist.
                editor.putString("PREFERENCE_SET", obj.getString("preferences_set"));
                editor.apply();
                editor.commit();
                InFocusFragment.isAdapterReady = true;
                errorLayout.setVisibility(View.GONE);

            }else{
                showError();
                return;
            }

            // After a success only: a failure leaves the error layout, with its retry button, on
            // screen. The server message is toasted and the submitted flag is set.
            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
            SessionState.setPreferencesSubmitted(true);

            // After a parsed reply, the screen either opens InFocusActivity or returns result code
            // 2 with SET_PREFERENCE "true", then finishes in both cases.
            if (SessionState.isLoggedIn()) {
                startActivity(new Intent(getActivity(), InFocusActivity.class));
            } else {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("SET_PREFERENCE",
                        "true");
                getActivity().setResult(2, returnIntent);
            }

            getActivity().finish();

        } catch (JSONException e) {
            Log.e("Exception", "JSON Exception");
        }
    }


    /**
     * Builds one flat optionList of integers in a fixed order: tag ids, then topic ids, then
     * checkedIds. For example, tags ["3"], topics ["7"] and checked ["12","15"] give [3,7,12,15].
     * Duplicates across the lists are kept, and a non-numeric id throws NumberFormatException,
     * which the JSONException handler does not catch.
     */
    private void submitPreferences() {

        try {
            JSONObject jRequest = new JSONObject();

            JSONArray jsonArray = new JSONArray();

            if(!MyApplication.getInstance().getTagList().isEmpty() && MyApplication.getInstance().getTagList().size()>0){
                for(String id : MyApplication.getInstance().getTagList()){

                    jsonArray.put(Integer.parseInt(id));
                }
            }
            if(!MyApplication.getInstance().getTopicList().isEmpty() && MyApplication.getInstance().getTopicList().size()>0){
                for(String id : MyApplication.getInstance().getTopicList()){
                    jsonArray.put(Integer.parseInt(id));
                }
            }
            if(! checkedIds.isEmpty() && checkedIds.size()>0){
                for(String id : checkedIds){
                    jsonArray.put(Integer.parseInt((id)));
                }
            }

            // UID falls back to 0; a missing token yields null, and JSONObject.put with a null
            // value leaves "tok" out of the request.
            jRequest.put("uid", prefs.getInt("UID", 0));
            jRequest.put("tok", SessionState.getToken());
            jRequest.put("optionList", jsonArray);

            String request = jRequest.toString();
            PrcpClient client = new PrcpClient(getActivity());

            // On success the reply goes to parseSaveResponse; on failure it goes to
            // handleVolleyError, which may loop back here after a 403.
            client.sendRequest(request, getResources().getString(R.string.sub_url_SET_PREFERENCE_LIST), true, new PrcpClient.ResponseCallback() {
                @Override
                public void onSuccess(String response) {
                    Log.i("VOLLEY", response);

                    parseSaveResponse(response);
                }

                @Override
                public void onError(VolleyError error) {

                    handleVolleyError(error);
                }
            });


        } catch (JSONException e) {
            Log.e("Exception", "JSON Exception");
        }
    }


    /**
     * Each call creates a new adapter whose rows capture the changed flag, so every row rebinds
     * under the current checkedIds.
     */
    private void setupAdapter(final boolean changed) {
        AbstractListAdapter<PreferenceOption> myadapter = new AbstractListAdapter<PreferenceOption>(getActivity(), listItems) {

            @Override
            public RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
                View itemView = LayoutInflater.from(getActivity()).inflate(R.layout.industries_card, parent, false);

                return new CheckViewHolder(itemView);
            }

            @Override
            public void bindItem(RecyclerView.ViewHolder holder, final PreferenceOption option) {
                CheckViewHolder pHolder = (CheckViewHolder) holder;


                pHolder.checkBox.setText(option.getOptionName());

                // checkedIds gains the id of each option whose stored selected value is "true"
                // when that option's row is first bound; a row bound again, by scrolling back,
                // adds no second copy, and after a box click the stored values no longer count.
                if (!changed && option.getSelected().equalsIgnoreCase("true")
                        && !checkedIds.contains(option.getOptionId())) {
                    checkedIds.add(option.getOptionId());
                }
                // Marks select-all as checked when the number of collected ids equals the number
                // of options, for example 4 options with 4 ids.
                if (listItems.size() == checkedIds.size()) {
                    selectAllBox.setChecked(true);
                    selectAllBox.setSelected(true);
                }

                // With changed true, applySelectAll sets the row from checkedIds; otherwise the
                // row mirrors the option's own selected value.
                if (changed) {
                    applySelectAll(pHolder, option);
                } else {
                    if (option.getSelected().equalsIgnoreCase("true")) {
                        pHolder.checkBox.setSelected(true);
                        pHolder.checkBox.setChecked(true);
                    } else {
                        pHolder.checkBox.setSelected(false);
                        pHolder.checkBox.setChecked(false);
                    }
                }


                pHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onItemChecked((CheckBox) v, option);
                    }
                });

                // Hands the current checkedIds to MyApplication as the role list after every
                // bind.
                MyApplication.getInstance().setRoleList(checkedIds);
            }
        };

        recyclerView.setAdapter(myadapter);
    }

    /**
     * Any single-row click clears both the select-all and reset boxes; select-all is then checked
     * again only if every option ends up checked.
     */
    private void onItemChecked(CheckBox v, PreferenceOption model) {

        selectAllBox.setChecked(false);
        selectAllBox.setSelected(false);
        resetBox.setChecked(false);
        resetBox.setSelected(false);

        // At click time the CheckBox has already toggled, so isChecked gives the new state.
        boolean checked = v.isChecked();
        if (checked) {
            checkedIds.add(model.getOptionId());
        } else {
            // Backwards, so that a removal skips no entry
            for (int i = checkedIds.size() - 1; i >= 0; i--) {
                if (checkedIds.get(i).equalsIgnoreCase(model.getOptionId())) {
                    checkedIds.remove(i);
                }
            }
        }

        // The select-all box is checked only when the counts match, for example 6 options and 6
        // ids; otherwise it is unchecked.
        if (listItems.size() == checkedIds.size()) {
            selectAllBox.setChecked(true);
            selectAllBox.setSelected(true);
        } else {
            selectAllBox.setChecked(false);
            selectAllBox.setSelected(false);
        }
        Log.i("TAG", "" + checkedIds.size());
    }

    /**
     * Runs for each row bound after a select-all or reset click, which has set checkedIds to every
     * option id or none: the row is checked when its id is in checkedIds, so rows checked or
     * unchecked since keep their state when they are bound again.
     */
    private void applySelectAll(CheckViewHolder pHolder, PreferenceOption option) {
        pHolder.checkBox.setSelected(checkedIds.contains(option.getOptionId()));
        pHolder.checkBox.setChecked(checkedIds.contains(option.getOptionId()));
    }

    /**
     * Row holder that keeps the row's CheckBox so bindItem can set its text, state and click
     * listener.
     */
    public class CheckViewHolder extends RecyclerView.ViewHolder {

        public final CheckBox checkBox;


        public CheckViewHolder(View itemView) {
            super(itemView);

            checkBox = itemView.findViewById(R.id.checkbox_check);
        }
    }

    private void showNoInternet() {
        HelperUtils.showSnackbar(rootLayout, getResources().getString(R.string.msg_no_internet_connection), getResources().getColor(R.color.snackbarBackGround), getResources().getColor(R.color.snackBartext));
    }


    //return true to signify that this menu invocation has been handled

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Done and cancel both need a network connection; without one, only the no-internet
        // snackbar appears. Both return true to consume the event, and other items go to the
        // superclass.
        switch (item.getItemId()) {
            case R.id.menu_done:
                if (networkHelper.isNetworkAvailable()) {
                    tokenRefreshed = false;
                    submitPreferences();

                } else {
                    showNoInternet();
                }
                return true;

            case R.id.menu_cancel:
                if (networkHelper.isNetworkAvailable()) {
                    cancelAndReturn();

                } else {
                    showNoInternet();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }



    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.main, menu);

        // Retitles items by position, so it relies on the done and cancel items being first and
        // second in R.menu.main.
        menu.getItem(0).setTitle(R.string.title_selct_menu);
        menu.getItem(1).setTitle(R.string.title_cancel_menu);

        super.onCreateOptionsMenu(menu, inflater);
    }




    /**
     * Rebuilding only changes the rows when userChanged is already true, which the reset listener
     * sets before calling this.
     */
    public void clearSelection(){

        checkedIds.clear();
        setupAdapter(userChanged);
    }

    public void selectAll(){
        Log.e("onClickSelectAll","yes");
        checkedIds.clear();
        for (PreferenceOption option : listItems) {
            checkedIds.add(option.getOptionId());
        }
        setupAdapter(userChanged);

    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        // Keeps the attached context, which initViews and the error paths use and cast to
        // Activity.
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

}
