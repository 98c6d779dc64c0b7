package com.draterel.core.kronen;

import java.util.UUID;
import java.util.function.Supplier;

/**
 * Decides who is told what about kronen bookings: the receiver of a transfer, the player whose balance
 * a team member changed, the online admins, and a player returning after an absence. A message goes to
 * the toast HUD when there is one and it shows the card, otherwise to the chat. {@code toasts} may be
 * {@code null}; then everything goes to the chat.
 */
final class KronenNotices {

    private final KronenKit kit;
    private final KronenHost host;
    private final KronenToasts toasts;

    KronenNotices(final KronenKit kit, final KronenHost host,
                  final KronenToasts toasts) {
        this.kit = kit;
        this.host = host;
        this.toasts = toasts;
    }

    /** The player left: drops the toast state kept for them. */
    void forget(final UUID player) {
        if (this.toasts != null) this.toasts.forget(player);
    }

    /** Shows the loading card for the player. */
    void loading(final UUID player) {
        if (this.toasts != null) this.toasts.loading(player);
    }

    /** Ends the loading state for the player. */
    void ready(final UUID player) {
        if (this.toasts != null) this.toasts.ready(player);
    }

    /** Shuts the toasts down. */
    void shutdown() {
        if (this.toasts != null) this.toasts.shutdown();
    }

    /** Shows the card, or sends the chat line when there is no HUD or it did not show the card. */
    private void tell(final UUID player, final Supplier<KronenToastHud.Card> card,
                      final KronenText chat) {
        // The card supplier is only evaluated when there is a HUD. The chat line is also sent when
        // the HUD declines to show the card.
        if (this.toasts == null || !this.toasts.show(player, card.get(), chat)) {
            this.host.tell(player, chat);
        }
    }

    /** Tells an online receiver about an incoming transfer, with the reason if one was given. */
    void transferReceived(final UUID from, final UUID to, final long amount,
                          final String reason, final long balanceAfter) {
        // An offline receiver gets nothing; no notice is queued for later.
        if (!this.host.isOnline(to)) return;
        final String lang = this.host.languageOf(to);
        final String sender = nameOr(from, lang);
        // A blank reason counts as no reason and selects the message keys without a reason.
        final String why = reason == null || reason.isBlank() ? null : reason.strip();
        final String chat = why == null
                ? this.kit.t(lang, "kronen.pay.received", sender, this.kit.format(amount, lang))
                : this.kit.t(lang, "kronen.pay.received_reason", sender,
                this.kit.format(amount, lang), why);
        tell(to, () -> new KronenToastHud.Card(false,
                        this.kit.t(lang, "kronen.toast.kind.transfer"),
                        this.kit.t(lang, "kronen.toast.now"),
                        this.kit.t(lang, "kronen.toast.transfer", sender, this.kit.format(amount, lang)),
                        why == null
                                ? this.kit.t(lang, "kronen.toast.balance", this.kit.format(balanceAfter, lang), historyHint(lang))
                                : this.kit.t(lang, "kronen.toast.reason", why, this.kit.format(balanceAfter, lang))),
                KronenText.info(chat));
    }

    /**
     * Reports a successful admin change of a balance: every other online admin with
     * {@code ks.kronen.admin} gets a chat line, and the player, if online, gets a card or a chat line.
     */
    void teamChanged(final UUID id, final BookingResult r, final String reason,
                     final JournalEntry.Kind kind, final String admin) {
        // Nothing is reported for a failed result or for booking number 0.
        if (!r.ok() || r.booking() == 0) return;
        // The admins below are told even when the player is offline.
        final long delta = deltaOf(id, r, kind);
        final String why = reason == null ? "" : reason.strip();
        tellAdmins(id, kind, delta, r.balanceAfter(), why, admin);
        if (!this.host.isOnline(id)) return;
        final String lang = this.host.languageOf(id);
        final String chat = this.kit.t(lang, "kronen.team.changed",
                this.kit.signed(delta, lang), this.kit.format(r.balanceAfter(), lang), why);
        final String text = switch (kind) {
            case ADMIN_SET -> this.kit.t(lang, "kronen.toast.team_set", this.kit.format(r.balanceAfter(), lang));
            // A take's delta is negative, so it is negated for display: a delta of -50 shows as
            // 50.
            case ADMIN_TAKE -> this.kit.t(lang, "kronen.toast.team_take", this.kit.format(-delta, lang));
            default -> this.kit.t(lang, "kronen.toast.team_give", this.kit.format(delta, lang));
        };
        tell(id, () -> new KronenToastHud.Card(true,
                        this.kit.t(lang, "kronen.toast.kind.team"),
                        this.kit.t(lang, "kronen.toast.now"),
                        text, this.kit.t(lang, "kronen.toast.why", why)),
                KronenText.team(chat));
    }

    /** The booked delta as the journal records it; falls back to the result's amount when the entry is not found. */
    private long deltaOf(final UUID id, final BookingResult r, final JournalEntry.Kind kind) {
        // Searches only the account's 20 newest entries. An older booking falls back to the
        // result's amount, which is negated for a take.
        for (final JournalEntry e : this.kit.history(id, 20)) {
            if (e.booking() == r.booking()) return e.amount();
        }
        return kind == JournalEntry.Kind.ADMIN_TAKE ? -r.amount() : r.amount();
    }

    /** Tells every online player with {@code ks.kronen.admin}, except the account itself, about the change. */
    private void tellAdmins(final UUID id, final JournalEntry.Kind kind, final long delta,
                            final long after, final String why, final String admin) {
        for (final UUID viewer : this.host.onlinePlayers().keySet()) {
            if (viewer.equals(id) || !this.host.hasPermission(viewer, "ks.kronen.admin")) continue;
            final String lang = this.host.languageOf(viewer);
            final String name = nameOr(id, lang);
            // A null or blank admin name is shown as the "someone" text.
            final String by = admin == null || admin.isBlank() ? this.kit.t(lang, "kronen.someone") : admin;
            final String line = switch (kind) {
                case ADMIN_SET -> this.kit.t(lang, "kronen.admin.line.set",
                        by, name, this.kit.format(after, lang), why);
                case ADMIN_TAKE -> this.kit.t(lang, "kronen.admin.line.take",
                        by, name, this.kit.format(-delta, lang), why);
                default -> this.kit.t(lang, "kronen.admin.line.give",
                        by, name, this.kit.format(delta, lang), why);
            };
            this.host.tell(viewer, KronenText.team(line));
        }
    }

    /**
     * One chat line summing up the bookings since {@code since}, read from the 20 newest journal
     * entries: how many and the net change, with an extra note when admin moves were among them.
     * Nothing is sent when there were none.
     */
    void summarizeAbsence(final UUID id, final long since) {
        int count = 0;
        long net = 0;
        boolean team = false;
        for (final JournalEntry e : this.kit.history(id, 20)) {
            // Stops at the first entry not newer than since, so this assumes the history is newest
            // first. Count and net cover at most 20 bookings, even if more happened during the
            // absence.
            if (e.time() <= since) break;
            // Bookings of zero do not count toward the summary.
            if (e.amount() == 0) continue;
            count++;
            net += e.amount();
            team |= e.kind().isAdmin();
        }
        if (count == 0) return;
        final String lang = this.host.languageOf(id);
        String text = this.kit.t(lang, "kronen.login.summary", count, this.kit.signed(net, lang));
        if (team) text += this.kit.t(lang, "kronen.login.summary_team");
        this.host.tell(id, KronenText.info(text));
    }

    /** The history hint, depending on whether the bank plugin is loaded. */
    private String historyHint(final String lang) {
        return this.kit.t(lang, this.host.pluginLoaded("bank") ? "kronen.toast.history_bank" : "kronen.toast.history_command");
    }

    private String nameOr(final UUID id, final String lang) {
        // A null id, or an account without a name, is shown as "someone".
        final String name = id == null ? null : this.kit.nameOf(id);
        return name != null ? name : this.kit.t(lang, "kronen.someone");
    }
}
