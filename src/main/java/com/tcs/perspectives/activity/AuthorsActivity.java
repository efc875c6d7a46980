package com.tcs.perspectives.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.tcs.perspectives.MyApplication;
import com.tcs.perspectives.R;
import com.tcs.perspectives.adapter.AuthorAdapter;
import com.tcs.perspectives.author.AuthorFragment;
import com.tcs.perspectives.author.AuthorsListFragment;
import com.tcs.perspectives.helper.HelperUtils;
import com.tcs.perspectives.helper.SessionState;

/**
 * Lists authors and passes author selections on to whatever FragmentListener is registered as the
 * callback.
 */
public class AuthorsActivity extends AppCompatActivity implements AuthorAdapter.AuthorListener, ResultListener {

    private HelperUtils connectionHelper;
    private InFocusActivity.FragmentListener callback;


    private void showNoInternetSnackbar() {
        final String msg = getResources().getString(R.string.msg_no_internet_connection);
        HelperUtils.showSnackbar(findViewById(R.id.root_view), msg, getResources().getColor(R.color.snackbarBackGround), getResources().getColor(R.color.snackBartext));
    }

    public InFocusActivity.FragmentListener getCallback() {
        return callback;
    }

    public void setCallback(InFocusActivity.FragmentListener callback) {
        this.callback = callback;
    }

    void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Authors");

    }

    @Override
    public void onAuthorIdChanged(String authorId) {
        if (getCallback() != null) {
            getCallback().onAuthorIdChanged(authorId);
        }
    }

    @Override
    public void onAuthorNameChanged(String authorName) {
        if (getCallback() != null) {
            getCallback().onAuthorNameChanged(authorName);
        }
    }

    @Override
    public void onResult(String s) {
        AuthorsListFragment authorsListFragment = (AuthorsListFragment) getSupportFragmentManager().findFragmentById(R.id.frag_auth_list);
        authorsListFragment.scrollToLetter(s);
    }

    @Override
    public void onBackPressed() {

        // When this is the only activity in the task, InFocusActivity is started first so that
        // leaving this screen doesn't close the app.
        if (isTaskRoot()) {
            startActivity(new Intent(this, InFocusActivity.class));
        }

        MyApplication.getInstance().setLoggedIn(true);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authors);

        connectionHelper = new HelperUtils(AuthorsActivity.this);

        setupToolbar();

        SessionState.getInstance().setLoaded(true);

        // After recreation the fragment manager has already restored AuthorFragment, so adding it
        // again would stack a second copy.
        if (savedInstanceState != null)
            return;

        AuthorFragment autherlistFragment = new AuthorFragment();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.frag_authors, autherlistFragment);
        fragmentTransaction.commit();

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;

            case R.id.search:

                if (connectionHelper.isNetworkAvailable()) {
                    startActivity(new Intent(this, SearchActivity.class));
                } else {
                    showNoInternetSnackbar();
                }
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }
}
