/*
 * Offers tab that loads the offers page and adds two horizontal strips. The partners strip is
 * built once per view in onViewCreated. The ads strip is refetched with OfferBackend.getAds on
 * every reloadPage and rebuilt from scratch on success. Background results come back through
 * callbacks shared with the base page task, so each result is routed by task id. Both strip
 * adapters are destroyed with the view.
 */
package torvito.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;

import moo.locker.core.BackgroundWorker;

import torvito.activity.WebviewActivity;
import torvito.adapter.OfferAdapter;
import torvito.adapter.OfferOverflowScrollAdapter;
import torvito.backend.Link;
import torvito.backend.OfferBackend;
import torvito.backend.model.Ad;
import torvito.common.CustomLinearLayoutManager;
import torvito.core.Config;
import torvito.core.Result;
import torvito.util.Utils;

import com.moo.joy.apollo.R;

/**
 * Profile tab "offers" / "earn": above the offers page, the strip of the ads the backend lists
 * with its "more" card, and the partners' offer walls. An ad opens its link, a partner its wall.
 * Reloading the page fetches the ads again.
 */
public class ProfileOfferTabFragment extends LinkWebViewFragment implements OfferAdapter.Listener {

    /**
     * Task id for the ads fetch, kept apart from the base page task so results can be routed.
     */
    private static final String TASK_ADS = "ProfileOfferTabFragment.ads";

    /**
     * partners exists once onViewCreated has run. ads stays null until the first successful fetch.
     */
    private OfferOverflowScrollAdapter ads, partners;

    public static ProfileOfferTabFragment newInstance(Bundle bundle) {
        final ProfileOfferTabFragment fragment = new ProfileOfferTabFragment();
        fragment.setArguments(copyOf(bundle));
        return fragment;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle bundle = new Bundle();
        // Config.trialPay is read once, when the view is created; a later change only shows in a
        // new view.
        bundle.putBoolean("trialpay", Config.trialPay);
        partners = new OfferOverflowScrollAdapter(this, bundle);
        showStrip(R.id.partners, partners);
    }

    /** With the page, the ads again. */
    @Override
    public void reloadPage() {
        super.reloadPage();
        // The base reload runs first; the ads are then fetched as a separate background task.
        new BackgroundWorker(getActivity()).executeNewTask(TASK_ADS, null, this);
    }

    @Override
    public Result executeTaskInBackground(String task, Bundle data) {
        // Any other id goes to the base implementation.
        return TASK_ADS.equals(task) ? new OfferBackend().getAds() : super.executeTaskInBackground(task, data);
    }

    @Override
    public void onBackgroundTaskCompleted(String tag, Result result) {
        if (!TASK_ADS.equals(tag)) {
            super.onBackgroundTaskCompleted(tag, result);
        } else if (result.isSuccess() && getView() != null) {
            // Each successful reload builds a new adapter from the Ad[] data and puts it on the
            // strip in place of the previous one.
            ads = new OfferOverflowScrollAdapter(this, Arrays.asList((Ad[]) result.getData()), true);
            showStrip(R.id.list, ads);
        }
    }

    private void showStrip(int id, OfferOverflowScrollAdapter adapter) {
        RecyclerView list = rootView.findViewById(id);
        // Both strips scroll horizontally in reading order, not reversed.
        list.setLayoutManager(new CustomLinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
        list.setAdapter(adapter);
    }

    @Override
    public void onAdClick(Ad ad) {
        Utils.openUrl(getActivity(), ad.link);
    }

    /** Partner 1 is the featured-offers wall, 2 the survey wall. */
    @Override
    public void onPartnerClick(int partner) {
        // Example: partner 1 opens "other_page" at ty=featured_offers. Any other value, 2
        // included, opens "peanutlabs_page" at ty=peanutlabs.
        startActivity(new Intent(getActivity(), WebviewActivity.class)
                .putExtra("webview.type.page", partner == 1 ? "other_page" : "peanutlabs_page")
                .putExtra("url", Link.PAGE_URL + (partner == 1 ? "ty=featured_offers" : "ty=peanutlabs")));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // partners was created in onViewCreated; ads is checked because no fetch may have
        // succeeded yet.
        partners.destroy();
        if (ads != null) {
            ads.destroy();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_profile_list_tab;
    }

    @Override
    protected String getLink() {
        return Link.PAGE_URL + "ty=offers";
    }
}
