/*
 * Wraps one Ad. bind copies its icon, title and coins into a ViewHolder, skipping views the layout
 * lacks. The ViewHolder finds the card through OfferMore.card and the rest by id.
 */
package torvito.adapter.model;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import torvito.backend.model.Ad;
import torvito.core.App;

import com.moo.joy.apollo.R;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * A tall offer card for one Ad.
 */
public class OfferAdTall {

    private Ad ad;

    public OfferAdTall(Context context, Ad ad) {
        this.ad = ad;
    }

    public Ad getAd() {
        return ad;
    }

    public void bind(ViewHolder holder, int position) {
        // The position tag lets the click handler find this card's item.
        if (holder.relativeLayout != null) holder.relativeLayout.setTag(position);
        if (holder.image != null && ad.icon != null) App.getImageLoader().load(ad.icon).into(holder.image);
        if (holder.message != null) holder.message.setText(ad.title);
        // Always US grouping: 12500 shows as "12,500" on any device locale.
        if (holder.coin != null) holder.coin.setText(NumberFormat.getNumberInstance(Locale.US).format(ad.coins));
    }

    public static class ViewHolder {
        public RelativeLayout relativeLayout;
        public ImageView image;
        public TextView message, coin;

        public ViewHolder(View itemView) {
            // Null when the card view is missing or not a RelativeLayout.
            relativeLayout = OfferMore.card(itemView);
            image = itemView.findViewById(R.id.image);
            message = itemView.findViewById(R.id.message);
            coin = itemView.findViewById(R.id.coin);
        }
    }
}
