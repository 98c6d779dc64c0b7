package com.draterel.core.citizen;

import com.draterel.core.i18n.CoreI18n;

import java.util.List;

/**
 * Result of a registry operation: a stable {@link Status} for the caller, the affected
 * {@link CitizenData} and a translation key for the human-readable text.
 */
public record CitizenOpResult(Status status, String messageKey, List<String> args, CitizenData citizen) {

    public enum Status {
        OK,
        /** The targeted citizen does not exist. */
        NOT_FOUND,
        /** The given id is not a valid citizen id ({@link CitizenIds#isValid}). */
        INVALID_ID,
        /** The target id is already used by another citizen. */
        ID_TAKEN,
        /** The target file is write-locked ({@link CitizenFileStore}) - nothing was saved. */
        FILE_LOCKED,
        /** The requested transition is not allowed. */
        NOT_ALLOWED,
        /** Unexpected failure. */
        FAILED
    }

    public CitizenOpResult {
        // Null args become an empty list. List.copyOf throws on null elements.
        args = args != null ? List.copyOf(args) : List.of();
    }

    public boolean ok() {
        return status == Status.OK;
    }

    /** The localized message for this result, or "" when no message key was set. */
    public String message() {
        if (messageKey == null) return "";
        return CoreI18n.getInstance().get(messageKey, args.toArray());
    }

    static CitizenOpResult ok(CitizenData citizen) {
        return new CitizenOpResult(Status.OK, null, List.of(), citizen);
    }

    static CitizenOpResult ok(CitizenData citizen, String noteKey, String... args) {
        // List.of(args) throws on a null element, so callers must pass non-null strings.
        return new CitizenOpResult(Status.OK, noteKey, List.of(args), citizen);
    }

    static CitizenOpResult fail(Status status, String messageKey, String... args) {
        // A failure never carries a citizen.
        return new CitizenOpResult(status, messageKey, List.of(args), null);
    }

    static CitizenOpResult notFound(String id) {
        // A null id is mapped to "" because List.of rejects null.
        return fail(Status.NOT_FOUND, "citizen.op.not_found", id != null ? id : "");
    }
}
