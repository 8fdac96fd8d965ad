/*
 * items holds HistoryCompletedApp wrappers or Referrer objects, optionally followed by one
 * HistoryMore. The view type only separates "more" from the rest. The adapter is the click
 * listener of every item view. onBindViewHolder tags each view with its position, and onClick
 * reads that tag to find the item. Each Holder builds both sub-holders, whatever layout it holds.
 */
package torvito.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import torvito.adapter.model.HistoryCompletedApp;
import torvito.adapter.model.HistoryMore;
import torvito.backend.model.Ad;
import torvito.backend.model.Referrer;
import torvito.core.App;
import torvito.database.SyncTable;

import com.moo.joy.apollo.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Horizontal list of a history row: completed apps or referred friends, then an optional "more".
 */
public class HistoryOverflowScrollAdapter extends RecyclerView.Adapter<HistoryOverflowScrollAdapter.Holder>
        implements View.OnClickListener {

    public interface Listener {
        void onHistoryItemClick(Object item);
        void onHistoryMoreClick();
    }

    private static final int TYPE_ITEM = 1;
    private static final int TYPE_MORE = 2;

    /**
     * Filled only by the constructors.
     */
    private final List<Object> items = new ArrayList<>();
    private final Listener listener;

    public HistoryOverflowScrollAdapter(Context context, List<Ad> ads, Listener listener, boolean withMore, Map<String, SyncTable> syncTables) {
        this.listener = listener;
        // Each ad is wrapped.
        for (Ad ad : ads) items.add(new HistoryCompletedApp(ad));
        if (withMore) items.add(new HistoryMore());
    }

    public HistoryOverflowScrollAdapter(Context context, List<Referrer> referrers, Listener listener, boolean withMore) {
        this.listener = listener;
        // Referrers go in unwrapped.
        items.addAll(referrers);
        if (withMore) items.add(new HistoryMore());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Referrers and completed apps share TYPE_ITEM and the completed-app layout.
        return items.get(position) instanceof HistoryMore ? TYPE_MORE : TYPE_ITEM;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = viewType == TYPE_MORE ? R.layout.layout_history_more : R.layout.layout_history_completed_app;
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        // One listener for all views; the item comes from the tag set at bind time.
        view.setOnClickListener(this);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        Object item = items.get(position);
        // Re-tagged on every bind, so a recycled view points to its current position.
        holder.itemView.setTag(position);
        if (item instanceof HistoryCompletedApp) {
            ((HistoryCompletedApp) item).bind(holder.app, position);
        } else if (item instanceof HistoryMore) {
            ((HistoryMore) item).bindPosition(holder.more, position);
        } else if (item instanceof Referrer) {
            // A referrer fills the completed-app views: name as message, avatar as image, with
            // coins and gems hidden.
            Referrer referrer = (Referrer) item;
            if (holder.app.message != null) holder.app.message.setText(referrer.name);
            if (holder.app.image != null && referrer.avatar != null) {
                App.getImageLoader().load(referrer.avatar).into(holder.app.image);
            }
            if (holder.app.coinContainer != null) holder.app.coinContainer.setVisibility(View.GONE);
            if (holder.app.gemContainer != null) holder.app.gemContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        // A null listener or a view without an Integer tag makes the click a no-op.
        if (listener == null || !(view.getTag() instanceof Integer)) return;
        Object item = items.get((Integer) view.getTag());
        if (item instanceof HistoryMore) {
            listener.onHistoryMoreClick();
        } else {
            // Completed apps reach the listener as their Ad, referrers as the Referrer itself.
            listener.onHistoryItemClick(item instanceof HistoryCompletedApp ? ((HistoryCompletedApp) item).getAd() : item);
        }
    }

    /**
     * Both sub-holders are built for any layout; each finds only its own views, possibly null.
     */
    static class Holder extends RecyclerView.ViewHolder {
        final HistoryCompletedApp.ViewHolder app;
        final HistoryMore.ViewHolder more;

        Holder(View itemView) {
            super(itemView);
            app = new HistoryCompletedApp.ViewHolder(itemView);
            more = new HistoryMore.ViewHolder(itemView);
        }
    }
}
