package torvito.core;

import android.app.Application;
import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.google.gson.Gson;
import com.moo.joy.apollo.R;
import com.synevik.library.core.SyneVik;

import torvito.backend.Link;
import torvito.util.ResourcesUtil;

/**
 * The Application: holds the app context and the shared services (JSON, image loading).
 */
public class App extends Application {

    public static boolean ENABLE_LOGGER = false;

    private static Context sContext;
    private static Gson sGson;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
        ResourcesUtil.init(this);
        Link.setBaseUrl(getString(R.string.app_backend_url));
        if (Config.syneVik) {
            SyneVik.initialize(getString(R.string.support_chat_organisation),
                    getResources().getInteger(R.integer.support_chat_app_id), getString(R.string.support_chat_secret));
        }
    }

    public static Context getContext() {
        return sContext;
    }

    public static synchronized Gson getGson() {
        if (sGson == null) {
            sGson = new Gson();
        }
        return sGson;
    }

    public static Gson getJsonParser() {
        return getGson();
    }

    public static RequestManager getImageLoader() {
        return Glide.with(sContext);
    }
}
