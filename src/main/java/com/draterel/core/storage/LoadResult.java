package com.draterel.core.storage;

/**
 * Outcome of a player-data read that tells "no data stored" apart from
 * "the store could not be read".
 */
public final class LoadResult {

    /** Whether a stored record was found, positively absent, or unreadable. */
    public enum Status { FOUND, ABSENT, ERROR }

    /**
     * absent() and error() always return these shared instances, since they carry no JSON.
     */
    private static final LoadResult ABSENT_RESULT = new LoadResult(Status.ABSENT, null);
    private static final LoadResult ERROR_RESULT = new LoadResult(Status.ERROR, null);

    private final Status status;
    private final String json;

    private LoadResult(Status status, String json) {
        this.status = status;
        this.json = json;
    }

    /** A record exists and was read. */
    public static LoadResult found(String json) {
        // found does not check its argument. A null passed here still reports FOUND.
        return new LoadResult(Status.FOUND, json);
    }

    /** The store answered: there is positively no data for this player. */
    public static LoadResult absent() {
        return ABSENT_RESULT;
    }

    /**
     * The store could not be read. Not the same as {@link #absent()}: an
     * unreadable store must not be treated as a player without data.
     */
    public static LoadResult error() {
        return ERROR_RESULT;
    }

    public Status status() {
        return status;
    }

    /** The stored record, or {@code null} unless {@link #status()} is {@code FOUND}. */
    public String json() {
        return json;
    }

    public boolean isFound() {
        return status == Status.FOUND;
    }

    public boolean isError() {
        return status == Status.ERROR;
    }

    @Override
    public String toString() {
        // Only the status is printed, never the stored JSON.
        return "LoadResult{" + status + "}";
    }
}
