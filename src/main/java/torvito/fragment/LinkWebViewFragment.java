package torvito.fragment;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import torvito.util.ResourcesUtil;

import com.moo.joy.apollo.R;

/**
 * A web page that shows one link, with the page bridge under the JS name "webview". The pages of
 * WebviewActivity and the profile tabs extend it and give their link and layout: a layout with a
 * toolbar makes it the action bar, titled by the "extendWebViewFragment.title" argument or else
 * by the page.
 */
abstract class LinkWebViewFragment extends ExtendWebViewFragment {

    protected View rootView;

    protected WebView webView;

    private ActionBar actionBar;

    protected abstract String getLink();

    protected int getLayoutId() {
        return R.layout.fragment_offer_webview;
    }

    /** Names the page's start task; pages of one activity need different names. */
    protected String getTaskName() {
        return getClass().getSimpleName() + ".init";
    }

    protected class LinkWebViewClient extends CustomWebViewClient {

        public LinkWebViewClient(View parentView, String url, String eventName) {
            super(parentView, url, eventName);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (actionBar != null && title == null) {
                actionBar.setTitle(view.getTitle());
            }
        }
    }

    protected class LinkJavascriptInterface extends CustomJavascriptInterface {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(getLayoutId(), container, false);
        webView = rootView.findViewById(R.id.web);

        final Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        final AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (toolbar != null && activity != null) {
            activity.setSupportActionBar(toolbar);
            actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(title == null ? "" : title);
                actionBar.setBackgroundDrawable(new ColorDrawable(ResourcesUtil.getColor(R.color.primary)));
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowHomeEnabled(true);
            }
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        webView.setWebViewClient(new LinkWebViewClient(rootView, getLink(), getTaskName()));
        webView.addJavascriptInterface(createJavascriptInterface(), "webview");
    }

    protected CustomJavascriptInterface createJavascriptInterface() {
        return new LinkJavascriptInterface();
    }

    /** Back goes to the page before, when there is one; false lets the activity close. */
    public boolean onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    /** A copy, so that callers may change and reuse their bundle. */
    static Bundle copyOf(Bundle bundle) {
        return bundle == null ? new Bundle() : new Bundle(bundle);
    }
}
