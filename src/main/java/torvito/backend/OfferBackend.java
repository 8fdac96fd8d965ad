package torvito.backend;

import java.util.Collections;
import java.util.Map;

import torvito.backend.model.Ad;
import torvito.core.Result;
import torvito.util.Utils;

/**
 * The offers (apps to install) the backend lists for this device, and those it completed. The
 * data is an Ad[].
 */
public class OfferBackend {

    public Result getAds() {
        return Backend.call(Link.OFFERS, device(), Ad[].class);
    }

    public Result getHistory() {
        return Backend.call(Link.HISTORY, device(), Ad[].class);
    }

    private static Map<String, String> device() {
        return Collections.singletonMap("device_id", Utils.getDeviceId());
    }
}
