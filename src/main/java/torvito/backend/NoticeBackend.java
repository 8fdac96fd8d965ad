package torvito.backend;

import java.util.HashMap;
import java.util.Map;

import torvito.backend.model.NoticeResponse;
import torvito.core.Result;
import torvito.util.Utils;

/**
 * The notice: the backend's settings for this user (flags, app key, video limits). fetch() loads
 * it; the static getters all give the one cached notice.
 */
public class NoticeBackend {

    private static NoticeResponse sNotice;

    public Result fetch() {
        Map<String, String> params = new HashMap<>();
        params.put("device_id", Utils.getDeviceId());
        params.put("version", String.valueOf(Utils.getVersionCode()));
        params.put("lang", Utils.getCurrentLang());
        Result result = Backend.call(Link.NOTICE, params, NoticeResponse.class);
        if (result.isSuccess()) {
            sNotice = (NoticeResponse) result.getData();
        }
        return result;
    }

    public static NoticeResponse getCached() {
        return sNotice;
    }

    public static NoticeResponse getNotice() {
        return sNotice;
    }

    public static NoticeResponse getNoticeResponse() {
        return sNotice;
    }
}
