package torvito.adapter.model;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.moo.joy.apollo.R;

/**
 * The "more" card closing the offer strip; after ads (type 5) it leads to more ads.
 */
public class OfferMore {

    private static final int TYPE_NATIVE_AD = 5;

    private int type;

    public OfferMore(int type) {
        this.type = type;
    }

    public void bind(ViewHolder holder, int position) {
        if (holder.relativeLayout != null) holder.relativeLayout.setTag(position);
        if (holder.message != null) {
            holder.message.setText(type == TYPE_NATIVE_AD ? R.string.offer_more_ads : R.string.offer_more);
        }
    }

    /** The clickable card of an offer layout, when it is a RelativeLayout. */
    static RelativeLayout card(View itemView) {
        View view = itemView.findViewById(R.id.card);
        return view instanceof RelativeLayout ? (RelativeLayout) view : null;
    }

    public static class ViewHolder {
        public RelativeLayout relativeLayout;
        public TextView message;

        public ViewHolder(View itemView) {
            relativeLayout = card(itemView);
            message = itemView.findViewById(R.id.message);
        }
    }
}
