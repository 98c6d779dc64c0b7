/*
 * Renders the two overlay layers. adjust builds the balance-correction dialog for the selected
 * account: KronenAdminForms.adjust checks the typed amount and reason against the current balance.
 * The resulting preview decides the result line, the hint, the error and which of three confirm
 * buttons shows. move builds the migration dialog from the parsed rate fields, the kit's migration
 * preview and the host's target. Its go button is enabled only when nothing blocks it, accounts
 * exist and no move is pending. Both dialogs report every keystroke back and write stored text
 * into the inputs only when their refill flag is set.
 */
package com.draterel.core.kronen;

import java.math.BigDecimal;
import java.util.List;
import java.util.Locale;

/**
 * Die beiden Schichten über dem Administratorbildschirm: korrigieren und übersiedeln.
 */
final class KronenAdminLayersView {

    private KronenAdminLayersView() {}

    static void adjust(KronenAdminUi ui, KronenAdminState state) {
        Account account = state.selected == null ? null : ui.kit.account(state.selected);
        if (account == null) {
            // Ohne gewähltes oder vorhandenes Konto gibt es nichts zu zeigen.
            return;
        }
        // The lowercased Adjust constant is the text key prefix, for example TAKE gives
        // dlg.take.title, so each constant needs its own set of dlg.<kind> texts.
        String kind = state.adjust.name().toLowerCase(Locale.ROOT);
        String who = KronenAdminHomeView.name(ui, account.id());

        // The preview parses the amount with the grouping separator of the UI language and the
        // configured number of decimals, measured against the account's current balance.
        KronenAdminForms.AdjustPreview preview = KronenAdminForms.adjust(state.adjust, state.amountText,
                state.reasonText, account.balance(), ui.kit.separators(ui.language).grouping(),
                ui.kit.config().decimals());

        ui.text("#DgTitle", ui.t("dlg." + kind + ".title", ui.title()));
        ui.text("#DgSub", ui.t("dlg." + kind + ".sub", who, ui.money(account.balance())));
        ui.text("#DgAmountTh", ui.t(state.adjust == KronenAdminForms.Adjust.SET ? "dlg.amount_set" : "dlg.amount"));
        ui.text("#DgUnit", ui.title());
        ui.text("#DgReasonTh", ui.t("dlg.reason"));
        ui.placeholder("#DgReason", ui.t("dlg.reason_hint"));
        if (state.refillDialog) {
            // Die Eingaben nur bei Bedarf zurückschreiben, nicht bei jedem Anschlag.
            ui.value("#DgAmount", state.amountText);
            ui.value("#DgReason", state.reasonText);
        }
        // Jeder Anschlag meldet den Eintrag zurück.
        ui.bind.typing("#DgAmount", "type:amount");
        ui.bind.typing("#DgReason", "type:reason");

        String hint = preview.reasonOk() ? "dlg.hint_ok" : "dlg.hint_missing";
        String hintColor = preview.reasonOk() ? "#43c98b" : "#f18da0";
        ui.gem("#DgHintGem", 5, hintColor);
        ui.text("#DgHint", ui.t(hint));
        ui.color("#DgHint", hintColor);
        // Ohne gültigen Betrag wird kein Ergebnis gezeigt.
        ui.text("#DgAfterLabel", ui.t("dlg.after"));
        // A negative preview amount or an AMOUNT problem shows a dash instead of the resulting
        // balance.
        ui.text("#DgAfter", preview.amount() < 0 || preview.problem() == KronenAdminForms.Problem.AMOUNT
                ? "–" : ui.money(preview.after()));
        ui.text("#DgBefore", ui.t("dlg.before", ui.num(account.balance())));
        String note = ui.t("dlg." + kind + ".note", who);
        // A capped preview wraps the normal note inside the dlg.capped text.
        ui.text("#DgNote", preview.capped() ? ui.t("dlg.capped", note) : note);

        // An error stored in the state takes priority over the preview's problem, and both are
        // shown as errors.
        String error = state.dialogError != null ? state.dialogError : problem(ui, state, preview);
        ui.status("#DgStatus", error, true);

        ui.text("#DgCancel", ui.t("cancel"));
        ui.bind.click("#DgCancel", "layer:close");

        // Entziehen bekommt den roten Knopf.
        String ok = ui.t("dlg." + kind + ".ok");
        boolean take = state.adjust == KronenAdminForms.Adjust.TAKE;
        // Exactly one of the three buttons is visible: the normal one when ready, the red one when
        // ready and taking, the disabled one when not ready.
        ui.visible("#DgOk", preview.ready() && !take);
        ui.visible("#DgOkDanger", preview.ready() && take);
        ui.visible("#DgOkOff", !preview.ready());
        ui.text("#DgOk", ok);
        ui.text("#DgOkDanger", ok);
        ui.text("#DgOkOff #OffLabel", ok);

        if (preview.ready()) {
            // The click is bound only when ready and carries both field values, so the handler
            // receives the current input text.
            ui.bind.click(take ? "#DgOkDanger" : "#DgOk", "adj:ok", List.of("#DgAmount", "#DgReason"));
        }
    }

    private static String problem(KronenAdminUi ui, KronenAdminState state, KronenAdminForms.AdjustPreview preview) {
        // While the amount field is blank, no error is shown, so a freshly opened dialog starts
        // without one. A REASON problem gives no message here because the hint line already
        // reports it.
        if (preview.problem() == null || state.amountText.isBlank()) {
            return null;
        }
        return switch (preview.problem()) {
            case AMOUNT -> ui.t("dlg.err.amount", state.amountText.strip());
            case REASON -> null;
            case TOO_MUCH -> ui.t("dlg.err.too_much");
            case NOTHING -> ui.t("dlg.err.nothing");
        };
    }

    static void move(KronenAdminUi ui, KronenAdminState state) {
        String grouping = ui.kit.separators(ui.language).grouping();
        // Ohne lesbare Quote rechnet die Vorschau mit 1:1.
        var rate = KronenAdminForms.rate(state.rateFrom, state.rateTo, grouping);
        // Without a readable rate the preview falls back to 1:1 so account count and total still
        // show, but the receive figure becomes a dash.
        KronenMigration.Preview preview = ui.kit.migrationPreview(rate == null ? BigDecimal.ONE : rate);
        KronenMigration.Target target = ui.kit.host().migrationTarget();
        boolean back = ui.kit.status().state() == KronenState.STEPPED_BACK;

        ui.text("#MgTitle", ui.t("mig.title"));
        ui.text("#MgSub", ui.t("mig.sub"));
        String carrier = KronenAdminFrameView.carrierName(ui, ui.kit.host().carrierId());
        fact(ui, 0, ui.t("mig.from"), ui.t("mig.from_value", ui.title(), carrier), "#eef0f4");
        fact(ui, 1, ui.t("mig.to"), target != null ? target.name() : ui.t("mig.no_target"),
                target != null ? "#eef0f4" : "#f18da0");
        String accounts = ui.t("mig.accounts_value", preview.accounts(), ui.money(preview.total()));
        if (preview.alreadyMoved() > 0) {
            // Bereits übersiedelte Konten werden mit angegeben.
            accounts = ui.t("mig.accounts_moved", accounts, preview.alreadyMoved());
        }
        fact(ui, 2, ui.t("mig.accounts"), accounts, "#e9d3a0");
        fact(ui, 3, ui.t("mig.receive"), rate == null ? "–" : ui.num(preview.totalAtRate()), "#eef0f4");
        fact(ui, 4, ui.t("mig.after"), ui.t("mig.after_value"), "#eef0f4");

        ui.text("#MgRateTh", ui.t("mig.rate"));
        ui.text("#MgRateMid", ui.t("mig.rate_mid", ui.kit.name(100L, ui.language)));
        ui.text("#MgRateEnd", ui.t("mig.rate_end"));
        if (state.refillMove) {
            ui.value("#MgRateA", state.rateFrom);
            ui.value("#MgRateB", state.rateTo);
        }
        ui.bind.typing("#MgRateA", "type:rateA");
        ui.bind.typing("#MgRateB", "type:rateB");
        ui.text("#MgNote", ui.t("mig.note"));

        // Blocking reasons are checked in order: wrong state first, then a missing target, then an
        // unreadable rate, and only the first applies. When stepped back with a target but no
        // rate, blocked_rate is shown.
        String blocked = !back ? ui.t("mig.blocked_state")
                : target == null ? ui.t("mig.blocked_target")
                : rate == null ? ui.t("mig.blocked_rate") : null;
        ui.visible("#MgBlocked", blocked != null);
        if (blocked != null) {
            ui.gem("#MgBlockedGem", 5, "#e0475f");
            ui.text("#MgBlockedText", blocked);
        }

        ui.status("#MgStatus", state.moveResult, state.moveError);

        // Cancel wird nach einem erfolgreichen Lauf zu "Schließen".
        boolean done = state.moveResult != null && !state.moveError;
        // A successful result turns the cancel label into "close"; both still send layer:close.
        ui.text("#MgCancel", ui.t(done ? "close" : "cancel"));
        ui.bind.click("#MgCancel", "layer:close");

        // A pending move keeps the go button disabled, so a second run cannot be started while one
        // is in progress.
        boolean ready = blocked == null && preview.accounts() > 0 && state.pendingMove == null;
        // The button text includes the number of accounts that would be moved.
        String go = ui.t("mig.go", preview.accounts());
        ui.visible("#MgGo", ready);
        ui.visible("#MgGoOff", !ready);
        ui.text("#MgGo", go);
        ui.text("#MgGoOff #OffLabel", go);
        if (ready) {
            // Beide Kursfelder gehen mit dem Klick mit.
            ui.bind.click("#MgGo", "mig:go", List.of("#MgRateA", "#MgRateB"));
        }
    }

    /**
     * Each fact row i writes key, value and value colour into the slot #MgF<i>, with rows 0..4
     * used by move.
     */
    private static void fact(KronenAdminUi ui, int i, String key, String value, String color) {
        ui.text("#MgF" + i + " #FK", key);
        ui.text("#MgF" + i + " #FV", value);
        ui.color("#MgF" + i + " #FV", color);
    }
}
