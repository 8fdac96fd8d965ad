package torvito.fragment;

import android.os.Bundle;

import androidx.annotation.Nullable;

import torvito.backend.Link;

/**
 * "peanutlabs_page": the survey wall of the "url" argument. Back walks back through its pages
 * before it closes the screen.
 */
public class PeanutLabsFragment extends LinkWebViewFragment {

    private String url;

    public static PeanutLabsFragment newInstance(Bundle bundle) {
        final PeanutLabsFragment fragment = new PeanutLabsFragment();
        fragment.setArguments(copyOf(bundle));
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        url = getArguments().getString("url", Link.PAGE_URL + "ty=peanutlabs");
    }

    @Override
    protected String getLink() {
        return url;
    }
}
