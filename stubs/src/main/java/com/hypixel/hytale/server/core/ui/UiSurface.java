// Stand-in for the Hytale server, written from the DrateRel Core callers; not Hytale's own code.
package com.hypixel.hytale.server.core.ui;

import com.hypixel.hytale.protocol.packets.interface_.CustomUICommand;
import com.hypixel.hytale.protocol.packets.interface_.CustomUICommandType;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBinding;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.HytaleServer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What the host's client shows of one page or HUD: the element ids declared by the documents
 * appended to it, its event bindings and the current element values. It prints each command it
 * applies as {@code [ui NAME] ...} (or {@code [hud NAME] ...}) and {@code [ui error] ...} for a
 * selector naming an id no appended document declares, or a document missing from the classpath
 * ({@code Common/UI/Custom/<path>}).
 */
public final class UiSurface {

    private static final Pattern ID = Pattern.compile("#([A-Za-z0-9_]+)");
    private static final Map<String, Optional<Set<String>>> DOCUMENTS = new ConcurrentHashMap<>();

    private final String player;
    private final String kind;
    private final Set<String> ids = new HashSet<>();
    private final List<CustomUIEventBinding> bindings = new ArrayList<>();
    private final Map<String, String> values = new HashMap<>();

    /** @param kind {@code ui} for a page, {@code hud} for a HUD */
    public UiSurface(String player, String kind) {
        this.player = player;
        this.kind = kind;
    }

    /** Forgets every document, binding and value (a clearing update). */
    public void reset() {
        ids.clear();
        bindings.clear();
        values.clear();
    }

    /**
     * Applies the commands in order and prints them. The first root append is skipped when
     * {@code openedWith} is that command (it was announced as the open line).
     */
    public void apply(CustomUICommand[] commands, CustomUICommand openedWith) {
        for (CustomUICommand c : commands) {
            if (c.type == CustomUICommandType.Append) {
                check(c.selector);
                declare(c.text);
                if (c != openedWith) {
                    print(c.toString());
                }
                continue;
            }
            check(c.selector);
            print(c.toString());
            String sel = normalize(c.selector);
            switch (c.type) {
                case Set -> {
                    if (sel.endsWith(".Value")) {
                        values.put(sel.substring(0, sel.length() - ".Value".length()), c.text);
                    }
                }
                case Clear -> forgetUnder(sel, false);
                case Remove -> forgetUnder(sel, true);
                default -> { }
            }
        }
    }

    /** The first root append of a batch: the document a page or HUD opens with. */
    public static CustomUICommand firstRootAppend(CustomUICommand[] commands) {
        for (CustomUICommand c : commands) {
            if (c.type == CustomUICommandType.Append && c.selector == null) {
                return c;
            }
        }
        return null;
    }

    /** Records event bindings; a new binding replaces an earlier one of the same type and element. */
    public void bind(CustomUIEventBinding[] events) {
        for (CustomUIEventBinding b : events) {
            check(b.selector);
            String sel = normalize(b.selector);
            bindings.removeIf(old -> old.type == b.type && normalize(old.selector).equals(sel));
            bindings.add(b);
        }
    }

    /** The binding of this type on this element, or null. */
    public CustomUIEventBinding binding(CustomUIEventBindingType type, String selector) {
        String sel = normalize(selector);
        for (int i = bindings.size() - 1; i >= 0; i--) {
            CustomUIEventBinding b = bindings.get(i);
            if (b.type == type && normalize(b.selector).equals(sel)) {
                return b;
            }
        }
        return null;
    }

    /** The player typed into an element. */
    public void type(String selector, String text) {
        values.put(normalize(selector), text);
    }

    /** The current value of an element ({@code #Field} or {@code #Field.Value}), or null. */
    public String value(String selector) {
        String sel = normalize(selector);
        if (sel.endsWith(".Value")) {
            sel = sel.substring(0, sel.length() - ".Value".length());
        }
        return values.get(sel);
    }

    /** {@code true} when every {@code #Id} of the selector is declared; otherwise prints the error. */
    public boolean check(String selector) {
        if (selector == null) {
            return true;
        }
        Matcher m = ID.matcher(selector);
        while (m.find()) {
            if (!ids.contains(m.group(1))) {
                HytaleServer.print("[ui error] " + player + ": no element #" + m.group(1) + " (in " + selector.trim() + ")");
                return false;
            }
        }
        return true;
    }

    private void declare(String document) {
        Optional<Set<String>> declared = DOCUMENTS.computeIfAbsent(document, UiSurface::load);
        if (declared.isEmpty()) {
            HytaleServer.print("[ui error] " + player + ": document " + document + " not found");
            return;
        }
        ids.addAll(declared.get());
    }

    private static Optional<Set<String>> load(String document) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = UiSurface.class.getClassLoader();
        }
        try (InputStream in = loader.getResourceAsStream("Common/UI/Custom/" + document)) {
            if (in == null) {
                return Optional.empty();
            }
            Set<String> found = new HashSet<>();
            Matcher m = ID.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            while (m.find()) {
                found.add(m.group(1));
            }
            return Optional.of(found);
        } catch (IOException e) {
            return Optional.empty();
        }
    }

    /** Drops the bindings and values of the element's children (and of the element itself). */
    private void forgetUnder(String sel, boolean self) {
        bindings.removeIf(b -> under(normalize(b.selector), sel, self));
        values.keySet().removeIf(v -> under(v, sel, self));
    }

    private static boolean under(String s, String sel, boolean self) {
        return self && s.equals(sel) || s.startsWith(sel + "[") || s.startsWith(sel + " ");
    }

    private void print(String command) {
        HytaleServer.print("[" + kind + " " + player + "] " + command);
    }

    /** Selector text with surrounding and repeated blanks dropped. */
    public static String normalize(String selector) {
        return selector == null ? "" : selector.trim().replaceAll("\\s+", " ");
    }
}
