package torvito.fragment;

import android.os.Bundle;
import android.webkit.JavascriptInterface;

import androidx.annotation.Nullable;

import torvito.backend.Link;

import com.moo.joy.apollo.R;

/**
 * "redeem.type.page": the cash-out page of the "url" argument (WebviewActivity puts the
 * "tracking_url" extra there). A page that calls webview.notifyOnClose() has its activity tell
 * the app ("webview.receiver") when it closes.
 */
public class RedeemWebViewFragment extends LinkWebViewFragment {

    public boolean notifyOnClose;

    private String url;

    private class RedeemJavascriptInterface extends LinkJavascriptInterface {
        @JavascriptInterface
        public void notifyOnClose() {
            notifyOnClose = true;
        }
    }

    public static RedeemWebViewFragment newInstance(Bundle bundle) {
        final RedeemWebViewFragment fragment = new RedeemWebViewFragment();
        fragment.setArguments(copyOf(bundle));
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        url = getArguments().getString("url", Link.PAGE_URL + "ty=redeem");
    }

    @Override
    protected CustomJavascriptInterface createJavascriptInterface() {
        return new RedeemJavascriptInterface();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_redeem_webview;
    }

    @Override
    protected String getLink() {
        return url;
    }
}
