package com.draterel.core.kronen;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Resolves a typed player name against the known accounts and the online players, without
 * regard to case.
 *
 * <ol>
 *   <li>An exact name wins. Several accounts under that name (a name that changed hands) are
 *       told apart by online first, then the latest sighting; a tie stays ambiguous.</li>
 *   <li>Otherwise the start of a name: one name starting with the typed text is the match,
 *       several different names are ambiguous.</li>
 *   <li>Otherwise no match, but the closest name within a small number of typos is offered as
 *       a suggestion.</li>
 * </ol>
 */
public final class NameMatch {

    /** A person money can be sent to: the account, its last known name, online or not, last seen. */
    public record Candidate(UUID id, String name, boolean online, long seen) {}

    /** The outcome: a match, or an ambiguity, or nothing with an optional suggestion. */
    public record Result(Candidate match, boolean ambiguous, Candidate suggestion) {

        static Result of(Candidate match) {
            return new Result(match, false, null);
        }

        static Result ambiguity() {
            return new Result(null, true, null);
        }

        static Result none(Candidate suggestion) {
            return new Result(null, false, suggestion);
        }
    }

    /** Online before offline, then the most recent sighting first. */
    private static final Comparator<Candidate> PREFERRED = Comparator
            .comparing((Candidate c) -> !c.online())
            .thenComparing(Comparator.comparingLong(Candidate::seen).reversed());

    private NameMatch() {}

    public static Result find(String typed, List<Candidate> candidates) {
        // Locale.ROOT keeps the case folding independent of the server's locale. Leading and
        // trailing blanks do not count.
        String wanted = typed == null ? "" : typed.strip().toLowerCase(Locale.ROOT);
        if (wanted.isEmpty() || candidates == null || candidates.isEmpty()) {
            return Result.none(null);
        }
        List<Candidate> exact = new ArrayList<>();
        List<Candidate> prefix = new ArrayList<>();
        for (Candidate c : candidates) {
            if (c == null || c.name() == null) {
                continue;
            }
            String name = c.name().toLowerCase(Locale.ROOT);
            // Each candidate lands in at most one list, exact taking precedence over prefix.
            if (name.equals(wanted)) {
                exact.add(c);
            } else if (name.startsWith(wanted)) {
                prefix.add(c);
            }
        }
        if (!exact.isEmpty()) {
            return preferred(exact);
        }
        if (!prefix.isEmpty()) {
            // All prefix hits must share one name. Typing "an" with "Anna" and "Andy" is
            // ambiguous, while two accounts both named "Anna" go on to preferred.
            String first = prefix.get(0).name().toLowerCase(Locale.ROOT);
            for (Candidate c : prefix) {
                if (!c.name().toLowerCase(Locale.ROOT).equals(first)) {
                    return Result.ambiguity();
                }
            }
            return preferred(prefix);
        }
        return Result.none(closest(wanted, candidates));
    }

    /** One of several accounts under the same name: the preferred one, or an ambiguity on a tie. */
    private static Result preferred(List<Candidate> sameName) {
        if (sameName.size() == 1) {
            return Result.of(sameName.get(0));
        }
        List<Candidate> sorted = new ArrayList<>(sameName);
        sorted.sort(PREFERRED);
        Candidate best = sorted.get(0);
        // At least two entries exist here. Equal means both have the same online state and the
        // same sighting.
        Candidate next = sorted.get(1);
        if (PREFERRED.compare(best, next) == 0) {
            return Result.ambiguity();
        }
        return Result.of(best);
    }

    /** The candidate within {@link #allowedTypos} of the typed text with the fewest typos, or null. */
    private static Candidate closest(String wanted, List<Candidate> candidates) {
        int allowed = allowedTypos(wanted);
        Candidate best = null;
        int bestDistance = Integer.MAX_VALUE;
        for (Candidate c : candidates) {
            if (c == null || c.name() == null) {
                continue;
            }
            int d = distance(wanted, c.name().toLowerCase(Locale.ROOT));
            if (d > allowed) {
                continue;
            }
            // best is never null when the distances are equal, because bestDistance starts above
            // any allowed distance. On equal distance the preferred candidate wins.
            if (d < bestDistance || d == bestDistance && PREFERRED.compare(c, best) < 0) {
                best = c;
                bestDistance = d;
            }
        }
        return best;
    }

    /** One typo for short names, two from five characters on. */
    static int allowedTypos(String wanted) {
        // For example, "bob" allows 1 typo and "alice" allows 2.
        return wanted.length() < 5 ? 1 : 2;
    }

    /** Edits between two names: insert, delete, replace, and swapping two neighbours counts as one. */
    static int distance(String a, String b) {
        // A full (a+1) x (b+1) table is kept; for names this stays small.
        int[][] d = new int[a.length() + 1][b.length() + 1];
        for (int i = 0; i <= a.length(); i++) {
            d[i][0] = i;
        }
        for (int j = 0; j <= b.length(); j++) {
            d[0][j] = j;
        }
        for (int i = 1; i <= a.length(); i++) {
            for (int j = 1; j <= b.length(); j++) {
                int cost = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1;
                d[i][j] = Math.min(Math.min(d[i - 1][j] + 1, d[i][j - 1] + 1), d[i - 1][j - 1] + cost);
                // A swap of two neighbours costs 1, so "jhon" to "john" is 1 rather than 2. Each
                // stretch of text is edited at most once.
                if (i > 1 && j > 1 && a.charAt(i - 1) == b.charAt(j - 2) && a.charAt(i - 2) == b.charAt(j - 1)) {
                    d[i][j] = Math.min(d[i][j], d[i - 2][j - 2] + 1);
                }
            }
        }
        return d[a.length()][b.length()];
    }
}
