// Stand-in for androidx.emoji:emoji-bundled (BundledEmojiCompatConfig), which no registry serves.
// It carries no bundled font: the EmojiCompat stand-in passes text through unchanged.
package androidx.emoji.bundled;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.emoji.text.EmojiCompat;

public class BundledEmojiCompatConfig extends EmojiCompat.Config {

    public BundledEmojiCompatConfig(@NonNull Context context) {
        super(loaderCallback -> { });
    }
}
