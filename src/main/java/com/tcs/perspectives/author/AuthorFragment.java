/*
 * Builds the author screen. On first creation it places AuthorsListFragment in frag_auth_list.
 * Unless the portrait_only resource is true, it also places AuthorPagerFragment in
 * frag_auth_detail. Both go through the activity's fragment manager as two separate back-stack
 * transactions. onResult takes a string from the host and scrolls the list to that letter.
 */
package com.tcs.perspectives.author;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.tcs.perspectives.R;
import com.tcs.perspectives.activity.ResultListener;
import com.tcs.perspectives.helper.SessionState;

public class AuthorFragment extends Fragment implements ResultListener  {
    View authorView;

    @Override
    public void onResume() {
        super.onResume();
        // Announces the screen title to accessibility services on every resume, not only the
        // first.
        authorView.announceForAccessibility(getString(R.string.title_author));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this fragment instance across configuration changes instead of creating a new one.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        authorView = inflater.inflate(R.layout.fragment_author_main_container, container, false);

        // With saved state the fragment manager restores the child fragments itself, so adding
        // them again here would stack duplicates.
        if (savedInstanceState == null) {
            AuthorsListFragment listFragment = new AuthorsListFragment();
            FragmentTransaction transaction = getActivity()
                    .getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.frag_auth_list, listFragment);
            transaction.addToBackStack(null);
            transaction.commit();
            // The portrait_only resource decides whether a second, detail pane is shown beside the
            // list.
            if (!getActivity().getResources().getBoolean(R.bool.portrait_only)) {
                AuthorPagerFragment pagerFragment = new AuthorPagerFragment();
                transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.frag_auth_detail, pagerFragment);
                transaction.addToBackStack(null);
                transaction.commit();
            }
        }
        SessionState.getInstance().setLoaded(true);
        return authorView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResult(String s) {
       // Looks the list up in the activity's manager because onCreateView added it there; the cast
       // needs frag_auth_list to hold an AuthorsListFragment.
       AuthorsListFragment authorsListFragment = (AuthorsListFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.frag_auth_list);
       authorsListFragment.scrollToLetter(s);
    }
}
