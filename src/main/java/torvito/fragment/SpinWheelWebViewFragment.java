package torvito.fragment;

import android.os.Bundle;

import androidx.annotation.Nullable;

import torvito.backend.Link;

/**
 * "spin_page": the game page of the "spin_url" argument. Its script asks the bridge to encrypt
 * its results (webview.encrypt).
 */
public class SpinWheelWebViewFragment extends LinkWebViewFragment {

    private String spinUrl;

    public static SpinWheelWebViewFragment newInstance(Bundle bundle) {
        final SpinWheelWebViewFragment fragment = new SpinWheelWebViewFragment();
        fragment.setArguments(copyOf(bundle));
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        spinUrl = getArguments().getString("spin_url", Link.PAGE_URL + "ty=spin");
    }

    @Override
    protected String getLink() {
        return spinUrl;
    }
}
