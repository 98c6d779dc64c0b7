// Stand-in for the Hytale server, written from the DrateRel Core callers; not Hytale's own code.
package com.hypixel.hytale.server.core;

import java.util.ArrayList;
import java.util.List;

/** A chat/UI text: a raw text or a translation key, a colour, and child messages shown after it. */
public class Message {

    private final String text;
    private final List<Message> children = new ArrayList<>();
    private String color;

    private Message(String text) {
        this.text = text;
    }

    public static Message raw(String text) {
        return new Message(text);
    }

    /** A translated text; the stand-in has no game translations and shows the key. */
    public static Message translation(String key) {
        return new Message(key);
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
        StringBuilder out = new StringBuilder(text == null ? "" : text);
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
