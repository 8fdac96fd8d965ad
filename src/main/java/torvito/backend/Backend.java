/*
 * Sends one request through Http and turns the answer into a Result. A failed request, or a call
 * with no model, returns the Http result unchanged. Otherwise the shared Gson reads the answer
 * text into the model class. params turns a Bundle into the form fields these calls send.
 */
package torvito.backend;

import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.JsonParseException;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import moo.locker.core.Http;

import torvito.core.App;
import torvito.core.Result;

/**
 * One backend call through Http: form-posts the values (GET when there are none) and reads the
 * JSON answer into the given model.
 */
class Backend {

    static Result call(String url, Map<String, String> params, Class<?> model) {
        Result result = Http.request().url(url).post(params).send();
        // With a null model the data stays the raw answer text; GigsBackend.requestUrl depends on
        // this.
        if (!result.isSuccess() || model == null) {
            return result;
        }
        try {
            Object data = App.getGson().fromJson((String) result.getData(), model);
            // Gson gives null for an empty answer, so an empty answer is a network error, not a
            // success with null data.
            return data != null ? new Result(null, data) : new Result(Result.Error.NETWORK);
        } catch (JsonParseException e) {
            return new Result(Result.Error.NETWORK);
        }
    }

    /** Bundle values as form fields; lists are sent comma-separated. */
    static Map<String, String> params(Bundle bundle) {
        Map<String, String> params = new HashMap<>();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                if (value instanceof Collection) {
                    // Lists are joined with commas, e.g. ["a", "b"] becomes "a,b".
                    params.put(key, TextUtils.join(",", (Collection<?>) value));
                } else if (value instanceof Boolean) {
                    // true becomes "1" and false becomes "0". Null values are skipped, so their
                    // key is absent rather than empty.
                    params.put(key, (Boolean) value ? "1" : "0");
                } else if (value != null) {
                    params.put(key, String.valueOf(value));
                }
            }
        }
        return params;
    }
}
