package com.draterel.core.kronen;

import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.CommandBase;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * The player command of the currency: {@code /kskronen}. The sub-verbs are
 * {@code pay {person} {amount} [reason]}, which sends money, and {@code history}, which
 * shows the last ten bookings in readable words.
 */
final class KronenCommand extends CommandBase {

    /**
     * The description below spells out HISTORY_LINES as a literal 10; keep the two in step.
     */
    static final String NAME = "kskronen";
    /** How many recent bookings {@code history} lists. */
    static final int HISTORY_LINES = 10;
    /** Visible reasons are hard-truncated to this length. */
    static final int MAX_REASON = 120;

    private final KronenKit kit;

    KronenCommand(KronenKit kit) {
        super(NAME, "Your balance of the server currency, transfers and history");
        // The framework gate is off; each verb checks its own ks.kronen.* permission itself.
        requireNoPermission();
        this.kit = kit;
        addSubCommand(new Pay(kit));
        addSubCommand(new History(kit));
    }

    /** Bare {@code /kskronen}: the player's own balance, or the system status for the console. */
    @Override
    protected void executeSync(CommandContext ctx) {
        // The console has no balance of its own, so it gets the system status line in the server
        // language.
        if (!ctx.isPlayer()) {
            String lang = kit.host().serverLanguage();
            reply(kit, ctx, lang, KronenText.info(statusLine(kit, lang)));
            return;
        }
        CommandSender sender = ctx.sender();
        UUID me = sender.getUuid();
        String lang = kit.host().languageOf(me);

        if (!sender.hasPermission("ks.kronen.user.balance", true)) {
            reply(kit, ctx, lang, KronenText.error(kit.t(lang, "kronen.no_permission")));
            return;
        }
        // Frozen ledgers must not be read as "you own nothing" — explain the halt instead.
        if (!kit.status().state().books()) {
            reply(kit, ctx, lang, stateText(kit, lang));
            // Even off, an owner may see their (frozen) number when there is one.
            if (kit.status().state().hasData() && kit.balance(me) > 0) {
                reply(kit, ctx, lang,
                        KronenText.info(kit.t(lang, "kronen.balance.self", kit.format(kit.balance(me), lang))));
            }
            return;
        }
        reply(kit, ctx, lang, KronenText.info(kit.t(lang, "kronen.balance.self", kit.format(kit.balance(me), lang))));
        reply(kit, ctx, lang, KronenText.info(kit.t(lang, "kronen.balance.hint")));
        // Admins also see the status line, styled as team output.
        if (sender.hasPermission("ks.kronen.admin", false)) {
            reply(kit, ctx, lang, KronenText.team(statusLine(kit, lang)));
        }
    }

    // ── /kskronen pay {person} {amount} [reason] ────────────────────────

    /** Sends money: the person first, then the amount, then an optional reason. */
    static final class Pay extends CommandBase {

        private final KronenKit kit;
        private final RequiredArg<String> input;

        Pay(KronenKit kit) {
            super("pay", "Send money to a person: <person> <amount> [reason]");
            requireNoPermission();
            this.kit = kit;
            input = withRequiredArg("person-amount-reason", "Person, amount and an optional reason",
                    ArgTypes.GREEDY_STRING);
            addUsageVariant(new Usage(kit));
        }

        @Override
        protected void executeSync(CommandContext ctx) {
            String lang = start(kit, ctx, "ks.kronen.user.pay");
            if (lang == null) {
                return;
            }
            // GREEDY_STRING keeps the whole rest, so even a reason with spaces arrives intact.
            String[] words = ctx.get(input).strip().split("\\s+", 3);
            // A name alone, or an empty rest (which splits into one empty word), gets the usage
            // line.
            if (words.length < 2) {
                reply(kit, ctx, lang, KronenText.error(kit.t(lang, "kronen.pay.usage")));
                return;
            }
            // Splitting happens before unquoting, so quotes come off only a first word with no
            // spaces inside. A missing reason is passed as null.
            pay(ctx, lang, ctx.sender().getUuid(), unquote(words[0]), words[1],
                    words.length > 2 ? shorten(words[2]) : null);
        }

        /** Parses the amount, resolves the person and books the transfer. */
        private void pay(CommandContext ctx, String lang, UUID me, String person, String amountText, String reason) {
            // The amount is read with the grouping separator of the sender's language.
            long cents = Money.parse(amountText, kit.separators(lang).grouping());
            // Precision 0 settles only whole units — the sent amount says the truth.
            cents = cents > 0 ? kit.roundToPrecision(cents) : cents;
            // Anything not positive at this point is refused before any name lookup.
            if (cents <= 0) {
                reply(kit, ctx, lang, KronenText.error(kit.t(lang, "kronen.pay.invalid_amount", amountText)));
                return;
            }
            NameMatch.Result found = NameMatch.find(person, kit.candidates());
            // An ambiguous name is refused outright; "did you mean" is offered only when nothing
            // matched at all.
            if (found.ambiguous()) {
                reply(kit, ctx, lang, KronenText.error(kit.t(lang, "kronen.pay.ambiguous", person)));
                return;
            }
            if (found.match() == null) {
                String text = found.suggestion() != null
                        ? kit.t(lang, "kronen.pay.did_you_mean", person, found.suggestion().name())
                        : kit.t(lang, "kronen.pay.unknown", person);
                reply(kit, ctx, lang, KronenText.error(text));
                return;
            }
            NameMatch.Candidate to = found.match();
            // Checked here so no booking is attempted; a SAME_ACCOUNT result from transfer maps to
            // the same text below.
            if (to.id().equals(me)) {
                reply(kit, ctx, lang, KronenText.error(kit.t(lang, "kronen.pay.self")));
                return;
            }
            BookingResult r = kit.transfer(me, to.id(), cents, "kronen", reason);
            reply(kit, ctx, lang, outcome(lang, r, to, cents));
        }

        private KronenText outcome(String lang, BookingResult r, NameMatch.Candidate to, long cents) {
            return switch (r.outcome()) {
                // An offline recipient gets its own wording.
                case OK -> KronenText.info(kit.t(lang,
                        kit.host().isOnline(to.id()) ? "kronen.pay.sent" : "kronen.pay.sent_offline",
                        to.name(), kit.format(cents, lang), kit.format(r.balanceAfter(), lang)));
                // Worked example: sending 500 with balanceAfter 320 shows 180 as the shortfall.
                // The shortfall and the asked amount go through formatNumber, the balance through
                // format.
                case INSUFFICIENT -> KronenText.error(kit.t(lang, "kronen.pay.insufficient",
                        kit.format(r.balanceAfter(), lang),
                        kit.formatNumber(cents - r.balanceAfter(), lang),
                        kit.formatNumber(cents, lang)));
                case LIMIT_PER_TRANSFER -> KronenText.error(kit.t(lang, "kronen.pay.limit_transfer",
                        kit.format(kit.config().maxPerTransferCents(), lang)));
                case LIMIT_PER_DAY -> KronenText.error(kit.t(lang, "kronen.pay.limit_day",
                        kit.format(kit.config().maxPerDayCents(), lang), kit.format(r.limitLeft(), lang)));
                case TRANSFERS_OFF -> KronenText.error(kit.t(lang, "kronen.pay.transfers_off"));
                case SAME_ACCOUNT -> KronenText.error(kit.t(lang, "kronen.pay.self"));
                case TOO_FAST -> KronenText.error(kit.t(lang, "kronen.pay.too_fast"));
                // The state can change between start() and the booking; the halt text is reused
                // then.
                case NOT_ACTIVE -> stateText(kit, lang);
                // Any other outcome gets the generic failure line.
                default -> KronenText.error(kit.t(lang, "kronen.pay.failed"));
            };
        }
    }

    /** Help-only variant: {@code /kskronen pay} with nothing behind it shows the usage line. */
    static final class Usage extends CommandBase {

        private final KronenKit kit;

        Usage(KronenKit kit) {
            // No command name: registered through addUsageVariant, it answers "/kskronen pay" with
            // no argument.
            super("Show how to send money");
            requireNoPermission();
            this.kit = kit;
        }

        @Override
        protected void executeSync(CommandContext ctx) {
            // Same gate as pay, so a halted currency shows the halt text rather than the usage.
            String lang = start(kit, ctx, "ks.kronen.user.pay");
            if (lang != null) {
                reply(kit, ctx, lang, KronenText.info(kit.t(lang, "kronen.pay.usage")));
            }
        }
    }

    // ── /kskronen history ───────────────────────────────────────────────

    /** Your last {@link #HISTORY_LINES} bookings, in your own words. */
    static final class History extends CommandBase {

        private final KronenKit kit;

        History(KronenKit kit) {
            super("history", "Your last 10 bookings");
            requireNoPermission();
            this.kit = kit;
        }

        @Override
        protected void executeSync(CommandContext ctx) {
            if (!ctx.isPlayer()) {
                // The console reply carries no title prefix.
                ctx.sendMessage(KronenChat.render("", KronenText.error(
                        kit.t(kit.host().serverLanguage(), "kronen.players_only"))));
                return;
            }
            CommandSender sender = ctx.sender();
            UUID me = sender.getUuid();
            String lang = kit.host().languageOf(me);

            // History reuses the balance permission.
            if (!sender.hasPermission("ks.kronen.user.balance", true)) {
                reply(kit, ctx, lang, KronenText.error(kit.t(lang, "kronen.no_permission")));
                return;
            }
            // Gated on hasData, not books(): a halted currency that has data still lets players
            // read their past.
            if (!kit.status().state().hasData()) {
                reply(kit, ctx, lang, stateText(kit, lang));
                return;
            }
            // Fetch a wider window and skip zero-amount bookings.
            List<JournalEntry> rows = kit.history(me, 20).stream()
                    .filter(e -> e.amount() != 0)
                    .limit(HISTORY_LINES)
                    .toList();
            if (rows.isEmpty()) {
                reply(kit, ctx, lang, KronenText.info(kit.t(lang, "kronen.history.empty")));
                return;
            }
            // The title counts the lines actually listed.
            reply(kit, ctx, lang, KronenText.info(kit.t(lang, "kronen.history.title", rows.size())));
            // The pattern comes from the translation, so each language chooses its own layout.
            DateTimeFormatter time = timeFormat(kit.t(lang, "kronen.history.time_pattern"));
            for (JournalEntry e : rows) {
                // Times are epoch milliseconds, shown in the server's zone.
                String line = kit.t(lang, "kronen.history.line",
                        kit.signed(e.amount(), lang), label(kit, e, lang),
                        time.format(Instant.ofEpochMilli(e.time())));
                // Admin bookings are shown in the team style.
                ctx.sendMessage(KronenChat.render("",
                        e.kind().isAdmin() ? KronenText.team(line) : KronenText.info(line)));
            }
        }
    }

    // ── human-wording glue ──────────────────────────────────────────────

    /**
     * What a journal line is about, in the reader's language. A reason is appended after
     * the party.
     */
    static String label(KronenKit kit, JournalEntry e, String lang) {
        // No default branch: this switch expression must name every Kind, so adding a Kind fails
        // compilation until it gets a case here.
        String base = switch (e.kind()) {
            // A negative amount is money sent to the counterparty; a positive one is money
            // received.
            case TRANSFER -> kit.t(lang,
                    e.amount() < 0 ? "kronen.history.to" : "kronen.history.from",
                    nameOr(kit, e.counter(), lang));
            case ADMIN_GIVE, ADMIN_TAKE, ADMIN_SET -> kit.t(lang, "kronen.history.team");
            // A negative migration means moved away; a positive one means moved back.
            case MIGRATE -> kit.t(lang,
                    e.amount() < 0 ? "kronen.history.moved" : "kronen.history.moved_back");
            // Only a start-balance booking from source "kronen" gets the start wording; other
            // mints and burns name their source.
            case MINT, BURN -> "start-balance".equals(e.reason()) && "kronen".equals(e.source())
                    ? kit.t(lang, "kronen.history.start") : sourceName(kit, e.source(), lang);
        };
        // Built-in reason codes read as translated wording; other text stays verbatim.
        // The internal start-balance marker never shows as text.
        String coded = KronenReasons.readsCodes(e.kind()) ? kit.reasonText(e.reason(), lang) : null;
        // A recognised code replaces the raw reason completely.
        if (coded != null) {
            return kit.t(lang, "kronen.history.with_code", base, coded);
        }
        // Migration reasons are never shown as text.
        boolean showReason = e.reason() != null && !"start-balance".equals(e.reason())
                && e.kind() != JournalEntry.Kind.MIGRATE;
        return showReason ? kit.t(lang, "kronen.history.with_reason", base, e.reason()) : base;
    }

    private static String nameOr(KronenKit kit, UUID id, String lang) {
        // A null counterparty or an unknown name reads as the generic "someone" wording.
        String name = id == null ? null : kit.nameOf(id);
        return name != null ? name : kit.t(lang, "kronen.someone");
    }

    /**
     * A source id as words: the {@code kronen.source.<id>} translation when one exists,
     * else the id itself with a capital.
     */
    static String sourceName(KronenKit kit, String source, String lang) {
        if (source == null || source.isBlank()) {
            return "?";
        }
        // Only the key is lowercased; the fallback display keeps the source's own case apart from
        // its first letter.
        String key = "kronen.source." + source.toLowerCase(Locale.ROOT);
        String text = kit.t(lang, key);
        // kit.t returning the key itself is taken to mean that no translation exists.
        if (!text.equals(key)) {
            return text;
        }
        return Character.toUpperCase(source.charAt(0)) + source.substring(1);
    }

    /**
     * The pattern a lang file asks for, falling back to a fixed ISO minute format when the
     * pattern itself is broken — history must never throw over a translation typo.
     */
    static DateTimeFormatter timeFormat(String pattern) {
        try {
            // withZone is required: formatting an Instant with date fields and no zone throws. The
            // server's zone is used, not the reader's.
            return DateTimeFormatter.ofPattern(pattern).withZone(ZoneId.systemDefault());
        } catch (IllegalArgumentException e) {
            return DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault());
        }
    }

    // ── shared plumbing ─────────────────────────────────────────────────

    /**
     * The common opening of every player verb: players only, personal permission, and an
     * active currency. Returns the resolved language, or {@code null} after replying why not.
     */
    private static String start(KronenKit kit, CommandContext ctx, String permission) {
        // Order: player, then permission, then state; each failure replies and returns null.
        if (!ctx.isPlayer()) {
            ctx.sendMessage(KronenChat.render("", KronenText.error(
                    kit.t(kit.host().serverLanguage(), "kronen.players_only"))));
            return null;
        }
        CommandSender sender = ctx.sender();
        String lang = kit.host().languageOf(sender.getUuid());
        if (!sender.hasPermission(permission, true)) {
            reply(kit, ctx, lang, KronenText.error(kit.t(lang, "kronen.no_permission")));
            return null;
        }
        if (!kit.status().state().books()) {
            reply(kit, ctx, lang, stateText(kit, lang));
            return null;
        }
        return lang;
    }

    // ── shared message glue ─────────────────────────────────────────────

    /** Renders one line with the currency title prefix in the reader's language. */
    static void reply(KronenKit kit, CommandContext ctx, String lang, KronenText line) {
        // Every line starts with the title and a middle dot.
        ctx.sendMessage(KronenChat.render(kit.title(lang) + " \u00b7 ", line));
    }

    /** Red halt sentence for the non-books states — "currency is off" instead of numbers. */
    static KronenText stateText(KronenKit kit, String lang) {
        String title = kit.title(lang);
        // The default branch covers every other state that does not book.
        return switch (kit.status().state()) {
            case STEPPED_BACK -> KronenText.error(kit.t(lang, "kronen.state.stepped_back_line", title));
            case RESTING -> KronenText.error(kit.t(lang, "kronen.state.resting_line", title));
            default -> KronenText.error(kit.t(lang, "kronen.state.off_line", title));
        };
    }

    /** The one-line system status. */
    static String statusLine(KronenKit kit, String lang) {
        KronenStateMachine.Status s = kit.status();
        // The key comes from the enum name: STEPPED_BACK → kronen.state.stepped_back.
        String state = kit.t(lang, "kronen.state." + s.state().name().toLowerCase(Locale.ROOT));
        return kit.t(lang, "kronen.status.line", state, s.reason(),
                kit.accounts().size(), kit.format(kit.totalSupply(), lang));
    }

    /** Strips surrounding double quotes from a single word. */
    private static String unquote(String word) {
        // A lone quote character (length 1) stays as it is.
        if (word.length() >= 2 && word.startsWith("\"") && word.endsWith("\"")) {
            return word.substring(1, word.length() - 1);
        }
        return word;
    }

    /** Visible reasons are hard-truncated to {@link #MAX_REASON} characters. */
    private static String shorten(String reason) {
        String r = reason.strip();
        // Stripped before cutting, so the 120 characters are content rather than padding.
        return r.length() > MAX_REASON ? r.substring(0, MAX_REASON) : r;
    }
}
