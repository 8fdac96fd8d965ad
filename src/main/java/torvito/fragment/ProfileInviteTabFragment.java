/*
 * Loads one fixed page, Link.PAGE_URL with "ty=invite", inside the gigs tab layout, and leaves the
 * web view, toolbar and back handling to LinkWebViewFragment.
 */
package torvito.fragment;

import android.os.Bundle;

import torvito.backend.Link;

import com.moo.joy.apollo.R;

/**
 * Profile tab "invite": the user's invite link and referrals.
 */
public class ProfileInviteTabFragment extends LinkWebViewFragment {

    public static ProfileInviteTabFragment newInstance(Bundle bundle) {
        final ProfileInviteTabFragment fragment = new ProfileInviteTabFragment();
        // copyOf turns a null bundle into an empty one, so later getArguments() calls get a
        // bundle.
        fragment.setArguments(copyOf(bundle));
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_gigs_tab;
    }

    @Override
    protected String getLink() {
        return Link.PAGE_URL + "ty=invite";
    }
}
