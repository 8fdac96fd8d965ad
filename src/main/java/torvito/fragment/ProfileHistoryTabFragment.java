/*
 * History tab that loads the history page and, on each reload, also fetches the user's completed
 * offers with OfferBackend.getHistory. The fetch runs on BackgroundWorker with this fragment as
 * callbacks. The callbacks are shared with the base page task, so the task id decides which path
 * handles a result. A successful result is bound into the strip in the root view. Clicks on the
 * strip either open an offer's link or open the full history page.
 */
package torvito.fragment;

import android.content.Intent;
import android.os.Bundle;

import java.util.Arrays;

import moo.locker.core.BackgroundWorker;

import torvito.activity.WebviewActivity;
import torvito.adapter.HistoryOverflowScrollAdapter;
import torvito.adapter.model.HistoryOverflowScroll;
import torvito.backend.Link;
import torvito.backend.OfferBackend;
import torvito.backend.model.Ad;
import torvito.core.Result;
import torvito.util.Utils;

import com.moo.joy.apollo.R;

/**
 * Profile tab "history": above the history page, the strip of the offers the user completed, each
 * with its reward, and "more", which opens the whole history. An offer opens its link.
 */
public class ProfileHistoryTabFragment extends LinkWebViewFragment implements HistoryOverflowScrollAdapter.Listener {

    /**
     * Distinct from the base start task name, so results in the shared callbacks can be told
     * apart.
     */
    private static final String TASK_HISTORY = "ProfileHistoryTabFragment.history";

    public static ProfileHistoryTabFragment newInstance(Bundle bundle) {
        final ProfileHistoryTabFragment fragment = new ProfileHistoryTabFragment();
        fragment.setArguments(copyOf(bundle));
        return fragment;
    }

    /** With the page, the completed offers again. */
    @Override
    public void reloadPage() {
        // The base reload runs first; the history fetch follows as a separate background task.
        super.reloadPage();
        new BackgroundWorker(getActivity()).executeNewTask(TASK_HISTORY, null, this);
    }

    @Override
    public Result executeTaskInBackground(String task, Bundle data) {
        // Any other id, such as the page's own start task, goes to the base implementation.
        return TASK_HISTORY.equals(task) ? new OfferBackend().getHistory() : super.executeTaskInBackground(task, data);
    }

    @Override
    public void onBackgroundTaskCompleted(String tag, Result result) {
        if (!TASK_HISTORY.equals(tag)) {
            super.onBackgroundTaskCompleted(tag, result);
        } else if (result.isSuccess() && getView() != null) {
            // The result data is cast to Ad[]. The strip is rebuilt from scratch and bound at
            // position 0 into a holder made from rootView, which must contain the strip's views.
            new HistoryOverflowScroll(getContext(), Arrays.asList((Ad[]) result.getData()), true, this, null)
                    .bind(new HistoryOverflowScroll.ViewHolder(rootView), 0);
        }
    }

    @Override
    public void onHistoryItemClick(Object item) {
        // Items that are not an Ad are ignored.
        if (item instanceof Ad) {
            Utils.openUrl(getActivity(), ((Ad) item).link);
        }
    }

    @Override
    public void onHistoryMoreClick() {
        // Opens the same history link full screen as an "other_page" in WebviewActivity.
        startActivity(new Intent(getActivity(), WebviewActivity.class)
                .putExtra("webview.type.page", "other_page").putExtra("url", getLink()));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_profile_list_tab;
    }

    @Override
    protected String getLink() {
        return Link.PAGE_URL + "ty=history";
    }
}
