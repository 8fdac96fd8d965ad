/*
 * Binds one offer-wall partner card. The ViewHolder looks up the card layout and the message view
 * once, and bind fills whichever of them it found for one list position.
 */
package torvito.adapter.model;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.moo.joy.apollo.R;

/**
 * A card for an offer-wall partner: 1 the featured-offers wall, 2 the survey wall.
 */
public class OfferPartner {

    private int partner;

    public OfferPartner(int partner) {
        this.partner = partner;
    }

    public int getPartner() {
        return partner;
    }

    public void bind(ViewHolder holder, int position) {
        if (holder.relativeLayout != null) holder.relativeLayout.setTag(position);
        if (holder.message != null) {
            // Any partner value other than 1 gets the surveys text, including 0 or 3.
            holder.message.setText(partner == 1 ? R.string.offer_partner_featured : R.string.offer_partner_surveys);
        }
    }

    public static class ViewHolder {
        public RelativeLayout relativeLayout;
        public TextView message;

        public ViewHolder(View itemView) {
            relativeLayout = OfferMore.card(itemView);
            message = itemView.findViewById(R.id.message);
        }
    }
}
