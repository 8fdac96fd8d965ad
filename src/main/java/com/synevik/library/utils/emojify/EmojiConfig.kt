package com.synevik.library.utils.emojify

import androidx.annotation.RequiresApi
import androidx.emoji.text.EmojiCompat

/**
 * Passes a loader that never supplies metadata to EmojiCompat.
 */
class EmojiConfig: EmojiCompat.Config(BundledMetadataLoader()) {

    private class BundledMetadataLoader : EmojiCompat.MetadataRepoLoader {

        // No metadata is loaded here; the callback is never invoked.
        @RequiresApi(19)
        override fun load(loaderCallback: EmojiCompat.LoaderCallback) {
        }

    }
}
