// Stand-in for the Hytale server, written from the DrateRel Core callers; not Hytale's own code.
package com.hypixel.hytale.server.core;

import com.hypixel.hytale.server.core.modules.i18n.I18nModule;

import java.util.ArrayList;
import java.util.List;

/** A chat/UI text: a raw text or a translation key, a colour, and child messages shown after it. */
public class Message {

    private final String text;
    private boolean translation;
    private final List<Message> children = new ArrayList<>();
    private String color;

    private Message(String text) {
        this.text = text;
    }

    public static Message raw(String text) {
        return new Message(text);
    }

    /** A translated text, shown as the client would in en-US (the key itself when no text is known). */
    public static Message translation(String key) {
        Message m = new Message(key);
        m.translation = true;
        return m;
    }

    /** The messages one after another. */
    public static Message join(Message... messages) {
        Message m = new Message("");
        for (Message child : messages) {
            if (child != null) {
                m.children.add(child);
            }
        }
        return m;
    }

    public Message color(String color) {
        this.color = color;
        return this;
    }

    /** The text with formatting dropped and the children joined. */
    public String toPlainString() {
        String shown = text;
        if (translation && text != null) {
            String found = I18nModule.get().getMessage("en-US", text.startsWith("server.") ? text.substring(7) : text);
            shown = found != null ? found : text;
        }
        StringBuilder out = new StringBuilder(shown == null ? "" : shown);
        for (Message child : children) {
            out.append(child.toPlainString());
        }
        return out.toString();
    }

    @Override
    public String toString() {
        return toPlainString();
    }
}
