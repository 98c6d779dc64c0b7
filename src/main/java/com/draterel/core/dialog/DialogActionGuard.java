package com.draterel.core.dialog;

/**
 * Validates dialog UI actions before they change player-visible state, and
 * checks the page tokens that bind a click to the page it was issued for.
 */
final class DialogActionGuard {

    static final String ACTION_CONTINUE = "continue";
    static final String ACTION_END = "end";
    static final String ACTION_INPUT_SUBMIT = "input_submit";
    static final String CHOICE_PREFIX = "choice_";

    static final String ACTION_REVEAL = "reveal";
    static final String ACTION_INPUT_CHANGE = "input_change";

    /** View keys; close and history are legal at any dialog state. */
    static final String ACTION_HISTORY = "history";
    static final String ACTION_BACK = "back";
    static final String ACTION_TALK = "talk";
    static final String ACTION_CLOSE = "close";

    private DialogActionGuard() {
    }

    /**
     * Strict variant without view facts: the actions a node of the given type
     * accepts on the normal talk view.
     *
     * @param nodeType the type of the current node
     * @param action   the UI button action key
     */
    static boolean isAllowedFor(DialogNodeType nodeType, String action) {
        // This variant never accepts reveal, close, history, back, talk or input_change.
        if (nodeType == null || action == null) {
            return false;
        }
        return switch (nodeType) {
            case TEXT -> ACTION_CONTINUE.equals(action) || ACTION_END.equals(action);
            // This check has no upper bound on the index: "choice_99" passes here.
            case CHOICE -> parseChoiceIndex(action) >= 0;
            case INPUT -> ACTION_INPUT_SUBMIT.equals(action);
        };
    }

    /**
     * Whether the action may run right now - the normal talk view and the history
     * view off one rule set.
     *
     * <p>Close and history are always legal. On the history view only back and
     * talk are; on the normal view reveal is, plus the per-type talk rules.</p>
     *
     * @param nodeType       The type of the current node.
     * @param action         The UI button action key as sent by the client.
     * @param historyView    Whether the page on screen is showing the history log.
     * @param visibleChoices How many option buttons the page shows right now.
     */
    static boolean isAllowed(DialogNodeType nodeType, String action, boolean historyView, int visibleChoices) {
        if (nodeType == null || action == null) {
            return false;
        }
        // These are checked before the view, so they pass on both the history view and the talk
        // view.
        if (ACTION_CLOSE.equals(action) || ACTION_HISTORY.equals(action)) {
            return true;
        }
        if (historyView) {
            return ACTION_BACK.equals(action) || ACTION_TALK.equals(action);
        }
        // Reveal is only reachable on the talk view, because the history view has already returned
        // above.
        if (ACTION_REVEAL.equals(action)) {
            return true;
        }
        return switch (nodeType) {
            // Unlike isAllowedFor, a TEXT node here accepts only continue, not end.
            case TEXT -> ACTION_CONTINUE.equals(action);
            // With no option buttons on screen only continue advances.
            case CHOICE -> visibleChoices > 0
                    ? parseChoiceIndex(action) >= 0 && parseChoiceIndex(action) < visibleChoices
                    : ACTION_CONTINUE.equals(action);
            case INPUT -> ACTION_INPUT_SUBMIT.equals(action) || ACTION_INPUT_CHANGE.equals(action);
        };
    }

    /**
     * Extracts the 0-based index from a {@code "choice_N"} action key.
     *
     * @return the index, or {@code -1} when malformed.
     */
    static int parseChoiceIndex(String action) {
        if (action == null || !action.startsWith(CHOICE_PREFIX)) {
            return -1;
        }
        try {
            // Integer.parseInt accepts a sign, so "choice_+2" gives 2. An index too large for an
            // int throws and yields -1.
            int index = Integer.parseInt(action.substring(CHOICE_PREFIX.length()));
            return index >= 0 ? index : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Whether a token the client sent matches the one the current dialog page
     * instance expects.
     */
    static boolean isCurrentToken(String sentToken, int currentToken) {
        // The expected int is formatted and compared as text, so "07" does not match 7, and
        // malformed input never throws.
        return sentToken != null && sentToken.equals(Integer.toString(currentToken));
    }

    /** String-token variant. */
    static boolean isCurrentToken(String sentToken, String currentToken) {
        return sentToken != null && currentToken != null && sentToken.equals(currentToken);
    }

    /** Builds a page token from the page prefix and the counter. */
    static String token(String pagePrefix, int counter) {
        // No separator is inserted: token("p", 12) gives "p12".
        return pagePrefix + counter;
    }
}
