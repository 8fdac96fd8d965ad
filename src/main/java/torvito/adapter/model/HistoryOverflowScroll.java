/*
 * Holds the data for one history row that contains a nested horizontal list, and sets up that list
 * when the row is bound. The constructor sorts the given objects into ads and referrers. The first
 * bind builds a HistoryOverflowScrollAdapter from them and keeps it, so later binds of this model
 * reuse that adapter instance. The sync table map is passed on only together with ads.
 */
package torvito.adapter.model;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import torvito.adapter.HistoryOverflowScrollAdapter;
import torvito.backend.model.Ad;
import torvito.backend.model.Referrer;
import torvito.common.CustomLinearLayoutManager;
import torvito.database.SyncTable;

import com.moo.joy.apollo.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HistoryOverflowScroll {

    private Context context;
    /**
     * Created on demand; stays null when no element of that class was given.
     */
    private List<Ad> ads;
    private List<Referrer> referrers;
    private HistoryOverflowScrollAdapter adapter;
    private HistoryOverflowScrollAdapter.Listener listener;
    private Map<String, SyncTable> syncTables;
    private boolean withMore;

    public HistoryOverflowScroll(Context context, List objects, boolean withMore, HistoryOverflowScrollAdapter.Listener listener, Map<String, SyncTable> table) {
        this.context = context;
        if (objects != null) {
            // Elements that are neither Ad nor Referrer are dropped; a null objects list leaves
            // both lists null.
            for (Object object : objects) {
                if (object instanceof Ad) {
                    if (ads == null) ads = new ArrayList<>();
                    ads.add((Ad) object);
                } else if (object instanceof Referrer) {
                    if (referrers == null) referrers = new ArrayList<>();
                    referrers.add((Referrer) object);
                }
            }
        }
        this.syncTables = table;
        this.listener = listener;
        this.withMore = withMore;
    }

    public void bind(ViewHolder holder, int position) {
        // Ads take precedence, so referrers are not shown when both exist; with neither, adapter
        // stays null and the list is left untouched.
        if (adapter == null) {
            if (ads != null) {
                adapter = new HistoryOverflowScrollAdapter(context, ads, listener, withMore, syncTables);
            } else if (referrers != null) {
                adapter = new HistoryOverflowScrollAdapter(context, referrers, listener, withMore);
            }
        }
        // list is null when the layout has no list view.
        if (holder.list != null && adapter != null) {
            holder.list.setAdapter(adapter);
            // A new horizontal, non-reversed layout manager is set on every bind.
            holder.list.setLayoutManager(new CustomLinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
            // Turned off so the inner list takes no part in nested scrolling with its scrolling
            // parent.
            holder.list.setNestedScrollingEnabled(false);
        }
    }

    public static class ViewHolder {
        public RecyclerView list;

        public ViewHolder(View view) {
            list = view.findViewById(R.id.list);
        }
    }

}
