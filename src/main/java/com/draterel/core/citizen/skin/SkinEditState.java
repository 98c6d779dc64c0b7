package com.draterel.core.citizen.skin;

import java.util.ArrayList;
import java.util.List;

/**
 * The editor's page state - immutable, every transition returns a new state.
 *
 * <p>The editor works on a <b>draft</b>: part, colour and variant changes, reset and undo change
 * the draft only. {@link #saved} is the last saved look and the target of {@link #revertAll}.</p>
 *
 * <p>The head/torso framing defaults to what the current category frames ({@link #autoHead}); a
 * manual override outranks it. The override survives a category or group move only when the
 * automatic framing stays the same. {@link #sourceKey} is a caller-side hint that travels with
 * draft changes.</p>
 */
public record SkinEditState(
        SkinLook saved,
        SkinLook draft,
        List<SkinLook> history,
        SkinCategory category,
        boolean templates,
        String query,
        int optionPage,
        int colorPage,
        Boolean headOverride,
        boolean asking,
        String sourceKey) {

    /** The per-draft undo depth. */
    public static final int MAX_HISTORY = 30;

    /**
     * Normalises every new state: history is copied into an unmodifiable list, a null category
     * becomes BODY, a null query becomes "", and negative pages become 0. Pages are not clamped
     * upward here; the model clamps them when building a page.
     */
    public SkinEditState {
        history = history == null ? List.of() : List.copyOf(history);
        category = category != null ? category : SkinCategory.BODY;
        query = query == null ? "" : query;
        optionPage = Math.max(0, optionPage);
        colorPage = Math.max(0, colorPage);
    }

    /** Opens a fresh session: draft == saved, the given category (BODY when null), no history, no override. */
    public static SkinEditState start(SkinLook saved, SkinCategory category) {
        // The null category is turned into BODY by the constructor.
        return new SkinEditState(saved, saved, List.of(), category,
                false, "", 0, 0, null, false, null);
    }

    /** The automatic framing - derived from the category, never stored. */
    public boolean autoHead() {
        // The templates view never frames the head automatically, whatever the category.
        return !templates && category.framesHead();
    }

    /** The effective framing: the manual override when present, else the automatic one. */
    public boolean head() {
        return headOverride != null ? headOverride : autoHead();
    }

    /** Whether a manual framing overrides the automatic one. */
    public boolean headManual() {
        return headOverride != null;
    }

    /** The sidebar group shown - TEMPLATES while the templates list is open. */
    public SkinCategory.Group group() {
        return templates ? SkinCategory.Group.TEMPLATES : category.group();
    }

    public boolean canUndo() {
        return !history.isEmpty();
    }

    // ------------------------------------------------------------------ draft transitions

    /**
     * Accepts a changed draft: the previous draft sinks into the undo history and the new
     * {@code sourceKey} is taken. An unchanged draft only updates the source key when one is given.
     */
    public SkinEditState change(SkinLook next, String newSourceKey) {
        // A null or identical draft adds no history entry. It still clears asking and keeps the
        // old source key unless a new one is given.
        if (next == null || next.equals(draft)) {
            return new SkinEditState(saved, draft, history, category, templates, query,
                    optionPage, colorPage, headOverride, false,
                    newSourceKey != null ? newSourceKey : sourceKey);
        }
        // The previous draft is pushed and the oldest entries are dropped beyond MAX_HISTORY, so
        // the 31st change evicts the earliest one.
        List<SkinLook> h = new ArrayList<>(history);
        h.add(draft);
        while (h.size() > MAX_HISTORY) h.remove(0);
        return new SkinEditState(saved, next, h, category, templates, query,
                optionPage, colorPage, headOverride, false, newSourceKey);
    }

    /** Steps one change back, when there is anything to undo. */
    public SkinEditState undo() {
        if (history.isEmpty()) return this;
        List<SkinLook> h = new ArrayList<>(history);
        // Undo pushes nothing, so there is no redo. It also clears asking and sourceKey.
        SkinLook previous = h.remove(h.size() - 1);
        return new SkinEditState(saved, previous, h, category, templates, query,
                optionPage, colorPage, headOverride, false, null);
    }

    /** Reverts every change back to the last saved look, as one undoable change. */
    public SkinEditState revertAll() {
        // Goes through change, so reverting is undoable. It adds no entry when the draft already
        // equals the saved look.
        return change(saved, null);
    }

    /** The draft just became the saved look - history cleared. */
    public SkinEditState applied() {
        // The saved look becomes the current draft. Undo history and sourceKey are cleared, so
        // undo cannot reach past a save.
        return new SkinEditState(draft, draft, List.of(), category, templates, query,
                optionPage, colorPage, headOverride, false, null);
    }

    // ------------------------------------------------------------------ navigation (never a change)

    /**
     * Switches category: leaves the templates view, clears the search and the pages, and keeps a
     * manual framing override only when the automatic framing does not change.
     */
    public SkinEditState withCategory(SkinCategory c) {
        if (c == null) return this;
        // The override is reset here and then restored by keepOverrideFrom only when the old and
        // new automatic framing agree.
        return new SkinEditState(saved, draft, history, c,
                false, "", 0, 0, null, false, sourceKey).keepOverrideFrom(this);
    }

    /**
     * Switches sidebar group - entering TEMPLATES keeps the current category. A group already
     * holding the current category keeps it; a different group lands on its first category. In
     * both cases a manual framing override is kept only when the automatic framing does not change.
     */
    public SkinEditState withGroup(SkinCategory.Group g) {
        if (g == null) return this;
        if (g == SkinCategory.Group.TEMPLATES) {
            // Entering templates keeps the query and pages. autoHead is false there, so only a
            // torso-framed override survives.
            return new SkinEditState(saved, draft, history, category,
                    true, query, optionPage, colorPage, null, false, sourceKey)
                    .keepOverrideFrom(this);
        }
        SkinCategory c = category.group() == g ? category : SkinCategory.first(g);
        return new SkinEditState(saved, draft, history, c,
                false, "", 0, 0, null, false, sourceKey).keepOverrideFrom(this);
    }

    /**
     * Re-applies an old manual framing onto a state whose category moved without changing the
     * automatic framing (torso to torso). Moves that change the automatic framing stay without
     * an override.
     */
    private SkinEditState keepOverrideFrom(SkinEditState before) {
        // The comparison uses the new state's autoHead, which depends on its category and
        // templates flag.
        if (before.headOverride != null && before.autoHead() == autoHead()) {
            return withHeadOverride(before.headOverride);
        }
        return this;
    }

    public SkinEditState withQuery(String q) {
        String clean = q == null ? "" : q;
        // A new query resets only the option page. The colour page is kept.
        return new SkinEditState(saved, draft, history, category, templates,
                clean, 0, colorPage, headOverride, asking, sourceKey);
    }

    public SkinEditState withOptionPage(int page) {
        return new SkinEditState(saved, draft, history, category, templates,
                query, page, colorPage, headOverride, asking, sourceKey);
    }

    public SkinEditState withColorPage(int page) {
        return new SkinEditState(saved, draft, history, category, templates,
                query, optionPage, page, headOverride, asking, sourceKey);
    }

    /**
     * Overrides the framing for the current view (head or whole body). Picking the automatic
     * framing again just clears the override.
     */
    public SkinEditState withHead(boolean headFraming) {
        // Choosing the automatic framing stores null, so a later category move follows the
        // automatic framing again.
        return withHeadOverride(headFraming == autoHead() ? null : headFraming);
    }

    private SkinEditState withHeadOverride(Boolean override) {
        return new SkinEditState(saved, draft, history, category, templates,
                query, optionPage, colorPage, override, asking, sourceKey);
    }

    public SkinEditState withAsking(boolean ask) {
        return new SkinEditState(saved, draft, history, category, templates,
                query, optionPage, colorPage, headOverride, ask, sourceKey);
    }
}
