/*
 * Profile tab that loads the fixed draw-history page into the shared link web view, using the tab
 * layout.
 */
package torvito.fragment;

import android.os.Bundle;

import torvito.backend.Link;

import com.moo.joy.apollo.R;

/**
 * Profile tab "history" of the shop mode: the user's past draws.
 */
public class ProfileDrawHistoryTabFragment extends LinkWebViewFragment {

    public static ProfileDrawHistoryTabFragment newInstance(Bundle bundle) {
        final ProfileDrawHistoryTabFragment fragment = new ProfileDrawHistoryTabFragment();
        fragment.setArguments(copyOf(bundle));
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_gigs_tab;
    }

    @Override
    protected String getLink() {
        // The same page LuckyDrawTabFragment shows for tab type 1, but this tab takes no "url"
        // override.
        return Link.PAGE_URL + "ty=draw_history";
    }
}
