package torvito.fragment;

import android.os.Bundle;

import androidx.annotation.Nullable;

/**
 * "other_page": any page of the app's sites, from the "url" argument (WebviewActivity puts the
 * "tracking_url" or "other_url" extra there).
 */
public class WebviewFragment extends LinkWebViewFragment {

    private String url;

    public static WebviewFragment newInstance(Bundle bundle) {
        final WebviewFragment fragment = new WebviewFragment();
        fragment.setArguments(copyOf(bundle));
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        url = getArguments().getString("url", "");
    }

    @Override
    protected String getLink() {
        return url;
    }
}
