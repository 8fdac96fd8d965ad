/*
 * Shows a single image URL through the shared link page. onCreate reads the "image_url" argument,
 * or an empty string when it is absent. This happens before the view exists, so getLink already
 * has the URL when the base onViewCreated builds the web client from it. After that base setup,
 * this class changes the web settings so the image can be pinch-zoomed.
 */
package torvito.fragment;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;

import androidx.annotation.Nullable;

import com.moo.joy.apollo.R;

/**
 * "image_viewer": the image of the "image_url" argument, full screen, fitted to the width and
 * zoomable.
 */
public class ImageViewerFragment extends LinkWebViewFragment {

    private String imageUrl;

    public static ImageViewerFragment newInstance(Bundle bundle) {
        final ImageViewerFragment fragment = new ImageViewerFragment();
        fragment.setArguments(copyOf(bundle));
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imageUrl = getArguments().getString("image_url", "");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final WebSettings settings = webView.getSettings();
        // Makes the web view lay the page out on a wide viewport rather than the screen width, so
        // the image is fitted to the width on load.
        settings.setUseWideViewPort(true);
        settings.setBuiltInZoomControls(true);
        // Hides the on-screen zoom buttons; pinch zoom from the built-in controls still works.
        settings.setDisplayZoomControls(false);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_gigs_tab;
    }

    @Override
    protected String getLink() {
        return imageUrl;
    }
}
