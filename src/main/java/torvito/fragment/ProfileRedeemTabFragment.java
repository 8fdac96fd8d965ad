/*
 * Profile tab that loads the fixed redeem page into the shared link web view, using the tab
 * layout.
 */
package torvito.fragment;

import android.os.Bundle;

import torvito.backend.Link;

import com.moo.joy.apollo.R;

/**
 * Profile tab "redeem": the rewards to redeem coins for.
 */
public class ProfileRedeemTabFragment extends LinkWebViewFragment {

    public static ProfileRedeemTabFragment newInstance(Bundle bundle) {
        final ProfileRedeemTabFragment fragment = new ProfileRedeemTabFragment();
        fragment.setArguments(copyOf(bundle));
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_gigs_tab;
    }

    @Override
    protected String getLink() {
        // Same default page as RedeemWebViewFragment, but this tab has no "url" override and no
        // close notice.
        return Link.PAGE_URL + "ty=redeem";
    }
}
