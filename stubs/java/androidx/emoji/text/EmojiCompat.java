// Stand-in for androidx.emoji:emoji (EmojiCompat), which no registry serves. Only the members
// the project calls; text passes through unchanged (no emoji metadata is loaded).
package androidx.emoji.text;

import androidx.annotation.NonNull;

public class EmojiCompat {
    private static volatile EmojiCompat instance;

    private final Config config;

    private EmojiCompat(Config config) {
        this.config = config;
    }

    @NonNull
    public static EmojiCompat init(@NonNull Config config) {
        // Each call replaces the instance here, unlike the library, where init keeps the first
        // instance and later calls return it.
        instance = new EmojiCompat(config);
        return instance;
    }

    @NonNull
    public static EmojiCompat get() {
        EmojiCompat current = instance;
        if (current == null) {
            throw new IllegalStateException("EmojiCompat is not initialized. Please call EmojiCompat.init() first");
        }
        return current;
    }

    public CharSequence process(CharSequence charSequence) {
        return charSequence;
    }

    public interface MetadataRepoLoader {
        void load(@NonNull LoaderCallback loaderCallback);
    }

    public abstract static class LoaderCallback {
        public abstract void onFailed(Throwable throwable);
    }

    public abstract static class Config {
        final MetadataRepoLoader metadataLoader;
        boolean replaceAll;

        protected Config(@NonNull MetadataRepoLoader metadataLoader) {
            this.metadataLoader = metadataLoader;
        }

        public Config setReplaceAll(boolean replaceAll) {
            this.replaceAll = replaceAll;
            return this;
        }
    }
}
