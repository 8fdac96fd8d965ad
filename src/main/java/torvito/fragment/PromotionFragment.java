/*
 * Screen that loads one promotion page, chosen by the "url" argument, into the shared link web
 * view.
 */
package torvito.fragment;

import android.os.Bundle;

import androidx.annotation.Nullable;

import torvito.backend.Link;

/**
 * "promotion_page": the promotion of the "url" argument.
 */
public class PromotionFragment extends LinkWebViewFragment {

    private String url;

    public static PromotionFragment newInstance(Bundle bundle) {
        final PromotionFragment fragment = new PromotionFragment();
        fragment.setArguments(copyOf(bundle));
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read in onCreate so the URL is set before onViewCreated asks getLink. An absent "url"
        // falls back to the general promotion page.
        url = getArguments().getString("url", Link.PAGE_URL + "ty=promotion");
    }

    @Override
    protected String getLink() {
        return url;
    }
}
