package com.synevik.library.options.design;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;

import com.synevik.library.R;

/**
 * The chat's look: a main colour and one theme per area of the screen. Callers read it both as
 * properties and through getters, so it is a Java class. It is saved with the options through
 * Gson, so it holds only resource ids and the area themes.
 */
public class HCTheme {

    private static final int NO_COLOR = -1;

    @ColorRes
    private final int mainColor;
    private final boolean customMainColor;
    /**
     * With a custom main colour, icons that sit on it (down fab, send button) are tinted to match.
     */
    public final boolean shouldPaintIconsAutomatically;

    private final HCChatAreaTheme chatAreaTheme;
    private final HCMessageAreaTheme messageAreaTheme;
    private final HCToolbarAreaTheme toolbarAreaTheme;
    private final HCPreChatTheme preChatTheme;
    private final HCSystemAlertsTheme systemAlerts;
    private final HCNotificationsTheme notificationsTheme;

    private HCTheme(Builder builder) {
        customMainColor = builder.mainColor != NO_COLOR;
        mainColor = customMainColor ? builder.mainColor : R.color.hc_main_color;
        shouldPaintIconsAutomatically = builder.shouldPaintIconsAutomatically;
        chatAreaTheme = builder.chatAreaTheme;
        messageAreaTheme = builder.messageAreaTheme;
        toolbarAreaTheme = builder.toolbarAreaTheme;
        preChatTheme = builder.preChatTheme;
        systemAlerts = builder.systemAlerts;
        notificationsTheme = builder.notificationsTheme;
    }

    /**
     * Always a colour resource: the library's own main colour unless the builder was given one.
     */
    @ColorRes
    public int getMainColor() {
        return mainColor;
    }

    public boolean usesCustomMainColor() {
        return customMainColor;
    }

    @NonNull
    public HCChatAreaTheme getChatAreaTheme() {
        return chatAreaTheme;
    }

    @NonNull
    public HCMessageAreaTheme getMessageAreaTheme() {
        return messageAreaTheme;
    }

    @NonNull
    public HCToolbarAreaTheme getToolbarAreaTheme() {
        return toolbarAreaTheme;
    }

    @NonNull
    public HCPreChatTheme getPreChatTheme() {
        return preChatTheme;
    }

    @NonNull
    public HCSystemAlertsTheme getSystemAlerts() {
        return systemAlerts;
    }

    @NonNull
    public HCNotificationsTheme getNotificationsTheme() {
        return notificationsTheme;
    }

    public static class Builder {
        @ColorRes
        private final int mainColor;
        private final boolean shouldPaintIconsAutomatically = true;
        private final HCChatAreaTheme chatAreaTheme = new HCChatAreaTheme.Builder().build();
        private final HCMessageAreaTheme messageAreaTheme = new HCMessageAreaTheme.Builder().build();
        private final HCToolbarAreaTheme toolbarAreaTheme = new HCToolbarAreaTheme.Builder().build();
        private final HCPreChatTheme preChatTheme = new HCPreChatTheme.Builder().build();
        private final HCSystemAlertsTheme systemAlerts = new HCSystemAlertsTheme.Builder().build();
        private final HCNotificationsTheme notificationsTheme = new HCNotificationsTheme.Builder().build();

        public Builder() {
            this(NO_COLOR);
        }

        /**
         * @param mainColor a colour resource, or -1 for the library's own main colour
         */
        public Builder(@ColorRes int mainColor) {
            this.mainColor = mainColor;
        }

        @NonNull
        public HCTheme build() {
            return new HCTheme(this);
        }
    }
}
