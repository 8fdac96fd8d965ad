package torvito.adapter;

import torvito.backend.model.Ad;

/**
 * Offer lists; their hosts receive the clicks through the Listener.
 */
public class OfferAdapter {

    public interface Listener {
        void onAdClick(Ad ad);
        void onPartnerClick(int partner);
    }
}
