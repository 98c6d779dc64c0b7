package com.draterel.core.util;

import com.hypixel.hytale.protocol.packets.interface_.NotificationStyle;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.util.NotificationUtil;

import java.util.logging.Logger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Toast-style notification helper.
 *
 * <p>Wraps {@link NotificationUtil#sendNotification} and
 * {@link NotificationUtil#sendNotificationToUniverse} with convenience
 * methods ({@code success/warn/error/info}) that map onto the
 * {@link NotificationStyle} values {@code Success}, {@code Warning},
 * {@code Danger} and {@code Default}. Failures are logged, never thrown.</p>
 */
public final class NotificationHelper {

    private static final Logger LOGGER = Logger.getLogger("DrateRel Notification");

    private NotificationHelper() {
    }

    // ── Style-specific entry points ──────────────────────────────────────────

    /**
     * Success notification.
     *
     * @param ref       target player.
     * @param message   primary line, rendered as raw text.
     */
    public static void success(@Nonnull PlayerRef ref, @Nonnull String message) {
        // The short forms pass null for both the secondary line and the icon.
        send(ref, message, null, null, NotificationStyle.Success);
    }

    /** Variant with secondary line. */
    public static void success(@Nonnull PlayerRef ref, @Nonnull String message, @Nullable String secondary) {
        send(ref, message, secondary, null, NotificationStyle.Success);
    }

    /** Variant with secondary line + icon. */
    public static void success(
            @Nonnull PlayerRef ref,
            @Nonnull String message,
            @Nullable String secondary,
            @Nullable String icon) {
        send(ref, message, secondary, icon, NotificationStyle.Success);
    }

    /**
     * Warning notification.
     */
    public static void warn(@Nonnull PlayerRef ref, @Nonnull String message) {
        send(ref, message, null, null, NotificationStyle.Warning);
    }

    /** Variant with secondary line. */
    public static void warn(@Nonnull PlayerRef ref, @Nonnull String message, @Nullable String secondary) {
        send(ref, message, secondary, null, NotificationStyle.Warning);
    }

    /** Variant with secondary line + icon. */
    public static void warn(
            @Nonnull PlayerRef ref,
            @Nonnull String message,
            @Nullable String secondary,
            @Nullable String icon) {
        send(ref, message, secondary, icon, NotificationStyle.Warning);
    }

    /**
     * Error notification, sent with the {@code Danger} style.
     */
    public static void error(@Nonnull PlayerRef ref, @Nonnull String message) {
        send(ref, message, null, null, NotificationStyle.Danger);
    }

    /**
     * Same shape as the warn overloads, sent with the Danger style.
     */
    public static void error(@Nonnull PlayerRef ref, @Nonnull String message, @Nullable String secondary) {
        send(ref, message, secondary, null, NotificationStyle.Danger);
    }

    public static void error(
            @Nonnull PlayerRef ref,
            @Nonnull String message,
            @Nullable String secondary,
            @Nullable String icon) {
        send(ref, message, secondary, icon, NotificationStyle.Danger);
    }

    /**
     * Info notification, sent with the {@code Default} style.
     */
    public static void info(@Nonnull PlayerRef ref, @Nonnull String message) {
        send(ref, message, null, null, NotificationStyle.Default);
    }

    /**
     * Same shape as the other overloads, sent with the Default style.
     */
    public static void info(@Nonnull PlayerRef ref, @Nonnull String message, @Nullable String secondary) {
        send(ref, message, secondary, null, NotificationStyle.Default);
    }

    public static void info(
            @Nonnull PlayerRef ref,
            @Nonnull String message,
            @Nullable String secondary,
            @Nullable String icon) {
        send(ref, message, secondary, icon, NotificationStyle.Default);
    }

    // ── Core dispatch ────────────────────────────────────────────────────────

    /**
     * Single-recipient dispatch. Wraps {@link NotificationUtil#sendNotification},
     * packing the strings into {@link Message#raw(String)}. Any exception is
     * logged as a warning and not propagated.
     *
     * @param ref        destination player; delivered through
     *                   {@link PlayerRef#getPacketHandler()}.
     * @param message    primary line, rendered as raw text.
     * @param secondary  optional second line. {@code null} skips it.
     * @param icon       optional icon path. Pass {@code null} for no icon.
     * @param style      {@link NotificationStyle} to use.
     */
    public static void send(
            @Nonnull PlayerRef ref,
            @Nonnull String message,
            @Nullable String secondary,
            @Nullable String icon,
            @Nonnull NotificationStyle style) {
        try {
            // Message.raw sends the strings as literal text, so they are never treated as
            // translation keys.
            NotificationUtil.sendNotification(
                    ref.getPacketHandler(),
                    Message.raw(message),
                    secondary != null ? Message.raw(secondary) : null,
                    icon,
                    null,
                    style
            );
        } catch (Exception e) {
            // The notification text goes into the warning, so whatever was meant for the player
            // also appears in the server log.
            LOGGER.warning("Failed to send Notification (" + style + ", '" + message + "'): " + e.getMessage());
        }
    }

    // ── Broadcast helpers ────────────────────────────────────────────────────

    /**
     * Broadcast a Success notification to the whole universe.
     */
    public static void broadcastSuccess(@Nonnull String message, @Nullable String secondary) {
        // The broadcast shortcuts never set an icon; call broadcast directly to include one.
        broadcast(message, secondary, null, NotificationStyle.Success);
    }

    /** Variant for Warning notifications. */
    public static void broadcastWarn(@Nonnull String message, @Nullable String secondary) {
        broadcast(message, secondary, null, NotificationStyle.Warning);
    }

    /** Variant for Danger notifications. */
    public static void broadcastError(@Nonnull String message, @Nullable String secondary) {
        broadcast(message, secondary, null, NotificationStyle.Danger);
    }

    /** Variant for Default-style (info) broadcasts. */
    public static void broadcastInfo(@Nonnull String message, @Nullable String secondary) {
        broadcast(message, secondary, null, NotificationStyle.Default);
    }

    /**
     * Broadcast a notification to the whole universe. Wraps
     * {@link NotificationUtil#sendNotificationToUniverse}.
     */
    public static void broadcast(
            @Nonnull String message,
            @Nullable String secondary,
            @Nullable String icon,
            @Nonnull NotificationStyle style) {
        try {
            // One try covers the whole universe-wide send, so any exception produces a single
            // warning and the call returns normally.
            NotificationUtil.sendNotificationToUniverse(
                    Message.raw(message),
                    secondary != null ? Message.raw(secondary) : null,
                    icon,
                    null,
                    style
            );
        } catch (Exception e) {
            LOGGER.warning("Failed to broadcast Notification (" + style + ", '" + message + "'): " + e.getMessage());
        }
    }
}
