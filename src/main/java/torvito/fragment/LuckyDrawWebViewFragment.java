package torvito.fragment;

import android.os.Bundle;

import androidx.annotation.Nullable;

import torvito.backend.Link;

/**
 * "lucky_draw_page": the draw of the "lucky_draw_link" argument, where tickets are bought
 * (webview.confirmTicket). Back walks back through its pages before it closes the screen.
 */
public class LuckyDrawWebViewFragment extends LinkWebViewFragment {

    public static LuckyDrawWebViewFragment newInstance(Bundle bundle) {
        final LuckyDrawWebViewFragment fragment = new LuckyDrawWebViewFragment();
        fragment.setArguments(copyOf(bundle));
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        luckyDrawLink = getArguments().getString("lucky_draw_link", Link.PAGE_URL + "ty=redeem_draws");
    }

    @Override
    protected String getLink() {
        return luckyDrawLink;
    }
}
