package torvito.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import torvito.backend.Link;
import torvito.backend.ProfileBackend;
import torvito.backend.model.ProfileResponse;

import com.moo.joy.apollo.R;

/**
 * Profile tab "play": the games, above them the user's gems and coins, which the games update
 * (webview.updateGem). When the gems run out the tab reloads the next time it shows; otherwise
 * it comes back to the game last shown.
 */
public class ProfilePlayTabFragment extends LinkWebViewFragment {

    private static boolean refreshPending;

    private static String lastUrl;

    public static ProfilePlayTabFragment newInstance(Bundle bundle) {
        final ProfilePlayTabFragment fragment = new ProfilePlayTabFragment();
        fragment.setArguments(copyOf(bundle));
        return fragment;
    }

    /**
     * @param refresh reload the tab the next time it shows
     * @param url     the page the tab shows now, to come back to; null keeps the last one
     */
    public static void setRefreshState(boolean refresh, String url) {
        refreshPending = refresh;
        if (url != null) {
            lastUrl = url;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        gemView = view.findViewById(R.id.gem);
        coinView = view.findViewById(R.id.coin);
        showBalance();
        return view;
    }

    /** Shows the gems and coins of the cached profile. */
    void showBalance() {
        ProfileResponse response = ProfileBackend.getCached();
        if (response != null && response.profile != null) {
            gemView.setText(response.profile.gems);
            coinView.setText(response.profile.coin);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (refreshPending) {
            refreshPending = false;
            reloadPage();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_profile_play_tab;
    }

    @Override
    protected String getLink() {
        return lastUrl != null ? lastUrl : Link.PAGE_URL + "ty=play";
    }
}
