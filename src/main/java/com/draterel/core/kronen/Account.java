package com.draterel.core.kronen;

import java.util.UUID;

/**
 * One Kronen account, identified by the player's UUID and therefore independent of the player's
 * current name.
 *
 * <p>Deliberately <strong>immutable</strong>: every change produces a new record via one of the
 * {@code with...} methods.
 *
 * @param id        the player's UUID
 * @param balance   current balance in minor units (1/100 Kronen)
 * @param name      last known name for display only; never used as a key
 * @param created   epoch millis at which the account was created
 * @param lastSeen  epoch millis of the last observed login, or 0 if never seen
 * @param lastSeq   seq of the last booking applied to this account
 * @param migration tag naming the migration that set the initial balance, or {@code null}
 */
public record Account(
        UUID id,
        long balance,
        String name,
        long created,
        long lastSeen,
        long lastSeq,
        String migration) {

    /** A fresh account that has not been booked yet. */
    public static Account empty(final UUID id, final long now) {
        // A new account starts at balance 0 with no name, lastSeen 0 (never seen) and lastSeq 0,
        // so any real booking seq advances it.
        return new Account(id, 0L, null, now, 0L, 0L, null);
    }

    public Account withBalance(final long newBalance, final long seq) {
        // Math.max keeps lastSeq from moving backwards: applying seq 5 after seq 7 changes the
        // balance but leaves lastSeq at 7.
        return new Account(this.id, newBalance, this.name, this.created, this.lastSeen, Math.max(this.lastSeq, seq), this.migration);
    }

    public Account withName(final String newName) {
        return new Account(this.id, this.balance, newName, this.created, this.lastSeen, this.lastSeq, this.migration);
    }

    public Account withLastSeen(final long time) {
        return new Account(this.id, this.balance, this.name, this.created, time, this.lastSeq, this.migration);
    }

    public Account withMigration(final String marker) {
        return new Account(this.id, this.balance, this.name, this.created, this.lastSeen, this.lastSeq, marker);
    }

    /** True if a migration marker is set on this account. */
    public boolean migrated() {
        // A blank marker counts as not migrated, the same as null.
        return this.migration != null && !this.migration.isBlank();
    }
}
