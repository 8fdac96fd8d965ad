/*
 * Profile tab that loads the fixed community page into the shared link web view, using the tab
 * layout.
 */
package torvito.fragment;

import android.os.Bundle;

import torvito.backend.Link;

import com.moo.joy.apollo.R;

/**
 * Profile tab "community": the community page.
 */
public class ProfileCommunityTabFragment extends LinkWebViewFragment {

    public static ProfileCommunityTabFragment newInstance(Bundle bundle) {
        final ProfileCommunityTabFragment fragment = new ProfileCommunityTabFragment();
        fragment.setArguments(copyOf(bundle));
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_gigs_tab;
    }

    @Override
    protected String getLink() {
        // Built on each call from Link.PAGE_URL, so it follows that base whenever the base class
        // asks for the link.
        return Link.PAGE_URL + "ty=community";
    }
}
