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
    private static boolean sSupportChatStarted;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
        ResourcesUtil.init(this);
        Link.setBaseUrl(getString(R.string.app_backend_url));
        startSupportChat(this);
    }

    /**
     * Registers the app with the support chat, once: as soon as the chat SDK is up (its init
     * provider starts it, before the app on a device).
     */
    public static synchronized void startSupportChat(Context context) {
        if (!sSupportChatStarted && Config.syneVik && SyneVik.isInitialized()) {
            sSupportChatStarted = true;
            SyneVik.initialize(context.getString(R.string.support_chat_organisation),
                    context.getResources().getInteger(R.integer.support_chat_app_id),
                    context.getString(R.string.support_chat_secret));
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
