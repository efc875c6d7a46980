/*
 * Collects a name, an email and feedback text, checks them, and posts them encrypted to the
 * server. Listeners set up in onStart keep a remaining-character label, the feedback length limit
 * and the Send and Clear buttons in step with the fields. A send runs onSendClicked, validateForm,
 * submitIfOnline and sendFeedback. The reply goes to handleSubmitResponse, or on failure to
 * onVolleyError; after a first 403, onVolleyError fetches a CSRF token and calls sendFeedback once
 * more through retryOnError. The host must be an Activity, because most steps cast the context
 * captured in onAttach to one.
 */
package com.tcs.perspectives.author;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import androidx.core.view.WindowCompat;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

import com.tcs.perspectives.R;
import com.tcs.perspectives.activity.DownTimeActivity;
import com.tcs.perspectives.activity.InFocusActivity;
import com.tcs.perspectives.activity.PrivacyPolicyActivity;
import com.tcs.perspectives.helper.AesGcmCipher;
import com.tcs.perspectives.helper.HelperUtils;
import com.tcs.perspectives.helper.PrcpClient;
import com.tcs.perspectives.helper.SessionState;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactUsFragment extends Fragment {

    //Static Constants
    private final static String TAG = ContactUsFragment.class.getSimpleName();

    boolean networkErrorShown = false;
    View contentView;
    /**
     * charCount holds the half-count from countSpecialChars; updateCharCounter sets it and
     * updateMaxLength then raises it by one. remainingChars is the number shown under the feedback
     * box.
     */
    int charCount, remainingChars;
    View rootView;
    HelperUtils connectivity;
    /**
     * Set in onAttach and cast to Activity for the isFinishing checks and the dialogs.
     */
    Context context;
    private EditText firstNameEdit, feedbackEdit, emailEdit;
    private TextView maximumText;
    private Button clearButton, sendButton;
    /**
     * The checked field values that validateForm captures; sendFeedback reads them, including on
     * the retry after a token refresh.
     */
    private String userName, feedbackText, emailId;
    /**
     * True while the null-response dialog is open, so repeated failures with no response open only
     * one copy; its OK button clears it.
     */
    boolean nullResponseShown = false;
    /**
     * Set when a 403 has fetched a new CSRF token for the send under way; a second 403 is then
     * told as an error instead of fetching again. Each send the user starts clears it.
     */
    boolean tokenRefreshed = false;
    /**
     * Looks up the form's views and turns the end of the privacy note into a link. The link opens
     * PrivacyPolicyActivity when a network is available and otherwise shows the no-internet
     * snackbar.
     */
    private void bindViews(View viewRoot) {


        firstNameEdit     =   viewRoot.findViewById(R.id.edt_first_name);
        feedbackEdit      = viewRoot.findViewById(R.id.edt_feedback);
        emailEdit         = viewRoot.findViewById(R.id.edt_email);
        TextView emailnote=viewRoot.findViewById(R.id.emailnote);

        maximumText = viewRoot.findViewById(R.id.maximum_text);
        rootView = viewRoot.findViewById(R.id.root_view);


        connectivity = new HelperUtils(getContext());

        sendButton = viewRoot.findViewById(R.id.btn_send);
        clearButton   = viewRoot.findViewById(R.id.btn_clear);


        SpannableString ss = new SpannableString("Read how we process your personal data in our Privacy Policy");
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                if (connectivity.isNetworkAvailable()) {
                    Intent intent1 = new Intent(context, PrivacyPolicyActivity.class);
                    startActivity(intent1);
                } else {
                    showNoInternetSnackbar();
                }
            }

            @Override
            public void updateDrawState(TextPaint textPaint) {
                textPaint.setColor(getResources().getColor(R.color.color_5d9bf5));
                textPaint.setUnderlineText(false);
            }
        };
        // The span covers characters 45 to 60 of the literal above: the closing "Privacy Policy"
        // plus the space before it. The indices must change with any change to the sentence.
        ss.setSpan(clickableSpan, 45, 60, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        emailnote.setText(ss);
        // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpan.
        emailnote.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Acts on the server's JSON reply. A success value of "true", in any letter case, shows the
     * success snackbar and swaps the content frame to InFocusFragment. Any other value shows the
     * server's message in an error dialog.
     */
    private void handleSubmitResponse(String Response) {
        try {
            JSONObject object = new JSONObject(Response);
            // A reply with exceptionCode "-11" and no success key sends the user to
            // DownTimeActivity and closes this activity. The getString("success") below then
            // throws because the key is missing, so the catch ends the method.
            if (!object.has("success") && object.has("exceptionCode") && object.getString("exceptionCode").equalsIgnoreCase("-11")) {
                Intent intent = new Intent(getActivity(), DownTimeActivity.class);
                startActivity(intent);
                getActivity().finish();
            }

            JSONObject feedbackRes = new JSONObject(Response);
            final String feedBackSuccess= feedbackRes.getString("success");
            // Both keys are required: a reply that lacks either, such as {"success":"true"} alone,
            // throws JSONException here and is only logged.
            final String errorMessage= feedbackRes.getString("message");
            if (feedBackSuccess.equalsIgnoreCase("true")) {
                // Skips UI work when the host activity is already finishing, since dialogs and
                // snackbars need its live window.
                if (!((Activity) context).isFinishing()) {
                    HelperUtils.showSnackbar(rootView,getResources().getString(R.string.ConnectUsSuccessfullySubmitted),getResources().getColor(R.color.snackbarBackGround_success),getResources().getColor(R.color.snackBartext));
                    hideKeyboard();
                    // Replacing the form means it no longer shows after a successful send.
                    Fragment fragment = new InFocusFragment();//instance of a fragment to be replaced

                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.content_frame, fragment);
                    fragmentTransaction.commit();
                }

            }
            else{
                if (!((Activity) context).isFinishing())
                    showErrorDialog(errorMessage);
            }
        } catch (JSONException e) {
            Log.e("Exception", "JSON Exception");
        }
    }

    /**
     * Sorts a failed send into three cases. No network response at all opens the null-response
     * dialog once. The first 403 in a send fetches a fresh CSRF token and retries. Any other
     * status, or a 403 after the token was already refreshed, shows the generic feedback error.
     */
    private void onVolleyError(VolleyError error) {
        NetworkResponse networkResponse = error.networkResponse;
        if (networkResponse != null) {
            if (networkResponse.statusCode == 403 && !tokenRefreshed) {
                // Set before the fetch, so a 403 from the retried send falls into the error branch
                // instead of fetching tokens in a loop.
                tokenRefreshed = true;
                new PrcpClient(getActivity()).fetchCsrfToken(new PrcpClient.ResponseCallback() {
                    @Override
                    public void onError(VolleyError volleyError) {
                        // A failed token fetch is only logged; the user sees no dialog for it.
                        Log.e(TAG, "Volley Error");
                    }
                    @Override
                    public void onSuccess(String response) {
                        // The token reply may arrive after the fragment has been removed; isAdded
                        // keeps the retry from touching resources then.
                        if (isAdded())
                            retryOnError(response);
                    }
                });
            } else if (!((Activity) context).isFinishing()) {
                showErrorDialog(getString(R.string.feedback_error));
            }
        } else {
            if (!((Activity) context).isFinishing()) {
                if (!nullResponseShown)
                    showNullResponseDialog();
            }
        }
    }

    /**
     * Resends only when the token fetch returned a non-empty body and a network is up.
     * tokenRefreshed stays set, so this is the last retry for the current send.
     */
    private void retryOnError(String response) {
        if (!HelperUtils.isNullOrEmpty(response)) {
            if (connectivity.isNetworkAvailable()) {
                sendFeedback();
            } else {
                if (!((Activity) context).isFinishing()) {
                    if (!networkErrorShown)
                        showNoInternetSnackbar();
                }
            }
        }
    }

    /**
     * Encrypts plainText with AesGcmCipher, using androidId as the key string. On any of the
     * listed crypto exceptions it logs and returns its third argument unchanged.
     */
    private String encryptPayload(String plainText, String androidId, String ENCRYPT) {
        try {
            ENCRYPT = AesGcmCipher.encrypt(plainText, androidId);

        } catch (InvalidKeyException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException | NoSuchPaddingException
                | NoSuchAlgorithmException | NoSuchProviderException e) {
            Log.e("Exception", getString(R.string.encryption_exception));
        }
        return ENCRYPT;
    }

    /**
     * Widens the feedback box's LengthFilter so that characters taking two code units do not eat
     * into the 500-character budget. It reads charCount as updateCharCounter left it, which works
     * because the TextWatcher calls that in onTextChanged just before this runs in
     * afterTextChanged. Example: text with one emoji gives charCount 1, which is raised here to 2,
     * so the limit becomes 502.
     */
    private void updateMaxLength() {
        //Note that Maximum limit is 500 characters. Result is to restrict characters and not to allow user to enter any character more than 500 chars.
        //Also consider Unicode characters which causes 2 characters to be submitted and so increasing the maximum limit to highest value if Unicode characters are used in the feedback text.
        if (charCount > 0) {charCount++;}
        int maxLength = 500 + charCount;
        feedbackEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
    }

    /**
     * Refreshes the "characters left" label from the current text, counting each two-unit symbol
     * as one character.
     */
    private void updateCharCounter(CharSequence charSequence) {
        feedbackEdit.setSelectAllOnFocus(false);
        if (charSequence.length() != 0) {
            // Leading spaces are removed by setting the text again. setText fires this watcher
            // once more, so the counter is updated on that second pass with the trimmed text.
            if (charSequence.toString().startsWith(" ")){
                //Remove starting white Space
                feedbackEdit.setText(charSequence.toString().replaceFirst("^ +", ""));
            } else {
                //Should display the string as 500 - chars left.
                charCount = countSpecialChars(charSequence);
                // Example: "hi" followed by one emoji is 4 code units with charCount 1, giving 500
                // - 4 + 1 = 497 left. A negative result is shown as 0.
                remainingChars = 500 - charSequence.length() + charCount;
                if (remainingChars >= 0) {
                    maximumText.setText(String.valueOf(remainingChars + getString(R.string.characterleft)));
                } else {
                    maximumText.setText("0"+getString(R.string.characterleft));
                }
            }
        } else{
            // Empty text puts back the maximum-character message instead of a count.
            maximumText.setText(R.string.maximum_char);
        }
    }

    //Check for valid data
    private void validateForm() {
        // Runs its checks in order: name, feedback, email presence, then email format. The first
        // failure shows its dialog and stops, and only a fully valid form reaches submitIfOnline.
        // The email is lowercased and trimmed before it is checked.
        userName = firstNameEdit.getText().toString().trim();
        feedbackText = feedbackEdit.getText().toString().trim();
        emailId = emailEdit.getText().toString().toLowerCase().trim();

        // This may first show a combined "all details" dialog. Both of its cases need an empty
        // name, so the name dialog below follows it.
        validateRequiredFields(userName, feedbackText, emailId);
        if (TextUtils.isEmpty(userName)) {
            if (!((Activity) context).isFinishing())
                showNameRequiredDialog();
            return;

        } else if (TextUtils.isEmpty(feedbackText)) {
            if (!((Activity) context).isFinishing())
                showFeedbackRequiredDialog();
            return;

        } else if (TextUtils.isEmpty(emailId)) {
            if (!((Activity) context).isFinishing())
                showEmailRequiredDialog();
            return;

        } else {
            if (!Patterns.EMAIL_ADDRESS.matcher(emailId).matches()) {
                if (!((Activity) context).isFinishing())
                    showInvalidEmailDialog();
                return;

            } else {
                submitIfOnline();
            }
        }
    }

    /**
     * Shows the "all details" dialog when the name is empty together with the email or the
     * feedback. It returns nothing, so validateForm still runs its own checks afterwards.
     */
    private void validateRequiredFields(String userName, String feedbackText, String emailId) {
        if (TextUtils.isEmpty(userName) && TextUtils.isEmpty(emailId)) {
            showAllDetailsDialog();
        } else if (TextUtils.isEmpty(userName) && TextUtils.isEmpty(feedbackText)) {
            if (!((Activity) context).isFinishing())
                showAllDetailsDialog();
        }
    }


    /**
     * The raw, untrimmed feedback length in UTF-16 units is checked against 500 first, then the
     * network, then the field rules.
     */
    private void onSendClicked() {
        if (feedbackEdit.getText().toString().length() > 500) {
            showTextLimitDialog();
        }
        else {
            if (connectivity.isNetworkAvailable()) {
                validateForm();
            }
            else {
                showNoInternetSnackbar();
            }
        }
    }

    private void submitIfOnline() {
        if (connectivity.isNetworkAvailable()) {
            // Cleared at the start of each user-started send, so every new send may refresh the
            // token once. Retries from retryOnError bypass this method and keep the flag set.
            tokenRefreshed = false;
            if (!((Activity) context).isFinishing())
                sendFeedback();
        } else {
            if (!((Activity) context).isFinishing())
                showNoInternetSnackbar();
        }
    }

    private void showNoInternetSnackbar() {
        HelperUtils.showSnackbar(rootView, getResources().getString(R.string.msg_no_internet_connection), getResources().getColor(R.color.snackbarBackGround), getResources().getColor(R.color.snackBartext));
    }


    /**
     * Builds and posts the request. The inner JSON holds username, emailId, feedback and a fixed
     * consent of "N", and it is encrypted. The outer JSON carries the saved UID (0 if none is
     * stored), the encrypted text as data and the session token as tok.
     */
    private void sendFeedback() {

        SharedPreferences sharedPref = context.getSharedPreferences("PREFS_NAME", Context.MODE_PRIVATE);
        String ENCRYPT = "";
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Pads the Android ID with "0" up to 16 characters and then doubles it, so a 14-character
        // ID becomes 16 and then 32. An ID longer than 16 is only doubled.
        for (int j = 0; j < (16 - androidId.length()); j++) {
            androidId = androidId + "0";
        }
        androidId = androidId + androidId;

        try {
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("username", userName);
            jsonRequest.put("emailId", emailId);
            jsonRequest.put("feedback", feedbackText);
            jsonRequest.put("consent", "N");

            ENCRYPT = encryptPayload(jsonRequest.toString(), androidId, ENCRYPT);

            jsonRequest = new JSONObject();
            jsonRequest.put("uid", sharedPref.getInt("UID", 0));
            jsonRequest.put("data", ENCRYPT);
            jsonRequest.put("tok", SessionState.getToken());
            String sReq = jsonRequest.toString();

            PrcpClient prcpClient = new PrcpClient(getActivity());
            prcpClient.sendRequest(sReq, getResources().getString(R.string.sub_url_STORE_FEEDBACK_NEW),true, new PrcpClient.ResponseCallback() {

                // A reply that comes after the user has left the form is dropped: the fragment is
                // detached, with no resources or fragment manager to show it with.
                @Override
                public void onError(VolleyError volleyError) {
                    if (isAdded())
                        onVolleyError(volleyError);
                }

                @Override
                public void onSuccess(String response) {
                    if (!isAdded()) {
                        return;
                    }
                    if (!HelperUtils.isNullOrEmpty(response)) {
                        handleSubmitResponse(response);
                    } else {
                        if (!((Activity) context).isFinishing())
                            showErrorDialog(getString(R.string.feedback_error));
                    }
                }
            });

        } catch (JSONException e) {
            Log.e("Exception", "JSON Exception");
        }
    }

    /**
     * Shown when the feedback exceeds 500 code units; OK moves focus to the name field.
     */
    private void showTextLimitDialog() {

        android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(context);
        alertDialog.setTitle("Example Journal");
        alertDialog.setMessage(getString(R.string.msg_feedback_text_limit_exceeds));
        alertDialog.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                firstNameEdit.setFocusableInTouchMode(true);
                firstNameEdit.requestFocus();
                Log.d(TAG," "+dialog+" "+which);
            }
        });
        alertDialog.show();
    }

    /**
     * Shown by validateRequiredFields; OK moves focus to the name field.
     */
    private void showAllDetailsDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle("Example Journal");
        alertDialog.setMessage(R.string.all_details);
        alertDialog.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                firstNameEdit.setFocusableInTouchMode(true);
                firstNameEdit.requestFocus();
                Log.d(TAG," "+dialog+" "+which);

            }
        });
        alertDialog.show();
    }

    private void showFeedbackRequiredDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle("Example Journal");
        alertDialog.setMessage(R.string.enter_feedback);
        alertDialog.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                firstNameEdit.setFocusableInTouchMode(true);
                firstNameEdit.requestFocus();
                Log.d(TAG," "+dialog+" "+which);
            }
        });
        alertDialog.show();
    }

    /**
     * OK moves focus to the email field so the user can fill it in.
     */
    private void showEmailRequiredDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle("Example Journal");
        alertDialog.setMessage(R.string.enter_mail_id);
        alertDialog.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                emailEdit.setFocusableInTouchMode(true);
                emailEdit.requestFocus();
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                TextView title = new TextView(context);
                title.setText("Central");
                title.setGravity(Gravity.CENTER_HORIZONTAL);
                alertDialog.setView(title);
                Log.d(TAG," "+dialog+" "+which);

            }
        });
        alertDialog.show();
    }

    /**
     * OK moves focus to the email field so the address can be corrected.
     */
    private void showInvalidEmailDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle("Example Journal");
        alertDialog.setMessage(R.string.valid_mail_id);
        alertDialog.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                emailEdit.setFocusableInTouchMode(true);
                emailEdit.requestFocus();
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                TextView title = new TextView(context);
                title.setText("Central");
                title.setGravity(Gravity.CENTER_HORIZONTAL);
                alertDialog.setView(title);
                Log.d(TAG," "+dialog+" "+which);
            }
        });
        alertDialog.show();
    }

    /**
     * Shows the given message, from the server or a fixed string, with a single OK button.
     */
    private void showErrorDialog(String s) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle("Example Journal");
        alertDialog.setMessage(s);
        alertDialog.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                TextView title = new TextView(context);
                title.setText("Central");
                title.setGravity(Gravity.CENTER_HORIZONTAL);
                alertDialog.setView(title);
                Log.d(TAG," "+dialog+" "+which);
            }
        });
        alertDialog.show();
    }

    private void showNameRequiredDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle("Example Journal");
        alertDialog.setMessage(R.string.enter_name);
        alertDialog.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                firstNameEdit.setFocusableInTouchMode(true);
                firstNameEdit.requestFocus();
                Log.d(TAG," "+dialog+" "+which);
            }
        });
        alertDialog.show();
    }
    /**
     * Hides the soft keyboard through the window token of the focused view, and does nothing when
     * no view has focus.
     */
    public void hideKeyboard() {
        if (getActivity().getCurrentFocus() != null) {
            // Hide the keyboard
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context=context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu is called, where the menu is cleared.
        setHasOptionsMenu(true);
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes the menu items the host has added, so no options show while the form is open.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        contentView = inflater.inflate(R.layout.connect_with_us, container, false);
        bindViews(contentView);
        // Lays the window's content inside the system bars so the form is not drawn under them.
        WindowCompat.setDecorFitsSystemWindows(getActivity().getWindow(), true);
        SessionState.getInstance().setLoaded(true);
        return contentView;
    }

    @Override
    public void onResume(){
        super.onResume();
        ((InFocusActivity) getActivity()).setTitle(getString(R.string.contact_us));
        contentView.announceForAccessibility(getString(R.string.title_contact_us));

    }
    @Override
    public void onStart() {
        // Registers all listeners and sets the button states from whatever the fields already
        // hold.
        super.onStart();
        updateButtonStates();
        feedbackEdit.setSelectAllOnFocus(false);
        // Each callback returns false, and false from onCreateActionMode stops the selection
        // action mode, so no cut, copy or paste bar appears for the feedback box.
        feedbackEdit.setCustomSelectionActionModeCallback(new ActionMode.Callback() {

            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                Log.d(TAG," "+mode+" "+item);
                return false;
            }

            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                Log.d(TAG," "+mode+" "+menu);

                return false;
            }

            public void onDestroyActionMode(ActionMode mode) {

            }

            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                Log.d(TAG," "+mode+" "+menu);
                return false;
            }
        });
        sendButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                ContactUsFragment.this.onSendClicked();
            }
        });
        // Accepts an insertion only when every inserted character is an ASCII letter or a space;
        // otherwise the whole chunk is dropped, so pasting "Ann2" inserts nothing. Deletions
        // arrive as an empty source and pass.
        firstNameEdit.setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

                if (source.toString().isEmpty()) {
                    return source;
                }

                if (source.toString().matches("[a-zA-Z ]+")) {
                    return source;
                }
                return "";

            }
        }});

        //This is done since feedback editext is scrollable.

        feedbackEdit.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // While the feedback box has focus, its parent is told not to intercept touches,
                // so a drag scrolls the box rather than the page. ACTION_SCROLL hands interception
                // back, and returning false lets the EditText still handle the event.
                if (feedbackEdit.hasFocus()) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_SCROLL:
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            return true;
                    }
                    return false;
                }
                return false;
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the fields fires each TextWatcher, which updates the counter label and
                // the button states.
                firstNameEdit.setText("");
                feedbackEdit.setText("");
                emailEdit.setText("");
            }
        });


        // onTextChanged refreshes the counter first, then afterTextChanged updates the buttons and
        // the length filter; updateMaxLength depends on that order for charCount.
        feedbackEdit.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                updateCharCounter(s);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void afterTextChanged(Editable s) {
                // Here you do the validation and disable the send button in case of more text is copied.
                updateButtonStates();
                updateMaxLength();
            }

        });

        emailEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateButtonStates();
            }
        });

        firstNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateButtonStates();
            }
        });
    }

    /**
     * Send is enabled only when all three fields are non-empty, and Clear when any one is. Lengths
     * are untrimmed here, so a name of only spaces counts as filled until validateForm trims it.
     */
    void updateButtonStates (){
        String  firstName = firstNameEdit.getText().toString();
        String emailAddress = emailEdit.getText().toString();
        String feedbackText = feedbackEdit.getText().toString();


        if (firstName.length() > 0 && emailAddress.length() > 0 && feedbackText.length() > 0) {
            sendButton.setEnabled(true);
            sendButton.setBackgroundColor(getResources().getColor(R.color.toolbar_background));

        } else {
            sendButton.setEnabled(false);
            sendButton.setBackgroundColor(getResources().getColor(R.color.toolbar_background_opacity));
        }


        if (firstName.length() > 0 || emailAddress.length() > 0 || feedbackText.length() > 0) {
            clearButton.setEnabled(true);
            clearButton.setBackgroundColor(getResources().getColor(R.color.btn_clear));
        }
        else {
            clearButton.setEnabled(false);
            clearButton.setBackgroundColor(getResources().getColor(R.color.btn_clear_opacity));
        }
    }

    /**
     * Counts characters whose type is OTHER_SYMBOL or SURROGATE and halves the total with integer
     * division. One emoji stored as a surrogate pair therefore counts as 1, while a single symbol
     * in the Basic Multilingual Plane counts as 0.
     */
    public int countSpecialChars(CharSequence sequence) {

        int characterCount = 0;
        for(int i = 0; i < sequence.length(); i++) {
            char ch = sequence.charAt(i);
            int charCategory = Character.getType(ch);

           /*
            There are some unicode characters which are split into two characters also consider it when
            it is split into a surrogate pair using charCategory
            OTHER_SYMBOL = 28;
            SURROGATE = 19;
            */
            if(charCategory == Character.OTHER_SYMBOL || charCategory == Character.SURROGATE) {
                characterCount++;
            }
        }
        return characterCount / 2;
    }

    private void showNullResponseDialog() {
        // Set before the dialog opens so that onVolleyError shows no second copy; the OK button
        // clears it again.
        nullResponseShown = true;
        AlertDialog.Builder exitDialog =
                new AlertDialog.Builder(context);
        exitDialog.setTitle("Example Journal");
        exitDialog.setMessage(getResources().getText(R.string.NullResponseFromServer));

        exitDialog.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialog, int which) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                TextView title = new TextView(context);
                title.setText("Central");
                title.setGravity(Gravity.CENTER_HORIZONTAL);
                alertDialog.setView(title);
                nullResponseShown = false;
                Log.d(TAG," "+dialog+" "+which);

            }
        });
        exitDialog.show();
    }

}
