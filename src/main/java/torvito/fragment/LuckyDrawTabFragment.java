package torvito.fragment;

import android.os.Bundle;

import androidx.annotation.Nullable;

import torvito.backend.Link;

import com.moo.joy.apollo.R;

/**
 * A lucky draw tab: by its "lucky_draw_tab_type" argument the draws (0), the user's draw history
 * (1) or the winners (2). A "url" argument replaces the tab's own page.
 */
public class LuckyDrawTabFragment extends LinkWebViewFragment {

    private static final String[] PAGES = {"redeem_draws", "draw_history", "draw_winners"};

    private int tabType;

    private String url;

    public static LuckyDrawTabFragment newInstance(Bundle bundle) {
        final LuckyDrawTabFragment fragment = new LuckyDrawTabFragment();
        fragment.setArguments(copyOf(bundle));
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tabType = getArguments().getInt("lucky_draw_tab_type", 0);
        url = getArguments().getString("url", Link.PAGE_URL + "ty=" + PAGES[tabType]);
        luckyDrawLink = url;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_gigs_tab;
    }

    @Override
    protected String getTaskName() {
        return super.getTaskName() + tabType;
    }

    @Override
    protected String getLink() {
        return url;
    }
}
