/*
 * Turns each admin-window event, given as a verb and an argument, into changes on the shared
 * KronenAdminState and an After value that tells the host what to do next. Keystrokes go through
 * typing, which stores the text server-side; every other verb goes through dispatch to a small
 * handler that switches tabs, layers, filters and confirmations or checks a form. Disk work
 * (flushing the books, switching the currency, saving settings) is not run here. It is put into
 * s.work as a task that returns a closure to apply afterwards; s.busy is set for the switch and
 * save tasks until that closure clears it. A balance move is only prepared: move sets
 * s.pendingMove and returns MIGRATE, and the host reports back through moved, which clears it.
 */
package com.draterel.core.kronen;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * Applies one filed event to the {@link KronenAdminState} and translates it into an {@link After}
 * decision for the host.
 */
final class KronenAdminController {

    /** What must happen after an answer. */
    enum After { RENDER, REFRESH, RELOAD, MIGRATE, WORK, CLOSE, LEFT }

    /** Every {@code Action} this window recognizes. */
    static final Set<String> VERBS = Set.of(
            "close", "tab", "acc", "accf", "tolog", "adj", "notactive", "layer", "picksrc",
            "logs", "logt", "logp", "hub", "power", "confirm", "sym", "flip", "save", "mig", "type");

    /**
     * Order matters: "lim:0".."lim:2" keystrokes and event values 0..2 of a transfers save both
     * index this array, so 1 means MAX_DAY.
     */
    private static final KronenSettingsDraft.Field[] LIMITS = {
            KronenSettingsDraft.Field.MAX_TRANSFER, KronenSettingsDraft.Field.MAX_DAY,
            KronenSettingsDraft.Field.REPORT};

    /**
     * Shared window state, changed in place by every handler and read by the host when it renders.
     */
    private final KronenKit kit;
    private final KronenAdminState s;
    private final UUID viewerId;
    /**
     * Used as the admin name on bookings and in log lines.
     */
    private final String viewerName;

    /**
     * A draft is built from the config only when the state has none, so unsaved edits already in
     * the state survive a new controller on it.
     */
    KronenAdminController(KronenKit kit, KronenAdminState s, UUID viewerId, String viewerName) {
        this.kit = kit;
        this.s = s;
        this.viewerId = viewerId;
        this.viewerName = viewerName;
        if (s.draft == null) {
            s.draft = KronenSettingsDraft.of(kit.config());
        }
    }

    /**
     * Looked up on each call, so a language change takes effect on the next message.
     */
    private String lang() {
        return kit.host().languageOf(viewerId);
    }

    /**
     * Prefixes the key, so t("dlg.hint_missing") reads "kronen.admin.dlg.hint_missing".
     */
    private String t(String key, Object... args) {
        return kit.t(lang(), "kronen.admin." + key, args);
    }

    /**
     * The viewer's grouping separator, passed to every amount or rate parse so typed thousands
     * separators are understood.
     */
    private String grouping() {
        return kit.separators(lang()).grouping();
    }

    /**
     * One keystroke of a field: the typed text is kept server-side. Returns false when the verb is
     * not a keystroke.
     */
    boolean typing(String verb, String arg, KronenAdminEvent e) {
        // False lets the caller hand the verb on to dispatch.
        if (!"type".equals(verb)) {
            return false;
        }
        // A null text is stored as "", so a cleared field reads as empty rather than null.
        String text = e.text == null ? "" : e.text;
        switch (arg) {
            case "search" -> s.search = text;
            case "person" -> s.logPerson = text;
            case "amount" -> {
                // Typing in the dialog clears an old error so it does not outlive the input that
                // caused it.
                s.amountText = text;
                s.dialogError = null;
            }
            case "reason" -> {
                s.reasonText = text;
                s.dialogError = null;
            }
            case "rateA" -> s.rateFrom = text;
            case "rateB" -> s.rateTo = text;
            case "start" -> s.draft.setText(KronenSettingsDraft.Field.START, text);
            // Any other argument is treated as a settings field; arguments that match nothing
            // there are ignored.
            default -> typingSettings(arg, text);
        }
        return true;
    }

    private void typingSettings(String arg, String text) {
        // "lim:1" gives index 1 and sets MAX_DAY; a non-number or an index outside 0..2 is
        // ignored.
        if (arg.startsWith("lim:")) {
            int i = index(arg.substring(4), LIMITS.length);
            if (i >= 0) {
                s.draft.setText(LIMITS[i], text);
            }
        } else if (arg.startsWith("name:")) {
            // "name:de:one" splits into three parts, language "de" and form "one"; any other part
            // count is ignored.
            String[] parts = arg.split(":");
            if (parts.length == 3) {
                s.draft.setName(parts[1], parts[2], text);
            }
        }
    }

    /**
     * Returns -1 for a non-number or anything outside 0..size-1; with size 3, "3" and "-1" both
     * give -1.
     */
    private static int index(String text, int size) {
        try {
            int i = Integer.parseInt(text);
            return i >= 0 && i < size ? i : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Verbs not listed fall to the default and only re-render.
     */
    After dispatch(String verb, String arg, KronenAdminEvent e, Player player, PlayerRef viewer,
                   Ref<EntityStore> ref, Store<EntityStore> store) {
        return switch (verb) {
            case "close" -> After.CLOSE;
            case "tab" -> tab(arg);
            case "acc" -> account(arg);
            case "accf" -> {
                // An unknown filter falls back to ALL.
                s.accountFilter = switch (arg) {
                    case "online" -> KronenAdminState.AccountFilter.ONLINE;
                    case "flagged" -> KronenAdminState.AccountFilter.FLAGGED;
                    default -> KronenAdminState.AccountFilter.ALL;
                };
                yield After.RENDER;
            }
            case "tolog" -> toLog(arg);
            // "ok" books the open dialog; any other argument opens the dialog with that kind of
            // adjustment.
            case "adj" -> "ok".equals(arg) ? book(e) : openAdjust(arg);
            case "notactive" -> {
                s.status(t("state.not_booking"), true);
                yield After.RENDER;
            }
            case "layer" -> layer(arg);
            case "picksrc" -> {
                s.layer = KronenAdminState.Layer.SOURCE_PICK;
                yield After.RENDER;
            }
            case "logs" -> {
                // "*" clears the source filter; picking a source also closes the picker layer.
                s.logSource = "*".equals(arg) ? null : arg;
                s.layer = KronenAdminState.Layer.NONE;
                yield After.RENDER;
            }
            case "logt" -> {
                s.logType = logType(arg);
                yield After.RENDER;
            }
            case "logp" -> {
                // Clears the person filter and asks for the field to be refilled so the client
                // shows it empty.
                s.logPerson = "";
                s.refillPerson = true;
                yield After.RENDER;
            }
            case "hub" -> hub(arg, player, viewer, ref, store);
            case "power" -> power();
            case "confirm" -> confirm(arg);
            case "sym" -> {
                // Only a valid index into SYMBOLS changes the symbol.
                int i = index(arg, KronenConfig.SYMBOLS.size());
                if (i >= 0) {
                    s.draft.setSymbol(KronenConfig.SYMBOLS.get(i));
                }
                yield After.RENDER;
            }
            case "flip" -> {
                if ("decimals".equals(arg)) {
                    s.draft.flipDecimals();
                } else if ("transfers".equals(arg)) {
                    s.draft.flipTransfers();
                }
                yield After.RENDER;
            }
            case "save" -> save(arg, e);
            case "mig" -> move(e);
            default -> After.RENDER;
        };
    }

    /**
     * Any unknown tab name opens HOME. Switching also closes layers, confirmations and the status
     * line, and returns REFRESH rather than RENDER.
     */
    private After tab(String arg) {
        s.tab = switch (arg) {
            case "sources" -> KronenAdminState.Tab.SOURCES;
            case "accounts" -> KronenAdminState.Tab.ACCOUNTS;
            case "settings" -> KronenAdminState.Tab.SETTINGS;
            case "log" -> KronenAdminState.Tab.LOG;
            default -> KronenAdminState.Tab.HOME;
        };
        s.layer = KronenAdminState.Layer.NONE;
        s.confirm = KronenAdminState.Confirm.NONE;
        s.status(null, false);
        refillTab();
        return After.REFRESH;
    }

    /** Marks the tab's fresh content for filling after the next render. */
    void refillTab() {
        // Only tabs with an input field get a refill flag.
        switch (s.tab) {
            case SOURCES -> s.refillStart = true;
            case SETTINGS -> s.refillSettings = true;
            case ACCOUNTS -> s.refillSearch = true;
            case LOG -> s.refillPerson = true;
            default -> {
                // The home tab takes no input.
            }
        }
    }

    /**
     * A malformed id or an account that no longer exists changes nothing.
     */
    private After account(String arg) {
        UUID id = uuid(arg);
        if (id == null || kit.account(id) == null) {
            return After.RENDER;
        }
        // The search field is refilled only when the tab actually changes.
        if (s.tab != KronenAdminState.Tab.ACCOUNTS) {
            s.tab = KronenAdminState.Tab.ACCOUNTS;
            s.refillSearch = true;
        }
        // A finished booking stays on screen until another account is opened.
        if (!id.equals(s.doneFor)) {
            s.doneText = null;
        }
        s.selected = id;
        return After.RENDER;
    }

    /**
     * Also opens the log for an unknown or malformed id, then with an empty person filter; type
     * and source filters are reset so only the person narrows the list.
     */
    private After toLog(String arg) {
        UUID id = uuid(arg);
        String name = id == null ? null : kit.nameOf(id);
        s.tab = KronenAdminState.Tab.LOG;
        s.logType = KronenLogFilter.Type.ALL;
        s.logSource = null;
        s.logPerson = name == null ? "" : name;
        s.refillPerson = true;
        return After.REFRESH;
    }

    /**
     * Needs a selected account that still exists; the kind defaults to GIVE and the fields start
     * empty.
     */
    private After openAdjust(String arg) {
        if (s.selected == null || kit.account(s.selected) == null) {
            return After.RENDER;
        }
        s.adjust = switch (arg) {
            case "take" -> KronenAdminForms.Adjust.TAKE;
            case "set" -> KronenAdminForms.Adjust.SET;
            default -> KronenAdminForms.Adjust.GIVE;
        };
        s.amountText = "";
        s.reasonText = "";
        s.dialogError = null;
        s.refillDialog = true;
        s.layer = KronenAdminState.Layer.ADJUST;
        return After.RENDER;
    }

    /**
     * Only acts while the adjust dialog is open; if the account has gone meanwhile, the dialog is
     * closed.
     */
    private After book(KronenAdminEvent e) {
        if (s.layer != KronenAdminState.Layer.ADJUST) {
            return After.RENDER;
        }
        UUID id = s.selected;
        Account account = id == null ? null : kit.account(id);
        if (account == null) {
            s.layer = KronenAdminState.Layer.NONE;
            return After.RENDER;
        }
        // The Go button sends the filled fields along, which beats whatever the server copy holds.
        if (e.value(0) != null) {
            s.amountText = e.value(0);
        }
        if (e.value(1) != null) {
            s.reasonText = e.value(1);
        }
        // Parses, rounds and checks the amount against the current balance; no booking happens
        // unless the preview is ready.
        KronenAdminForms.AdjustPreview preview = KronenAdminForms.adjust(s.adjust, s.amountText,
                s.reasonText, account.balance(), grouping(), kit.config().decimals());
        if (!preview.ready()) {
            // A missing reason gets the hint; every other problem (AMOUNT, TOO_MUCH, NOTHING)
            // shows the amount error with the stripped text.
            s.dialogError = preview.problem() == KronenAdminForms.Problem.REASON
                    ? t("dlg.hint_missing") : t("dlg.err.amount", s.amountText.strip());
            return After.RENDER;
        }
        String reason = KronenAdminForms.reason(s.reasonText);
        String admin = viewerName;
        BookingResult r = switch (s.adjust) {
            case GIVE -> kit.adminGive(id, preview.amount(), admin, reason);
            case TAKE -> kit.adminTake(id, preview.amount(), admin, reason);
            case SET -> kit.adminSet(id, preview.amount(), admin, reason);
        };
        if (!r.ok()) {
            // A refused booking maps its outcome name, lowercased, to a "dlg.err." key.
            s.dialogError = t("dlg.err." + r.outcome().name().toLowerCase(Locale.ROOT));
            return After.RENDER;
        }
        String lang = lang();
        // The log line is always formatted in "en-US", whatever the viewer's language; for SET it
        // shows the new balance instead of the delta.
        kit.host().logger().info("[Kronen] " + admin + " booked " + s.adjust + " "
                + kit.format(s.adjust == KronenAdminForms.Adjust.SET ? r.balanceAfter() : r.amount(), "en-US")
                + " on " + id + " (No. " + r.booking()
                + "): " + reason);
        // SET reports the resulting balance as a plain number; GIVE and TAKE report the booked
        // amount.
        s.doneText = switch (s.adjust) {
            case GIVE -> t("acc.done_give", kit.format(r.amount(), lang));
            case TAKE -> t("acc.done_take", kit.format(r.amount(), lang));
            case SET -> t("acc.done_set", kit.formatNumber(r.balanceAfter(), lang));
        };
        s.doneFor = id;
        s.layer = KronenAdminState.Layer.NONE;
        s.amountText = "";
        s.reasonText = "";
        // Flushes the books to disk as background work; nothing to apply afterwards.
        s.work = () -> {
            kit.flushNow();
            return () -> {
            };
        };
        return After.WORK;
    }

    /**
     * Any argument other than "move" or "names" closes the layer and drops their messages.
     */
    private After layer(String arg) {
        switch (arg) {
            case "move" -> {
                s.layer = KronenAdminState.Layer.MIGRATE;
                // Starts the move dialog at 1 to 1, a rate of 1.
                s.rateFrom = "1";
                s.rateTo = "1";
                s.moveResult = null;
                s.refillMove = true;
            }
            case "names" -> {
                s.layer = KronenAdminState.Layer.NAMES;
                s.namesError = null;
                s.refillNames = true;
            }
            default -> {
                s.layer = KronenAdminState.Layer.NONE;
                s.moveResult = null;
                s.namesError = null;
            }
        }
        return After.RENDER;
    }

    /**
     * Matches case-insensitively; an unknown name gives ALL.
     */
    private static KronenLogFilter.Type logType(String arg) {
        for (KronenLogFilter.Type type : KronenLogFilter.Type.values()) {
            if (type.name().equalsIgnoreCase(arg)) {
                return type;
            }
        }
        return KronenLogFilter.Type.ALL;
    }

    private After hub(String key, Player player, PlayerRef viewer, Ref<EntityStore> ref,
                      Store<EntityStore> store) {
        // A missing player or viewer, or a host that cannot open the page, leaves the window with
        // an error; LEFT means another page took over.
        if (player == null || viewer == null || !kit.host().openHubPage(key, player, viewer, ref, store)) {
            s.status(t("src.open_failed"), true);
            return After.RENDER;
        }
        return After.LEFT;
    }

    private After power() {
        // An unreadable config blocks the toggle before any confirmation is asked.
        if (kit.config().unreadable()) {
            s.status(t("set.err.unreadable"), true);
            return After.RENDER;
        }
        // Asks to confirm the opposite of the current state.
        s.confirm = kit.config().enabled() ? KronenAdminState.Confirm.OFF : KronenAdminState.Confirm.ON;
        return After.RENDER;
    }

    private After confirm(String arg) {
        // Cleared first, so any answer, including a cancel, closes the prompt.
        s.confirm = KronenAdminState.Confirm.NONE;
        if (!"on".equals(arg) && !"off".equals(arg)) {
            return After.RENDER;
        }
        // While a switch or save is running, a new switch is dropped.
        if (s.busy) {
            return After.RENDER;
        }
        boolean on = "on".equals(arg);
        // The language is taken before the task is built; inside it, kit.t gets full keys instead
        // of going through t.
        String lang = lang();
        s.busy = true;
        s.work = () -> {
            String text;
            boolean error;
            try {
                KronenStateMachine.Status status = kit.setEnabled(on);
                String state = kit.t(lang, "kronen.state." + status.state().name().toLowerCase(Locale.ROOT));
                text = kit.t(lang, "kronen.admin." + (on ? "set.done_on" : "set.done_off"), state);
                error = false;
            } catch (IOException ex) {
                kit.host().logger().warning("[Kronen] Admin window could not switch the currency: " + ex.getMessage());
                text = kit.t(lang, "kronen.admin.set.err.write");
                error = true;
            }
            // Effectively final copies for the inner closure.
            String shown = text;
            boolean failed = error;
            return () -> {
                // Applying the result is what frees the window for the next switch or save.
                s.busy = false;
                s.status(shown, failed);
            };
        };
        return After.WORK;
    }

    /**
     * The argument picks the section and which event values feed the draft; an unknown argument
     * only re-renders.
     */
    private After save(String arg, KronenAdminEvent e) {
        KronenSettingsDraft.Section section;
        switch (arg) {
            case "names" -> {
                section = KronenSettingsDraft.Section.NAMES;
                List<String> langs = KronenSettingsDraft.MAIN_LANGUAGES;
                // Two values per main language: language i uses values 2i ("one") and 2i+1
                // ("other"), so the second language reads values 2 and 3.
                for (int i = 0; i < langs.size(); i++) {
                    setName(langs.get(i), "one", e.value(i * 2));
                    setName(langs.get(i), "other", e.value(i * 2 + 1));
                }
            }
            case "allnames" -> {
                section = KronenSettingsDraft.Section.NAMES;
                List<String> langs = KronenSettingsDraft.languages();
                // At most three forms per language at value 3i+j; language 2, form 1 reads value
                // 7. Beyond the event's 28 values, value() gives null and setName skips it.
                for (int i = 0; i < langs.size(); i++) {
                    List<String> forms = KronenSettingsDraft.formsOf(langs.get(i));
                    for (int j = 0; j < forms.size() && j < 3; j++) {
                        setName(langs.get(i), forms.get(j), e.value(i * 3 + j));
                    }
                }
            }
            // Display settings come only from the draft, set by earlier sym and flip events.
            case "display" -> section = KronenSettingsDraft.Section.DISPLAY;
            case "transfers" -> {
                section = KronenSettingsDraft.Section.TRANSFERS;
                for (int i = 0; i < LIMITS.length; i++) {
                    if (e.value(i) != null) {
                        s.draft.setText(LIMITS[i], e.value(i));
                    }
                }
            }
            case "start" -> {
                section = KronenSettingsDraft.Section.START;
                if (e.value(0) != null) {
                    s.draft.setText(KronenSettingsDraft.Field.START, e.value(0));
                }
            }
            default -> {
                return After.RENDER;
            }
        }
        // Checks the section against the current config before anything is written.
        KronenSettingsDraft.Saved saved = s.draft.apply(section, kit.config(), grouping());
        // Only "allnames" comes from the names dialog, so only it reports errors and success
        // there.
        boolean layer = "allnames".equals(arg);
        if (!saved.ok()) {
            // A name error also names the language and the maximum length.
            String why = saved.problem() == KronenSettingsDraft.Field.NAME
                    ? t("set.err.name", t("lang." + saved.language()), KronenSettingsDraft.MAX_NAME)
                    : t("set.err." + saved.problem().name().toLowerCase(Locale.ROOT));
            if (layer) {
                // The names dialog shows the error inside itself.
                s.namesError = why;
            } else {
                s.status(why, true);
            }
            return After.RENDER;
        }
        // Validation still runs while busy so errors show, but the write itself is dropped.
        if (s.busy) {
            return After.RENDER;
        }
        // Texts are resolved now, before the task runs.
        String okText = t("set.saved_" + section.name().toLowerCase(Locale.ROOT));
        String errorText = t("set.err.write");
        s.busy = true;
        s.work = () -> {
            boolean ok;
            try {
                kit.saveConfig(saved.config());
                ok = true;
            } catch (IOException ex) {
                kit.host().logger().warning("[Kronen] Admin window could not save the config: " + ex.getMessage());
                ok = false;
            }
            boolean written = ok;
            return () -> {
                s.busy = false;
                if (!written) {
                    s.status(errorText, true);
                    return;
                }
                // The saved section is recorded only when the write succeeded; the names dialog
                // then closes and the settings fields are refilled.
                s.savedSection = section;
                s.status(okText, false);
                if (layer) {
                    s.layer = KronenAdminState.Layer.NONE;
                    s.refillSettings = true;
                }
            };
        };
        return After.WORK;
    }

    /**
     * A null value means the field was not sent, so the draft keeps its text.
     */
    private void setName(String lang, String form, String value) {
        if (value != null) {
            s.draft.setName(lang, form, value);
        }
    }

    /**
     * Needs the move dialog open and no move already pending, so a second click cannot start two
     * moves.
     */
    private After move(KronenAdminEvent e) {
        if (s.layer != KronenAdminState.Layer.MIGRATE || s.pendingMove != null) {
            return After.RENDER;
        }
        if (e.value(0) != null) {
            s.rateFrom = e.value(0);
        }
        if (e.value(1) != null) {
            s.rateTo = e.value(1);
        }
        // Both sides are parsed alike, so "100" to "1" gives 0.01 and "1" to "1" gives 1; a blank
        // or non-positive side gives null.
        BigDecimal rate = KronenAdminForms.rate(s.rateFrom, s.rateTo, grouping());
        KronenMigration.Target target = kit.host().migrationTarget();
        if (rate == null || target == null || kit.status().state() != KronenState.STEPPED_BACK) {
            // Names the first blocker: rate, then target, then state.
            s.moveResult = t(rate == null ? "mig.blocked_rate"
                    : target == null ? "mig.blocked_target" : "mig.blocked_state");
            s.moveError = true;
            return After.RENDER;
        }
        // Stays set until the host calls moved.
        s.pendingMove = new KronenAdminState.Move(target, rate);
        s.moveResult = t("mig.running");
        s.moveError = false;
        kit.host().logger().info("[Kronen] " + viewerName + " moves the balances to " + target.name());
        return After.MIGRATE;
    }

    /** The host has run the move; this turns the report into the page's result line. */
    void moved(KronenMigration.Report r) {
        // Cleared first so a new move can be started; a null report is shown as blocked by state.
        s.pendingMove = null;
        if (r == null) {
            s.moveResult = t("mig.blocked_state");
            s.moveError = true;
            return;
        }
        String done = t("mig.done", r.moved(), kit.format(r.totalMoved(), lang()), r.failed());
        s.moveResult = r.unclear() > 0 ? done + " " + t("mig.unclear", r.unclear()) : done;
        // The line is marked as an error when any account failed or is unclear.
        s.moveError = r.failed() > 0 || r.unclear() > 0;
    }

    /**
     * A null or malformed text gives null instead of an exception.
     */
    private static UUID uuid(String text) {
        try {
            return UUID.fromString(text);
        } catch (IllegalArgumentException | NullPointerException e) {
            return null;
        }
    }
}
