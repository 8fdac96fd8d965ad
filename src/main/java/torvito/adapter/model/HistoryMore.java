package torvito.adapter.model;

import android.view.View;
import android.widget.RelativeLayout;

import androidx.cardview.widget.CardView;

import com.moo.joy.apollo.R;

public class HistoryMore {

    private int position;

    public int getPosition() {
        return position;
    }

    public void bindPosition(ViewHolder holder, int position) {
        // The row position is kept, and stored as the tap area's tag when the layout has a tap
        // view.
        this.position = position;
        if (holder.tapArea != null) holder.tapArea.setTag(position);
    }

    public static class ViewHolder {
        public RelativeLayout tapArea;
        public CardView card;

        public ViewHolder(View itemView) {
            card = itemView.findViewById(R.id.card);
            View view = itemView.findViewById(R.id.tap);
            // tapArea stays null if the tap view is missing or is not a RelativeLayout.
            if (view != null && view instanceof RelativeLayout) tapArea = (RelativeLayout) view;
        }
    }

}
