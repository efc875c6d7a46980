/*
 * Hosts an author page with a name header and two tabs, author details and the author's articles,
 * in a ViewPager. The host activity, InFocusActivity on portrait-only devices and AuthorsActivity
 * otherwise, delivers the author id and name through a FragmentListener. An id change runs
 * setupPages, which on the first call gives the two child fragments their arguments and installs
 * them, and on later calls asks both to reloadForAuthor. The name, the id and the child references
 * are saved and read back so recreation keeps the same children.
 */
package com.tcs.perspectives.author;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.tcs.perspectives.R;
import com.tcs.perspectives.activity.AuthorsActivity;
import com.tcs.perspectives.activity.InFocusActivity;
import com.tcs.perspectives.helper.SessionState;

import java.util.ArrayList;
import java.util.List;

public class AuthorPagerFragment extends Fragment {
    String authorDescription;
    String authorDesignation;
    String authorImage;
    String authorId;
    AuthorArticlesFragment articlesFragment;
    AuthorDetailFragment detailsFragment;
    AuthorPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private TextView nameView;
    private String authorName = "";
    /**
     * Copy of authorId that is written to the saved state.
     */
    private String savedAuthorId = "";

    private void setupPages(final ViewPager viewPager) {
        Bundle bundle = new Bundle();
        bundle.putString("AUTHOR_IMG", authorImage);
        bundle.putString("AUTHOR_DESIGNATION", authorDesignation);
        bundle.putString("AUTHOR_DESCRIPTION", authorDescription);
        bundle.putString("AUTHOR_ID", authorId);

        // A pager with no attached pages means this is the first call: arguments are set before
        // the pager adds the fragments, because AuthorArticlesFragment.onCreate reads AUTHOR_ID
        // from them.
        if (viewPager.getChildCount() == 0) {
            detailsFragment.setArguments(bundle);
            articlesFragment.setArguments(bundle);
            pagerAdapter.addFragment(detailsFragment, "Author Details");
            pagerAdapter.addFragment(articlesFragment, "Articles");
            viewPager.setAdapter(pagerAdapter);
        }else {
            // Later id changes reuse the installed pages, so the adapter lists do not grow.
            detailsFragment.reloadForAuthor(authorId);
            articlesFragment.reloadForAuthor(authorId);
        }


    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("isDeviceRotated", true);
        outState.putString("author_Name", authorName);
        outState.putString("authorId", savedAuthorId);
        FragmentManager fragmentManager = getChildFragmentManager();
        // The child fragments are stored by reference so that recreation reuses the same instances
        // rather than adding duplicates. Both keys must match the ones read in onCreateView. Pages
        // the activity callback has not installed yet are not in the manager and are not stored.
        if (detailsFragment.isAdded() && articlesFragment.isAdded()) {
            fragmentManager.putFragment(outState, "AuthorsDetailFragment", detailsFragment);
            fragmentManager.putFragment(outState, "AEMAuthorsArticleFragment", articlesFragment);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and with it the id, the name and the child references, across
        // configuration changes.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frag_author_view_pager, container, false);

        nameView = rootView.findViewById(R.id.text_author_name);
        viewPager = rootView.findViewById(R.id.viewpager);
        tabLayout = rootView.findViewById(R.id.tabs);
        // A new adapter per view; only the visible page is resumed, so only its onResume runs.
        pagerAdapter = new AuthorPagerAdapter(getChildFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        // On a fresh start the children are only created here; the pages appear when the activity
        // first reports an author id.
        if (savedInstanceState == null || !savedInstanceState.containsKey("AuthorsDetailFragment")) {
            detailsFragment = new AuthorDetailFragment();
            articlesFragment = new AuthorArticlesFragment();
        } else {
            authorName = savedInstanceState.getString("author_Name");
            savedAuthorId = savedInstanceState.getString("authorId");
            authorId = savedAuthorId;
            nameView.setText(authorName);
            articlesFragment = (AuthorArticlesFragment) getChildFragmentManager().getFragment(savedInstanceState, "AEMAuthorsArticleFragment");
            detailsFragment = (AuthorDetailFragment) getChildFragmentManager().getFragment(savedInstanceState, "AuthorsDetailFragment");
            // After recreation the pages are rebuilt straight away with the restored id.
            setupPages(viewPager);
            tabLayout.setupWithViewPager(viewPager);
        }

        // The cast depends on the device type: portrait-only devices must be hosted by
        // InFocusActivity and others by AuthorsActivity. Both listeners do the same thing.
        if (getActivity().getResources().getBoolean(R.bool.portrait_only)) {
            ((InFocusActivity) getActivity()).setNavigationListener(new InFocusActivity.FragmentListener() {
                @Override
                public void onAuthorIdChanged(String id) {
                    authorId = id;
                    savedAuthorId = id;
                    setupPages(viewPager);
                    tabLayout.setupWithViewPager(viewPager);
                }

                @Override
                public void onAuthorNameChanged(String name) {
                    nameView.setText(name);
                    authorName = name;
                }
            });


        } else {
            ((AuthorsActivity) getActivity()).setCallback(new InFocusActivity.FragmentListener() {
                @Override
                public void onAuthorIdChanged(String id) {
                    authorId = id;
                    savedAuthorId = id;
                    setupPages(viewPager);
                    tabLayout.setupWithViewPager(viewPager);
                }

                @Override
                public void onAuthorNameChanged(String name) {
                    nameView.setText(name);
                    authorName = name;
                }
            });
        }
        SessionState.getInstance().setLoaded(true);
        return rootView;
    }

    /**
     * Keeps two parallel lists in which index i holds a page and its tab title, which
     * setupWithViewPager reads through getPageTitle.
     */
    class AuthorPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public AuthorPagerAdapter(FragmentManager fragmentManager, int behavior) {
            super(fragmentManager, behavior);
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

        /**
         * Adding to both lists together keeps the fragment and title indexes aligned.
         */
        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

    }

}
