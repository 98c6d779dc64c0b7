package com.draterel.core.shop.admin;

import com.draterel.core.shop.ShopConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * The console content of a shop: command items that run as the server, with their
 * permission, and the shop's own permission. Only viewers holding
 * {@code ks.core.admin.dialog.console} may change it.
 * <p>
 * {@link #signature} condenses that content into one string, the same for a saved
 * shop and its draft, and independent of row keys and item order.
 */
public final class ShopConsole {

    private ShopConsole() {}

    /** True for a command item that runs as the server. */
    public static boolean consoleKind(ShopDraft.Item item) {
        return item != null && item.command && item.runAsServer;
    }

    /** The shop permission is console content: locked for viewers without console rights. */
    public static boolean shopPermissionLocked(ShopDraft draft, boolean mayConsole) {
        return draft != null && !mayConsole;
    }

    /** True when the shop carries console content; false for null. */
    public static boolean has(ShopConfig config) {
        return !signature(config).isEmpty();
    }

    /** The console content of a saved shop, "" for none or null. */
    public static String signature(ShopConfig config) {
        if (config == null) return "";
        List<String> lines = new ArrayList<>();
        if (config.items != null) {
            for (ShopConfig.ShopItemConfig i : config.items) {
                if (i != null && i.isCommand() && i.commandRunAsServer) lines.add(line(i.command, i.permission));
            }
        }
        return signature(config.permission, lines);
    }

    /** The console content of a draft, "" for none or null. */
    public static String signature(ShopDraft draft) {
        if (draft == null) return "";
        List<String> lines = new ArrayList<>();
        for (ShopDraft.Item i : draft.items) {
            if (consoleKind(i) && !trim(i.cmd).isEmpty()) lines.add(line(i.cmd, i.perm));
        }
        return signature(draft.perm, lines);
    }

    private static String signature(String permission, List<String> lines) {
        String perm = trim(permission);
        if (perm.isEmpty() && lines.isEmpty()) return "";
        lines.sort(null);
        return "perm=" + perm + "\n" + String.join("\n", lines);
    }

    private static String line(String command, String permission) {
        return trim(command) + "\u0000" + trim(permission);
    }

    private static String trim(String s) {
        return s == null ? "" : s.trim();
    }
}
