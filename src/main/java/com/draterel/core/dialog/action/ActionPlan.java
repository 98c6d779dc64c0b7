package com.draterel.core.dialog.action;

import java.util.ArrayList;
import java.util.List;

/**
 * Führt eine Liste von {@link Step}s aus.
 *
 * <ol>
 *   <li><b>Sperre.</b> {@link #blockReason} prüft vor dem ersten Schritt alle TAKE-, dann alle GIVE-Schritte;
 *       meldet einer eine Abweichung, läuft nichts.</li>
 *   <li><b>Tausch atomar.</b> Die NOW-Schritte vom Typ TAKE/GIVE laufen (TAKE vor GIVE) entweder alle oder
 *       keiner: schlägt einer fehl, werden die bereits gelaufenen in umgekehrter Reihenfolge per
 *       {@code undo} zurückgedreht.</li>
 *   <li><b>OTHER-Schritte nach dem Tausch.</b> NOW-Schritte laufen sofort, AFTER_DIALOG-Schritte werden
 *       zurückgestellt.</li>
 *   <li>TAKE/GIVE-Schritte mit AFTER_DIALOG werden ebenfalls zurückgestellt.</li>
 * </ol>
 */
public final class ActionPlan {

    /**
     * Ein ausführbarer Schritt. {@link #kind()} entscheidet Sperre & Atomarität,
     * {@link #timing()} ob er sofort läuft oder zurückgestellt wird.
     */
    public interface Step {
        /** TAKE = nimmt dem Spieler etwas, GIVE = gibt ihm etwas, OTHER = sonst. */
        DialogActionType.Kind kind();

        /** NOW = läuft sofort; AFTER_DIALOG = wird bis zum Verlassen des Dialogs zurückgestellt. */
        DialogActionType.Timing timing();

        /** Der Grund, warum dieser Schritt nicht laufen kann, oder {@code null}. */
        String check();

        /** Führt aus → ob er aufging. */
        boolean run();

        /** Dreht einen erfolgreich gelaufenen Tausch-Schritt zurück. */
        void undo();
    }

    /** Das Ergebnis eines versuchten Laufs. */
    public record Outcome(
            /** {@code true} = der Tausch ist gelaufen bzw. es gab nichts auszuführen. */
            boolean ok,
            /** Warum es gesperrt war — {@code null}, wenn {@link #ok} oder ein Schritt zur Laufzeit scheiterte. */
            String reason,
            /** Die erfolgreich gelaufenen Schritte. */
            List<Step> ran,
            /** Die gescheiterten Schritte. */
            List<Step> failed,
            /** Die bis zum Verlassen des Dialogs zurückgestellten Schritte. */
            List<Step> deferred
    ) {}

    private ActionPlan() {}

    /** Erste blockierende Abweichung der Liste — zuerst aus den TAKE-, dann aus den GIVE-Schritten. */
    public static String blockReason(List<? extends Step> actions) {
        if (actions == null) return null;
        for (Step a : actions) if (a.kind() == DialogActionType.Kind.TAKE) {
            String check = a.check();
            if (check != null) return check;
        }
        // Auch das Geben kann ablehnen
        for (Step a : actions) if (a.kind() == DialogActionType.Kind.GIVE) {
            String check = a.check();
            if (check != null) return check;
        }
        return null;
    }

    /**
     * Führt die Liste aus. Der Tausch wird atomar rückgängig gemacht, wenn ein Schritt zur Laufzeit
     * nicht aufgeht.
     */
    public static Outcome execute(List<? extends Step> actions) {
        List<Step> ran = new ArrayList<>();
        List<Step> failed = new ArrayList<>();
        List<Step> deferred = new ArrayList<>();
        // A null or empty list counts as success with nothing run, and is never checked for
        // blocks.
        if (actions == null || actions.isEmpty()) return new Outcome(true, null, ran, failed, deferred);
        // The block check covers TAKE and GIVE steps of either timing, so a deferred step can stop
        // the whole list before anything runs.
        String reason = blockReason(actions);
        if (reason != null) return new Outcome(false, reason, ran, failed, List.of());

        // 1) Der TAUSCH — atomar, TAKE vor GIVE.
        List<Step> exchange = new ArrayList<>();
        for (Step a : actions)
            if (a.timing() == DialogActionType.Timing.NOW && a.kind() == DialogActionType.Kind.TAKE) exchange.add(a);
        for (Step a : actions)
            if (a.timing() == DialogActionType.Timing.NOW && a.kind() == DialogActionType.Kind.GIVE) exchange.add(a);
        List<Step> ok = new ArrayList<>();
        for (Step a : exchange) {
            boolean done;
            // A thrown RuntimeException counts as a failed run, so the rollback below still
            // happens.
            try { done = a.run(); } catch (RuntimeException e) { done = false; }
            if (!done) {
                // Undo runs newest first, and an undo that throws does not stop the rest. The
                // failing step itself is not in ok and is never undone.
                for (int i = ok.size() - 1; i >= 0; i--)
                    try { ok.get(i).undo(); } catch (RuntimeException ignored) { /* best effort */ }
                // After a rollback the outcome lists nothing as run or deferred, and the OTHER
                // steps are never attempted.
                return new Outcome(false, null, List.of(), List.of(a), List.of());
            }
            ok.add(a);
        }
        ran.addAll(ok);

        // 2) Die OTHER-Schritte — NACH dem Tausch.
        for (Step a : actions) {
            // OTHER steps run only once the whole exchange has succeeded. If one fails, the
            // exchange stays in place and the outcome stays ok.
            if (a.kind() != DialogActionType.Kind.OTHER) continue;
            if (a.timing() == DialogActionType.Timing.AFTER_DIALOG) { deferred.add(a); continue; }
            boolean done;
            try { done = a.run(); } catch (RuntimeException e) { done = false; }
            (done ? ran : failed).add(a);
        }

        // 3) Zurückgestellte TAKE/GIVE-Schritte
        for (Step a : actions) {
            // Deferred order is deferred OTHER steps first, then deferred TAKE/GIVE steps, each in
            // input order.
            if (a.kind() != DialogActionType.Kind.OTHER && a.timing() == DialogActionType.Timing.AFTER_DIALOG) deferred.add(a);
        }
        return new Outcome(true, null, ran, failed, deferred);
    }
}
