package torvito.backend;

import java.util.HashMap;
import java.util.Map;

import torvito.backend.model.EncryptResponse;
import torvito.core.Result;

public class GamesBackend {

    /** Posts the encoded play parameters to the game's link; the answer names the page callback. */
    public Result encrypt(String link, String encryptedCode) {
        Map<String, String> params = new HashMap<>();
        params.put("code", encryptedCode);
        return Backend.call(link, params, EncryptResponse.class);
    }
}
