// Stand-in for the Hytale server: written from DrateRel Core's callers, not from Hytale's own code.
package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;

import java.util.concurrent.CompletableFuture;

/** A command that runs at once on the caller's thread. */
public abstract class CommandBase extends AbstractCommand {

    protected CommandBase(String name, String description) {
        super(name, description);
    }

    /** A usage variant. */
    protected CommandBase(String description) {
        super(description);
    }

    protected abstract void executeSync(CommandContext ctx);

    @Override
    protected final CompletableFuture<Void> execute(CommandContext ctx) {
        executeSync(ctx);
        return CompletableFuture.completedFuture(null);
    }
}
