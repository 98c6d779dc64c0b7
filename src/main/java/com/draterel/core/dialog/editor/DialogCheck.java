/*
 * Runs a fixed set of checks over one dialog tree and collects each finding as an Issue with a
 * severity, translated text, dialog id, node marker and choice index. check handles dialog-level
 * settings and calls checkNode for every node; checkNode hands each condition to checkCondition
 * and each action line to checkMacro, and every finding goes through add. Env supplies everything
 * taken from outside: condition and action-type lookups, duplicate files, file names and language.
 * That lets the editor and the load-time path share the same rules. For the load-time path,
 * errorsForLog builds an Env from the service and CoreI18n, and logAll logs only the ERRORs.
 */
package com.draterel.core.dialog.editor;

import com.draterel.core.dialog.DialogChoice;
import com.draterel.core.dialog.DialogCondition;
import com.draterel.core.dialog.DialogConditions;
import com.draterel.core.dialog.DialogIds;
import com.draterel.core.dialog.DialogMacro;
import com.draterel.core.dialog.DialogNode;
import com.draterel.core.dialog.DialogService;
import com.draterel.core.dialog.DialogTree;
import com.draterel.core.dialog.LocalText;
import com.draterel.core.dialog.action.DialogAction;
import com.draterel.core.dialog.action.DialogActionType;
import com.draterel.core.dialog.action.DialogActions;
import com.draterel.core.i18n.CoreI18n;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.logging.Logger;

/** Static analysis of one dialog - "Pruefen" in the editor, and the load-time log for every dialog. */
public final class DialogCheck {

    /** The node marker under which dialog-level findings are filed. */
    public static final String SETTINGS = "__dlg";

    public enum Severity {
        /** The dialog cannot run properly. */
        ERROR,
        /** Runs, but something is probably not intended. */
        WARNING,
        /** Not a defect - information for the author. */
        HINT
    }

    /**
     * node is a nodeId, or SETTINGS for dialog-level findings; choice is the zero-based choice
     * index, or -1 when the finding belongs to the node or dialog itself; text is already
     * translated when the Issue is built.
     */
    public record Issue(Severity severity, String text, String dialogId, String node, int choice) {}

    /**
     * Everything the check needs from outside, so the editor and the service's load-time log share one set of
     * rules.
     */
    public record Env(
            Predicate<String> conditionKnown,
            Function<String, DialogActionType> actionType,
            /** Dialog id -> the files declaring it. */
            Map<String, List<String>> duplicates,
            /** File name for a dialog id, or null when it has no file. */
            Function<String, String> fileName,
            String language) {}

    private final Tx tx;
    private final Env env;

    public DialogCheck(Tx tx, Env env) {
        this.tx = tx;
        this.env = env;
    }

    /**
     * Checks run in a fixed order: id, duplicate files, file name, start node, duplicate node ids,
     * each node, reachability, console signature, languages, then keys. A null tree gives an empty
     * list.
     */
    public List<Issue> check(DialogTree tree, DialogTree saved, boolean mayConsole) {
        List<Issue> out = new ArrayList<>();
        if (tree == null) return out;
        String d = tree.id;
        List<DialogNode> nodes = EditorOps.nodes(tree);

        // The unsafe-id error is only reported when the id is not reserved, so one bad id yields
        // at most one of the two errors.
        if (DialogIds.isWindowsReserved(d)) add(out, Severity.ERROR, d, SETTINGS, -1, "dialog.editor.err.reserved_id", d);
        else if (!DialogService.isSafeId(d)) add(out, Severity.ERROR, d, SETTINGS, -1, "dialog.editor.check.unsafe_id", d);

        List<String> dupFiles = env.duplicates() != null ? env.duplicates().get(d) : null;
        // One declaring file is normal; for example, ["guard.json", "old/guard.json"] gives one
        // ERROR naming both, joined with ", ".
        if (dupFiles != null && dupFiles.size() > 1)
            add(out, Severity.ERROR, d, SETTINGS, -1, "dialog.editor.check.dup_file", d, String.join(", ", dupFiles));

        String file = env.fileName() != null ? env.fileName().apply(d) : null;
        // The comparison is exact and case-sensitive, so id "guard" stored in "Guard.json" gets a
        // WARNING.
        if (file != null && !file.equals(d + ".json"))
            add(out, Severity.WARNING, d, SETTINGS, -1, "dialog.editor.check.file_name", file, d);

        if (tree.startNode == null || tree.startNode.isBlank())
            add(out, Severity.ERROR, d, SETTINGS, -1, "dialog.editor.check.no_start");
        else if (!EditorOps.exists(tree, tree.startNode))
            add(out, Severity.ERROR, d, SETTINGS, -1, "dialog.editor.check.start_missing", tree.startNode);

        Map<String, Integer> count = new HashMap<>();
        // String.valueOf counts null node ids under the key "null". Three nodes with id "a" give a
        // single ERROR on "a" with the count 3, not one error per copy.
        for (DialogNode n : nodes) count.merge(String.valueOf(n.nodeId), 1, Integer::sum);
        count.forEach((id, k) -> {
            if (k > 1) add(out, Severity.ERROR, d, id, -1, "dialog.editor.check.dup_node", id, k);
        });

        // Every node is checked, including duplicates, so each copy can add its own findings.
        for (DialogNode n : nodes) checkNode(out, tree, n);

        // Reachability is skipped when the start node is missing, because that case is already
        // reported as an error above.
        if (EditorOps.exists(tree, tree.startNode)) {
            Set<String> ok = EditorOps.reachable(tree);
            for (DialogNode n : nodes)
                if (!ok.contains(n.nodeId))
                    add(out, Severity.WARNING, d, n.nodeId, -1, "dialog.editor.check.unreachable", n.nodeId);
        }

        // This only applies when mayConsole is false and a saved copy is given; then any
        // difference in consoleSignature between the edited and saved tree is an ERROR.
        // errorsForLog passes null and true, so it never fires there.
        if (!mayConsole && saved != null
                && !EditorOps.consoleSignature(tree).equals(EditorOps.consoleSignature(saved)))
            add(out, Severity.ERROR, d, SETTINGS, -1, "dialog.editor.check.console");

        List<String> missing = EditorOps.missingLanguages(tree);
        if (!missing.isEmpty()) {
            List<String> codes = new ArrayList<>();
            for (String lang : missing) codes.add(shortCode(lang));
            add(out, Severity.HINT, d, SETTINGS, -1, "dialog.editor.check.missing_lang", String.join(", ", codes));
        }

        if (EditorOps.usesKeys(tree)) {
            String at = SETTINGS;
            // The hint is filed at the first node that uses keys, so the editor can point at it;
            // it falls back to SETTINGS when no single node matches.
            for (DialogNode n : nodes) if (EditorOps.nodeUsesKeys(n)) { at = n.nodeId; break; }
            add(out, Severity.HINT, d, at, -1, "dialog.editor.check.keys");
        }
        return out;
    }

    /**
     * The node's location label is translated once and reused in its condition and action
     * messages. Choice messages use a 1-based number in their text while the Issue keeps the
     * 0-based index.
     */
    private void checkNode(List<Issue> out, DialogTree tree, DialogNode n) {
        String d = tree.id;
        String id = n.nodeId;
        String where = tx.t("dialog.editor.where.node", id);

        if (n.next != null && !EditorOps.exists(tree, n.next))
            add(out, Severity.ERROR, d, id, -1, "dialog.editor.check.next_missing", id, n.next);
        checkCondition(out, d, id, -1, where, n.condition);

        // An empty list and an over-long list are separate errors. Per-choice checks still run on
        // every choice, including those past MAX_CHOICES.
        if (EditorOps.isChoice(n)) {
            List<DialogChoice> choices = n.choices != null ? n.choices : List.of();
            if (choices.isEmpty()) add(out, Severity.ERROR, d, id, -1, "dialog.editor.check.no_choices", id);
            if (choices.size() > EditorOps.MAX_CHOICES)
                add(out, Severity.ERROR, d, id, -1, "dialog.editor.check.too_many", id, choices.size());
            for (int i = 0; i < choices.size(); i++) {
                DialogChoice c = choices.get(i);
                String cw = tx.t("dialog.editor.where.choice", id, (i + 1));
                if (c.next != null && !EditorOps.exists(tree, c.next))
                    add(out, Severity.ERROR, d, id, i, "dialog.editor.check.choice_missing", id, (i + 1), c.next);
                checkCondition(out, d, id, i, cw, c.condition);
                checkMacro(out, d, id, i, cw, c.macro);
                // The warning fires only when both the translated map and the plain text are
                // empty.
                if (LocalText.isEmpty(c.textI18n) && (c.text == null || c.text.isBlank()))
                    add(out, Severity.WARNING, d, id, i, "dialog.editor.check.choice_no_text", id, (i + 1));
            }
        }
        checkMacro(out, d, id, -1, where, n.macro);

        if (EditorOps.hasNoText(n))
            add(out, Severity.WARNING, d, id, -1, "dialog.editor.check.no_text", id);

        // Each line's inline translations and its key text are scanned for input references; every
        // reference must name an existing node that is an input node. The same bad ref in two
        // languages warns twice.
        for (int i = 0; i < n.lineCount(); i++) {
            Map<String, String> inline = n.inlineLine(i);
            List<String> texts = new ArrayList<>();
            if (inline != null) texts.addAll(inline.values());
            if (n.keyLine(i) != null) texts.add(n.keyLine(i));
            for (String text : texts)
                for (String ref : EditorOps.inputRefs(text)) {
                    DialogNode target = EditorOps.node(tree, ref);
                    if (target == null || !EditorOps.isInput(target))
                        add(out, Severity.WARNING, d, id, -1, "dialog.editor.check.input_ref", id, ref);
                }
        }
    }

    private void checkCondition(List<Issue> out, String d, String node, int ci, String where, DialogCondition c) {
        if (c == null || c.type == null) return;
        var known = DialogConditions.find(c.type);
        boolean works = env.conditionKnown() != null && env.conditionKnown().test(c.type);
        // The type is an ERROR only when it is unknown both to the DialogConditions catalogue and
        // to env; in that case the value check is skipped.
        if (known == null && !works) {
            add(out, Severity.ERROR, d, node, ci, "dialog.editor.check.cond_unknown", where, c.type);
            return;
        }
        // Here known cannot be null: the branch above returned when known was null and works was
        // false.
        if (!works)
            add(out, Severity.WARNING, d, node, ci, "dialog.editor.check.cond_mod",
                    where, c.type, tx.t(known.provider()));
        // A blank value warns whenever the type was found, whether or not env accepts it.
        if (c.value == null || c.value.isBlank())
            add(out, Severity.WARNING, d, node, ci, "dialog.editor.check.cond_no_value", where);
    }

    private void checkMacro(List<Issue> out, String d, String node, int ci, String where, DialogMacro m) {
        // Null actions are skipped. If env has no actionType function, every action is reported as
        // unknown.
        if (m == null || m.actions == null) return;
        String lang = env.language();
        for (DialogAction a : m.actions) {
            if (a == null) continue;
            DialogActionType type = env.actionType() != null ? env.actionType().apply(a.type) : null;
            // Unknown type, blank value and a validate problem are ERRORs that end checking of
            // that action, in this order. Unavailable and warn can then each add a WARNING
            // independently.
            if (type == null) {
                add(out, Severity.ERROR, d, node, ci, "dialog.editor.check.act_unknown", where,
                        String.valueOf(a.type));
                continue;
            }
            String label = type.label(lang);
            if (a.value == null || a.value.isBlank()) {
                add(out, Severity.ERROR, d, node, ci, "dialog.editor.check.act_no_value", where, label);
                continue;
            }
            String problem = type.validate(a.value, lang);
            if (problem != null) {
                add(out, Severity.ERROR, d, node, ci, "dialog.editor.check.act_bad", where, label, problem);
                continue;
            }
            String unavailable = type.unavailable(lang);
            if (unavailable != null)
                add(out, Severity.WARNING, d, node, ci, "dialog.editor.check.act_bad", where, label, unavailable);
            String warn = type.warn(a.value, lang);
            if (warn != null)
                add(out, Severity.WARNING, d, node, ci, "dialog.editor.check.act_bad", where, label, warn);
        }
    }

    /**
     * Text is translated through tx at the moment the finding is added, using the key and its
     * arguments.
     */
    private void add(List<Issue> out, Severity s, String dialog, String node, int choice, String key, Object... args) {
        out.add(new Issue(s, tx.t(key, args), dialog, node, choice));
    }

    /** "de-de" -> "DE". */
    public static String shortCode(String lang) {
        // dash > 0 keeps a string with a leading dash whole: "de-de" gives "DE", "en" gives "EN"
        // and "-x" gives "-X".
        int dash = lang.indexOf('-');
        return (dash > 0 ? lang.substring(0, dash) : lang).toUpperCase(Locale.ROOT);
    }

    /**
     * Counts exact matches only, so counting ERROR does not include WARNING or HINT.
     */
    public static long count(List<Issue> issues, Severity s) {
        return issues.stream().filter(i -> i.severity() == s).count();
    }

    /** Logs every ERROR finding across the given dialogs and returns how many. */
    public static int logAll(Collection<DialogTree> trees, DialogService service, Logger log) {
        // Each ERROR becomes one warning line and adds one to the count. errorsForLog returns its
        // full list before anything is logged, so an exception leaves that tree with nothing
        // counted.
        int problems = 0;
        for (DialogTree tree : trees) {
            // Quest dialogs are not checked here.
            if (DialogService.isQuestDialog(tree.id)) continue;
            try {
                for (String error : errorsForLog(tree, service)) {
                    log.warning("Dialog '" + tree.id + "': " + error);
                    problems++;
                }
            } catch (RuntimeException e) {
                // One malformed dialog must not stop the check of the others.
                log.fine("Dialog check failed for " + tree.id + ": " + e);
            }
        }
        // The summary line is written only when at least one error was found.
        if (problems > 0)
            log.warning(problems + " dialog problem(s) found - open the dialog editor (Pruefen) for details");
        return problems;
    }

    /** The ERROR findings for one tree, in the server's current language. */
    public static List<String> errorsForLog(DialogTree tree, DialogService service) {
        // Builds tx and Env from CoreI18n and the service, then checks with no saved copy and
        // mayConsole true. This keeps only ERROR texts, in the current language.
        var i18n = CoreI18n.getInstance();
        Tx tx = (key, args) -> i18n.get(key, args);
        Env env = new Env(service::isConditionKnown, DialogActions::get, service.getDuplicateFiles(),
                service::fileNameOf, i18n.getCurrentLanguage());
        List<String> out = new ArrayList<>();
        for (Issue issue : new DialogCheck(tx, env).check(tree, null, true))
            if (issue.severity() == Severity.ERROR) out.add(issue.text());
        return out;
    }
}
