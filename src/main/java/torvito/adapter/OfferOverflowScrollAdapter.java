/*
 * Backs a horizontally scrolling RecyclerView of offer cards. Each constructor fills one list of
 * row models: tall ad cards or partner cards, optionally followed by a trailing "more" card. The
 * adapter maps each model's class to a view type, inflates the matching layout and lets the model
 * bind itself. The adapter is the click listener for every card view; a click reads the view's tag
 * as a list position, looks up the model and passes its ad or partner to the
 * OfferAdapter.Listener. destroy empties the list and drops the listener, so later clicks are
 * ignored.
 */
package torvito.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import torvito.adapter.holder.OfferOverflowScrollViewHolder;
import torvito.adapter.model.OfferAdTall;
import torvito.adapter.model.OfferMore;
import torvito.adapter.model.OfferPartner;
import torvito.backend.model.Ad;

import com.moo.joy.apollo.R;

import java.util.ArrayList;
import java.util.List;

public class OfferOverflowScrollAdapter extends RecyclerView.Adapter<OfferOverflowScrollViewHolder>
        implements View.OnClickListener {

    /**
     * getItemViewType and onCreateViewHolder branch on TYPE_AD, TYPE_PARTNER and TYPE_MORE, while
     * TYPE_NATIVE_AD is the value the constructor hands to OfferMore.
     */
    private static final int TYPE_AD        = 1;
    private static final int TYPE_CASHBACK  = 2;
    private static final int TYPE_PARTNER   = 3;
    private static final int TYPE_MORE      = 4;
    private static final int TYPE_NATIVE_AD = 5;

    /**
     * Row models in display order; every position used by the adapter indexes into this list.
     */
    private List<Object> mItems = new ArrayList<>();
    private OfferAdapter.Listener mListener;

    public OfferOverflowScrollAdapter(Context context) {
        // With no listener, ads or bundle and withMore false, this adapter starts with zero rows.
        this(null, null, false, null, context);
    }

    public OfferOverflowScrollAdapter(OfferAdapter.Listener listener, Bundle bundle) {
        this(listener, null, false, bundle, null);
    }

    public OfferOverflowScrollAdapter(OfferAdapter.Listener listener, List ads, boolean withMore) {
        this(listener, ads, withMore, null, null);
    }

    /**
     * When partnerBundle is non-null the ads list is not read at all, so partner cards and ad
     * cards never share one adapter.
     */
    private OfferOverflowScrollAdapter(OfferAdapter.Listener listener, List ads, boolean withMore,
                                       Bundle partnerBundle, Context context) {

        // Type handed to the "more" item; becomes the native ad type once an ad is listed
        int moreType = 0;
        if (partnerBundle != null) {
            // Example: trialpay true gives partners 1 then 2; false or a missing key gives only
            // partner 2.
            if (partnerBundle.getBoolean("trialpay")) mItems.add(new OfferPartner(1));
            mItems.add(new OfferPartner(2));
        } else if (ads != null) {
            // Elements that are not Ad are skipped, and if none is an Ad, moreType stays 0.
            for(Object object : ads) {
                if (object instanceof Ad) {
                    moreType = TYPE_NATIVE_AD;
                    mItems.add(new OfferAdTall(context, (Ad) object));
                }
            }
        }

        // Added after the loop, so the "more" card always comes last.
        if (withMore) mItems.add(new OfferMore(moreType));
        mListener = listener;
    }

    @Override
    public int getItemCount() {
        return (mItems != null) ? mItems.size() : 0;
    }

    @Override
    public OfferOverflowScrollViewHolder onCreateViewHolder(ViewGroup container, int viewType) {
        int layoutId = 0;
        if (viewType == TYPE_AD) {
            layoutId = R.layout.layout_offer_ad_tall;
        } else if (viewType == TYPE_PARTNER) {
            layoutId = R.layout.layout_offer_partner;
        } else if (viewType == TYPE_MORE) {
            layoutId = R.layout.layout_offer_more;
        }
        View view = LayoutInflater.from(container.getContext()).inflate(layoutId, container, false);
        OfferOverflowScrollViewHolder holder = new OfferOverflowScrollViewHolder(view);

        // Only the card found in the inflated layout has a non-null relativeLayout, so these
        // checks attach the click listener just to the card this view type contains.
        if (holder.adTall.relativeLayout != null) holder.adTall.relativeLayout.setOnClickListener(this);
        if (holder.partner.relativeLayout != null) holder.partner.relativeLayout.setOnClickListener(this);
        if (holder.more.relativeLayout != null) holder.more.relativeLayout.setOnClickListener(this);

        return holder;
    }

    @Override
    public void onBindViewHolder(OfferOverflowScrollViewHolder holder, int position) {
        // The type is worked out again from the model's class, so each cast below matches the
        // object it is applied to.
        Object object = getItem(position);
        int viewType = getItemViewType(position);
        if (viewType == TYPE_AD) {
            ((OfferAdTall) object).bind(holder.adTall, position);
        } else if (viewType == TYPE_PARTNER) {
            ((OfferPartner) object).bind(holder.partner, position);
        } else if (viewType == TYPE_MORE) {
            ((OfferMore) object).bind(holder.more, position);
        }
    }

    @Override
    public void onClick(View view) {
        // Clicks before a listener is set, or after destroy, are dropped.
        if (mListener == null) return;

        Object tag = view.getTag();
        if (tag == null) return;

        // The tag is unboxed as an Integer position; getItem gives null at or past the end, and
        // null matches neither branch below.
        Object object = getItem((int) tag);
        // An OfferMore model matches neither branch, so a tap on the "more" card does nothing
        // here.
        if (view.getId() == R.id.card) {
            if (object instanceof OfferAdTall) {
                mListener.onAdClick(((OfferAdTall) object).getAd());
            } else if (object instanceof OfferPartner) {
                mListener.onPartnerClick(((OfferPartner) object).getPartner());
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        Object object = getItem(position);
        if (object instanceof OfferAdTall) {
            return TYPE_AD;
        } else if (object instanceof OfferPartner) {
            return TYPE_PARTNER;
        } else if (object instanceof OfferMore) {
            return TYPE_MORE;
        }
        // A model of any other class gets the base adapter's type, 0.
        return super.getItemViewType(position);
    }

    public Object getItem(int position) {
        int size = mItems.size();
        // Example: with 3 items, position 3 gives null, and with an empty list every position
        // gives null.
        return (size > 0 && position < size) ? mItems.get(position) : null;
    }

    public void destroy() {
        // After this getItemCount returns 0 and onClick returns at once.
        mItems.clear();
        mListener = null;
    }

}
