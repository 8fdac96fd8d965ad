/*
 * Keeps the profile in two places: a static in-memory object and its JSON in the preferences. save
 * writes both, and getCached reads the preferences only when the memory copy is empty. fetch asks
 * the backend by device id and, on success, stores the answer through save along with a numeric
 * user id.
 */
package torvito.backend;

import java.util.HashMap;
import java.util.Map;

import torvito.backend.model.ProfileResponse;
import torvito.core.App;
import torvito.core.Result;
import torvito.util.SharedPreferencesUtil;
import torvito.util.Utils;

/**
 * The user's profile (coins, gems), fetched from the backend and kept in the preferences.
 */
public class ProfileBackend {

    private static final String KEY_PROFILE = "profile_json";
    private static final String KEY_USER_ID = "profile_user_id";

    private static ProfileResponse sProfile;

    public Result fetch() {
        Map<String, String> params = new HashMap<>();
        params.put("device_id", Utils.getDeviceId());
        Result result = Backend.call(Link.PROFILE, params, ProfileResponse.class);
        if (result.isSuccess()) {
            ProfileResponse response = (ProfileResponse) result.getData();
            int userId = 0;
            try {
                // A missing profile, a null id or a non-numeric id all throw here and leave userId
                // at 0. For example, "abc" stores 0.
                userId = Integer.parseInt(response.profile.id);
            } catch (RuntimeException e) {
                // no numeric id: keep 0
            }
            // save parses the JSON again, so sProfile is a separate copy from the object returned
            // in result.
            save(App.getGson().toJson(response), userId);
        }
        return result;
    }

    public static synchronized ProfileResponse getCached() {
        if (sProfile == null) {
            // A missing key leaves sProfile null, and getCached then returns null.
            String json = prefs().getString(KEY_PROFILE, null);
            if (json != null) {
                sProfile = App.getGson().fromJson(json, ProfileResponse.class);
            }
        }
        return sProfile;
    }

    public static synchronized void save(String json, int userId) {
        sProfile = App.getGson().fromJson(json, ProfileResponse.class);
        prefs().putString(KEY_PROFILE, json);
        prefs().putInt(KEY_USER_ID, userId);
    }

    public static String getUserId() {
        // Returns "0" until a fetch has stored an id, or when the id was not numeric.
        return String.valueOf(prefs().getInt(KEY_USER_ID, 0));
    }

    /** Shows a new coin balance (formatted text) until the next fetch. */
    public static synchronized void updateCoin(String coin) {
        ProfileResponse profile = getCached();
        if (profile != null && profile.profile != null) {
            // Changes the cached object in place and rewrites the stored JSON, so getCached shows
            // the new coin until fetch replaces both.
            profile.profile.coin = coin;
            prefs().putString(KEY_PROFILE, App.getGson().toJson(profile));
        }
    }

    private static SharedPreferencesUtil prefs() {
        return new SharedPreferencesUtil(App.getContext());
    }
}
