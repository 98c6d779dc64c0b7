package com.draterel.core.citizen.admin;

import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.ui.Anchor;
import com.hypixel.hytale.server.core.ui.PatchStyle;
import com.hypixel.hytale.server.core.ui.Value;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Shared UI building blocks of the NPC admin: the page paths, the colour tokens (as {@code #RRGGBBAA}),
 *  the tiny {@code setObject} recolouring primitives and the {@link Binder} that collects event bindings. */
public final class NpcUi {

    private NpcUi() {
    }

    /** Binder for one render cycle. A {@code null} context is stored as {@code ""}. Usage per area: declare
     *  {@link #input} fields, then the actions; {@link #flush} writes everything out as bindings. Every action
     *  binding carries the values of all input fields declared by the time of the flush. */
    public static final class Binder {

        private final UIEventBuilder events;
        private final String ctx;
        /**
         * LinkedHashSet keeps declaration order and ignores a second declaration of the same
         * field, so each input is bound and stamped once.
         */
        private final Set<NpcInput> visible = new LinkedHashSet<>();
        /**
         * Actions are deferred so that inputs declared after an action are still stamped into it
         * at flush.
         */
        private final List<Runnable> pending = new ArrayList<>();

        public Binder(UIEventBuilder events, String ctx) {
            this.events = events;
            this.ctx = ctx != null ? ctx : "";
        }

        /** Declares an input field whose current value travels with the bound actions, and which
         *  writes itself back on change. */
        public void input(NpcInput field) {
            visible.add(field);
        }

        /** Buttons, segmented controls and toggles fire an action the moment they are clicked - the values
         *  arrive stamped into the event. */
        public void action(String selector, String action) {
            pending.add(() -> {
                EventData data = base(action);
                // Reads visible at run time, i.e. during flush, not when action() was called.
                for (NpcInput f : visible) {
                    // Appends a reference to the field's .Value, so the client sends the value the
                    // field holds when clicked.
                    data.append(f.key(), f.selector() + ".Value");
                }
                events.addEventBinding(CustomUIEventBindingType.Activating, selector, data, false);
            });
        }

        /** Writes every collected binding into the page and empties the pending actions. */
        public void flush() {
            // Input bindings are written before the action bindings. visible is not cleared, so a
            // later flush binds the inputs again while only pending is emptied.
            for (NpcInput f : visible) {
                // The action name is "in:" plus the enum constant name, with the field's own value
                // attached.
                EventData data = base("in:" + f.name()).append(f.key(), f.selector() + ".Value");
                // Each input reports its value on change.
                events.addEventBinding(CustomUIEventBindingType.ValueChanged, f.selector(), data, false);
            }
            for (Runnable p : pending) {
                p.run();
            }
            pending.clear();
        }

        private EventData base(String action) {
            // Every event carries Action and Ctx, so a handler can always read both.
            return EventData.of("Action", action).append("Ctx", ctx);
        }
    }

    // =========================================================================
    //  Kacheln - shared colour/texture/layout patches
    // =========================================================================

    /** A flat colour fill. */
    static void color(UICommandBuilder ui, String id, String hex) {
        // Replaces the whole Background object with a single colour patch.
        ui.setObject(id + ".Background", new PatchStyle().setColor(Value.of(hex)));
    }

    /** A textured image fill. */
    static void texture(UICommandBuilder ui, String id, String path) {
        PatchStyle p = new PatchStyle();
        p.setTexturePath(Value.of(path));
        ui.setObject(id + ".Background", p);
    }

    /** Resizes a page-defined {@code Anchor} to the given width and height. */
    static void size(UICommandBuilder ui, String id, int w, int h) {
        Anchor a = new Anchor();
        a.setWidth(Value.of(w));
        a.setHeight(Value.of(h));
        ui.setObject(id + ".Anchor", a);
    }

    /** Only the width of the modal window - its height is left to the content. */
    static void modalWidth(UICommandBuilder ui, int w) {
        Anchor a = new Anchor();
        a.setWidth(Value.of(w));
        // Only the width is set, and the target is always #ModalWin.
        ui.setObject("#ModalWin.Anchor", a);
    }

    /** A pill (Segmented): the label carries the text, the state is shown by the inner
     *  {@code #<id>On} member and the label colour. */
    static void pill(UICommandBuilder ui, String id, String label, boolean on) {
        ui.set(id + "Label.Text", label);
        ui.set(id + "On.Visible", on);
        // An unselected pill falls back to SOFT.
        ui.set(id + "Label.Style.TextColor", on ? CHAMPAGNE : SOFT);
    }

    /** Like {@link #pill} but for the console-dispatch choice: the selected label takes the rose accent
     *  instead of champagne. */
    static void consolePill(UICommandBuilder ui, String id, String label, boolean on) {
        ui.set(id + "Label.Text", label);
        ui.set(id + "On.Visible", on);
        // RED is the accent for the selected console choice.
        ui.set(id + "Label.Style.TextColor", on ? RED : SOFT);
    }

    /** A switch: knob position via the {@code #<id>On}/{@code Off} variants;
     *  {@code changed} tints the title gold (pending change vs. load value). Only applies the
     *  subtitle when non-null. */
    static void toggle(UICommandBuilder ui, String id, boolean on,
                               String title, String sub, boolean changed) {
        ui.set(id + "On.Visible", on);
        ui.set(id + "Off.Visible", !on);
        ui.set(id + "Title.Text", title);
        ui.set(id + "Title.Style.TextColor", changed ? CHAMPAGNE : TEXT);
        // A null subtitle leaves the text already on the page unchanged.
        if (sub != null) ui.set(id + "Sub.Text", sub);
    }

    // ---- label/input column ----

    /** A field label: muted by default, CHAMPAGNE once its value is pending; the dot beside it is shown
     *  only while changed. */
    static void mark(UICommandBuilder ui, String thId, String dotId, boolean changed) {
        ui.set(thId + ".Style.TextColor", changed ? CHAMPAGNE : MUTED);
        ui.set(dotId + ".Visible", changed);
    }

    /** Shows ONE action button: enabled = the live button visible, disabled = the dark dummy
     *  {@code #<id>Off} instead. */
    static void button(UICommandBuilder ui, String id, String label, boolean enabled) {
        ui.set(id + ".Text", label);
        // Exactly one of the live button and its dummy is visible.
        ui.set(id + ".Visible", enabled);
        ui.set(id + "Off.Visible", !enabled);
        // The disabled dummy shows the same label as the live button.
        ui.set(id + "OffLabel.Text", label);
    }

    /** Estimated pixel width of caps text: characters times ({@code fontPx * 0.74 + letterSpacing}),
     *  0 for {@code null}. */
    static int capsWidth(String s, int fontPx, float letterSpacing) {
        if (s == null) return 0;
        // Example: 8px with spacing 1.0 gives 8 * 0.74 + 1 = 6.92 per character, so "ADD" gives
        // 20.76, rounded to 21. The length counts UTF-16 chars, not code points.
        float perChar = fontPx * 0.74f + letterSpacing;
        return Math.round(s.length() * perChar);
    }

    /** Pill width: the caps text width at 8px plus 22px padding, at least {@code minWidth}. */
    static int pillWidth(String text, int minWidth) {
        // Example: pillWidth("ADD", 40) = max(40, 21 + 22) = 43.
        return Math.max(minWidth, capsWidth(text, 8, 1.0f) + 22);
    }

    // =========================================================================
    //  Bausteine
    // =========================================================================

    /** First character (code point) of the trimmed name; "?" when it is null or blank. */
    static String initial(String s) {
        if (s == null) return "?";
        // trim only strips characters up to U+0020, so other whitespace still counts as content.
        s = s.trim();
        if (s.isEmpty()) return "?";
        // Offsetting by code point keeps a surrogate pair whole instead of returning half of it.
        int i = s.offsetByCodePoints(0, 1);
        return s.substring(0, i);
    }

    // =========================================================================
    //  Layout - graphite + champagne accent
    // =========================================================================

    static final String DIR = "Pages/CitizenAdmin/";
    /**
     * DOC is the only public path. The others are used within this package.
     */
    public static final String DOC = DIR + "NpcAdmin.ui";
    static final String ROW = DIR + "NpcAdminRow.ui";
    static final String CHIP = DIR + "NpcAdminChip.ui";
    static final String HINT = DIR + "NpcAdminHint.ui";
    static final String WP = DIR + "NpcAdminWp.ui";
    /** Dialog-reference row. */
    static final String DLG = DIR + "NpcAdminDlg.ui";
    /** List item row for command and message lines. */
    static final String LINE = DIR + "NpcAdminLine.ui";
    /** Rich-text hint card. */
    static final String RICH = DIR + "NpcAdminRich.ui";
    /** Placeholder reference card. */
    static final String REF = DIR + "NpcAdminRef.ui";

    static final String CLOSE_ROW = DIR + "NpcAdminCloseRow.ui";
    static final String OPT = DIR + "NpcAdminOpt.ui";
    static final String TAB_GENERAL = DIR + "NpcAdminTabGeneral.ui";
    static final String TAB_LOOK = DIR + "NpcAdminTabLook.ui";
    static final String TAB_BEHAVIOR = DIR + "NpcAdminTabBehavior.ui";
    static final String TAB_TALK = DIR + "NpcAdminTabTalk.ui";
    static final String TAB_REACT = DIR + "NpcAdminTabReact.ui";
    static final String MODAL_LANG = DIR + "NpcAdminModalLang.ui";
    static final String MODAL_NEW = DIR + "NpcAdminModalNew.ui";
    static final String MODAL_ID = DIR + "NpcAdminModalId.ui";
    static final String MODAL_DELETE = DIR + "NpcAdminModalDelete.ui";
    static final String MODAL_CLOSE = DIR + "NpcAdminModalClose.ui";
    static final String DOT_OK = "Pages/CoreAdmin/hub-dot-ok.png";
    static final String DOT_WARN = "Pages/CoreAdmin/hub-dot-warn.png";
    static final String DOT_BAD = "Pages/CoreAdmin/hub-dot-bad.png";
    static final String DOT_GOLD = "Pages/CoreAdmin/hub-dot-gold.png";
    static final String DOT_OFF = "Pages/CoreAdmin/hub-dot-off.png";
    static final String DOT_BLUE = "Pages/CitizenAdmin/npc-dot-blue.png";

    /** Champagne - the shared selection/accent colour. */
    static final String CHAMPAGNE = "#e9d3a0ff";
    static final String GOLD = "#c9a45cff";
    static final String GOLD_ACCENT = "#d4af6aff";
    /** Dim gold - the editing-line frame. */
    static final String GOLD_DIM = "#8a7444ff";
    static final String GOLD_LINE = "#5a4b2cff";
    static final String TEXT = "#eef0f4ff";
    static final String SOFT = "#938f86ff";
    static final String MUTED = "#5f6470ff";
    static final String STONE = "#c9c4baff";
    static final String LINE_COLOR = "#2a3240ff";
    /** Faintest slate - the idle line frame. */
    static final String LINE_WEAK = "#1a212dff";
    static final String LINE_MUTED = "#1f2632ff";
    static final String FILL = "#0f141dff";
    static final String FILL_SEL = "#151c27ff";
    /** Editing-line fill, a step above the slate fill. */
    static final String FILL_ED = "#141a24ff";
    static final String FILL_WINDOW = "#121823ff";
    static final String GREEN = "#43c98bff";
    static final String GREEN_LINE = "#24513cff";
    static final String BLUE = "#6fa8f5ff";
    static final String AMBER = "#e0a23cff";
    static final String AMBER_LINE = "#5a4420ff";
    static final String RED = "#f18da0ff";
    static final String RED_LINE = "#5a2a35ff";
}
