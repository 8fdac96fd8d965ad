package torvito.fragment;

import android.os.Bundle;

import torvito.backend.Link;

import com.moo.joy.apollo.R;

/**
 * Profile tab "offers" / "earn": the offers to earn coins with.
 */
public class ProfileOfferTabFragment extends LinkWebViewFragment {

    public static ProfileOfferTabFragment newInstance(Bundle bundle) {
        final ProfileOfferTabFragment fragment = new ProfileOfferTabFragment();
        fragment.setArguments(copyOf(bundle));
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_gigs_tab;
    }

    @Override
    protected String getLink() {
        return Link.PAGE_URL + "ty=offers";
    }
}
