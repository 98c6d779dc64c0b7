package com.draterel.core.dialog;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageEvent;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageEventType;
import com.hypixel.hytale.server.core.io.adapter.PlayerPacketFilter;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import javax.annotation.Nonnull;

/**
 * Inbound packet filter that hands the data of CustomPageEvent packets to the
 * {@link DialogService} for routing.
 *
 * <p>It always returns {@code false}, so the packet itself is never held
 * back.</p>
 */
public class DialogClickPacketFilter implements PlayerPacketFilter {

    private final DialogService dialogService;

    public DialogClickPacketFilter(DialogService dialogService) {
        this.dialogService = dialogService;
    }

    @Override
    public boolean test(@Nonnull PlayerRef playerRef, @Nonnull Packet packet) {
        try {
            if (!(packet instanceof CustomPageEvent event)) {
                return false;
            }
            // Only Data events with a payload are routed; every other page event type passes
            // through untouched.
            if (event.type == CustomPageEventType.Data && event.data != null) {
                dialogService.routeClick(playerRef, event.data);
            }
        } catch (Throwable t) {
            // Never let a packet filter fail; logged at fine only.
            DialogService.LOGGER.fine("Dialog click filter error: "
                    + t.getClass().getSimpleName() + ": " + t.getMessage());
        }
        return false;
    }

    /**
     * Reads the dialog page's event fields from the raw JSON. Returns
     * {@code null} when the text is not a JSON object, cannot be parsed, or
     * carries no {@code Button}.
     */
    static DialogPage.PageData parse(String raw) {
        try {
            // Malformed or null text makes the parser throw a RuntimeException, which is caught
            // below.
            JsonElement root = JsonParser.parseString(raw);
            if (!root.isJsonObject()) {
                return null;
            }
            JsonObject o = root.getAsJsonObject();
            DialogPage.PageData data = new DialogPage.PageData();
            data.button = string(o, "Button");
            data.inputText = string(o, "@InputText");
            data.node = string(o, "Node");
            // Button is the only required field; inputText and node may be null.
            return data.button != null ? data : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String string(JsonObject o, String key) {
        JsonElement e = o.get(key);
        // Objects, arrays and JSON null read as null. Numbers and booleans read as their text, so
        // 3 becomes "3".
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }
}
