/*
 * Shows one author in two tabs, details and articles, with the name and id taken from the
 * launching intent. Both tab fragments get the same argument bundle, which carries the author id,
 * the image, designation and description fields, and FROM_AUTHORS_ACTIVITY set to true. The
 * fragments are held by TabPagerAdapter, which onCreate wires to the ViewPager and TabLayout.
 * Since the arguments are built once, a later id from onAuthorIdChanged reaches only getAuthorId
 * and not the fragments.
 */
package com.tcs.perspectives.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.tcs.perspectives.R;
import com.tcs.perspectives.adapter.AuthorAdapter;
import com.tcs.perspectives.author.AuthorArticlesFragment;
import com.tcs.perspectives.author.AuthorDetailFragment;
import com.tcs.perspectives.helper.HelperUtils;
import com.tcs.perspectives.helper.SessionState;

import java.util.ArrayList;
import java.util.List;

public class AuthorDetailsActivity extends AppCompatActivity implements AuthorAdapter.AuthorListener {


    String authorName;
    String authorId;

    String authorImage;
    String authorDesignation;
    String authorDescription;

    private void setupViewPager(ViewPager viewPager) {

        // One bundle instance is given to both fragments, so they read the same keys and values.
        Bundle args = new Bundle();
        args.putString("AUTHOR_IMG", authorImage);
        args.putString("AUTHOR_DESIGNATION", authorDesignation);
        args.putString("AUTHOR_DESCRIPTION", authorDescription);

        args.putString("AUTHOR_ID", authorId);
        args.putBoolean("FROM_AUTHORS_ACTIVITY", true);

        AuthorDetailFragment authorDetails = new AuthorDetailFragment();
        authorDetails.setArguments(args);

        AuthorArticlesFragment authorArticles = new AuthorArticlesFragment();
        authorArticles.setArguments(args);

        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible tab's fragment is resumed;
        // the other stays merely started.
        TabPagerAdapter tabAdapter = new TabPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);

        // The order of addFragment calls sets the tab order: details first, articles second.
        tabAdapter.addFragment(authorDetails, "Author Details");
        tabAdapter.addFragment(authorArticles, "Articles");

        viewPager.setAdapter(tabAdapter);
    }

    public String getAuthorId() {
        return authorId;
    }

    @Override
    public void onAuthorIdChanged(String authorId) {
        // The stored id is replaced only where portrait_only is true; on other devices the call
        // has no effect.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            this.authorId = authorId;
        }
    }

    @Override
    public void onAuthorNameChanged(String authorName) {

    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();

        finish();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.activity_authordetail);


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setElevation(0);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        SessionState.getInstance().setLoaded(true);
        // Records both action names, one per tab, each time the screen is created.
        HelperUtils.recordAction(AuthorDetailsActivity.this, "authorDetails");
        HelperUtils.recordAction(AuthorDetailsActivity.this, "authorArticle");

        Intent intent = getIntent();
        authorName = intent.getExtras().getString("AUTHOR_NAME");
        authorId = intent.getExtras().getString("AUTHOR_ID");


        // Prepending an empty string makes a missing name show as the text "null".
        getSupportActionBar().setTitle("" + authorName);

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        setupViewPager(viewPager);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        // The tab labels come from TabPagerAdapter.getPageTitle.
        tabLayout.setupWithViewPager(viewPager);

        getAuthorId();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:

                // After onBackPressed, the home case breaks out of the switch and the call still
                // reaches super.
                onBackPressed();

                break;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Keeps fragments and titles in two parallel lists. addFragment appends to both, so index i in
     * each list refers to the same tab.
     */
    class TabPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> fragmentTitles = new ArrayList<>();

        public TabPagerAdapter(FragmentManager fm, int behaviour) {
            super(fm, behaviour);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return fragmentTitles.get(position);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            fragmentTitles.add(title);
        }


    }

}
