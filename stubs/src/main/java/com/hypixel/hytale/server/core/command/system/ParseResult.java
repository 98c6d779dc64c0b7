// Stand-in for the Hytale server: written from DrateRel Core's callers, not from Hytale's own code.
package com.hypixel.hytale.server.core.command.system;

/** Collects the failure of parsing one argument. */
public class ParseResult {

    private String failure;

    public void fail(String message) {
        if (failure == null) {
            failure = message;
        }
    }

    public boolean failed() {
        return failure != null;
    }

    public String getFailure() {
        return failure;
    }
}
