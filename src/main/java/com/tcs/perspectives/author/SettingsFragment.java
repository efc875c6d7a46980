package com.tcs.perspectives.author;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.android.volley.VolleyError;

import com.tcs.perspectives.R;
import com.tcs.perspectives.activity.DisclaimerActivity;
import com.tcs.perspectives.activity.DownTimeActivity;
import com.tcs.perspectives.activity.PrivacyPolicyActivity;
import com.tcs.perspectives.helper.HelperUtils;
import com.tcs.perspectives.helper.PrcpClient;
import com.tcs.perspectives.helper.SessionState;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsFragment extends Fragment {
    private  static String TAG = "Settings";
    Switch notificationSwitch;
    /**
     * Holds the message from the most recent notification update reply.
     */
    String serverMessage;
    TextView versionText,copyrightText,signUpText;
    private RelativeLayout settingsLayout;
    private HelperUtils networkHelper;
    private SharedPreferences prefs;
    Context context;
    /**
     * True while the no-response dialog is open, so repeated connection failures do not stack more
     * dialogs.
     */
    boolean dialogShowing = false;
    /**
     * True while a refused change is set back, so the switch's listener sends nothing for it.
     */
    boolean reverting = false;
    /**
     * Set when a 403 has fetched a new CSRF token for the change under way; a second 403 then
     * counts as a refusal instead of fetching again. Each change the user makes clears it.
     */
    boolean tokenRefreshed = false;
    ImageView logoutIcon;
    View rootView;

    @Override
    public void onResume() {
        super.onResume();
        rootView.announceForAccessibility(getString(R.string.title_settings));
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.activity_settings, container, false);
        ((AppCompatActivity) context).getSupportActionBar().setTitle("Settings");
        // prefs must be loaded before initViews, which reads NOTIFICATION_STATUS from it.
        prefs = context.getSharedPreferences("PREFS_NAME", Context.MODE_PRIVATE);
        initViews(rootView);
        SessionState.getInstance().setLoaded(true);
        return rootView;
    }

    /**
     * Shows the logout icon and sign-up text together only when ACCESS_TOKEN holds a non-empty
     * value; a missing or empty value hides both.
     */
    private void updateSignUpVisibility()
    {
        SharedPreferences prefs = context.getSharedPreferences("PREFS_NAME", Context.MODE_PRIVATE);
        String accessToken = prefs.getString("ACCESS_TOKEN", null);

        if ((accessToken == null) || (accessToken.equals("")))
        {
            logoutIcon.setVisibility(View.GONE);
            signUpText.setVisibility(View.GONE);
        }
        else
        {
            logoutIcon.setVisibility(View.VISIBLE);
            signUpText.setVisibility(View.VISIBLE);
        }
    }

    private void initViews(View view) {
        settingsLayout = view.findViewById(R.id.relativeSettings);
        logoutIcon = view.findViewById(R.id.logout);
        signUpText  = view.findViewById(R.id.Signup);
        String appVersion;
        RelativeLayout privacyPolicy = view.findViewById(R.id.privacy);
        RelativeLayout disclaimer = view.findViewById(R.id.disclaimer);
        versionText = view.findViewById(R.id.txt_version2);
        copyrightText = view.findViewById(R.id.copyright);
        notificationSwitch = view.findViewById(R.id.switch1);
        // This editor is captured by the switch callbacks created in onNotificationToggled.
        final SharedPreferences.Editor editor = context.getSharedPreferences("PREFS_NAME", Context.MODE_PRIVATE).edit();
        networkHelper = new HelperUtils(context);

        String nStatus = prefs.getString("NOTIFICATION_STATUS", null);
        // Only a stored "Y", in any case, turns the switch on; null or any other value leaves it
        // off.
        if(nStatus!=null && nStatus.equalsIgnoreCase("Y")){
            // The switch state is set before its listener is attached below, so restoring the
            // saved state never triggers a server update.
            notificationSwitch.setChecked(true);
        }else{
            notificationSwitch.setChecked(false);
        }

        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // versionName comes from the package's manifest data; if the package lookup fails, the
            // version text stays at its layout default.
            appVersion = pInfo.versionName;
            versionText.setText("Version " + appVersion);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "File not found exception");
        }

        // Current year for the copyright text
        DateFormat df = new SimpleDateFormat("yyyy");
        String copyright = getString(R.string.msg_copyright, df.format(new Date()));
        copyrightText.setText(copyright);

        //listeners

        notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!reverting) onNotificationToggled(isChecked, editor);
                Log.d(TAG, " " + buttonView);
            }
        });

        privacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPrivacyPolicy();

            }
        });

        disclaimer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDisclaimer();

            }
        });

        signUpText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onLogoutClick();

            }
        });

        logoutIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onLogoutClick();


            }
        });
    }

    /**
     * On a first 403 it fetches a CSRF token and retries with the same value and callback. Any
     * other HTTP status, or a second 403, is a refusal: the callback gets false and sets the switch
     * back. With no network response at all, the null-response dialog appears unless the activity
     * is finishing or the dialog is already open.
     */
    private void handleVolleyError(final VolleyError error, final String nValue, final ResultCallback callback) {
        int code;
        if (error.networkResponse != null ) {
            code = error.networkResponse.statusCode;
            if (code == 403 && !tokenRefreshed) {
                tokenRefreshed = true;
                PrcpClient client = new PrcpClient(getActivity());
                client.fetchCsrfToken(new  PrcpClient.ResponseCallback() {
                    @Override
                    public void onSuccess(String response) {
                        retryNotificationUpdate(response, nValue, callback);
                    }

                    @Override
                    public void onError(VolleyError error) {
                        Log.e(TAG,"Volley Error");
                    }
                });
            } else {
                callback.onResult(false);
            }
        } else {
            if (!((Activity) context).isFinishing()&&!dialogShowing) {
                showNullResponseDialog();
            }
        }
    }

    /**
     * Reuses the original value and callback, so the switch-revert logic from
     * onNotificationToggled still applies to the retried request. A null or empty token does
     * nothing.
     */
    private void retryNotificationUpdate(String token, String nValue, final ResultCallback callback) {

        if(!HelperUtils.isNullOrEmpty(token)){

            if (networkHelper.isNetworkAvailable()) {
                updateNotificationStatus(nValue, callback);

            } else {
                if (!((Activity) context).isFinishing()) {
                    showNoInternet();
                }
            }
        }



    }

    /**
     * Both external pages open only when the network is available; otherwise the no-internet
     * snackbar appears.
     */
    private void openDisclaimer() {

        if (networkHelper.isNetworkAvailable()) {

            Intent intent = new Intent(context, DisclaimerActivity.class);
            startActivity(intent);

        } else {
            showNoInternet();
        }

    }



    private void openPrivacyPolicy() {

        if (networkHelper.isNetworkAvailable()) {

            Intent intent = new Intent(context, PrivacyPolicyActivity.class);
            startActivity(intent);

        } else {
            showNoInternet();
        }

    }

    /**
     * Sends the chosen notification status ("Y" or "N") to the server.
     */

    private void updateNotificationStatus(final String nValue, final ResultCallback callback) {
        try {
            JSONObject jRequest = new JSONObject();
            // UID falls back to 0. The regId token is sent as notificationToken; if it is null,
            // JSONObject.put leaves that key out.
            jRequest.put("uid", prefs.getInt("UID", 0));
            jRequest.put("notify", nValue);
            jRequest.put("notificationToken", prefs.getString("regId", null));
            String request = jRequest.toString();
            PrcpClient client = new PrcpClient(getActivity());

           client.sendRequest(request, getResources().getString(R.string.sub_url_NOTIFICATION_ACTION ), false, new PrcpClient.ResponseCallback() {
                @Override
                public void onSuccess(String response) {
                    Log.e("VOLLEY", response);

                    if (response != null) {
                        try {
                            JSONObject errorObj = new JSONObject(response);
                            // A downtime marker (no "success" key and exceptionCode "-11") opens
                            // DownTimeActivity. The getString("success") below then throws and is
                            // caught, so the callback is not called.
                            if (!errorObj.has("success") && errorObj.has("exceptionCode")
                                    && errorObj.getString("exceptionCode").equalsIgnoreCase("-11")) {
                                Intent intent = new Intent(getActivity(), DownTimeActivity.class);
                                startActivity(intent);
                                getActivity().finish();
                            }
                            JSONObject obj = new JSONObject(response);
                            String responseStatus = obj.getString("success");
                            serverMessage = obj.getString("message");
                            if (responseStatus.equalsIgnoreCase("true")) {
                                // The callback runs before NOTIFICATION_STATUS is saved, so the
                                // new value is stored only after the server has accepted it.
                                callback.onResult(true);
                                SharedPreferences prefs = context.getSharedPreferences("PREFS_NAME", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = prefs.edit();
                                // Saving the accepted value lets initViews restore the switch from
                                // it the next time the screen opens.
                                editor.putString("NOTIFICATION_STATUS", nValue);
                                editor.apply();
                                editor.commit();
                            } else {
                                    callback.onResult(false);
                                Log.d("Refresh_Token","False");
                            }

                        } catch (JSONException e) {
                            Log.e("Exception", "JSON Exception");
                        }
                    }
                }

                @Override
                public void onError(VolleyError error) {

                    handleVolleyError(error, nValue, callback);

                }
            });
        } catch (JSONException e) {
            Log.e("Exception", "JSON Exception");
        }
    }


    /**
     * Shows the sign-out confirmation only when the network is available and the activity is not
     * finishing.
     */
    private void onLogoutClick()
    {
        if (networkHelper.isNetworkAvailable())
        {
            if (!((Activity) context).isFinishing()) {
                showSignOutDialog();
            }

        }
        else
            {
            showNoInternet();
        }
    }


    /**
     * Chooses the value to send from the new switch state and pairs it with a callback that sets
     * the switch back on failure. For example, turning it on sends "Y", and a reply with success
     * "false" calls setChecked(false).
     */
    private void onNotificationToggled(boolean isChecked, final SharedPreferences.Editor editor) {
        if (networkHelper.isNetworkAvailable())
        {
            ResultCallback callback;
            String status;

            if (isChecked)
            {
                callback = new ResultCallback()
                {
                    @Override
                    public void onResult(boolean isSuccess)
                    {
                        if (isSuccess)
                        {
                            editor.putString("Y", "Y");
                        }
                        else
                        {
                            reverting = true;
                            notificationSwitch.setChecked(false);
                            reverting = false;
                            editor.putString("N", "N");
                        }
                    }
                };
                status = "Y";
            }
            else
            {
                callback = new ResultCallback()
                {
                    @Override
                    public void onResult(boolean isSuccess)
                    {
                        if (isSuccess)
                        {
                            editor.putString("N", "N");
                        } else
                        {
                            reverting = true;
                            notificationSwitch.setChecked(true);
                            reverting = false;
                            editor.putString("Y", "Y");
                        }
                    }
                };
                status = "N";
            }

            tokenRefreshed = false;
            updateNotificationStatus(status, callback);
        }
        else
       {
            // With no network, no request is sent; the switch is set to the opposite of its
            // current state and the snackbar appears.
            notificationSwitch.setChecked(!notificationSwitch.isChecked());
            showNoInternet();
        }
    }

    /**
     * Asks the user to confirm sign out; Cancel dismisses the dialog.
     */
    private void showSignOutDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Confirm Sign out");
        builder.setMessage("Are you sure you want to sign out ?");
        builder.setPositiveButton("Yes",new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int arg1) {
                dialog.cancel();
                Log.d(TAG, " " + dialog + " " + arg1);
            }
        });
        builder.show();
    }

    /**
     * Reports whether the server accepted a notification change. It is called when a reply parses
     * with a "success" field, and with false when the server answers with an HTTP error status.
     */
    public interface ResultCallback
    {
        public void onResult(boolean status);
    }

    private void showNullResponseDialog()
    {
        // Set before the dialog is shown and cleared only by the Ok button, which is what makes
        // handleVolleyError skip further dialogs while this one is open.
        dialogShowing = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Insight Reader");
        builder.setMessage(getResources().getText(R.string.NullResponseFromServer));
        builder.setPositiveButton("Ok",new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                TextView tv = new TextView(context);
                tv.setText("Central");
                tv.setGravity(Gravity.CENTER_HORIZONTAL);
                builder.setView(tv);
                dialogShowing = false;
                Log.d(TAG, " " + dialogInterface + " " + i);
            }
        });
        builder.show();
    }
    private void showNoInternet() {
        HelperUtils.showSnackbar(settingsLayout, getResources().getString(R.string.msg_no_internet_connection), getResources().getColor(R.color.snackbarBackGround), getResources().getColor(R.color.snackBartext));
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Clearing the menu removes any items added by the host or other fragments, so this screen
        // shows no options.
        menu.clear();


        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Refreshes the logout and sign-up visibility from ACCESS_TOKEN each time onStart runs, so a
        // token change made elsewhere is reflected here.
        updateSignUpVisibility();
    }
    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        // Keeps the attached context, which the view setup, dialogs and activity casts use.
        this.context = context;


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }



}
