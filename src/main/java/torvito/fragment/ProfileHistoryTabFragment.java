package torvito.fragment;

import android.os.Bundle;

import torvito.backend.Link;

import com.moo.joy.apollo.R;

/**
 * Profile tab "history": the user's completed offers.
 */
public class ProfileHistoryTabFragment extends LinkWebViewFragment {

    public static ProfileHistoryTabFragment newInstance(Bundle bundle) {
        final ProfileHistoryTabFragment fragment = new ProfileHistoryTabFragment();
        fragment.setArguments(copyOf(bundle));
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_gigs_tab;
    }

    @Override
    protected String getLink() {
        return Link.PAGE_URL + "ty=history";
    }
}
