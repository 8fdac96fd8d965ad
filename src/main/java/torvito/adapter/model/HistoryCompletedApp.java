/*
 * Wraps one completed ad for a history row and fills a row's views from it. bind loads the ad's
 * icon and title, shows its coin reward and, when there is one, its gem reward, and chooses which
 * of the two containers are visible. ViewHolder finds the row's views once so that bind can reuse
 * them.
 */
package torvito.adapter.model;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import torvito.backend.model.Ad;
import torvito.core.App;

import com.moo.joy.apollo.R;

import java.text.NumberFormat;
import java.util.Locale;

public class HistoryCompletedApp {

    private Ad ad;

    public HistoryCompletedApp(Ad ad) {
        this.ad = ad;
    }

    public Ad getAd() {
        return ad;
    }

    public void bind(ViewHolder holder, int position) {
        // Each view is filled only if the layout contains it.
        if (holder.image != null) App.getImageLoader().load(ad.icon).into(holder.image);
        if (holder.message != null) holder.message.setText(ad.title);
        // The reward section is shown only when the layout has coin text, and from there on the
        // coin and gem containers, images and texts are all used without null checks.
        if (holder.coinText != null) {
            // Made visible on every bind because a reused row may have been hidden by an earlier
            // gems-only ad.
            holder.coinContainer.setVisibility(View.VISIBLE);
            App.getImageLoader().load(R.drawable.img_coin_completed).into(holder.coinImage);
            // US grouping, so 12500 coins show as "12,500".
            holder.coinText.setText(NumberFormat.getNumberInstance(Locale.US).format(ad.coins));
            // A null or zero gem count hides the gem container.
            if (ad.gems != null && ad.gems > 0) {
                holder.gemContainer.setVisibility(View.VISIBLE);
                App.getImageLoader().load(R.drawable.img_gem).into(holder.gemImage);
                holder.gemText.setText(String.valueOf(ad.gems));
                // Example: 0 coins and 5 gems shows only the gem container, while 100 coins and 5
                // gems shows both.
                if (ad.coins == 0) {
                    holder.coinContainer.setVisibility(View.GONE);
                }
            } else {
                holder.gemContainer.setVisibility(View.GONE);
            }
        }
    }

    public static class ViewHolder {

        public View coinContainer, gemContainer;
        public ImageView image, coinImage, gemImage;
        public TextView message, coinText, gemText;
        public CardView card;

        /**
         * findViewById gives null for ids the layout lacks, and the null checks in bind rely on
         * that.
         */
        public ViewHolder(View itemView) {
            card = itemView.findViewById(R.id.card);
            gemContainer = itemView.findViewById(R.id.gem_container);
            coinContainer = itemView.findViewById(R.id.coin_container);
            image = itemView.findViewById(R.id.image);
            message = itemView.findViewById(R.id.message);
            coinText = itemView.findViewById(R.id.coin);
            coinImage = itemView.findViewById(R.id.coin_image);
            gemText = itemView.findViewById(R.id.gem);
            gemImage = itemView.findViewById(R.id.gem_image);
        }
    }

}
