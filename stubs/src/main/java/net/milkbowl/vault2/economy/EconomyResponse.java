// Stand-in for VaultUnlocked's economy response, written from the DrateRel Core plugin's callers
// (the Kronen kit builds it reflectively from (amount, balance, type, message)); not VaultUnlocked's
// own code.
package net.milkbowl.vault2.economy;

import java.math.BigDecimal;

/** The answer to a deposit or withdrawal. */
public class EconomyResponse {

    /** How the call ended. */
    public enum ResponseType { SUCCESS, FAILURE, NOT_IMPLEMENTED }

    /** The amount asked for. */
    public final BigDecimal amount;
    /** The balance after the call. */
    public final BigDecimal balance;
    public final ResponseType type;
    /** Why the call failed; empty on success. */
    public final String errorMessage;

    public EconomyResponse(BigDecimal amount, BigDecimal balance, ResponseType type, String errorMessage) {
        this.amount = amount;
        this.balance = balance;
        this.type = type;
        this.errorMessage = errorMessage;
    }

    public boolean transactionSuccess() {
        return type == ResponseType.SUCCESS;
    }
}
