/*
 * Profile tab that loads the fixed cashback shop page into the shared link web view.
 */
package torvito.fragment;

import android.os.Bundle;

import torvito.backend.Link;

import com.moo.joy.apollo.R;

/**
 * Profile tab "shop": the cashback shop.
 */
public class ProfileShopTabFragment extends LinkWebViewFragment {

    public static ProfileShopTabFragment newInstance() {
        final ProfileShopTabFragment fragment = new ProfileShopTabFragment();
        // This tab takes no bundle; copyOf(null) gives it an empty argument bundle.
        fragment.setArguments(copyOf(null));
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_gigs_tab;
    }

    @Override
    protected String getLink() {
        return Link.PAGE_URL + "ty=shop";
    }
}
