package torvito.adapter.holder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import torvito.adapter.model.OfferAdTall;
import torvito.adapter.model.OfferMore;
import torvito.adapter.model.OfferPartner;

/**
 * One holder for the three card layouts of the offer strip; each part finds only its own views.
 */
public class OfferOverflowScrollViewHolder extends RecyclerView.ViewHolder {

    public OfferAdTall.ViewHolder adTall;
    public OfferPartner.ViewHolder partner;
    public OfferMore.ViewHolder more;

    public OfferOverflowScrollViewHolder(View itemView) {
        super(itemView);
        adTall = new OfferAdTall.ViewHolder(itemView);
        partner = new OfferPartner.ViewHolder(itemView);
        more = new OfferMore.ViewHolder(itemView);
    }
}
