package com.draterel.core.kronen;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

/**
 * Everything an admin decides about the kronen, together with the decision whether it is on
 * at all.
 *
 * <p>{@link #names}: per lang code a Map of CLDR plural category → word, e.g.
 * {@code de-DE → {one: Krone, other: Kronen}}.
 */
public record KronenConfig(
        boolean enabled,
        Map<String, Map<String, String>> names,
        String symbol,
        int decimals,
        boolean alwaysShowDecimals,
        boolean transfersEnabled,
        long maxPerTransfer,
        long maxPerDayPerPerson,
        long reportThreshold,
        long startBalance,
        boolean unreadable,
        boolean force) {

    public static final String FILE_NAME = "config.json";

    /** Symbols that may be chosen. {@code ""} means no symbol. */
    public static final List<String> SYMBOLS = List.of("", "¤", "£", "¥", "¢");

    /** Reports at or above this sum are worth an operator's attention. */
    public static final long DEFAULT_REPORT_THRESHOLD = 10_000;

    /**
     * Leaves out force, which is then false.
     */
    public KronenConfig(boolean enabled, Map<String, Map<String, String>> names, String symbol, int decimals,
            boolean alwaysShowDecimals, boolean transfersEnabled, long maxPerTransfer, long maxPerDayPerPerson,
            long reportThreshold, long startBalance, boolean unreadable) {
        this(enabled, names, symbol, decimals, alwaysShowDecimals, transfersEnabled, maxPerTransfer,
                maxPerDayPerPerson, reportThreshold, startBalance, unreadable, false);
    }

    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .disableHtmlEscaping()
            .create();

    public KronenConfig {
        // Null names means the shipped set. The copy is unmodifiable, so a caller's map cannot
        // change the record afterwards.
        names = copyNames(names == null ? defaultNames() : names);
        symbol = SYMBOLS.contains(symbol) ? symbol : ""; // a typo must not paint UI garbage
        // For example, 3 becomes 2.
        decimals = decimals == 0 ? 0 : 2;                // 0 or 2 only
        // Negative caps become 0, the value defaults() uses for "no cap".
        maxPerTransfer = Math.max(0, maxPerTransfer);
        maxPerDayPerPerson = Math.max(0, maxPerDayPerPerson);
        reportThreshold = Math.max(0, reportThreshold);
        startBalance = Math.max(0, startBalance);
    }

    /** The default: off, no symbol, two decimals, transfers allowed without caps. */
    public static KronenConfig defaults() {
        return new KronenConfig(false, defaultNames(), "", 2, false, true, 0, 0,
                DEFAULT_REPORT_THRESHOLD, 0, false);
    }

    /** The shipped Crown/Crowns translations. */
    public static Map<String, Map<String, String>> defaultNames() {
        Map<String, Map<String, String>> n = new LinkedHashMap<>();
        n.put("en-US", forms("one", "Crown", "other", "Crowns"));
        n.put("de-DE", forms("one", "Krone", "other", "Kronen"));
        n.put("fr-FR", forms("one", "couronne", "other", "couronnes"));
        n.put("es-ES", forms("one", "corona", "other", "coronas"));
        n.put("it-IT", forms("one", "corona", "other", "corone"));
        n.put("pt-BR", forms("one", "coroa", "other", "coroas"));
        n.put("pl-PL", forms("one", "korona", "few", "korony", "many", "koron"));
        n.put("ru-RU", forms("one", "крона", "few", "кроны", "many", "крон"));
        n.put("tr-TR", forms("one", "kron"));
        return n;
    }

    private static Map<String, String> forms(String... pairs) {
        Map<String, String> m = new LinkedHashMap<>();
        // An odd trailing element has no partner and is dropped.
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            m.put(pairs[i], pairs[i + 1]);
        }
        return m;
    }

    private static Map<String, Map<String, String>> copyNames(Map<String, Map<String, String>> in) {
        Map<String, Map<String, String>> out = new LinkedHashMap<>();
        // Null keys or forms are skipped. A language left with no usable word is dropped entirely.
        in.forEach((lang, forms) -> {
            if (lang == null || forms == null) {
                return;
            }
            Map<String, String> clean = new LinkedHashMap<>();
            forms.forEach((cat, word) -> {
                // A blank word in a hand-edited file must not win a fallback chain.
                if (cat != null && word != null && !word.isBlank()) {
                    clean.put(cat, word.strip());
                }
            });
            if (!clean.isEmpty()) {
                out.put(lang, Collections.unmodifiableMap(clean));
            }
        });
        return Collections.unmodifiableMap(out);
    }

    // ── caps in cents ────────────────────────────────────────────────────
    // Values are clamped before the units→cents conversion so an absurd hand-edited cap
    // cannot overflow.

    public long maxPerTransferCents() {
        // The clamp to 10^15 units leaves room for any units→cents factor up to about 9,223 below
        // Long.MAX_VALUE (≈9.22×10^18). The same holds for all four caps.
        return Money.ofWhole(Math.min(maxPerTransfer, 1000000000000000L));
    }

    public long maxPerDayCents() {
        return Money.ofWhole(Math.min(maxPerDayPerPerson, 1000000000000000L));
    }

    public long reportThresholdCents() {
        return Money.ofWhole(Math.min(reportThreshold, 1000000000000000L));
    }

    public long startBalanceCents() {
        return Money.ofWhole(Math.min(startBalance, 1000000000000000L));
    }

    // ── copies with changed fields ──────────────────────────────────────

    public KronenConfig withEnabled(boolean value) {
        // Every copy clears the unreadable mark and keeps force.
        return new KronenConfig(value, names, symbol, decimals, alwaysShowDecimals, transfersEnabled,
                maxPerTransfer, maxPerDayPerPerson, reportThreshold, startBalance, false, force);
    }

    /**
     * Merges per-lang names into the existing map: languages not in {@code value} keep
     * their translations.
     */
    public KronenConfig withNames(Map<String, Map<String, String>> value) {
        // Given forms replace a language as a whole. A language whose given words are all blank is
        // then dropped by the constructor rather than keeping its old entry.
        Map<String, Map<String, String>> merged = new LinkedHashMap<>(names);
        value.forEach((lang, forms) -> {
            if (lang != null && forms != null && !forms.isEmpty()) {
                merged.put(lang, forms);
            }
        });
        return new KronenConfig(enabled, merged, symbol, decimals, alwaysShowDecimals, transfersEnabled,
                maxPerTransfer, maxPerDayPerPerson, reportThreshold, startBalance, false, force);
    }

    public KronenConfig withDisplay(String newSymbol, boolean showDecimals) {
        // An unknown symbol becomes "" through the constructor.
        return new KronenConfig(enabled, names, newSymbol, decimals, showDecimals, transfersEnabled,
                maxPerTransfer, maxPerDayPerPerson, reportThreshold, startBalance, false, force);
    }

    public KronenConfig withTransfers(boolean on, long perTransfer, long perDay, long threshold) {
        // Negative values are clamped to 0 by the constructor.
        return new KronenConfig(enabled, names, symbol, decimals, alwaysShowDecimals, on,
                perTransfer, perDay, threshold, startBalance, false, force);
    }

    public KronenConfig withStartBalance(long units) {
        return new KronenConfig(enabled, names, symbol, decimals, alwaysShowDecimals, transfersEnabled,
                maxPerTransfer, maxPerDayPerPerson, reportThreshold, units, false, force);
    }

    // ── IO ─────────────────────────────────────────────────────────────

    /**
     * Loads {@code folder}/config.json. A missing file gives the defaults; a file that
     * exists but cannot be read gives a switched-off config marked unreadable, and the
     * file is left untouched.
     */
    public static KronenConfig load(Path folder, Logger logger) {
        Path file = folder.resolve(FILE_NAME);
        if (!Files.exists(file)) {
            return defaults();
        }
        try {
            // Gson yields null for an empty or whitespace-only file, and that counts as
            // unreadable.
            Data data = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), Data.class);
            if (data == null) {
                throw new JsonParseException("empty file");
            }
            return data.toConfig();
        } catch (IOException | RuntimeException e) {
            logger.log(Level.SEVERE, "[Kronen] " + file + " cannot be read (" + e.getMessage()
                    + "). The currency stays off until the file is fixed; the file is not overwritten.");
            // Matches defaults() except for the unreadable flag.
            return new KronenConfig(false, defaultNames(), "", 2, false, true,
                    0, 0, DEFAULT_REPORT_THRESHOLD, 0, true);
        }
    }

    /**
     * When {@code folder} holds nothing but a {@code config.json} equal to the defaults,
     * the file and the folder are deleted. Any other content, a changed config or an
     * unreadable file keeps the folder.
     *
     * @return true when the folder was removed
     */
    public static boolean removeUntouchedDefault(Path folder, Logger logger) {
        Path file = folder.resolve(FILE_NAME);
        if (!Files.isDirectory(folder)) {
            return false;
        }
        try {
            List<Path> all;
            try (Stream<Path> entries = Files.list(folder)) {
                // Two entries are enough to tell "only config.json" apart from "more".
                all = entries.limit(2).toList();
            }
            if (all.size() != 1 || !all.get(0).getFileName().toString().equals(FILE_NAME)) {
                return false; // any other file keeps the folder
            }
            Data data = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), Data.class);
            // Compared by record equality after the same merge load uses, so a file that only
            // drops default languages still counts as untouched.
            if (data == null || !defaults().equals(data.toConfig())) {
                return false; // customised off-config keeps it: that is user data
            }
            // File before folder: a directory can only be deleted once it is empty.
            Files.delete(file);
            Files.delete(folder);
            logger.info("[Kronen] Removed the unused data folder " + folder.getFileName()
                    + " (only the default config of the switched-off currency was in it)");
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /** Writes the config through {@link AtomicFiles}. */
    public void save(Path folder) throws IOException {
        // Creates the folder on the first save.
        Files.createDirectories(folder);
        AtomicFiles.write(folder.resolve(FILE_NAME), GSON.toJson(Data.of(this)));
    }

    /** The file document: every setting spelled out. */
    private static final class Data {

        /**
         * The initializers are the defaults for keys missing from a hand-edited file, because Gson
         * runs the no-arg constructor. configVersion is written but never read back.
         */
        int configVersion = 1;
        boolean enabled = false;
        Map<String, Map<String, String>> names = defaultNames();
        String symbol = "";
        int decimals = 2;
        boolean alwaysShowDecimals = false;
        boolean transfersEnabled = true;
        long maxPerTransfer = 0;
        long maxPerDayPerPerson = 0;
        long reportThreshold = DEFAULT_REPORT_THRESHOLD;
        long startBalance = 0;
        boolean force = false;

        /**
         * Data has no unreadable field, so that mark is never written to disk.
         */
        static Data of(KronenConfig c) {
            Data d = new Data();
            d.enabled = c.enabled();
            d.names = new LinkedHashMap<>(c.names());
            d.symbol = c.symbol();
            d.decimals = c.decimals();
            d.alwaysShowDecimals = c.alwaysShowDecimals();
            d.transfersEnabled = c.transfersEnabled();
            d.maxPerTransfer = c.maxPerTransfer();
            d.maxPerDayPerPerson = c.maxPerDayPerPerson();
            d.reportThreshold = c.reportThreshold();
            d.startBalance = c.startBalance();
            d.force = c.force();
            return d;
        }

        KronenConfig toConfig() {
            // Defaults under the file's entries so a hand-trimmed names map keeps every
            // language; a file that lists a language wholly replaces that language only.
            Map<String, Map<String, String>> merged = new LinkedHashMap<>(defaultNames());
            if (names != null) {
                names.forEach((lang, forms) -> {
                    if (lang != null && forms != null && !forms.isEmpty()) {
                        merged.put(lang, forms);
                    }
                });
            }
            // A file that parsed is never marked unreadable.
            return new KronenConfig(enabled, merged, symbol, decimals, alwaysShowDecimals,
                    transfersEnabled, maxPerTransfer, maxPerDayPerPerson, reportThreshold,
                    startBalance, false, force);
        }
    }
}
